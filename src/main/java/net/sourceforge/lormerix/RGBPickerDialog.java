/*
 * Lets the user pick an RGB colour with three sliders from 0 to 255. onCreate sets the sliders
 * from the starting colour. Every slider change rebuilds the colour from all three sliders and
 * redraws the preview and the number boxes. OK passes the last shown colour to the sink before
 * closing, Cancel closes without it, and the default button resets the sliders without closing.
 */
package net.sourceforge.lormerix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour with red, green and blue sliders. OK hands it to the sink; the default
 * button, shown when there is a default (not 0), puts the sliders back to it.
 */
public class RGBPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public interface ResultSink {
        void colorChanged(int color);
    }

    private final ResultSink sink;
    private final int defaultColor;
    /**
     * Updated by show; after any slider change it is rebuilt from the sliders with Color.rgb,
     * which makes it fully opaque.
     */
    private int color;
    private SeekBar[] seeks;
    private TextView[] boxes;
    private TextView preview;

    public RGBPickerDialog(Context ctx, ResultSink sink, int color, int defaultColor) {
        super(ctx);
        this.sink = sink;
        this.color = color;
        this.defaultColor = defaultColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pick_color);
        setContentView(R.layout.rgb);
        seeks = new SeekBar[] { (SeekBar) findViewById(R.id.r_seek), (SeekBar) findViewById(R.id.g_seek),
                (SeekBar) findViewById(R.id.b_seek) };
        boxes = new TextView[] { (TextView) findViewById(R.id.r_box), (TextView) findViewById(R.id.g_box),
                (TextView) findViewById(R.id.b_box) };
        preview = (TextView) findViewById(R.id.preview);
        for (SeekBar s : seeks) {
            s.setOnSeekBarChangeListener(this);
        }
        findViewById(R.id.okbutton).setOnClickListener(this);
        findViewById(R.id.cancelbutton).setOnClickListener(this);
        View reset = findViewById(R.id.default_color);
        reset.setOnClickListener(this);
        reset.setVisibility(defaultColor == 0 ? View.GONE : View.VISIBLE);
        // Runs after the listeners and the preview are set up, because setProgress may call
        // onProgressChanged, which writes to the preview.
        setSliders(color);
    }

    private void setSliders(int c) {
        seeks[0].setProgress(Color.red(c));
        seeks[1].setProgress(Color.green(c));
        seeks[2].setProgress(Color.blue(c));
        show(c);
    }

    private void show(int c) {
        color = c;
        preview.setBackgroundColor(c);
        // The text takes the inverse of each channel to stay readable: a background of (200, 50,
        // 0) gives text of (55, 205, 255).
        preview.setTextColor(Color.rgb(255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c)));
        for (int i = 0; i < seeks.length; i++) {
            // The boxes show the slider positions, not the stored colour's channels.
            boxes[i].setText(String.valueOf(seeks[i].getProgress()));
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        show(Color.rgb(seeks[0].getProgress(), seeks[1].getProgress(), seeks[2].getProgress()));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onClick(View v) {
        // The default button keeps the dialog open. OK and Cancel both fall through to dismiss,
        // but only OK reports the colour.
        if (v.getId() == R.id.default_color) {
            setSliders(defaultColor);
            return;
        }
        if (v.getId() == R.id.okbutton) {
            sink.colorChanged(color);
        }
        dismiss();
    }
}
