package net.sourceforge.lormerix;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import net.sourceforge.lormerix.adapters.MetadataCompareAdapter;
import net.sourceforge.lormerix.utils.DelayedProgressDialog;
import net.sourceforge.lormerix.utils.ExpandableHeightGridView;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataInspector extends MetadataCompare {

  private static final String TAG = "MetadataInspector";
  // indexes must correspond with those in myCopiedUris (for thumbnails)
  // if user sorts by filename, swap indexes and uris
  // also swap corresponding bitmap to keep full grid row-order same as thumbs
  private ArrayList<String> myUriIndexes = null;
  private HashMap<String, HashMap<String, String>> myAllMetadata = null;
  private String myInspectedTag = "";
  private HashMap<String, String> myWrittenChangeList = new HashMap<String, String>();
  // keep a UI copy of the image URIs in the order they are seen on the screen
  private ArrayList<Uri> myCopiedUris;
  DragSelector myHorizontalDragger;
  DragSelector myVerticalDragger;

  @Override
  protected void onStart() {
    super.onStart();
  }

  protected class MyRowCompare implements Comparator<ArrayList<String>> {

    private int myColumn = 0;

    protected MyRowCompare(int column) {
      myColumn = column;
    }

    @Override
    public int compare(ArrayList<String> a, ArrayList<String> b) {
      String a1 = a.get(myColumn);
      String a2 = b.get(myColumn);
      if (myColumn == 1) {
        // Only column 1 gets this treatment. The word column and a value row's column 0 are
        // compared as plain collated text.
        if (isInteger(a1) && isInteger(a2)) {
          int count1 = Integer.parseInt(a1);
          int count2 = Integer.parseInt(a2);
          // Counts are zero-padded so that string collation orders them numerically, and the word
          // is appended to break ties. Counts 9 and 10 with the words "pear" and "apple" compare
          // as "0009 pear" and "0010 apple".
          a1 = String.format("%04d", count1);
          a2 = String.format("%04d", count2);
        }
        a1 += " " + a.get(0);
        a2 += " " + b.get(0);
      }
      // The Collator uses the default locale, so the order follows the device language rather than
      // raw character codes.
      return Collator.getInstance().compare(a1, a2);
    }
  }


  @Override
  protected void sizeScrollComponents() {
    Point dim = Utils.getDisplaySize(myActivity);
    // The name column is one sixth of the shorter display side, and the value column takes the
    // width left after two name columns. On a 1080x1920 screen that gives 180 and 1080 - 360 =
    // 720.
    myNameColumnSize = Math.min(dim.x, dim.y) / 6;
    myValueColumnSize = dim.x - 2 * myNameColumnSize;
    ViewGroup.LayoutParams layoutParams = myHScroll.getLayoutParams();
    layoutParams.width = myValueColumnSize * myValueColumnCount;
    myHScroll.setLayoutParams(layoutParams);
  }

  // gridViews
  @Override
  protected void createNameTitlesGridView() {
    myNameTitlesGridView =
      (ExpandableHeightGridView)myCompLayout.findViewById(R.id.nameTitlesGridView);
    myNameTitlesGridAdapter = new MetadataCompareAdapter(myActivity, null, null,
      myNameColumnSize, myNameColumnSize);
    initializeAdapter(myNameTitlesGridView, myNameTitlesGridAdapter, myNameColumnSize,
      2);
    myNameTitlesGridView.setExpanded(true);
    // instead of an Adapter, this is actually just a simple text grid
    ArrayList<String> nameTexts = new ArrayList<String>();
    nameTexts.add(myActivity.getString(R.string.im_word));
    nameTexts.add(myActivity.getString(R.string.im_count));
    ArrayList<ArrayList<String>> text = new ArrayList<ArrayList<String>>();
    text.add(nameTexts);
    myNameTitlesGridAdapter.setText(text);
  }

  @Override
  protected void createValuesTitlesGridView() {
    if (myUriIndexes == null) {
      myUriIndexes = new ArrayList<String>();
      // The initial order is the identity: screen position ii shows image ii. The indexes are
      // stored as strings and parsed back with parseInt.
      for (int ii = 0; ii < myImageCount; ii++) {
        myUriIndexes.add(ii + "");
      }
    }
    myCopiedUris = new ArrayList<Uri>();
    for (int jj = 0; jj < myImageCount; jj++) {
      // Screen position jj shows original image myUriIndexes[jj].
      int ii = Integer.parseInt(myUriIndexes.get(jj));
      myCopiedUris.add(myImageUris.get(ii));
    }
    myValueTitlesGridView =
      (ExpandableHeightGridView)myCompLayout.findViewById(R.id.valueTitlesGridView);
    myValueTitlesGridAdapter =
      new MetadataCompareAdapter(myActivity, myCopiedUris, myImageBitmaps,
                                 myNameColumnSize, myNameColumnSize);
    initializeAdapter(myValueTitlesGridView, myValueTitlesGridAdapter, myNameColumnSize,
                      myImageCount);
    myValueTitlesGridView.setExpanded(true);
    ArrayList<String> fileNames = new ArrayList<String>();
    for (int ii = 0; ii < myImageCount; ii++) {
      File aFile = new File(myCopiedUris.get(ii).getPath());
      String aName = aFile.getName();
      fileNames.add(aName);
    }
    ArrayList<ArrayList<String>> outerTexts = new ArrayList<ArrayList<String>>();
    outerTexts.add(fileNames);
    myValueTitlesGridAdapter.setText(outerTexts);
    Point dim = Utils.getDisplaySize(myActivity);
    // This is the number of thumbnails across the screen plus one for a partly visible one. 1080 /
    // 180 + 1 = 7.
    int count = dim.x / myNameColumnSize + 1;
    ((MetadataCompareAdapter)myValueTitlesGridAdapter).setMaxVisibleThumbs(count);
    ((MetadataCompareAdapter)myValueTitlesGridAdapter).setMaxBitmapCount(myMaxBitmapCount);
    ((MetadataCompareAdapter)myValueTitlesGridAdapter).setFirstVisibleItem(0);
  }

  @Override
  protected void createValuesGridView() {
    super.createValuesGridView();
    myValueGridAdapter.setMultiLine(true);
  }

  // set up touch listeners for the column title grids
  @Override
  protected void initializeColumnGestureDetectors() {
    // use a gesture detector just to catch single taps
    final GestureDetector gdc = new GestureDetector(this, new SingleTapConfirm());
    myNameTitlesGridView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent ev) {
        if (gdc.onTouchEvent(ev)) {// single tap
          // Column 0 is the word and column 1 is the count. Both go to sortTask, which sorts the
          // word/count table for columns 0 and 1.
          int column = (int)ev.getX() / myNameColumnSize;
          // any column is clickable
          sortTask(column);
          return true;
        } else {
          return false;
        }
      }
    });
    final GestureDetector gdv = new GestureDetector(this, new ThumbTaps());
    myValueTitlesGridView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (gdv.onTouchEvent(event)) {
          return true;
        }
        if (myHorizontalDragger != null) {
          myHorizontalDragger.dragSelect(myHTitleScroll, (GridView)v, event);
        }
        // Every touch is consumed so that move events keep reaching the drag selector after a long
        // press.
        return true;
      }
    });
  }

  @Override
  protected void initializeTableGestureDetectors() {
    final GestureDetector gd1 = new GestureDetector(this, new WordTaps());
    myNameGridView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent ev) {
        // pass all touches to the gesture detector
        return gd1.onTouchEvent(ev);
      }
    });
    final GestureDetector gdVal = new GestureDetector(this, new ValueTaps());
    myValueGridView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent ev) {

        if (gdVal.onTouchEvent(ev)) {
          return true;
        }

        if (myVerticalDragger != null) {
          myVerticalDragger.dragSelect(null, (GridView)view, ev);
        }
        return true;
      }
    });
  }

  // manage state of activity based on whatever prior invocation (if any) is preserved
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    try {
      super.onSaveInstanceState(savedInstanceState);
      // These keys must match the ones read back in extractStateFromBundle.
      savedInstanceState.putSerializable("inspectindexes", myUriIndexes);
      savedInstanceState.putSerializable("inspectchanges", myWrittenChangeList);
      savedInstanceState.putString("inspectedtag", myInspectedTag);
    }
    catch (Exception e1) {
      Utils.logI("MetadataInspector", "onSaveInstanceState " +
                 savedInstanceState.toString(), e1);
    }
  }

  @Override
  protected int highestRow() {
    return myImageCount - 1;
  }

  @Override
  protected void selectValueCell(final int position, final boolean value) {
    Utils.fastScrollToPosition(myValueGridView, position);
    super.selectValueCell(position, value); // set selected cell highlight (if any)
    myValueTitlesGridAdapter.setSelected(position, value);
    // The visible thumbnail range is derived from the scroll offset. With scrollX 360, width 1080
    // and a column width of 180, it is 2 to 1440 / 180 - 1 = 7.
    int startVisible = myHTitleScroll.getScrollX() / myNameColumnSize;
    int endVisible =
      ((myHTitleScroll.getScrollX() + myHTitleScroll.getWidth()) / myNameColumnSize) - 1;
    if (position < startVisible || position > endVisible) {
      // selected thumb is off-screen so scroll it into position
      // post two-stage scrolling + thumbnail fetching to idle state
      // so they'll happen after scrolling completes
      myValueGridView.post(new Runnable() {

        @Override
        public void run() {
          myHTitleScroll.scrollTo(position * myNameColumnSize, 0);
          // inefficient but still fast enough
          myValueTitlesGridAdapter.setSelected(position, value);
          updateVisibleThumbnails();
        }
      });
    }
  }

  // unselect all thumbnails as well as all cells in the data grid
  @Override
  protected void unselectAllCells() {
    super.unselectAllCells();
    myValueTitlesGridAdapter.unselectAll();
  }

  @Override
  protected void changeValue(int row, int column, String value, boolean expandAbbreviations) {
    String imagePath = myCopiedUris.get(row).getPath();
    // Change keys have the form "TAG|imagepath", the same form putWrittenChanges and
    // restoreChanges use.
    String fullKey = myInspectedTag + "|" + imagePath;
    SharedPreferences prefs = Utils.getDefaultSharedPreferences(myActivity);
    boolean useAbbrevs = prefs.getBoolean("use_abbreviations", true) && expandAbbreviations;
    String dispValue = (useAbbrevs) ?
                       AbbreviationPrefs.expandAbbreviations(value, prefs) : value;
    // A stored value is kept on one line. Keyword values are then flattened, deduplicated and
    // always end in ";" unless empty.
    dispValue = dispValue.replaceAll("\n", " "); // replace newlines with spaces
    dispValue = dispValue.trim();
    if (ExiftoolDB.isKeywordTag(myInspectedTag)) {
      MetadataRecord mr = new MetadataRecord("dummy", myInspectedTag, "");
      dispValue = HierKeysList.flattenKeywords(mr, dispValue, myPrefs, myActivity);
      dispValue = ExiftoolDB.removeDuplicates(dispValue);
      if (!dispValue.isEmpty() && !dispValue.endsWith(";")) {
        dispValue += ";";
      }
    }
    myValueGridAdapter.setItem(row, column, dispValue);
    // The screen table has only the value column, while myFullGrid rows start with the word and
    // count columns.
    myFullGrid.get(row).set(column + 2, dispValue); // keep cache copy in sync, +2 to skip word,
    // count columns
    myChangeList.put(fullKey, dispValue.trim()); // save this value to get "unpushed" changes to write
  }

  // is any data for this cell changed but not written out yet?
  @Override
  public boolean isChanged(int position) {
    if (myChangeList.isEmpty()) {
      return false;
    }
    // The last myValueColumnCount positions belong to the trailing blank row, which never maps to
    // an image. With one value column, row equals position.
    if (position < 0 || position >= myValueGridAdapter.getCount() - myValueColumnCount) {
      return false;
    }
    int row = position / myValueColumnCount;
    String imagePath = myCopiedUris.get(row).getPath();
    String fullKey = myInspectedTag + "|" + imagePath;
    return myChangeList.containsKey(fullKey);
  }

  // put back any changes from the given map that are not yet refreshed from the files
  private void restoreChanges(HashMap<String, String> changeMap) {
    if (changeMap.isEmpty()) {
      return;
    }
    for (int ii = 0; ii < myFullGrid.size(); ii++) {
      String imagePath = myCopiedUris.get(ii).getPath();
      String fullKey = myInspectedTag + "|" + imagePath; // metadatatag|imagepath
      if (changeMap.containsKey(fullKey)) {
        String value = changeMap.get(fullKey); // get value of metadata tag
        // Column 2 is the only value column. This runs while myFullGrid has exactly one row per
        // image, in myCopiedUris order.
        myFullGrid.get(ii).set(2, value); // force value in grid to current value
      }
    }
  }

  // remember changes that were written, so they are shown until the files are re-read
  @Override
  protected void putWrittenChanges(ArrayList<ChangeRecord> updates) {
    for (ChangeRecord r : updates) {
      String thisFilepath = r.getPath();
      // Records with an empty path are not stored.
      if (!thisFilepath.isEmpty()) {
        String thisTag = r.getExifTag();
        String fullKey = thisTag + "|" + thisFilepath;
        myWrittenChangeList.put(fullKey, r.getValue());
      }
    }
  }


  // load the inspected tag's value for every image and count word usages
  @Override
  public void extractMetadata() {

    new AsyncTask<Integer, String, Boolean>() {

      private Intent intent;
      private ProgressDialog waitDialog = null;
      final ArrayList<ArrayList<String>> mCounts = new ArrayList<ArrayList<String>>();
      final ArrayList<ArrayList<String>> mValues = new ArrayList<ArrayList<String>>();
      final ArrayList<Boolean> eqValues = new ArrayList<Boolean>();

      @Override
      protected void onPreExecute() {
        if (waitDialog == null) {
          waitDialog =
            DelayedProgressDialog.show(myActivity, "", myActivity.getString(R.string.wait),
                                       1000L);
        }
      }

      @Override
      protected Boolean doInBackground(Integer... params) {
        // This runs off the UI thread, so nothing here may touch views. The screen tables are
        // filled in onPostExecute.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
          // The metadata map is loaded from the cache once and then kept for later reloads.
          if (myAllMetadata == null) { // is it already in memory?
            myAllMetadata = (HashMap<String, HashMap<String, String>>)
                            MetadataCache.getObjectFromCache("metadatainspectmap");
          }
          // make sure the current tag to inspect is valid
          ArrayList<String> metadataSet =
            MetadataList.getMetadataList(myPrefs.getString("Metadata", ""));
          // With no tags configured, a placeholder tag is used so that get(0) below has something
          // to return.
          if (metadataSet.isEmpty()) {
            metadataSet.add("notags");
          }
          String initTag = myPrefs.getString("inspectedtag", "");
          // A stored tag that is no longer configured falls back to the first configured tag and
          // is saved again.
          if (initTag.isEmpty() || !metadataSet.contains(initTag)) {
            myInspectedTag = metadataSet.get(0);
            myPrefsEditor.putString("inspectedtag", myInspectedTag);
            myPrefsEditor.commit();
          } else {
            myInspectedTag = initTag;
          }
          // Tag lookups in the metadata map and in the change keys use the upper-cased name.
          myInspectedTag = myInspectedTag.toUpperCase();
          myFullGrid.clear();
          for (int ii = 0; ii < myImageCount; ii++) {
            // Row layout: word, count, value, equality flag.
            ArrayList<String> newRow = new ArrayList<String>(); // will be 4 long
            Uri imageUri = myCopiedUris.get(ii);
            String imagePath = imageUri.getPath();
            HashMap<String, String> imageMetadata = myAllMetadata.get(imagePath);
            String tagValue = imageMetadata.get(myInspectedTag);
            if (tagValue == null) {
              tagValue = "";
            }
            newRow.add(""); // a,b columns
            newRow.add("");
            newRow.add(tagValue); // c column = value
            newRow.add(""); // eq column
            myFullGrid.add(newRow);
          }
          // now run down the change lists and override myFullGrid for
          // those imagepath+tag sets
          // this is to reflect any local changes that have not been
          // refreshed from the actual files
          restoreChanges(myWrittenChangeList);
          // The unsaved edits are applied after the written ones so they win for the same key.
          // Both run before counting, so the word counts include them.
          restoreChanges(myChangeList);
          // The order matters. separateData yields the values that countUsages counts, and
          // copyUsagesToGrid then writes the counts into columns 0 and 1, adding rows if there are
          // more words than images.
          separateData(mCounts, mValues, eqValues);
          countUsages(mCounts, mValues);
          copyUsagesToGrid(mCounts);
          return true;
        }
        catch (Exception e) {
          Utils.logE(TAG, "inspect prep2 exception", e);
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean result) {
        if (result) {
          // The selection survives the reload, so the input field is reopened at the remembered
          // position.
          copyToScreenTables(mCounts, mValues, eqValues);
          resetScrollers();
          if (!myValueGridAdapter.getSelectionList().isEmpty()) {
            selectValueCell(myInputFieldPosition, true);
            showInput(myInputFieldPosition);
          }
        }
        if (waitDialog != null) {
          if (waitDialog.isShowing()) {
            waitDialog.dismiss();
          }
          waitDialog.cancel();
          waitDialog = null;
        }
      }
    }.execute();
  }

  // if inputfield was shown on rotate, put it back to the right position
  @Override
  protected void scrollToCurrent() {
    // myBackupCurrentItem may be negative when nothing was current, so it is clamped to the first
    // row.
    int position = Math.max(myBackupCurrentItem, 0);
    selectValueCell(position, true);
    showInput(position);
    ((MetadataCompareAdapter)myValueTitlesGridAdapter).setFirstVisibleItem(position);
  }

  // manage state of activity based on whatever prior invocation (if any) is preserved
  @SuppressWarnings("unchecked")
  @Override
  protected boolean extractStateFromBundle(Bundle savedInstanceState) {
    super.extractStateFromBundle(savedInstanceState);
    try {
      // Restoring myUriIndexes keeps the sorted image order across rotation.
      // createValuesTitlesGridView only builds the identity order when it is null.
      myUriIndexes = (ArrayList<String>)savedInstanceState.getSerializable("inspectindexes");
      myWrittenChangeList =
        (HashMap<String, String>)savedInstanceState.getSerializable("inspectchanges");
      myInspectedTag = (String)savedInstanceState.getSerializable("inspectedtag");
      return true;
    }
    catch (Exception e1) {
      Utils.logI(TAG, "extractstate", e1);
      return false;
    }
  }

  // show popup menu and handle all options
  @Override
  public void showPopup(View v) {
    PopupMenu popup = new PopupMenu(this, v);
    popup.setOnMenuItemClickListener(this);
    Menu menu = popup.getMenu();
    menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, getString(R.string.save)).setIcon(R.drawable.edit);
    menu.add(Menu.NONE, MENU_COPY, Menu.NONE, getString(android.R.string.copy)).setIcon(R.drawable.edit);
    menu.add(Menu.NONE, MENU_PASTE, Menu.NONE, getString(android.R.string.paste)).setIcon(R.drawable.edit);
    menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, getString(R.string.ms_searchshort)).setIcon(R.drawable.search);
    menu.add(Menu.NONE, MENU_METADATA, Menu.NONE, getString(R.string.im_choose)).setIcon(R.drawable.edit);
    menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, getString(R.string.exit)).setIcon(R.drawable.stopgray);
    if (myChangeList.isEmpty()) {
      // Item 0 is Save, since it was added first. It is disabled until there are unsaved changes.
      menu.getItem(0).setEnabled(false); // disable save
    }
    popup.show();
  }

  // sort by the given column, then redisplay the tables
  @Override
  protected void sortTask(int column) {
    final ArrayList<ArrayList<String>> mCounts = new ArrayList<ArrayList<String>>();
    final ArrayList<ArrayList<String>> mValues = new ArrayList<ArrayList<String>>();
    final ArrayList<Boolean> eqValues = new ArrayList<Boolean>();
    sortColumns(column);
    separateData(mCounts, mValues, eqValues);
    // Row positions change with the sort, so the old selection would point at other images.
    unselectAllCells();
    copyToScreenTables(mCounts, mValues, eqValues);
  }

  // - columns 0,1: sort the word/count table and copy the new order back to myFullGrid
  // - otherwise: sort the values, carrying the image order (uris, bitmaps, file names)
  //   along so thumbnails stay matched with their values
  @Override
  protected synchronized void sortColumns(int column) {
    ArrayList<ArrayList<String>> rawCounts = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> rawValues = new ArrayList<ArrayList<String>>();
    ArrayList<Boolean> rawEq = new ArrayList<Boolean>();
    separateData(rawCounts, rawValues, rawEq); // rawEq never used here
    if (column <= 1) { // just two columns in mCounts table
      // get sort copy of counts, then copy new order back to myFullGrid
      // we hide the blank last row from sort, keep it at the end of sort table
      rawCounts.remove(rawCounts.size() - 1); // pull the blank row out of sort table
      Collections.sort(rawCounts, new MyRowCompare(column));
      // put sorted order back into myFullGrid
      for (int ii = 0; ii < myFullGrid.size(); ii++) {
        ArrayList<String> newRow = myFullGrid.get(ii);
        // There can be fewer count rows than grid rows, so the remaining grid rows get blank word
        // and count cells.
        if (ii < rawCounts.size()) {
          ArrayList<String> countRow = rawCounts.get(ii);
          newRow.set(0, countRow.get(0)); // t1
          newRow.set(1, countRow.get(1)); // t2
        } else {
          newRow.set(0, ""); // t1
          newRow.set(1, ""); // t2
        }
      }
    } else { // sort values, keeping a hidden column that has the original image index
      // separateData appended one blank row after the myImageCount image rows. It sits at index
      // myImageCount and must stay out of the sort.
      rawValues.remove(myImageCount); // take out blank row, no value here
      for (int ii = 0; ii < myImageCount; ii++) {
        ArrayList<String> myRow = rawValues.get(ii);
        // Each row carries its original image index, so the sorted order can be mapped back to
        // uris and bitmaps.
        myRow.add(myUriIndexes.get(ii)); // add original index number for tracking usage
      }
      // keep a parallel list bitmaps, to be sorted the same way and then put back
      ArrayList<Bitmap> savedBitmaps = new ArrayList<Bitmap>();
      for (int ii = 0; ii < myImageCount; ii++) {
        savedBitmaps.add(null);
      }
      // put each bitmap at its original index
      for (int ii = 0; ii < myImageCount; ii++) {
        // myImageBitmaps is in screen order and myUriIndexes.get(ii) is the original index of
        // screen position ii, so this rebuilds the bitmaps in original order. Indexes
        // ["2","0","1"] put screen bitmap 0 into slot 2.
        int jj = Integer.parseInt(myUriIndexes.get(ii));
        savedBitmaps.set(jj, myImageBitmaps.get(ii));
      }
      // A value row holds the value at index 0 and the original image index at index 1, so screen
      // column 2 maps to row index 0.
      Collections.sort(rawValues, new MyRowCompare(column - 2));
      for (int ii = 0; ii < myImageCount; ii++) {
        ArrayList<String> myRow = rawValues.get(ii);
        ArrayList<String> myListRow = myFullGrid.get(ii);
        myListRow.set(2, myRow.get(0)); // new sorted value
      }
      // After the sort, index 1 of each row still holds its original image index, so the new
      // screen order is read back from it.
      myUriIndexes.clear(); // myRow.get(1) has myUriIndexes value even tho
      // arraylist item order changed
      for (int ii = 0; ii < myImageCount; ii++) {
        ArrayList<String> myRow = rawValues.get(ii);
        String idx = myRow.get(1);
        myUriIndexes.add(idx);
      }
      // now just update myCopiedUris from myImageUris and corresponding file names
      final ArrayList<String> filenamesRow = new ArrayList<String>();
      for (int ii = 0; ii < myImageCount; ii++) {
        int jj = Integer.parseInt(myUriIndexes.get(ii));
        // Uris and bitmaps are both taken from original-order sources, so repeated sorts don't
        // compound each other.
        myCopiedUris.set(ii, myImageUris.get(jj)); // ii is active position on screen, jj is original
        myImageBitmaps.set(ii, savedBitmaps.get(jj));
        File aFile = new File(myImageUris.get(jj).getPath());
        String aName = aFile.getName();
        filenamesRow.add(aName);
      }
      // The adapter text is set on the UI thread. When sortColumns already runs there, the
      // runnable executes at once.
      myActivity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          ArrayList<ArrayList<String>> outerTexts = new ArrayList<ArrayList<String>>();
          outerTexts.add(filenamesRow);
          myValueTitlesGridAdapter.setText(outerTexts);
          myValueTitlesGridView.invalidateViews();
        }
      });
    }
  }

  // split myFullGrid into counts, values and equality flags, then append
  // a blank row to each
  @Override
  protected void separateData(ArrayList<ArrayList<String>> mCounts,
                              ArrayList<ArrayList<String>> mValues,
                              ArrayList<Boolean> eqValues) {
    mCounts.clear();
    mValues.clear();
    eqValues.clear();
    for (int ii = 0; ii < myFullGrid.size(); ii++) {
      ArrayList<String> allRow = myFullGrid.get(ii);
      ArrayList<String> c1 = new ArrayList<String>();
      c1.add(allRow.get(0));
      c1.add(allRow.get(1));
      // Rows whose word and count are both empty are left out, so mCounts can be shorter than
      // myFullGrid.
      if (!allRow.get(0).isEmpty() || !allRow.get(1).isEmpty()) {
        mCounts.add(c1);
      } // and omit blank rows from counts data entirely
      // only image rows go into the value table
      if (ii < myImageCount) {
        ArrayList<String> v1 = new ArrayList<String>();
        // This copies columns 2 up to, but not including, the last column, which is the equality
        // flag.
        for (int jj = 2; jj < allRow.size() - 1; jj++) { // all on one grid, filter out equals column
          v1.add(allRow.get(jj));
        }
        mValues.add(v1);
      }
      String equals = allRow.get(allRow.size() - 1);
      // An equality flag of "0" marks the row as equal. Anything else, including "", gives false.
      eqValues.add(equals.equals("0"));
    }
    // Each screen table gets one empty row past the data. Bounds checks elsewhere subtract
    // myValueColumnCount to exclude that row.
    ArrayList<String> moreRow = new ArrayList<String>();
    moreRow.add("");
    moreRow.add("");
    mCounts.add(moreRow);
    ArrayList<String> blankRow = new ArrayList<String>();
    for (int ii = 0; ii < myValueColumnCount; ii++) { // empty value cells, no
      // count
      blankRow.add("");
    }
    mValues.add(blankRow);
    eqValues.add(false);
  }


  // tell the thumbnail adapter which thumbnail is first visible
  public void updateVisibleThumbnails() {
    int startVisible = myHTitleScroll.getScrollX() / myNameColumnSize;
    ((MetadataCompareAdapter)myValueTitlesGridAdapter).setFirstVisibleItem(startVisible);
  }

  // cut/copy/paste/selection methods
  @Override
  protected void performCopy() {
    // The clip items follow grid position order, one item per selected cell.
    ArrayList<Integer> positions = sortedSelectionList(); // sorted position
    if (positions.isEmpty()) {
      return;
    }
    ClipboardManager clipboard =
      (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
    int position = positions.get(0);
    String str = myValueGridAdapter.getItem(position);
    ClipData.Item item = new ClipData.Item(str);
    ClipData cd = new ClipData(new ClipDescription("text/plain", new String[] { "text/plain" }),
                               item);
    for (int ii = 1; ii < positions.size(); ii++) {
      position = positions.get(ii);
      str = myValueGridAdapter.getItem(position);
      item = new ClipData.Item(str);
      cd.addItem(item);
    }
    clipboard.setPrimaryClip(cd);
  }

  // use selected list to account for multiselection
  @Override
  protected void performPaste() {
    ArrayList<Integer> positions = sortedSelectionList(); // sorted position
    if (positions.isEmpty()) {
      return;
    }
    String clipboardInfo = "";
    try {
      ClipboardManager clipboard =
        (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
      int count = clipboard.getPrimaryClip().getItemCount();
      if (count == 0) {
        return;
      }
      ClipData cd = clipboard.getPrimaryClip();
      clipboardInfo += cd.toString();
      int clipboardIndex = 0;
      // Clipboard items are used in turn and wrap around. Two items pasted onto five cells give A,
      // B, A, B, A.
      for (int ii = 0; ii < positions.size(); ii++) {
        CharSequence pasteText = cd.getItemAt(clipboardIndex).coerceToText(myActivity);
        String pasteString = pasteText.toString();
        int position = positions.get(ii);
        int row = position / myValueColumnCount;
        // The column is the position modulo myValueColumnCount.
        int column = position - (row * myValueColumnCount);
        if (row >= 0 && row < myValueGridAdapter.getCount() - myValueColumnCount) {
          myValueGridAdapter.setItem(row, column, pasteString);
          changeValue(row, column, pasteString, false);
        }
        clipboardIndex++; // get next paste item, loop back to start if run out
        if (clipboardIndex >= count) {
          clipboardIndex = 0;
        }
      }
      selectValueCell(myInputFieldPosition, true);
      showInput(myInputFieldPosition);
    }
    catch (Exception e) {
      // Any exception, such as an empty clipboard, is only logged and ends the paste.
      Utils.logE(TAG, "Paste error: " + clipboardInfo, e);
    }
  }

  private ArrayList<Integer> sortedSelectionList() {
    Set<Integer> selections = myValueGridAdapter.getSelectionList();
    ArrayList<Integer> positions = new ArrayList<Integer>(selections);
    Collections.sort(positions);
    return positions;
  }

  // let the user choose which metadata tag to inspect
  @Override
  protected void performChooseMetadata() {
    ArrayList<String> metadataSet =
      MetadataList.getMetadataList(myPrefs.getString("Metadata", ""));
    if (metadataSet.isEmpty()) {
      // A placeholder entry keeps the dialog from being empty.
      metadataSet.add("empty");
    }
    String initTag = myPrefs.getString("inspectedtag", "");

    AlertDialog alertDialog = new AlertDialog.Builder(myActivity).create();
    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    alertDialog.setTitle(myActivity.getString(R.string.im_choose));
    final RadioGroup group = new RadioGroup(myActivity);
    for (String tag : metadataSet) {
      RadioButton button = new RadioButton(myActivity);
      button.setText(tag);
      group.addView(button);
      // The stored tag is compared as saved, before upper-casing.
      if (tag.equals(initTag)) {
        button.setChecked(true);
      }
    }
    ScrollView scroller = new ScrollView(this);
    scroller.addView(group);
    alertDialog.setView(scroller);
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                          myActivity.getString(R.string.dialog_ok),
                          new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // If no button is checked, the previous myInspectedTag is kept and saved.
        for (int ii = 0; ii < group.getChildCount(); ii++) {
          RadioButton button = (RadioButton)group.getChildAt(ii);
          if (button.isChecked()) {
            myInspectedTag = button.getText().toString();
            break;
          }
        }
        myPrefsEditor.putString("inspectedtag", myInspectedTag);
        myPrefsEditor.commit();
        dialog.dismiss();
        // extractMetadata() uses an AsyncTask
        extractMetadata();
      }
    });
    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancel only dismisses the dialog. The inspected tag and data stay unchanged.
        dialog.dismiss();
      }
    });
    alertDialog.show();
  }

  @Override
  protected void performSearch() {
    Utils.hideKeyboard(myActivity);
    // Both the search text and the cell text are lower-cased, making this a case-insensitive
    // substring match.
    String searchFor = searchValue.getText().toString().toLowerCase();
    myValueGridAdapter.setHighlightValue(searchFor); // case-insensitive partial match
    if (searchFor.isEmpty()) { // this should dehighlight all cells
      myValueGridView.invalidateViews();
      return;
    }
    if (myValueGridAdapter.getCount() == 0) {
      return;
    }
    // lastRow is the trailing blank row. With 5 images, 6 rows give lastRow 5.
    int lastRow = myValueGridAdapter.getCount() / myValueColumnCount - 1;
    int startRow;
    if (myValueGridAdapter.getSelectionList().isEmpty()) {
      // The first increment wraps to row 0, so the search starts at the top.
      startRow = lastRow; // lastRow will loop around to first
    } else {
      // start after the first selection
      int sel = myValueGridAdapter.getSelectionList().iterator().next();
      for (int _sel : myValueGridAdapter.getSelectionList()) {
        if (_sel < sel) {
          sel = _sel;
        }
      }
      // The search starts at the row after the lowest selected position and stops when it comes
      // back to startRow.
      startRow = sel / myValueColumnCount;
    }
    int row = startRow;
    int position;
    do {
      if (++row > lastRow) {
        row = 0;
      }
      if (row == startRow) { // wrapped all the way around
        myValueGridView.invalidateViews();
        return;
      }
      position = row * myValueColumnCount;
    } while (!myValueGridAdapter.getItem(position).toLowerCase().contains(searchFor));
    unselectAllCells();
    selectValueCell(position, true);
    showInput(position);
    updateVisibleThumbnails(); // scroll that cell into view if necessary
  }

  // reload the inspected values after a save unless exiting
  @Override
  protected void performSave(boolean exiting) {
    super.performSave(exiting);
    if (!exiting) {
      extractMetadata();
    }
  }

  // copy the values created by the usage counts up to fullGrid columns 0,1; create
  // as new rows if needed
  private void copyUsagesToGrid(ArrayList<ArrayList<String>> localCounts) {
    for (int ii = 0; ii < localCounts.size(); ii++) {
      ArrayList<String> aRow = localCounts.get(ii);
      if (ii < myFullGrid.size()) {
        ArrayList<String> gridRow = myFullGrid.get(ii);
        gridRow.set(0, aRow.get(0));
        gridRow.set(1, aRow.get(1));
      } else { // need all five values for a new row
        // Rows beyond the images carry only the word and count. Their value and flag cells are
        // empty.
        ArrayList<String> newRow = new ArrayList<String>();
        newRow.add(aRow.get(0));
        newRow.add(aRow.get(1));
        newRow.add("");
        newRow.add("");
        newRow.add(""); // eqval
        myFullGrid.add(newRow);
      }
    }
  }

  // count how often each word (or keyword) occurs in the values
  private void countUsages(ArrayList<ArrayList<String>> countGrid,
                           ArrayList<ArrayList<String>> valueGrid) {
    countGrid.clear();
    boolean isKeywordTag = ExiftoolDB.isKeywordTag(myInspectedTag);
    // Words are counted case-sensitively, so "Dog" and "dog" are separate entries.
    HashMap<String, Integer> valuesMap = new HashMap<String, Integer>(); // used to get
    // counts of all
    // values
    for (ArrayList<String> aRow : valueGrid) {
      String value = aRow.get(0);
      ArrayList<String> dollops =
        isKeywordTag ? keyList(value) : wordList(value);
      for (String word : dollops) {
        if (valuesMap.containsKey(word)) {
          int count = valuesMap.get(word);
          valuesMap.put(word, count + 1);
        } else {
          valuesMap.put(word, 1);
        }
      }
    }
    // convert to sortable array, using structure of sorted values grid
    for (String v : valuesMap.keySet()) {
      ArrayList<String> r = new ArrayList<String>();
      r.add(v);
      r.add(Integer.toString(valuesMap.get(v)));
      countGrid.add(r);
    }
    // The counts start in word order.
    java.util.Collections.sort(countGrid, new MyRowCompare(0));
  }

  // convert "squirrel; mission chubby;ranger smith" to [ "squirrel;",
  // "mission chubby;", "ranger smith;" ]
  private ArrayList<String> keyList(String s) {
    ArrayList<String> result = new ArrayList<String>();
    String[] bits = s.split(";");
    for (int ii = 0; ii < bits.length; ii++) {
      // Whitespace around each key is trimmed, and empty segments such as those from ";;" are
      // dropped.
      String key = bits[ii].trim();
      if (!key.isEmpty()) {
        result.add(key + ";");
      }
    }
    return result;
  }

  // split a value into words:
  // - brackets, quotes, &, ;, / and backslashes become spaces
  // - hyphens become spaces unless the value is numeric
  // - trailing punctuation is removed
  private ArrayList<String> wordList(String s) {
    ArrayList<String> result = new ArrayList<String>();
    if (s != null) {
      String regEx = "[()\\[\\]{}\"&;/\\\\]";
      s = s.replaceAll(regEx, " ");
      // The numeric test applies to the whole value, so "-12.5" keeps its minus sign while "a-b"
      // splits into two words.
      if (!isNumeric(s)) {
        s = s.replaceAll("-", " ");
      }
      // Runs of spaces produce empty pieces, which the length check below drops.
      String[] bits = s.split(" ");
      for (int ii = 0; ii < bits.length; ii++) {
        String w = bits[ii];
        // All trailing punctuation is stripped. "wow!?" becomes "wow", and "..." becomes empty and
        // is dropped.
        while (w.matches(".*[.,!?:]$")) { // remove any trailing punct
          w = w.substring(0, w.length() - 1);
        }
        if (w.length() > 0) {
          result.add(w);
        }
      }
    }
    return result;
  }

  // helper method sets if string can be converted to a number
  private boolean isNumeric(String string) {
    try {
      Double.parseDouble(string);
    }
    catch (Exception nfe) {
      return false;
    }
    return true;
  }

  @Override
  protected void alignPanels() {
  }

  @Override
  protected int getValueColumnCount() {
    return 1;
  }

  @Override
  protected void initializeFilter() {
  }

  protected class ThumbTaps extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      int position = getPositionFromEvent(myValueTitlesGridView, e);
      if (position < 0 ||
        position >= myValueGridAdapter.getCount() - myValueColumnCount) {
        return true; // outside bounds of grid
      }
      int[] vTitlesLoc = new int[2];
      Rect rBounds = new Rect();
      myValueTitlesGridView.getLocationOnScreen(vTitlesLoc);
      myValueTitlesGridView.getLocalVisibleRect(rBounds);
      // The top three quarters of the visible thumbnail select, and the bottom quarter sorts. With
      // a visible height of 200, touches more than 150 below the top sort.
      int keepHeight = (rBounds.bottom - rBounds.top) * 3 / 4;
      float touchY = e.getRawY();
      if (touchY > (rBounds.top + vTitlesLoc[1] + keepHeight)) {
        // bottom quarter of thumb sorts by data value
        sortTask(2);
        return true;
      }
      if (e.getActionMasked() == MotionEvent.ACTION_UP) {
        if (position != GridView.INVALID_POSITION) {
          if (!myMultiSelectMode) {
            unselectAllCells();
          } // method of parent
          selectValueCell(position, !myValueGridAdapter.isSelected(position));
          if (myValueGridAdapter.getSelectionList().isEmpty()) {
            myMultiSelectMode = false;
          }
          showInput(position);
        }
      }
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      unselectAllCells();
      myMultiSelectMode = true;
      int position = getPositionFromEvent(myValueTitlesGridView, e);
      if (position < 0 || position >= myValueGridAdapter.getCount() - myValueColumnCount) {
        ; // outside bounds of grid
      } else { // user selected a cell => change it, hide edittext
        selectValueCell(position, true);
        showInput(position);
      }
      if (position != GridView.INVALID_POSITION) {
        // this ain't no scroll...
        myValueTitlesGridView.getParent().requestDisallowInterceptTouchEvent(true);
        // Horizontal drags use a 100px edge zone, 10px per frame, and double that speed past the
        // edge.
        myHorizontalDragger = new DragSelector(position, DragSelector.horizontal, 100, 10, 2);
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
      // scroll does not get disrupted if finger drifts above or below our bounds
      myHTitleScroll.smoothScrollBy((int)distanceX, 0);
      // then refresh thumbnails, if necessary
      updateVisibleThumbnails();
      return true;
    }
  }

  protected class ValueTaps extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      int position = getPositionFromEvent(myValueGridView, e);
      if (position < 0 || position >= myValueGridAdapter.getCount() - myValueColumnCount) {
        return true; // outside bounds of grid
      }
      if (e.getActionMasked() == MotionEvent.ACTION_UP) {
        if (position != GridView.INVALID_POSITION) {
          if (!myMultiSelectMode) {
            unselectAllCells();
          } // method of parent
          selectValueCell(position, !myValueGridAdapter.isSelected(position));
          if (myValueGridAdapter.getSelectionList().isEmpty()) {
            myMultiSelectMode = false;
          }
          showInput(position);
          updateVisibleThumbnails(); // might be scrolling into view
        }
      }
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      unselectAllCells();
      myMultiSelectMode = true;
      int position = getPositionFromEvent(myValueGridView, e);
      if (position < 0 || position >= myValueGridAdapter.getCount() - myValueColumnCount) {
        ; // outside bounds of grid
      } else { // user selected a cell => change it, hide edittext
        selectValueCell(position, true);
        showInput(position);
        updateVisibleThumbnails(); // might be scrolling into view
      }

      if (position != GridView.INVALID_POSITION) {
        // this ain't no scroll...
        myValueGridView.getParent().requestDisallowInterceptTouchEvent(true);
        // Vertical drags use a 50px edge zone, 1px per frame, and double that speed past the edge.
        myVerticalDragger = new DragSelector(position, DragSelector.vertical, 50, 1, 2);
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
      // scroll does not get disrupted if finger drifts above or below our bounds
      int _distanceX = (int)distanceX;
      int _distanceY = (int)distanceY;
      // The dominant axis decides the scroll. For GridView.smoothScrollBy the second argument is a
      // duration, so 0 scrolls at once.
      if (Math.abs(_distanceY) >= Math.abs(_distanceX)) {
        myValueGridView.smoothScrollBy(_distanceY, 0);
      } else {
        // scroll left-right to follow
        myHTitleScroll.smoothScrollBy(_distanceX, 0);
        // then refresh thumbnails, if necessary
        updateVisibleThumbnails();
      }
      return true;
    }
  }

  protected class WordTaps extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      int position = getPositionFromEvent(myNameGridView, e);

      // The name grid has two cells per row, so a tap on a count cell is mapped to the word cell
      // of that row. Position 7 becomes 6.
      int row = (position) / 2;
      position = row * 2;
      unselectAllCells();
      String value = myNameGridAdapter.getItem(position);
      searchValue.setText(value);
      performSearch();
      myNameGridAdapter.setSelected(position, true);
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
      // scroll does not get disrupted if finger drifts above or below our bounds
      myNameGridView.smoothScrollBy((int)distanceY, 0);
      return true;
    }
  }


  ///////////////////////////////////////////
  private class DragSelector {

    public static final int horizontal = 0;
    public static final int vertical = 1;
    // parameters for this drag defined at start
    private int myScrollDirection = vertical; // vertical or horizontal
    private int myScrollEdge = 50; // pixels before edge that should trigger scroll in right direction
    private int myScrollAmount = 1; // pixels to scroll in normal scroll pass
    private int myFastScrollFactor = 2; // multiplies myScrollAmount if speedup desired
    private int myInstantScroll = 0; // set every pass to current scroll pixels
    // bookkeeping for drag
    // first position is given at the start of the drag (long press),
    // the last one is updated from each move event
    private int myDsFirstPos = GridView.INVALID_POSITION;
    private int myDsLastPos = GridView.INVALID_POSITION;
    private final ArrayList<Integer> myDsSelected = new ArrayList<Integer>();
    // animator that performs the edge scrolling
    private ValueAnimator myScrollAnimator = null;

    // keep selected area in sync with drag
    private DragSelector(int firstPos,
                         int scrollDirection, int scrollEdge, int scrollAmount, int fastScrollFactor) {
      // The long-pressed cell starts the selection and is the fixed end of the range.
      myDsSelected.add(firstPos);
      myDsFirstPos = firstPos;
      myDsLastPos = firstPos;
      myScrollDirection = scrollDirection;
      myScrollEdge = scrollEdge;
      myScrollAmount = scrollAmount;
      myFastScrollFactor = fastScrollFactor;
    }

    // extend the selection to the dragged position, and scroll when near an edge
    private void dragSelect(final HorizontalScrollView _hScroll,
                            final GridView _vGrid, MotionEvent e) {
      // Once ACTION_UP has reset myDsFirstPos, events are ignored until a new DragSelector is
      // made.
      if (myDsFirstPos == GridView.INVALID_POSITION) {
        return; // no drag in progress
      }
      int[] location = Utils.getScreenLocation(myValueGridView);
      int thisX = (int)e.getX() - location[0];
      int thisY = (int)e.getY() - location[1];
      int width = myValueGridView.getWidth();
      // this just checks tap boundaries on local coords, so doesnt care where popup bars are
      int position = getPositionFromEvent(_vGrid, e);
      int action = e.getActionMasked();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          // ignore this one, we only care about moves
          break;
        case MotionEvent.ACTION_MOVE:
          // compute selected list of positions based on start and new position
          if (myDsFirstPos != GridView.INVALID_POSITION &&
            position != GridView.INVALID_POSITION) {
            if (myDsLastPos != position) { // this one needs work
              for (int ds : myDsSelected) {
                selectValueCell(ds, false);
                updateVisibleThumbnails(); // if not visible, this won't cause a scroll
              }
              myDsSelected.clear();
              // The whole range from the first cell to the current one is reselected inclusively,
              // in either direction. First 5 and current 2 selects 2 to 5.
              int lPos = myDsFirstPos;
              int hPos = position;
              if (lPos > hPos) {
                int swap = hPos;
                hPos = lPos;
                lPos = swap;
              }
              for (int ii = lPos; ii <= hPos; ii++) {
                selectValueCell(ii, true);
                myDsSelected.add(ii);
                updateVisibleThumbnails();
              }
              myDsLastPos = position;
            }
          }
          // then see if ready to scroll - it's either one way, the other, or none here
          if (myScrollDirection == vertical) {
            int height = _vGrid.getHeight();
            // Inside the edge zone the scroll runs one amount per frame. Past the view edge it
            // runs myFastScrollFactor times that amount. With edge 50 and height 800, y 760 gives
            // +1 and y 820 gives +2.
            if (thisY > myScrollEdge && thisY < height - myScrollEdge) {
              // away from edges, no scroll in Y direction, stop scrolling if already going
              stopScroll();
            } else {
              if (thisY > height - myScrollEdge) { // scroll down
                myInstantScroll = myScrollAmount;
                if (thisY > height) {
                  myInstantScroll = myFastScrollFactor * (myInstantScroll);
                }
                startScroll(null, _vGrid);
              } else if (thisY < myScrollEdge) { // scroll up
                myInstantScroll = -myScrollAmount;
                if (thisY < 0) {
                  myInstantScroll = myFastScrollFactor * (myInstantScroll);
                }
                startScroll(null, _vGrid);
              }
            }
          } else {
            if (thisX > myScrollEdge && thisX < width - myScrollEdge) {
              // away from edges, no scroll in X direction, stop scrolling if already going
              stopScroll();
            } else {
              if (thisX > width - myScrollEdge) { // scroll right
                myInstantScroll = myScrollAmount;
                if (thisX > width) {
                  myInstantScroll = myFastScrollFactor * (myInstantScroll);
                }
                startScroll(_hScroll, null);
              } else if (thisX < myScrollEdge) { // scroll left
                myInstantScroll = -myScrollAmount;
                if (thisX < 0) {
                  myInstantScroll = myFastScrollFactor * (myInstantScroll);
                }
                startScroll(_hScroll, null);
              }
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          stopScroll();
          // The positions stay selected. Only the drag bookkeeping is reset.
          if (!myDsSelected.isEmpty()) {
            myDsSelected.clear();
            myDsFirstPos = GridView.INVALID_POSITION;
            myDsLastPos = GridView.INVALID_POSITION;
          }
          break;
      }
    }

    // create the scroll animator on the first call, start it on later calls if not running;
    // each animation step scrolls by myInstantScroll pixels
    private void startScroll(final HorizontalScrollView _hScroll,
                             final GridView _vGrid) {
      if (myScrollAnimator == null) {
        // The animated value is unused. The infinite repeat only serves to get a callback every
        // frame.
        myScrollAnimator = ValueAnimator.ofInt(0, 1); // dummy, never used
        myScrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
        myScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            // The listener keeps the views passed on the call that created it, until stopScroll
            // discards the animator.
            if (_hScroll != null) {
              _hScroll.smoothScrollBy(myInstantScroll, 0);
            } else {
              _vGrid.smoothScrollBy(myInstantScroll, 0);
            }
            updateVisibleThumbnails();
          }
        });
      } else if (!myScrollAnimator.isRunning()) {
        myScrollAnimator.start();
      }
    }

    // stop and discard the scroll animator
    private void stopScroll() {
      if (myScrollAnimator != null) {
        myScrollAnimator.cancel();
        // Setting the animator to null means the next edge entry creates a new one.
        myScrollAnimator = null;
      }
    }
  }
}
