/*
 * Supplies completion suggestions from a fixed array of keywords, matching the typed text against
 * each '|' level. The adapter shows a mutable copy of the entries. The lazily built Filter always
 * searches the full original array and replaces the shown copy with what it found, so each new
 * constraint starts from all entries rather than from the previous result.
 */
package net.sourceforge.lormerix.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keyword completion for hierarchical keywords such as "animals|cat": an entry is offered when the
 * typed text, ignoring case, starts the whole entry or any of its '|' levels, so "ca" offers
 * "animals|cat" and "animals|c" offers it too. The given array is shared (KeywordAutoList) and is
 * never changed.
 */
public class HRArrayAdapter<T> extends ArrayAdapter<T> {

    private final T[] myAll;
    private Filter myFilter;

    public HRArrayAdapter(Context context, int resource, T[] objects) {
        // Copied into an ArrayList because ArrayAdapter's clear and addAll need a growable list,
        // while Arrays.asList alone is fixed-size and writes through to the array.
        super(context, resource, new ArrayList<T>(Arrays.asList(objects)));
        myAll = objects;
    }

    /** True when prefix starts text or one of its '|' levels, ignoring case. */
    private static boolean matches(String text, String prefix) {
        int start = 0;
        while (true) {
            // regionMatches is false when the prefix runs past the end of the text, so a prefix
            // longer than the remaining level never matches.
            if (text.regionMatches(true, start, prefix, 0, prefix.length()))
                return true;
            // Moves just past the next '|'; when none is left, indexOf gives -1, start becomes 0
            // and the loop ends. Tracing "animals|cat" with "ca": there is no match at 0, start
            // becomes 8, and it matches there.
            start = text.indexOf('|', start) + 1;
            if (start == 0)
                return false;
        }
    }

    @Override
    public Filter getFilter() {
        if (myFilter == null) {
            myFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String prefix = constraint == null ? "" : constraint.toString();
                    List<T> found = new ArrayList<T>();
                    for (T item : myAll) {
                        // A null or empty constraint offers every entry.
                        if (prefix.isEmpty() || matches(String.valueOf(item), prefix))
                            found.add(item);
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Suppresses the change notices from clear and addAll so the list updates only
                    // once; notifyDataSetChanged also turns automatic notification back on.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<T>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return myFilter;
    }
}
