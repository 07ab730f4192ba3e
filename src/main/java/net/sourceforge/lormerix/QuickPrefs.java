/*
 * Shows a popup of quick display settings, anchored to the given view, as soon as the object is
 * built. Each choice writes to the default shared preferences through one editor that the object
 * keeps for its whole life, commits, and then asks the hosting activity's panels to refresh their
 * lists and settings. Only the opposite of the current sort direction is offered, so each
 * direction item acts as a toggle. The hosting activity must be a LormeRix, because the refresh
 * and the full settings choice both cast to it.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

import net.sourceforge.lormerix.utils.MultiSpinner;
import net.sourceforge.lormerix.utils.Utils;

public class QuickPrefs implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Item ids for the popup, all added in group 0; onMenuItemClick switches on them, so each
     * value must stay distinct.
     */
    private final static int MENU_LABEL = 1;
    private final static int MENU_SORT = 2;
    private final static int MENU_SORTUP = 3;
    private final static int MENU_SORTDOWN = 4;
    private final static int MENU_ALLSETTINGS = 5;

    private final Activity myActivity;
    private final SharedPreferences myPrefs;
    private final SharedPreferences.Editor myPrefsEditor;
    private final View myView;

    public QuickPrefs(View view, Activity activity)
    {
        myActivity = activity;
        myView = view;
        myPrefs = Utils.getDefaultSharedPreferences(myActivity);
        // One editor serves every handler below, and each write through it is followed directly by
        // commit().
        myPrefsEditor = myPrefs.edit();

        // The popup opens from the constructor, so creating a QuickPrefs is all a caller needs to
        // do.
        showPopup(myView);
    }

    private void showPopup(View file)
    {
        final PopupMenu pop = new PopupMenu(myActivity, file);
        pop.setOnMenuItemClickListener(this);

        final Menu menu = pop.getMenu();
        menu.add(0, MENU_LABEL, Menu.NONE, myActivity.getString(R.string.s_labels));
        menu.add(0, MENU_SORT, Menu.NONE, myActivity.getString(R.string.m_sortby));
        // With the default of true (ascending), the item offered is MENU_SORTDOWN, which stores
        // false; with false stored, the menu offers MENU_SORTUP instead.
        if (myPrefs.getBoolean("ascending", true))
            menu.add(0, MENU_SORTDOWN, Menu.NONE, myActivity.getString(R.string.m_sortdown));
        else
            menu.add(0, MENU_SORTUP, Menu.NONE, myActivity.getString(R.string.m_sortup));
        menu.add(0, MENU_ALLSETTINGS, Menu.NONE, myActivity.getString(R.string.m_allsettings));

        pop.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
        case MENU_LABEL:
            {
            // The stored labels come first and start checked. The other metadata tags follow,
            // unchecked, and are also appended to allLabels, so a position in the spinner is also
            // a position in allLabels.
            final MetadataList allLabels = new MetadataList();
            allLabels.load(myPrefs, "Labels", myActivity);
            final ArrayList<String> labels = new ArrayList<String>();
            final ArrayList<Boolean> selected = new ArrayList<Boolean>();
            for (int i = 0; i < allLabels.size(); i++)
            {
                MetadataRecord curLabel = allLabels.get(i);
                String name = curLabel.getName();
                // A record with an empty name is shown by its first EXIF tag.
                if (name.isEmpty())
                    name = curLabel.getFirstExifTag();
                labels.add(name);
                selected.add(true);
            }

            final MetadataList allTags = new MetadataList();
            allTags.load(myPrefs, "Metadata", myActivity);
            for (int i = 0; i < allTags.size(); i++)
            {
                MetadataRecord curLabel = allTags.get(i);
                // This keeps the indexes aligned: with 2 labels and 3 tags, spinner index 3 is
                // allLabels.get(3), the second tag.
                allLabels.add(curLabel);
                String name = curLabel.getName();
                if (name.isEmpty())
                    name = curLabel.getFirstExifTag();
                labels.add(name);
                selected.add(false);
            }

            final String nothingSelectedText = myActivity.getString(R.string.s_labels);
            final MultiSpinner spinner = new MultiSpinner(nothingSelectedText, myActivity);
            spinner.setItems(labels, selected, "", new MultiSpinner.MultiSpinnerListener()
            {
                public void onItemsSelected(boolean[] selected)
                {
                    MetadataList labeledLabels = new MetadataList();
                    for (int i = 0; i < selected.length; i++)
                    {
                        if (selected[i])
                        {
                            // Each checked index is read straight from allLabels, which relies on
                            // the alignment built above.
                            labeledLabels.add(allLabels.get(i));
                        }
                    }
                    // The checked records are written under "Labels" in place of the previous
                    // list, and then the panels are refreshed.
                    labeledLabels.store(myPrefsEditor, "Labels");
                    myPrefsEditor.commit();
                    refreshLists();
                }
            });
            // The spinner is never added to a layout here; its click handling is triggered
            // directly.
            spinner.performClick();
            }
            return true;

        case MENU_SORT:
            {
            final ArrayList<String> sortNames = new ArrayList<String>();
            final ArrayList<String> sortValues = new ArrayList<String>();
            Prefs.getMetadataSortingList(sortNames, sortValues, myActivity);
            String[] sortList = sortNames.toArray(new String[sortNames.size()]);
            // The default key is "n". If the stored key is not in sortValues, indexOf gives -1,
            // and the dialog opens with no item checked.
            int checked = sortValues.indexOf(myPrefs.getString("sorting", "n"));
            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
            builder.setTitle(myActivity.getString(R.string.m_sortby));
            builder.setSingleChoiceItems(sortList, checked, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is a position in sortNames, and sortValues is filled in parallel by
                    // Prefs.getMetadataSortingList, so the same index gives the key to store.
                    myPrefsEditor.putString("sorting", sortValues.get(which));
                    myPrefsEditor.commit();
                    dialog.dismiss();
                    refreshLists();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            }
            return true;

        case MENU_SORTDOWN:
            // Descending is now stored, so the next popup offers sort up.
            myPrefsEditor.putBoolean("ascending", false);
            myPrefsEditor.commit();
            refreshLists();
            return true;

        case MENU_SORTUP:
            myPrefsEditor.putBoolean("ascending", true);
            myPrefsEditor.commit();
            refreshLists();
            return true;

        case MENU_ALLSETTINGS:
            // This cast assumes the hosting activity is a LormeRix; any other activity
            // throws ClassCastException.
            LormeRix main = (LormeRix)myActivity;
            main.dispatchCommand(R.id.prefs);
            return true;
        }

        // Returning false for an unknown id leaves the click unhandled.
        return false;
    }

    private void refreshLists()
    {
        // The same LormeRix cast as for the full settings choice is needed here, to reach its
        // panels.
        LormeRix main = (LormeRix)myActivity;
        main.panels.refreshListsAndSettings();
    }
}
