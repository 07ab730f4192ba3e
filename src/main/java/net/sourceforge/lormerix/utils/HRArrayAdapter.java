package net.sourceforge.lormerix.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * SKELETON: keyword completion over the shared keyword list, matching each '|' level.
 */
public class HRArrayAdapter<T> extends ArrayAdapter<T> {

    public HRArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
