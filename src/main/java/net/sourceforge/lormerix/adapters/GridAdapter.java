/*
 * Shows a list of string rows as a flat sequence of grid cells. Position p maps to row p / column
 * count and to the column p minus row times column count, so every lookup, selection and highlight
 * works on flat positions. Colors come from ColorsKeeper once in the constructor, and a border
 * shade is derived from the background. getView combines the optional header row, special rows,
 * the selection set, the current item and modified flags into each cell's look. When
 * Const.android6 is set, it also draws cell borders with layered drawables and, while filtering,
 * merges repeated first-column values. setColumnCount must be called before use, since the count
 * starts at -1.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.sourceforge.lormerix.ColorsKeeper;
import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.MetadataCompare;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

public class GridAdapter extends BaseAdapter {
    private static final String TAG = "GridAdapter";
    protected Activity myActivity;
    protected ArrayList<ArrayList<String>> myTextArray;
    protected ColorsKeeper ck;
    protected int myTextSize = 18;
    protected int myColumnCount = -1;
    protected boolean myHeaderRow = true;
    private int myFirstDataRow = 1;
    protected boolean myWritable = false;
    protected boolean myMultiLine = false;
    protected String myHighlightValue = "";
    protected ArrayList<Boolean> mySpecialRows = null;
    private final Set<Integer> mySelectionList = new HashSet<>();
    private int myCurrentItem = -1;
    protected int mySelectedColor, myBackgroundColor, myTextColor, myBorderColor;
    private LayerDrawable myRtBorder, myBotRtBorder;
    private boolean myFiltering = false;

    public GridAdapter(Activity activity) {
        this(activity, new ArrayList<ArrayList<String>>());
    }

    public GridAdapter(Activity activity, ArrayList<ArrayList<String>> values) {
        super();
        myTextArray = values;
        myActivity = activity;
        // make color for selected item transparent
        ck = new ColorsKeeper(myActivity);
        ck.restore();
        // ANDing the alpha byte with 0xCF makes an opaque selection color partly see-through:
        // alpha 0xFF becomes 0xCF (207 of 255), while red, green and blue are kept.
        mySelectedColor = ck.selColor & 0xCFFFFFFF; // transparency
        myBackgroundColor = ck.bgrColor;
        myTextColor = ck.fgrColor;
        myBorderColor = getBorderColor(myBackgroundColor);
        if (Const.android6) {
            ColorDrawable rtBorder = new ColorDrawable(myBorderColor);
            ColorDrawable botBorder = new ColorDrawable(myBorderColor);
            Drawable[] layers = {botBorder, new ColorDrawable(myBackgroundColor)};
            Drawable[] layers2 = {botBorder, rtBorder, new ColorDrawable(myBackgroundColor)};
            // Layer insets are in pixels. In myRtBorder the background sits 1 px in from the
            // right, which leaves a 1 px border-colored line there. In myBotRtBorder it sits 1 px
            // in from the right and the bottom, which leaves lines on both edges.
            myRtBorder = new LayerDrawable(layers);
            myRtBorder.setLayerInset(0, 0, 0, 0, 0);
            myRtBorder.setLayerInset(1, 0, 0, 1, 0);
            myBotRtBorder = new LayerDrawable(layers2);
            myBotRtBorder.setLayerInset(0, 0, 0, 0, 0);
            myBotRtBorder.setLayerInset(1, 0, 0, 1, 0);
            myBotRtBorder.setLayerInset(2, 0, 0, 1, 1);
        }
    }

    public void setText(ArrayList<ArrayList<String>> values) {
        myTextArray = values;
        notifyDataSetChanged();
    }

    public void setFontSize(int size) {
        myTextSize = size;
    }

    public void setColumnCount(int cnt) {
        myColumnCount = cnt;
    }

    public void setHeaderRow(boolean flag) {
        // myFirstDataRow is the first row index that getView treats as data when drawing borders
        // and filtering.
        myHeaderRow = flag;
        if (myHeaderRow) {
            myFirstDataRow = 1;
        } else {
            myFirstDataRow = 0;
        }
    }

    public void setSpecialRows(ArrayList<Boolean> list) {
        mySpecialRows = list;
    }

    public void setWritable(boolean flag) {
        myWritable = flag;
    }

    public void setMultiLine(boolean value) {
        myMultiLine = value;
    }

    public void setHighlightValue(String value) {
        myHighlightValue = value;
    }

    public void setFiltering(boolean filtering) {
        // Filtering can only be switched on when Const.android6 is set; otherwise the call leaves
        // it false.
        if (Const.android6) {
            myFiltering = filtering;
        }
    }

    @Override
    public int getCount() {
        // Counts every cell including the header row, e.g. 3 rows of 4 columns give 12; with the
        // initial column count of -1 the result is negative.
        return myTextArray.size() * myColumnCount;
    }

    //calculate border color - slightly darker (or lighter) than original color
    private int getBorderColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Each channel moves 50 toward the middle, so the result stays within 0..255: red 200
        // becomes 150 and red 30 becomes 80, giving a shade a little darker on light backgrounds
        // and lighter on dark ones.
        if (red >= 128)
            red -= 50;
        else
            red += 50;
        if (green >= 128)
            green -= 50;
        else
            green += 50;
        if (blue >= 128)
            blue -= 50;
        else
            blue += 50;
        return Color.rgb(red, green, blue);
    }

    @Override
    public String getItem(int position) {
        // Out-of-range positions yield an empty string rather than an exception.
        if (position < 0 || position >= getCount()) {
            return "";
        } else {
            int line = position / myColumnCount;
            return myTextArray.get(line).get(position - line * myColumnCount);
        }
    }

    public void setItem(int line, int col, String data) {
        // The range check uses the flat position, the same formula that getItem inverts; when it
        // fails nothing is changed and no notification is sent.
        int position = line * myColumnCount + col;
        if (position < 0 || position >= getCount()) {
            return;
        } else {
            myTextArray.get(line).set(col, data);
        }
        // update the adapter
        notifyDataSetChanged();
    }

    public void setCurrentItem(int position) {
        // -1, the initial value, means no cell is current; getView outlines the current cell.
        myCurrentItem = position;
        notifyDataSetChanged();
    }

    public int getCurrentItem() {
        return myCurrentItem;
    }

    private boolean isCurrent(int position) {
        if (position == myCurrentItem) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // The TextView is stored as the row's tag so recycled views skip the lookup. Text size is
        // applied only on inflation, so a later setFontSize reaches only newly inflated cells.
        if (convertView == null) {
            convertView = myActivity.getLayoutInflater().inflate(R.layout.gridview_row, null);
            // well set up the TextView
            textView = (TextView) convertView.findViewById(R.id.textViewOne);
            textView.setTextSize(myTextSize);
            convertView.setTag(textView);
            // creates empty border around columns:
            parent.setBackgroundColor(myBorderColor);
        } else {
            textView = (TextView) convertView.getTag();
        }
        // set value into the TextView
        if (myHeaderRow && position < myColumnCount) {
            textView.setTextColor(myTextColor);
            textView.setBackgroundColor(myBorderColor);
        } else {
            int textColor = myTextColor;
            int bgColor = myBackgroundColor;
            if (mySpecialRows != null) {
                // mySpecialRows is indexed by row with the header included, so it needs an entry
                // for every row; a true entry turns that row's text red.
                if (mySpecialRows.get(position / myColumnCount)) {
                    textColor = Color.RED;
                }
            }
            if (isSelected(position))
                bgColor = myBorderColor;
            if (isModified(position))
                textView.setTypeface(null, Typeface.BOLD_ITALIC);
            else
                textView.setTypeface(null, Typeface.NORMAL);
            // The current cell gets a new GradientDrawable on each bind, filled with the cell's
            // background and outlined with a 2-pixel stroke in the text color.
            if (isCurrent(position)) {
                textView.setTextColor(textColor);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(bgColor); // inside color
                bg.setStroke(2, myTextColor); // make thin border (2 pix) around cell
                textView.setBackground(bg);
            } else {
                textView.setTextColor(textColor);
                textView.setBackgroundColor(bgColor);
            }
        }
        if (myMultiLine)
            textView.setSingleLine(false);
        if (position < getCount() && getItem(position) != null)
            textView.setText(getItem(position));
        // Highlighting runs after the text is set, and only for a non-empty highlight value.
        if (!myHighlightValue.isEmpty())
            Utils.highlightString(textView, myHighlightValue);
        if (Const.android6) {
            // Here the parent keeps the plain background color, because cell borders come from the
            // layer drawables rather than from gaps that show the parent's border color.
            parent.setBackgroundColor(myBackgroundColor);
            int row = position / myColumnCount;
            int col = position - row * myColumnCount;
            // While filtering, runs of equal first-column values are merged. With data rows "A",
            // "A", "B", the second "A" is blanked and the first gets only a right line so it joins
            // the row below. The other two get right and bottom lines, and the last row always
            // gets both.
            if (myFiltering && row >= myFirstDataRow) {
                if (col == 0) {
                    String value = myTextArray.get(row).get(col);
                    if (row < myTextArray.size()) {
                        if (row > myFirstDataRow && value.equals(myTextArray.get(row-1).get(col)))
                            textView.setText("");
                        if (row == myTextArray.size()-1)
                            textView.setBackground(myBotRtBorder);
                        else if (value.equals(myTextArray.get(row+1).get(col)))
                            textView.setBackground(myRtBorder);
                        else
                            textView.setBackground(myBotRtBorder);
                        // A selected first-column cell loses its border drawable and is filled
                        // with the border color.
                        if (isSelected(position)) {
                            textView.setBackgroundColor(myBorderColor);
                        }
                    }
                } else if (!isSelected(position) && !isCurrent(position)) {
                    // Other columns get right and bottom lines unless they are selected or
                    // current, which keep the colors set earlier.
                    textView.setBackground(myBotRtBorder);
                }
            } else if (!myFiltering && row >= myFirstDataRow && !isSelected(position) && !isCurrent(position)) {
                // Without filtering, every data cell that is neither selected nor current gets
                // right and bottom lines; header cells keep their plain border-color fill.
                textView.setBackground(myBotRtBorder);
            }
        }
        return convertView;

    }

    //
    // Sort rows by the given column and the columns after it
    //
    public void sortTextComponents(int column) {
        sortTextComponents(myTextArray, column);
    }

    /**
     * Sorts the given list in place without notifying the view. With a header row, the first row
     * is taken out, the rest are sorted and the header is put back in front; an empty list is left
     * alone.
     */
    public void sortTextComponents(ArrayList<ArrayList<String>> list, int column) {
        if (list.isEmpty()) {
            return;
        }
        ArrayList<String> header = myHeaderRow ? list.remove(0) : null;
        Collections.sort(list, new MyRowCompare(column));
        if (myHeaderRow) {
            list.add(0, header);
        }
    }

    private class MyRowCompare implements Comparator<ArrayList<String>> {
        private int myColumn = 0;

        // class constructor.
        private MyRowCompare(int col) {
            myColumn = col;
        }

        @Override
        public int compare(ArrayList<String> rawIn, ArrayList<String> rawOut) {
            String val1 = "", val2 = "";
            for (int col = myColumn; col < rawIn.size(); col++) {
                val1 += "  " + rawIn.get(col);
                val2 += "  " + rawOut.get(col);
            }
            return Collator.getInstance().compare(val1, val2);
        }
    }

    public void setSelected(int position, boolean selected) {
        // Negative positions are ignored; the set keeps one entry per position, so selecting twice
        // has no extra effect.
        if (position < 0)
            return;
        if (selected) {
            mySelectionList.add(position);
        } else {
            mySelectionList.remove(position);
        }

        notifyDataSetChanged();
    }

    public void unselectAll() {
        mySelectionList.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return mySelectionList.contains(position);
    }

    public Set<Integer> getSelectionList() {
        // Returns the adapter's own set, so changes made through it affect what getView draws.
        return mySelectionList;
    }

    public boolean isModified(int position) {
        // When writable, the activity must implement MetadataCompare, which decides per position
        // whether a cell is drawn bold italic.
        if (myWritable)
            return ((MetadataCompare) myActivity).isChanged(position);
        return false;
    }
}
