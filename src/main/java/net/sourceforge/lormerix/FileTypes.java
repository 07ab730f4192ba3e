/*
 * Builds one editable row per colour from a ColorsKeeper: the first row carries the foreground
 * colour with its mask field disabled, and the rest carry the stored file types. Each row's button
 * keeps its current colour in its tag, and the colour picker updates that tag. On pause the rows
 * are read back in order into the keeper, and both the UI colours and the type list are saved.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.sourceforge.lormerix.utils.Utils;

/**
 * Edits the text colour and the colour of each file type: a row of name masks and a colour
 * button for each, the first row being the text colour of all other files. Kept on pause.
 */
public class FileTypes extends Activity {

    private ColorsKeeper ck;
    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.changeLanguage(this);
        setContentView(R.layout.types);
        ck = new ColorsKeeper(this);
        // Loads the stored UI colours, so the first row and the store() call in onPause start from
        // saved values rather than defaults.
        ck.restore();
        container = (ViewGroup) findViewById(R.id.types_container);
        addRow(getString(R.string.fgr_color_picker), ck.fgrColor);
        for (ColorsKeeper.FileTypeColor ft : ck.ftColors) {
            addRow(ft.masks, ft.color);
        }
        findViewById(R.id.add_new_type).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new row starts with an empty mask and the current foreground colour.
                addRow("", ck.fgrColor);
            }
        });
    }

    private void addRow(String masks, int color) {
        View row = getLayoutInflater().inflate(R.layout.type, container, false);
        EditText t = (EditText) row.findViewById(R.id.t);
        t.setText(masks);
        // Only the first row is added to an empty container, so only its mask field is locked.
        t.setEnabled(container.getChildCount() > 0);
        final Button b = (Button) row.findViewById(R.id.b);
        // The tag holds the row's colour; onPause reads it back from here.
        b.setTag(color);
        b.setTextColor(color);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new RGBPickerDialog(FileTypes.this, new RGBPickerDialog.ResultSink() {
                    public void colorChanged(int c) {
                        b.setTag(c);
                        b.setTextColor(c);
                    }
                }, (Integer) b.getTag(), 0).show();
            }
        });
        container.addView(row);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list is rebuilt from the rows, so a row whose masks were erased drops out of the
        // saved types.
        ck.ftColors.clear();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            int color = (Integer) row.findViewById(R.id.b).getTag();
            String masks = ((TextView) row.findViewById(R.id.t)).getText().toString().trim();
            // Row 0 is the foreground row, and its mask text is ignored.
            if (i == 0) {
                ck.setColor("fgr_color_picker", color);
            } else if (!masks.isEmpty()) {
                ck.ftColors.add(new ColorsKeeper.FileTypeColor(masks, color));
            }
        }
        // store() writes all seven colours, which is why restore() had to run in onCreate.
        ck.store();
        ck.storeTypeColors();
    }
}
