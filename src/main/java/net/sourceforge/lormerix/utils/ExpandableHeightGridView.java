package net.sourceforge.lormerix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * SKELETON: a GridView that, once expanded, is as tall as all its rows.
 */
public class ExpandableHeightGridView extends GridView {

    private boolean expanded;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
