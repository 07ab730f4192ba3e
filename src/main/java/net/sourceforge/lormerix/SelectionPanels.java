/*
 * A Panels variant for the selection tagger, fixed at two panels. The titles are collapsed, panel
 * 2 starts as the current panel, and sliding is off. Every layout mode request reapplies the
 * settings and then sets the same fixed mode.
 */
package net.sourceforge.lormerix;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class SelectionPanels extends Panels
implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener,
View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, View.OnFocusChangeListener
{
    private static final String TAG = "SelectionPanels";

    public SelectionPanels(LormeRix main, int sxs)
    {
        super(main, 2);
        myMain = main;
        // sxs is set to 2 here, whatever value is passed in.
        this.sxs = 2;
        initPanels();
    }

    /**
     * Initialize the panels view.
     */
    private void initPanels()
    {
        for (TextView title : panelTitles)
        {
            // A maximum height of one pixel collapses each title bar.
            title.setMaxHeight(1);
        }
        currentPanel = 2;
        panels_sliding = false;
    }

    @Override
    public void setLayoutMode(int mode)
    {
        applySettings(myPrefs);
        if (panelsView != null)
        {
            // The mode argument is not read; the same setMode call is made for every request.
            panelsView.setMode(0, 30, 70);
        }
    }

    /**
     * Does the item action and closes the controller if request.
     * @param position Item position
     */
    @Override
    public void openItem(int position)
    {
        // Opening the first item of panel 1 hides the keyboard and finishes the activity;
        // execution then falls through, and the item is still opened through the adapter.
        if (currentPanel == 1 && position == 0)
        {
            Utils.hideKeyboard(myMain);
            myMain.finish();
        }
        // The helper records the position before the adapter opens that item.
        ListHelper helper = panelHelpers.get(currentPanel);
        helper.setCurrentPosition(position);
        CommanderAdapter adapter = (CommanderAdapter)helper.getListView().getAdapter();
        adapter.openItem(position);
    }
}
