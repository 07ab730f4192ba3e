/*
 * Replaces the spinner's own dropdown with a multi-choice dialog over a list of strings. setItems
 * stores the labels and their ticks. Every click builds a fresh dialog from them that edits a copy
 * of the ticks, and only OK writes that copy back and passes it to the listener.
 */
package net.sourceforge.lormerix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Spinner;

import java.util.List;

import net.sourceforge.lormerix.R;

/**
 * A spinner that opens a dialog with a list of checkboxes. The listener hears the ticks once, when
 * the dialog's OK button is pressed; cancelling the dialog keeps the earlier ticks and tells
 * nobody.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private final String myTitle;
    /**
     * Empty until setItems runs, so an earlier click opens a dialog with no items.
     */
    private String[] myItems = new String[0];
    private boolean[] mySelected = new boolean[0];
    private MultiSpinnerListener myListener;

    /** nothingSelectedText, when not empty, is the dialog's title. */
    public MultiSpinner(String nothingSelectedText, Context context) {
        super(context);
        myTitle = nothingSelectedText;
    }

    /** Sets the items, all unticked. */
    public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
        setItems(items, null, allText, listener);
    }

    /** Sets the items and their ticks (index by index; null for none ticked). */
    public void setItems(List<String> items, List<Boolean> selected, String allText, MultiSpinnerListener listener) {
        myItems = items.toArray(new String[0]);
        mySelected = new boolean[myItems.length];
        // selected must hold an entry for each item; without a list, every tick stays false.
        for (int i = 0; selected != null && i < myItems.length; i++)
            mySelected[i] = selected.get(i);
        myListener = listener;
    }

    @Override
    public boolean performClick() {
        // Returns true to report the click as handled, and shows no popup of Spinner's own.
        buildDialog().show();
        return true;
    }

    /** Opens the dialog with its top left corner at the window coordinates x, y. */
    public boolean performClick(int x, int y) {
        AlertDialog dialog = buildDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP|LEFT gravity, x and y count from the window's top left corner instead of
        // offsetting from its center.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        window.setAttributes(params);
        dialog.show();
        return true;
    }

    private AlertDialog buildDialog() {
        // The dialog works on a copy, so closing it without OK leaves mySelected as it was.
        final boolean[] ticks = mySelected.clone();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (myTitle != null && !myTitle.isEmpty())
            builder.setTitle(myTitle);
        builder.setMultiChoiceItems(myItems, ticks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                ticks[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK adopts the edited copy. The listener gets a further clone, so changes it
                // makes to its own array do not reach the stored ticks.
                mySelected = ticks;
                if (myListener != null)
                    myListener.onItemsSelected(ticks.clone());
            }
        });
        return builder.create();
    }
}
