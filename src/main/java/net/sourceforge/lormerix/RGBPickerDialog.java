package net.sourceforge.lormerix;

import android.app.Dialog;
import android.content.Context;

/**
 * SKELETON: picks a colour with red, green and blue sliders.
 */
public class RGBPickerDialog extends Dialog {

    public interface ResultSink {
        void colorChanged(int color);
    }

    public RGBPickerDialog(Context ctx, ResultSink sink, int color, int defaultColor) {
        super(ctx);
    }
}
