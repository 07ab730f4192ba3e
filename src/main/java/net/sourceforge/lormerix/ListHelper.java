/*
 * Keeps, for one panel, the adapter shown in a grid, the title above it and the full names of the
 * checked rows. Navigation swaps the adapter only when the kind of location changes, then re-reads
 * the list and maps the kept names back onto row positions. This is needed because positions shift
 * when a list is re-read or re-sorted. storeChecks turns the grid's checked positions into names,
 * and reapplyChecks and showChecks turn names back into checks and row backgrounds.
 */
package net.sourceforge.lormerix;

import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.utils.Utils;

/**
 * One panel: its list view, title, adapter and location, and the names of its checked items,
 * which survive a re-read or re-sort of the list.
 */
public class ListHelper {

    private final Panels panels;
    private final GridView listView;
    final TextView title;
    CommanderAdapter adapter;
    String titlePrefix = "";
    /** The full names of the checked items. */
    final ArrayList<String> checked = new ArrayList<String>();

    ListHelper(Panels panels, GridView listView, TextView title) {
        this.panels = panels;
        this.listView = listView;
        this.title = title;
    }

    /**
     * Called by SelectionPanels; no list returns to a position, so none is kept.
     */
    public void setCurrentPosition(int position) {
    }

    public GridView getListView() {
        return listView;
    }

    /**
     * Every scheme CA treats as a file maps to one kind, so moving between such schemes keeps the
     * adapter.
     */
    private static String kind(String scheme) {
        return CA.isFileType(scheme) ? "file" : scheme;
    }

    /**
     * Shows uri, with a new adapter when its scheme needs another one. The checks are dropped
     * when the location changes.
     */
    boolean navigate(Uri uri, String posTo) {
        if (adapter == null || !kind(adapter.getScheme()).equals(kind(uri.getScheme()))) {
            CommanderAdapter old = adapter;
            adapter = CA.CreateAdapter(uri.getScheme(), panels.myMain);
            panels.applySettings(this);
            // The new adapter is in place on the grid before the old one is released.
            listView.setAdapter((ListAdapter) adapter);
            if (old != null) {
                old.prepareToDestroy();
            }
        }
        Uri before = adapter.getUri();
        boolean ok = adapter.readSource(uri, posTo);
        Uri after = adapter.getUri();
        if (before == null || !before.equals(after)) {
            checked.clear();
        }
        reapplyChecks();
        return ok;
    }

    /**
     * The list was read again: the title, the cursor and the checks follow.
     */
    void onRead(String posTo) {
        refreshTitle();
        reapplyChecks();
        if (posTo != null) {
            // A linear search by short name: the first match wins, and no match leaves the cursor
            // where it was.
            for (int i = 0; i < ((ListAdapter) adapter).getCount(); i++) {
                if (posTo.equals(adapter.getItemName(i, false))) {
                    listView.setSelection(i);
                    break;
                }
            }
        }
    }

    void refreshTitle() {
        // Panels 0 and 2 have fixed titles. Any other panel takes the adapter's printable name, or
        // a blank when it has no adapter.
        int res = panels.getPanelHelper(0) == this ? R.string.panel_home
                : panels.getPanelHelper(2) == this ? R.string.panel_metadata : 0;
        title.setText(titlePrefix + (res != 0 ? panels.myMain.getString(res)
                : adapter == null ? "" : adapter.getPrintableName()));
    }

    /**
     * Checks the items whose names are kept, and no other.
     */
    void reapplyChecks() {
        // Only a multiple-choice grid holds checks.
        if (listView.getChoiceMode() != GridView.CHOICE_MODE_MULTIPLE) {
            return;
        }
        listView.clearChoices();
        for (int i = 0; i < ((ListAdapter) adapter).getCount(); i++) {
            if (checked.contains(key(i))) {
                listView.setItemChecked(i, true);
            }
        }
        showChecks();
    }

    /**
     * The name a check is kept under: the full name, or ".." for the parent link.
     */
    private String key(int position) {
        // Row 0 is keyed as the parent link, whatever its name.
        return position == 0 ? ".." : adapter.getItemName(position, true);
    }

    /**
     * Keeps the names of the checked items, after the user changed the checks.
     */
    void storeChecks() {
        checked.clear();
        SparseBooleanArray cis = listView.getCheckedItemPositions();
        for (int i = 0; i < cis.size(); i++) {
            // Positions past the end of the list can linger after the list shrank, so they are
            // skipped.
            if (cis.valueAt(i) && cis.keyAt(i) < ((ListAdapter) adapter).getCount()) {
                checked.add(key(cis.keyAt(i)));
            }
        }
        showChecks();
    }

    /**
     * Gives the visible rows of checked items the selection colour.
     */
    void showChecks() {
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            // Visible child i shows position first + i; colour 0 clears the background.
            int color = listView.isItemChecked(first + i) ? panels.ck.selColor : 0;
            // The colour last applied is cached in the row's tag, so unchanged rows are not
            // repainted. A recycled row is still corrected, because its cached colour is compared
            // with the one it needs now.
            if (row.getTag(R.id.selectall) == null || (Integer) row.getTag(R.id.selectall) != color) {
                row.setBackgroundColor(color);
                row.setTag(R.id.selectall, color);
            }
        }
    }

    /**
     * The position of the only checked item, or -1.
     */
    int getSingleChecked() {
        SparseBooleanArray cis = listView.getCheckedItemPositions();
        return Utils.getCount(cis) == 1 ? Utils.getPosition(cis, 0) : -1;
    }
}
