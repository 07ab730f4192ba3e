package net.sourceforge.lormerix.utils;

import android.content.Context;
import android.widget.Spinner;

import java.util.List;

/**
 * SKELETON: a spinner that opens a list of checkboxes.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    public MultiSpinner(String nothingSelectedText, Context context) {
        super(context);
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
    }

    public void setItems(List<String> items, List<Boolean> selected, String allText, MultiSpinnerListener listener) {
    }

    public boolean performClick(int x, int y) {
        return true;
    }
}
