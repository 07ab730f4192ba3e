package net.sourceforge.lormerix;

import android.widget.GridView;

/**
 * SKELETON: one panel: its list view, title, adapter and location.
 */
public class ListHelper {

    private GridView listView;
    private int currentPosition;

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public GridView getListView() {
        return listView;
    }
}
