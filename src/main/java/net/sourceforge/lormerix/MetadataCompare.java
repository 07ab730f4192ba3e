/*
 * Shows the metadata tags of several images side by side: a name table of group and tag on the
 * left, one value column per image, and title rows above, and supports editing, search and
 * replace, filtering, sorting and copying. myFullGrid is the master table. extractMetadata fills
 * it in the background, or onStart reuses it after a restart or saved state, and separateData
 * filters it into lists that copyToScreenTables puts into the adapters. Edits pass through
 * changeValue into the grid, the value adapter and myChangeList. performSave starts one
 * WriteMetadataTask per changed image, and the last task to end closes the wait dialog and reports
 * errors.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.GridAdapter;
import net.sourceforge.lormerix.adapters.MetadataCompareAdapter;
import net.sourceforge.lormerix.utils.Compat;
import net.sourceforge.lormerix.utils.ExpandableHeightGridView;
import net.sourceforge.lormerix.utils.MenuCallback;
import net.sourceforge.lormerix.utils.SimpleEditDialog;
import net.sourceforge.lormerix.utils.Utils;

/**
 * The three interfaces are served by onEditComplete, onMenuItemClick and onExiftoolInstalled.
 * Subclasses can change behavior through protected hooks such as getValueColumnCount,
 * putWrittenChanges and the empty performChooseMetadata, performCopy and performPaste.
 */
public class MetadataCompare extends Activity implements
		SimpleEditDialog.SimpleEditDialogListener, PopupMenu.OnMenuItemClickListener,
		Exiftool.ExiftoolInstalled {
	private static final String TAG = "MetadataCompare";
	protected Activity myActivity = this;
	/**
	 * Cell font size passed to every adapter by initializeAdapter; onStart replaces the default of
	 * 14 with the intent extra net.sourceforge.lormerix.fontsize when one is present.
	 */
	private int myFontSize = 14;
	protected ArrayList<Uri> myImageUris;
	protected int myImageCount = 0;
	/**
	 * Holds one slot per image and is handed to the value titles adapter. onStart resets it to
	 * nulls so its size matches myImageUris, and releaseResources empties it slot by slot without
	 * shrinking it.
	 */
	protected final ArrayList<Bitmap> myImageBitmaps = new ArrayList<Bitmap>();
	/**
	 * Number of scaled thumbnails that fit the view memory budget, worked out in
	 * performMemoryTest.
	 */
	protected int myMaxBitmapCount = 0;
	protected ScrollView myVScroll;
	protected HorizontalScrollView myHScroll;
	protected HorizontalScrollView myHTitleScroll;
	protected LinearLayout myCompLayout = null;
	protected GridView myNameGridView = null;
	protected GridAdapter myNameGridAdapter = null;
	protected GridView myValueGridView = null;
	protected GridAdapter myValueGridAdapter = null;
	/**
	 * Pixel widths from sizeScrollComponents: a name column is a sixth of the screen width, and
	 * the value columns share what is left after two name columns.
	 */
	protected int myNameColumnSize = 0;
	protected int myValueColumnSize = 0;
	/**
	 * Columns in the value grid. The base class uses one per image, and every split of a position
	 * into row and column in this class divides by it.
	 */
	protected int myValueColumnCount = 0;
	protected ExpandableHeightGridView myNameTitlesGridView = null;
	protected GridAdapter myNameTitlesGridAdapter = null;
	protected ExpandableHeightGridView myValueTitlesGridView = null;
	protected GridAdapter myValueTitlesGridAdapter = null;
	/**
	 * Pending edits keyed by "group:tag|file path", each holding the last value written to that
	 * cell, so repeated edits of a cell overwrite one entry. It drives the Save menu state,
	 * askToSave, isChanged and the per-image write tasks, and reportErrors clears it after a save.
	 */
	protected HashMap<String, String> myChangeList = new HashMap<String, String>();
	/**
	 * Master table with one row per tag: group, tag, one value per image, then a flag that is "1"
	 * when all image values are equal and "0" when they differ. Sorting reorders it in place, and
	 * separateData derives every screen table from it.
	 */
	protected ArrayList<ArrayList<String>> myFullGrid = new ArrayList<ArrayList<String>>();
	/**
	 * Selection and current cell saved by onRestart or read from the saved bundle;
	 * useMetadataFromState reapplies them once the tables are rebuilt.
	 */
	private HashSet<Integer> myBackupSelectionList;
	protected int myBackupCurrentItem;
	/**
	 * True when myFullGrid already holds data from onRestart or the saved bundle, so onStart
	 * rebuilds the screen from it instead of reading the files again; useMetadataFromState sets it
	 * back to false.
	 */
	private Boolean myFullGridIsCached = false;
	private final boolean myAllOptionDefault = true;
	private final boolean myDiffOptionDefault = false;
	/**
	 * Filter switches, read from and written to the preferences keys compareAllOption and
	 * compareDiffOption. When myAllOption is false, rows are limited to the configured tag list;
	 * when myDiffOption is true, only rows whose image values differ remain.
	 */
	private boolean myAllOption = myAllOptionDefault;
	private boolean myDiffOption = myDiffOptionDefault;
	private View myInputUI;
	private View mySearchUI;
	protected EditText searchValue;
	protected EditText replaceValue;
	private View myFilterUI;
	/**
	 * Upper-cased tag names in both full and last-segment form, taken from the Metadata and Labels
	 * preferences; while myAllOption is off, rows matching none of them are hidden.
	 */
	private Set<String> myAllTags = null;
	protected SharedPreferences myPrefs;
	protected SharedPreferences.Editor myPrefsEditor;
	/**
	 * Value grid position of the cell bound to the input field, or -1 before any cell has been
	 * shown; processArrow moves from it.
	 */
	protected int myInputFieldPosition = -1;
	private EditText myInputField;
	/**
	 * When true, taps add or remove cells from the selection instead of replacing it; a long press
	 * turns it on and unselectAllCells turns it off.
	 */
	protected boolean myMultiSelectMode = false;
	/**
	 * One wait dialog shared by every background task here. Each task creates it only when the
	 * field is null, and the code that closes it sets the field back to null.
	 */
	protected ProgressDialog myWaitDialog = null;
	private PowerManager.WakeLock myWakeLock = null;
	/**
	 * Cleared when any image URI carries a fragment. The input field is then disabled, the value
	 * adapter is told the grid is read only, and Copy to is greyed out.
	 */
	protected boolean myWritableFlag = true;
	/**
	 * Write tasks started but not yet finished. writeChangedMetadata raises it before each execute
	 * and onPostExecute lowers it, so only the last task to finish closes the dialog, frees the
	 * wake lock and reports.
	 */
	private int myActiveTaskCount = 0;
	/**
	 * Error lines gathered from every write task of one save; performSave empties it at the start.
	 */
	private String myWriteErrors = "";
	/**
	 * Set by performSave; when true, a save without errors, or one whose error report is
	 * confirmed, ends the activity.
	 */
	private boolean myCloseAfterSave = false;

	/**
	 * Popup item ids. showPopup adds only the first five, while onMenuItemClick also routes
	 * MENU_METADATA, MENU_COPY and MENU_PASTE to overridable hooks that do nothing here.
	 */
	protected static final int MENU_SAVE = 1;
	protected static final int MENU_COPYTO = 2;
	protected static final int MENU_SEARCH = 3;
	protected static final int MENU_FILTER = 4;
	protected static final int MENU_EXIT = 5;
	protected static final int MENU_METADATA = 6;
	protected static final int MENU_COPY = 7;
	protected static final int MENU_PASTE = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		Utils.trapExceptions();
		// A window feature must be requested before any content view is set, and that happens
		// later in onStart.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// On the newer-platform path with a light theme, the status bar takes the stored
		// background color, and the light status bar flag makes its icons dark so they stay
		// visible.
		if (Const.android6) {
			if (Utils.isLightTheme(this)) {
				ColorsKeeper colorsKeeper = new ColorsKeeper(this);
				colorsKeeper.restore();
				int a = getWindow().getDecorView().getSystemUiVisibility()
						| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				getWindow().getDecorView().setSystemUiVisibility(a);
				getWindow().setStatusBarColor(colorsKeeper.bgrColor);
			}
		}
		// The cache must be ready before extractStateFromBundle reads the saved grid from it.
		MetadataCache.init(this);
		// A fresh launch has no grid to reuse; a recreated activity reuses one only when the
		// bundle still leads to a readable copy.
		if (savedInstanceState == null) {
			myFullGridIsCached = false;
		} else {
			myFullGridIsCached = extractStateFromBundle(savedInstanceState);
		}
		// The shared editor is used by the filter checkboxes to store their state.
		myPrefs = Utils.getDefaultSharedPreferences(this);
		myPrefsEditor = myPrefs.edit();
	}

	/**
	 * The activity is returning from stopped with its views and myFullGrid still in memory. The
	 * current selection is therefore kept, and onStart, which follows, rebuilds the tables from
	 * the grid instead of re-reading every file.
	 */
	@Override protected void onRestart() {super.onRestart();
		myBackupSelectionList = (HashSet<Integer>) myValueGridAdapter.getSelectionList();
		myBackupCurrentItem = myValueGridAdapter.getCurrentItem();
		myFullGridIsCached = true;
	}

	@Override protected void onStart() {super.onStart();
		try {
			Intent intent = getIntent();
			Uri uri = intent.getData();
			// Refuses a missing or unsupported image URI, and for a MetadataInspector also a URI
			// whose scheme fails the CA.isLocal check; the toast names the path when there is one.
			if (!Utils.isValidImageUri(uri) ||
	    		(this instanceof MetadataInspector && 
	    				!CA.isLocal(uri.getScheme()))) {
				String msg = getString(R.string.nothing_to_open);
				if (uri != null) msg = uri.getPath();
				msg = getString(R.string.not_supported) + " " + msg;
				showMessage(msg);
				finish();
				return;
			}
			// Every image of the intent becomes a column, and myImageCount fixes the number of
			// bitmap slots and title cells from here on.
			myImageUris = Utils.getFolderImages(intent);
			myImageCount = myImageUris.size();
			myImageBitmaps.clear();
			for (int i = 0; i < myImageCount; i++) myImageBitmaps.add(null);
			Exiftool.install(this);
			// The memory budget and layout sizes depend on the screen, so they are worked out on
			// every start before the views are built.
			performMemoryTest();
			Bundle b = intent.getExtras();
			if (b != null) {
				myFontSize = b.getInt("net.sourceforge.lormerix.fontsize", myFontSize);
			}
			setContentView(R.layout.compare);
			myCompLayout = (LinearLayout) findViewById(R.id.compLayout);
			myVScroll = (ScrollView) myCompLayout.findViewById(R.id.cmpVscroll);
			myHScroll = (HorizontalScrollView) myCompLayout
					.findViewById(R.id.cmpHscroll);
			myHTitleScroll = (HorizontalScrollView) myCompLayout
					.findViewById(R.id.titleHscroll);
			// Order matters: the sizes need the column count, the grids need the sizes, and the
			// value grid reads myWritableFlag, which the value titles step may clear.
			myValueColumnCount = getValueColumnCount();
			sizeScrollComponents();
			createNameTitlesGridView();
			createNameGridView();
			createValuesTitlesGridView();
			createValuesGridView();
			initializeColumnGestureDetectors();
			initializeTableGestureDetectors();
			initializeInputField();
			initializeSearch();
			initializeFilter();
			// The cached grid is tried first; if there is none or rebuilding from it fails, the
			// files are read again in the background.
			boolean cacheProcessed = false;
			if (myFullGridIsCached) {
				cacheProcessed = useMetadataFromState();
			}
			if (!cacheProcessed) {
				extractMetadata();
			}
		} catch (OutOfMemoryError e) {
			Utils.logE(TAG, "onStart memory", e);
			reportError(e.getClass().getName() + " oom " + e.getMessage());
			finish();
		} catch (Exception e) {
			Utils.logE(TAG, "onStart", e);
			reportError(e.getClass().getName() + " onStart " + e.getMessage());
			finish();
		}
	}

	/**
	 * Hook for subclasses. The value grid, the sizes and the position arithmetic all use this
	 * count, while titles and extraction use myImageCount.
	 */
	protected int getValueColumnCount() {
		return myImageCount;
	}

	/**
	 * Divides the budget by the bytes of one square thumbnail a sixth of the screen wide at four
	 * bytes per pixel. On a screen 1080 pixels wide that is 180*180*4 = 129600 bytes, so a 32 MiB
	 * budget gives 33554432 / 129600 = 258 thumbnails.
	 */
	protected void performMemoryTest() {
		MemoryManager memman = new MemoryManager(this);
		int heap = memman.getAllocation(MemoryManager.VIEW_MEMORY);
		Point size = Utils.getDisplaySize(myActivity);
		int scaledImageSize = (size.x / 6) * (size.x / 6) * 4; // bytes
		myMaxBitmapCount = heap / scaledImageSize;
	}

	/**
	 * At most four value columns fit on screen at once; more scroll sideways. With 1080 pixels and
	 * 3 images the name columns are 180, the value columns (1080 - 360) / 3 = 240 and the scroll
	 * width 720. With 10 images the columns are 720 / 4 = 180 wide and the scroll width is 1800.
	 */
	protected void sizeScrollComponents() {
		Point size = Utils.getDisplaySize(myActivity);
		myNameColumnSize = size.x / 6;
		int count = Math.min(6 - 2, myValueColumnCount);
		myValueColumnSize = (size.x - myNameColumnSize * 2) / count;
		ViewGroup.LayoutParams params = myHScroll.getLayoutParams();
		params.width = myValueColumnSize * myValueColumnCount;
		myHScroll.setLayoutParams(params);
	}

	/**
	 * Builds the fixed header over the name table: one row holding the group and tag captions,
	 * with no image list or bitmaps given to its adapter.
	 */
	protected void createNameTitlesGridView() {
		myNameTitlesGridView = (ExpandableHeightGridView) (myCompLayout
				.findViewById(R.id.nameTitlesGridView));
		myNameTitlesGridAdapter = new MetadataCompareAdapter(myActivity, null,
				null, myNameColumnSize, myNameColumnSize);
		initializeAdapter(myNameTitlesGridView, myNameTitlesGridAdapter,
				myNameColumnSize, 2);
		myNameTitlesGridView.setExpanded(true);
		ArrayList<String> row = new ArrayList<String>();
		row.add(myActivity.getString(R.string.mv_group));
		row.add(myActivity.getString(R.string.mv_tag));
		ArrayList<ArrayList<String>> group = new ArrayList<ArrayList<String>>();
		group.add(row);
		myNameTitlesGridAdapter.setText(group);
	}

	/**
	 * Name table with two cells per row, group then tag, so row r sits at positions 2r and 2r + 1;
	 * it has no header row of its own.
	 */
	protected void createNameGridView() {
		myNameGridView = (GridView) (myCompLayout
				.findViewById(R.id.nameGridView));
		myNameGridAdapter = new GridAdapter(myActivity);
		initializeAdapter(myNameGridView, myNameGridAdapter, myNameColumnSize,
				2);
		myNameGridAdapter.setHeaderRow(false);
		myNameGridAdapter.setFiltering(true);
	}

	/**
	 * One title per image, taken from the last path segment of its URI.
	 */
	protected void createValuesTitlesGridView() {
		myValueTitlesGridView = (ExpandableHeightGridView) (myCompLayout
				.findViewById(R.id.valueTitlesGridView));
		myValueTitlesGridAdapter = new MetadataCompareAdapter(myActivity,
				myImageUris, myImageBitmaps, myValueColumnSize,
				myNameColumnSize);
		initializeAdapter(myValueTitlesGridView, myValueTitlesGridAdapter,
				myValueColumnSize, myImageCount);
		myValueTitlesGridView.setExpanded(true);
		ArrayList<String> row = new ArrayList<String>();
		String label = "";
		for (int i = 0; i < myImageCount; i++) {
			Uri uri = myImageUris.get(i);
			label = uri.getLastPathSegment();
			String fragment = uri.getFragment();
			// A URI fragment replaces the label and marks the whole comparison as read only.
			if (fragment != null) {
				myWritableFlag = false;
				label = fragment;
			}
			row.add(label);
		}
		ArrayList<ArrayList<String>> group = new ArrayList<ArrayList<String>>();
		group.add(row);
		myValueTitlesGridAdapter.setText(group);
	}

	protected void createValuesGridView() {
		myValueGridView = (GridView) (myCompLayout
				.findViewById(R.id.valueGridView));
		myValueGridAdapter = new GridAdapter(myActivity);
		initializeAdapter(myValueGridView, myValueGridAdapter,
				myValueColumnSize, myValueColumnCount);
		myValueGridAdapter.setHeaderRow(false);
		// Must run after createValuesTitlesGridView, which is where myWritableFlag may be cleared.
		myValueGridAdapter.setWritable(myWritableFlag);
	}

	protected void initializeColumnGestureDetectors() {
		final GestureDetector gestureDetector1 = new GestureDetector(this,
				new SingleTapConfirm());
		// A tap on a name title sorts by group or by tag, chosen by which name column the x
		// position falls in. With a column size of 180, x = 250 gives column 1, the tag.
		myNameTitlesGridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector1.onTouchEvent(event)) {
					int x = (int) event.getX();
					int col = x / myNameColumnSize;
					sortTask(col);
					return true;
				}
				return false;
			}
		});
		final GestureDetector gestureDetector = new GestureDetector(this,
				new SingleTapConfirm());
		// Value title column i sorts by full-grid index i + 2, since each grid row starts with
		// group and tag; taps outside a title are still consumed.
		myValueTitlesGridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					int column = getPositionFromEvent(myValueTitlesGridView,
							event);
					if (column >= 0 && column < myImageCount) {
						sortTask(column + 2);
					}
					return true;
				}
				return false;
			}
		});
	}

	protected void initializeTableGestureDetectors() {
		final GestureDetector gestureName = new GestureDetector(this,
				new SingleTapConfirm());
		// Name cells are not selectable: a confirmed tap shows the full cell text in a toast at
		// the top. Every touch is consumed, so the grid's own scrolling never runs, and
		// SingleTapConfirm.onScroll moves it instead.
		myNameGridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureName.onTouchEvent(event)) {
					int[] location = new int[2];
					myNameGridView.getLocationOnScreen(location);
					float x = event.getX() - location[0];
					float y = event.getY() - location[1];
					int position = myNameGridView.pointToPosition((int) x, (int) y);
					int action = event.getActionMasked();
					// Only the up of a confirmed single tap shows the toast, and only over a cell.
					if (action == MotionEvent.ACTION_UP && position != -1) {
						Toast toast = Toast.makeText(myActivity, myNameGridAdapter
								.getItem(position), Toast.LENGTH_LONG);
						Compat.setGravity(toast, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					}
				}
				return true;
			}
		});
		final GestureDetector gestureValue = new GestureDetector(this,
				new ValueTaps());
		// Value grid touches go only to ValueTaps, which handles taps, long presses and scrolling.
		myValueGridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureValue.onTouchEvent(event);
			}
		});
	}

	/**
	 * Wires the single-line cell editor and the four arrow buttons, then colors them from the
	 * stored ColorsKeeper colors.
	 */
	protected void initializeInputField() {
		myInputUI = myCompLayout.findViewById(R.id.cmpui1);
		myInputField = (EditText) myCompLayout.findViewById(R.id.cmpinput);
		myInputField.setOnKeyListener(new OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Key up and other actions are consumed but ignored, so each key press moves the
				// cell only once.
				if (v.getId() != R.id.cmpinput) return false;
				if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
				if (keyCode == KeyEvent.KEYCODE_BACK || 
						keyCode == KeyEvent.KEYCODE_ESCAPE) {
					// Back or Escape leaves editing, clears the selection and closes the search
					// and filter bars.
					unselectAllCells(); hideInput(); hideSearch(); hideFilter();
					return true;
				} else
				if (keyCode == KeyEvent.KEYCODE_TAB) {
					if (event.isShiftPressed()) processArrow(R.id.leftarrow);
					                       else processArrow(R.id.rightarrow);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					return true;
				} else
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.isShiftPressed()) processArrow(R.id.uparrow);
					                       else processArrow(R.id.downarrow);
					return true;
				} else
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					processArrow(R.id.uparrow);
					return true;
				} else
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					processArrow(R.id.downarrow);
					return true;
				}
				return false;
			}
		});
		myInputField.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable edit) {
				// A null tag marks text set by the code itself, as in showInput or state restore,
				// which must not count as an edit.
				if (myInputField.getTag() == null) return;
				int position = (Integer) myInputField.getTag();
				// Every keystroke is written through changeValue unless the position lies outside
				// the real cells; the last column-count positions form the trailing blank row.
				// With 3 columns and 12 cells, positions 0 to 8 are editable, and position 7 is
				// row 2, column 1.
				if (position < 0 || position >= myValueGridAdapter.getCount() - myValueColumnCount) return;
				int row = position / myValueColumnCount;
				int col = position - row * myValueColumnCount;
				String result = myInputField.getText().toString();
				changeValue(row, col, result, true);
			}
		});
		// On the newer-platform path, both the selection and the insertion action modes use
		// MCMenuCallback, sharing one label view that is never added to the layout.
		if (Const.android6) {
			TextView oldClip = new TextView(myActivity);
			oldClip.setText("");
			myInputField.setCustomSelectionActionModeCallback
					(new MCMenuCallback(oldClip, myInputField, myActivity));
			myInputField.setCustomInsertionActionModeCallback
					(new MCMenuCallback(oldClip, myInputField, myActivity));
		}
		final Button upButton = (Button) myCompLayout.findViewById(R.id.uparrow);
		final Button downButton = (Button) myCompLayout.findViewById(R.id.downarrow);
		final Button leftButton = (Button) myCompLayout.findViewById(R.id.leftarrow);
		final Button rightButton = (Button) myCompLayout.findViewById(R.id.rightarrow);
		final ImageButton infoButton = (ImageButton) 
				myCompLayout.findViewById(R.id.menu);
		// One listener serves all four arrows; processArrow tells them apart by view id.
		final OnClickListener arrowHandler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				processArrow(v.getId());
			}
		};
		leftButton.setOnClickListener(arrowHandler);
		rightButton.setOnClickListener(arrowHandler);
		upButton.setOnClickListener(arrowHandler);
		downButton.setOnClickListener(arrowHandler);
		// Colors come from the stored background and foreground of ColorsKeeper and are applied to
		// each control in turn.
		ColorsKeeper colorsKeeper = new ColorsKeeper(this);
		colorsKeeper.restore();
		myCompLayout.setBackgroundColor(colorsKeeper.bgrColor);
		myInputUI.setBackgroundColor(colorsKeeper.bgrColor);
		myInputField.setTextColor(colorsKeeper.fgrColor);
		myInputField.setBackgroundColor(colorsKeeper.bgrColor);
		leftButton.setTextColor(colorsKeeper.fgrColor);
		leftButton.setBackgroundColor(colorsKeeper.bgrColor);
		rightButton.setTextColor(colorsKeeper.fgrColor);
		rightButton.setBackgroundColor(colorsKeeper.bgrColor);
		upButton.setTextColor(colorsKeeper.fgrColor);
		upButton.setBackgroundColor(colorsKeeper.bgrColor);
		downButton.setTextColor(colorsKeeper.fgrColor);
		downButton.setBackgroundColor(colorsKeeper.bgrColor);
		infoButton.setBackgroundColor(colorsKeeper.bgrColor);
		if (Utils.isLightTheme(myActivity)) {
			infoButton.setImageResource(R.drawable.menuoverflow);
		} else {
			infoButton.setImageResource(R.drawable.menuoverflowdark);
		}
	}

	/**
	 * Builds the search and replace bar. Enter in the search field or the search button runs
	 * performSearch, and the two replace buttons run performReplace and performReplaceAll.
	 */
	protected void initializeSearch() {
		ColorsKeeper colorsKeeper = new ColorsKeeper(this);
		colorsKeeper.restore();
		mySearchUI = myCompLayout.findViewById(R.id.cmpui2);
		searchValue = (EditText) myCompLayout.findViewById(R.id.searchinput);
		replaceValue = (EditText) myCompLayout.findViewById(R.id.replaceinput);
		searchValue.setOnKeyListener(new OnKeyListener() { 
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (v.getId() != R.id.searchinput) return false;
				// As with the cell editor, only key down is acted on, and other actions are
				// swallowed.
				if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					performSearch();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_BACK ||
					keyCode == KeyEvent.KEYCODE_ESCAPE) {
					hideInput(); hideSearch(); hideFilter();
					return true;
				}
				return false;
			}
		});
		replaceValue.setOnKeyListener(new OnKeyListener() { 
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (v.getId() != R.id.replaceinput) return false;
				if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
				if (keyCode == KeyEvent.KEYCODE_BACK || 
				keyCode == KeyEvent.KEYCODE_ESCAPE) {
					hideInput(); hideSearch(); hideFilter();
					return true;
				}
				return false;
			}
		});
		Button hideSearch = (Button) myCompLayout.findViewById(R.id.searchcancel);
		hideSearch.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {hideSearch();}
		});
		ImageButton sButton = (ImageButton) myCompLayout.findViewById(R.id.searchbutton);
		sButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {performSearch();}
		});
		Button rButton = (Button) myCompLayout.findViewById(R.id.replacebutton);
		rButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {performReplace();}
		});
		Button raButton = (Button) myCompLayout.findViewById(R.id.replaceallbutton);
		raButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {performReplaceAll();}
		});
		mySearchUI.setBackgroundColor(colorsKeeper.bgrColor);
		searchValue.setTextColor(colorsKeeper.fgrColor);
		searchValue.setBackgroundColor(colorsKeeper.bgrColor);
		hideSearch.setTextColor(colorsKeeper.fgrColor);
		hideSearch.setBackgroundColor(colorsKeeper.bgrColor);
		sButton.setBackgroundColor(colorsKeeper.bgrColor);
		replaceValue.setTextColor(colorsKeeper.fgrColor);
		replaceValue.setBackgroundColor(colorsKeeper.bgrColor);
		rButton.setTextColor(colorsKeeper.fgrColor);
		rButton.setBackgroundColor(colorsKeeper.bgrColor);
		raButton.setTextColor(colorsKeeper.fgrColor);
		raButton.setBackgroundColor(colorsKeeper.bgrColor);

		myCompLayout.findViewById(R.id.cmdiv1).setBackgroundColor(colorsKeeper.fgrColor);
		myCompLayout.findViewById(R.id.cmdiv2).setBackgroundColor(colorsKeeper.fgrColor);
		myCompLayout.findViewById(R.id.cmdiv3).setBackgroundColor(colorsKeeper.fgrColor);
	}

	protected void initializeFilter() {
		ColorsKeeper colorsKeeper = new ColorsKeeper(this);
		colorsKeeper.restore();
		myFilterUI = myCompLayout.findViewById(R.id.cmpui3);
		Button hideFilterButton = (Button) myCompLayout.findViewById(R.id.filtercancel);
		hideFilterButton.setOnClickListener(new OnClickListener() { 
			@Override public void onClick(View v) {hideFilter();}
		});
		final CheckBox allOptionCheckbox = (CheckBox) myCompLayout.findViewById(R.id.filterall);
		// The checkbox is restored from preferences before its listener is attached, so restoring
		// it does not refilter.
		myAllOption = myPrefs.getBoolean("compareAllOption", myAllOptionDefault);
		allOptionCheckbox.setChecked(myAllOption);
		allOptionCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				myAllOption = allOptionCheckbox.isChecked();
				myPrefsEditor.putBoolean("compareAllOption", myAllOption);
				// Each toggle is stored at once, and the tables are rebuilt from myFullGrid with
				// the new filter, clearing any selection.
				myPrefsEditor.commit(); filterColumns();
			}
		});
		final CheckBox diffOptionCheckbox = (CheckBox) myCompLayout.findViewById(R.id.filterdiff);
		myDiffOption = myPrefs.getBoolean("compareDiffOption", myDiffOptionDefault);
		diffOptionCheckbox.setChecked(myDiffOption);
		diffOptionCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				myDiffOption = diffOptionCheckbox.isChecked();
				myPrefsEditor.putBoolean("compareDiffOption", myDiffOption);
				myPrefsEditor.commit(); filterColumns();
			}
		});
		// The tag list is read once per start, so later preference changes take effect on the next
		// start.
		myAllTags = getMetadataTagsList();
		myFilterUI.setBackgroundColor(colorsKeeper.bgrColor);
		hideFilterButton.setTextColor(colorsKeeper.fgrColor);
		hideFilterButton.setBackgroundColor(colorsKeeper.bgrColor);
		allOptionCheckbox.setTextColor(colorsKeeper.fgrColor);
		allOptionCheckbox.setBackgroundColor(colorsKeeper.bgrColor);
		diffOptionCheckbox.setTextColor(colorsKeeper.fgrColor);
		diffOptionCheckbox.setBackgroundColor(colorsKeeper.bgrColor);
		if (Const.android5) {
			allOptionCheckbox.setButtonTintList(ColorStateList.valueOf(
					colorsKeeper.fgrColor));
			diffOptionCheckbox.setButtonTintList(ColorStateList.valueOf(
					colorsKeeper.fgrColor));
		}
	}

	/** null the input field tag before restore takes place, so restored
	 *  text is not treated as an edit */
	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		myInputField.setTag(null);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Sets a grid's width to exactly columnSize * columnCount pixels along with its column count,
	 * and gives the adapter the same count and the font size. The grids are not focusable, so keys
	 * go to the edit fields.
	 */
	protected void initializeAdapter(GridView gridView, GridAdapter adapter,
			int columnSize, int columnCount) {
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.width = columnSize * columnCount;
		gridView.setLayoutParams(params);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(columnCount);
		gridView.setColumnWidth(columnSize - 2);
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(false);
		adapter.setColumnCount(columnCount);
		adapter.setFontSize(myFontSize);
	}

	/**
	 * Turns the event into a grid-relative point by subtracting the grid's screen location;
	 * pointToPosition gives -1 when no item is under it.
	 */
	protected int getPositionFromEvent(GridView gridView, MotionEvent event) {
		int[] location = Utils.getScreenLocation(gridView);
		int position = gridView.pointToPosition((int) (event.getX() - location[0]),
				(int) (event.getY() - location[1]));
		return position;
	}

	/**
	 * Touches that reach the activity, including those rerouted by dispatchTouchEvent, snap the
	 * panels into line when the finger lifts; every event is reported as handled.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			alignPanels();
		}
		return true;
	}

	/** after a new scroll position has been selected, snap the value area
	 * and the title area to the nearest column and align the name and value rows */
	protected void alignPanels() {
		Rect valueScrollBounds = new Rect();
		myValueGridView.getLocalVisibleRect(valueScrollBounds);
		float x = valueScrollBounds.left;
		float y = valueScrollBounds.top;
		// Rounds the visible left edge to the nearest column boundary. With a column size of 200,
		// a left edge of 350 gives cell 450 and col 400, while a left edge of 250 gives 350 and
		// col 200.
		int cell = (int) x + (myValueColumnSize / 2);
		int col = (cell / myValueColumnSize) * myValueColumnSize;
		myVScroll.scrollTo(col, (int) y);
		myHTitleScroll.scrollTo(col, 0);
		// The name grid's top-left cell gives the first visible name position. Halving it gives
		// the row, and multiplying by the column count gives the matching value position: name
		// position 9 is row 4, so with 3 columns the value grid selects 12. When no cell is at
		// (0,0), nameRow is -1 and nothing changes.
		int nameRow = myNameGridView.pointToPosition(0, 0);
		int valueRow = (nameRow / 2) * myValueColumnCount;
		if (nameRow >= 0 && valueRow >= 0) {
			myNameGridView.setSelection(nameRow);
			myValueGridView.setSelection(valueRow);
		}
	}
	
	protected void resetScrollers() {
		myVScroll.scrollTo(0, 0);
		myHTitleScroll.scrollTo(0, 0);
		myNameGridView.setSelection(0);
		myValueGridView.setSelection(0);
	}

	/** the last row shown, the filter applied and the trailing blank row left out */
	protected int highestRow() {return myValueGridAdapter.getCount() / myValueColumnCount - 2;}
	
	/** move selection based on button or cursor arrow clicked */
	private void processArrow(int id) {
		// Before any cell was shown the position is -1, which gives row 0 and column -1 under
		// Java's truncating division, so the arrow does nothing.
		int position = myInputFieldPosition;
		int row = position / myValueColumnCount;
		int col = position - row * myValueColumnCount;
		if (row < 0 || col < 0)	return;
		// Outside multi-select mode the previous selection is cleared, so only the new cell ends
		// up selected.
		if (!myMultiSelectMode) unselectAllCells();
		switch (id) {
			case R.id.leftarrow:
				// Left and right wrap across row ends, while up and down stop at the first and
				// last real row. With 3 columns, right from row 1, column 2 moves to row 2, column
				// 0, unless row 1 is highestRow.
				if (col > 0) {col--;} else
				if (row > 0) {row--;col = myValueColumnCount - 1;}
				break;
			case R.id.rightarrow:
				if (col < myValueColumnCount - 1) {col++;} else
				if (row < highestRow())	{row++;col = 0;}
				break;
			case R.id.uparrow:
				if (row > 0) row--;
				break;
			case R.id.downarrow:
				if (row < highestRow()) row++;
				break;
		}
		position = row * myValueColumnCount + col;
		selectValueCell(position, true);
		showInput(position);
	}

	protected void showInput(int position) {
		myInputField.setTag(null); // avoid unneeded event processing
		String value = (String) myValueGridView.getItemAtPosition(position);
		myInputField.setText(value);
		myInputField.setSelection(value.length());
		// The tag is set only after the text, so the TextWatcher ignores this programmatic change
		// and treats later typing as edits of this position.
		myInputField.setTag(Integer.valueOf(position));
		myInputUI.setVisibility(View.VISIBLE);
		myInputField.requestFocus();
		myInputField.requestFocusFromTouch();
		// A read-only comparison still shows the value but disables editing.
		myInputField.setEnabled(myWritableFlag);
		myValueGridAdapter.setCurrentItem(position);
		myInputFieldPosition = position;
	}

	/**
	 * A current item of -1 tells the adapter no cell is being edited; the selection itself stays.
	 */
	private void hideInput() {
		myValueGridAdapter.setCurrentItem(-1);
		myInputUI.setVisibility(View.GONE);
	}

	protected void selectValueCell(int position, boolean select) {
		myValueGridAdapter.setSelected(position, select);
	}

	/**
	 * Also closes the editor, leaves multi-select mode and clears name highlights left by a
	 * search.
	 */
	protected void unselectAllCells() {
		hideInput();
		myMultiSelectMode = false;
		myNameGridAdapter.unselectAll();
		myValueGridAdapter.unselectAll();
	}

	/** update any UI with the newly changed value */
	protected void changeValue(int row, int col, String value, boolean cleanUp) {
		// Looks up the row's group and tag in the name table, two cells per row, and builds the
		// change key. Row 3 reads name positions 6 and 7, say EXIF and Make, giving
		// EXIF:Make|/path/of/image.
		String group = myNameGridAdapter.getItem(row * 2);
		String tag = myNameGridAdapter.getItem(row * 2 + 1);
		String tagFor = group + ":" + tag;
		String tagKey = tagFor + "|" + myImageUris.get(col).getPath();
		SharedPreferences prefs = Utils.getDefaultSharedPreferences(myActivity);
		// Abbreviations are expanded only when cleanUp is true, as for typed or replaced text, and
		// only when the use_abbreviations preference, on by default, is set; copied values skip
		// this step but go through the ones below.
		if (prefs.getBoolean("use_abbreviations", true)
				&& cleanUp) {
			value = AbbreviationPrefs.expandAbbreviations(value, prefs);
		}
		// Values are stored on one line: newlines become spaces and outer whitespace is dropped.
		value = value.replaceAll("\n", " ").trim();
		// Keyword tags are flattened against the hierarchy preferences and have duplicates
		// removed; a non-empty result such as "sky;sea" then gets a trailing semicolon, giving
		// "sky;sea;".
		if (ExiftoolDB.isKeywordTag(tagFor)) {
			MetadataRecord mr = new MetadataRecord("dummy", tagFor, "");
			value = ExiftoolDB.removeDuplicates
					(HierKeysList.flattenKeywords(mr, value, myPrefs, myActivity));
			if (!value.isEmpty() && !value.endsWith(";")) value += ";";
		}
		myValueGridAdapter.setItem(row, col, value);
		// The first master row with this group and tag is updated at col + 2, past the group and
		// tag cells, so later sorting or filtering keeps the edit.
		for (int i = 0; i < myFullGrid.size(); i++) {
			ArrayList<String> gridRow = myFullGrid.get(i);
			if (gridRow.get(0).equals(group) && gridRow.get(1).equals(tag)) {
				gridRow.set(col + 2, value);
				break;
			}
		}
		// Keys are per image, so the same tag edited in two columns makes two entries.
		myChangeList.put(tagKey, value.trim());
	}

	/**
	 * Maps a value grid position back to the change key the same way changeValue builds it;
	 * positions in the trailing blank row or out of range count as unchanged.
	 */
	public boolean isChanged(int index) {
		if (myChangeList.isEmpty()) return false;
		if (index < 0 || index >= myValueGridAdapter.getCount() - myValueColumnCount) return false;
		int row = index / myValueColumnCount;
		int col = index - row * myValueColumnCount;
		String group = myNameGridAdapter.getItem(row * 2);
		String tag = myNameGridAdapter.getItem(row * 2 + 1);
		String tagKey = group + ":" + tag + "|" + myImageUris.get(col).getPath();
		if (myChangeList.containsKey(tagKey)) return true;
		return false;
	}

	/** Compile the data tables from metadata extraction of image files */
	protected void extractMetadata() {
		// These collectors are filled on the background thread and reach the adapters only in
		// onPostExecute; metadata maps each group:tag key to one value per image.
		final ArrayList<ArrayList<String>> nameData = new ArrayList<ArrayList<String>>();
		final ArrayList<ArrayList<String>> valueData = new ArrayList<ArrayList<String>>();
		final ArrayList<Boolean> rowData = new ArrayList<Boolean>();
		final Map<String, ArrayList<String>> metadata = new HashMap<String, ArrayList<String>>();
		new AsyncTask<Integer, String, Boolean>() {
			protected void onPreExecute() {
				// A dialog already shown by another task is reused rather than stacked.
				if (myWaitDialog == null) {
					myWaitDialog = ProgressDialog.show(myActivity, "",
							myActivity.getString(R.string.wait), true, false);
				}
			}

			// Reads each image in turn. Any exception stops the loop and the whole extraction
			// reports failure, leaving the screen tables as they were.
			protected Boolean doInBackground(Integer... nul) {
				for (int i = 0; i < myImageCount; i++) {
					boolean cached = true;
					Uri uri = myImageUris.get(i);
					try {
						// The result of the scheme check decides whether the local file is deleted
						// after it has been read.
						cached = CA.isLocal(uri.getScheme());
						File imageFile = Utils.makeLocalFile(uri, myActivity);
						if (imageFile != null) {
							publishProgress(imageFile.getName());
							Map<String, String> tagValues = null;
							// Locking on the literal "" serializes Exiftool calls across all tasks
							// in the process, since equal string literals are one interned object;
							// the write task locks the same object.
							synchronized ("") {
								tagValues = Exiftool.getAllTagsFromFile(imageFile);
							}
							if (!cached)
								imageFile.delete();
							// An image with no local file keeps empty strings in its column.
							mergeMetadata(tagValues, i, myImageCount);
						}
					} catch (InterruptedException e) {
						return false;
					} catch (Exception e) {
						Utils.logE(TAG, "extract background", e);
						return false;
					}
				}
				publishProgress(myActivity.getString(R.string.wait));
				myFullGrid.clear();
				for (String key : metadata.keySet()) {
					// Each key is split at its last colon, so a group may itself contain colons:
					// XMP:XMP-dc:Subject gives group XMP:XMP-dc and tag Subject. A key with no
					// colon after its first character fails the whole extraction.
					int split = key.lastIndexOf(":");
					if (split > 0) {
						String group = key.substring(0, split);
						String tag = key.substring(split + 1);
						ArrayList<String> row = new ArrayList<String>();
						row.add(group);
						row.add(tag);
						ArrayList<String> values = metadata.get(key);
						for (int i = 0; i < values.size(); i++) {
							row.add(values.get(i));
						}
						// Column values are compared exactly with the first image's value. One
						// difference marks the row "0", which the diff filter keeps and the value
						// adapter receives as a special row.
						String sameValues = "1";
						String master = values.get(0);
						for (int i = 1; i < values.size(); i++) {
							if (!values.get(i).equals(master)) {
								sameValues = "0";
								break;
							}
						}
						row.add(sameValues);
						myFullGrid.add(row);
					} else {
						Utils.logE(TAG, "Missing colon in group:tag " + key);
						return false;
					}
				}
				// The fresh grid is sorted by group, then tag, before being split into screen
				// lists.
				sortColumns(0);
				separateData(nameData, valueData, rowData);
				return true;
			}

			// Gives each new key a list of empty strings, one per image, then puts this image's
			// value at its index, so a tag missing from an image reads as empty. With 3 images, a
			// tag found only in image 1 ends as ["", value, ""].
			private void mergeMetadata(Map<String, String> newData,
					int position, int size) {
				for (String key : newData.keySet()) {
					ArrayList<String> values;
					if (metadata.containsKey(key)) {
						values = metadata.get(key);
					} else {
						values = new ArrayList<String>();
						for (int i = 0; i < size; i++)
							values.add("");
					}
					values.remove(position);
					values.add(position, newData.get(key));
					metadata.put(key, values);
				}
			}

			protected void onProgressUpdate(String... fileName) {
				myWaitDialog.setMessage(fileName[0]);
			}

			protected void onPostExecute(Boolean result) {
				// The dialog closes on the next layout pass, after the new tables have been laid
				// out, and the listener removes itself so it runs only once.
				myCompLayout.getViewTreeObserver().addOnGlobalLayoutListener(
						new OnGlobalLayoutListener() {
							@Override public void onGlobalLayout() {
								removeLayoutListener
									(myCompLayout.getViewTreeObserver(), this);
								if (myWaitDialog != null) {
									myWaitDialog.cancel();
									myWaitDialog = null;
								}
							}
						});
				// A layout pass is asked for, as a failure changes no table to cause one.
				myCompLayout.requestLayout();
				if (result) {
					// On failure the tables are left unchanged, but the wait dialog still closes
					// on the layout pass asked for above.
					copyToScreenTables(nameData, valueData, rowData);
					resetScrollers();
				}
			}
		}.execute();
	}

	/**
	 * Rebuilds the screen from the in-memory myFullGrid, then restores the saved selection and
	 * edited cell. Any exception makes it return false, and onStart then reads the files again.
	 */
	private boolean useMetadataFromState() {
		ArrayList<ArrayList<String>> nameData = 
				new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> valueData = 
				new ArrayList<ArrayList<String>>();
		ArrayList<Boolean> rowData = new ArrayList<Boolean>();
		boolean success = true;
		try {
			separateData(nameData, valueData, rowData);
			copyToScreenTables(nameData, valueData, rowData);
			myNameGridAdapter.unselectAll();
			myValueGridAdapter.unselectAll();
			for (int position : myBackupSelectionList) {
				selectValueCell(position, true);
			}
			myValueGridAdapter.setCurrentItem(myBackupCurrentItem);
			if (myBackupCurrentItem != -1) {
				showInput(myBackupCurrentItem);
			}
		} catch (Exception e) {
			Utils.logI(TAG, "Read cache2", e);
			success = false;
		}
		// The cached grid is used once; a later start re-extracts unless onRestart or a new bundle
		// sets the flag again.
		myFullGridIsCached = false;
		scrollToCurrent();
		return success;
	}

	/**
	 * Brings the saved current cell, or the first cell when there is none, into view. Item 7 with
	 * 3 columns is row 2, column 1, so the name grid scrolls to position 4 and the titles and
	 * values shift one column width to the right.
	 */
	protected void scrollToCurrent() {
		final int position = Math.max(myBackupCurrentItem, 0);
		final int row = position / myValueColumnCount;
		final int col = position - row * myValueColumnCount;
		myNameGridView.smoothScrollToPosition(row * 2);
		myValueGridView.smoothScrollToPosition(position);
		// The sideways scroll is posted so it runs after the grid's pending layout.
		myValueGridView.post(new Runnable() {
			public void run() {
				myHTitleScroll.scrollTo(col * myValueColumnSize, 0);
				myVScroll.scrollTo(col * myValueColumnSize, 0);
			}
		});
	}

	/**
	 * Reads back what onSaveInstanceState stored. It returns false when no path was saved or
	 * anything fails, and onCreate then marks the grid as not cached.
	 */
	protected boolean extractStateFromBundle(Bundle inState) {
		boolean success = true;
		String path = inState.getString("comparepath");
		if (path == null || path.isEmpty()) {
			success = false;
		} else
			try {
				String fileName = inState.getString("compareid");
				myFullGrid = (ArrayList<ArrayList<String>>) MetadataCache.getObjectFromCache(fileName);
				// The cache entry is deleted right after reading, so a saved state can be restored
				// only once.
				MetadataCache.deleteObjectFromCache(fileName);
				myChangeList = (HashMap<String, String>) inState
						.getSerializable("comparechanges");
				myMultiSelectMode = inState.getBoolean("comparemultiple");
				myBackupSelectionList = (HashSet<Integer>) inState
						.getSerializable("compareselections");
				myBackupCurrentItem = inState.getInt("comparecurrent");
				// comparepath names a file in the fpttemp folder under the temp path, which is
				// deleted once the state has been read.
				path = Utils.getTempFolderPath(this) + "/fpttemp/" +
						path;
				File cacheFile = new File(path);
				cacheFile.delete();
			} catch (Exception e) {
				success = false;
				Utils.logI(TAG, "Read cache3", e);
			}
		return success;
	}

	/** a column heading was clicked (0 - n) */
	protected void sortTask(int column) {
		final ArrayList<ArrayList<String>> nameData = new ArrayList<ArrayList<String>>();
		final ArrayList<ArrayList<String>> valueData = new ArrayList<ArrayList<String>>();
		final ArrayList<Boolean> rowData = new ArrayList<Boolean>();
		new AsyncTask<Integer, String, Boolean>() {
			protected void onPreExecute() {
				if (myWaitDialog == null) {
					myWaitDialog = ProgressDialog.show(myActivity, "",
							myActivity.getString(R.string.wait), true, false);
				}
			}

			// Sorts the master table by the given full-grid column, 0 for group, 1 for tag and 2
			// onward for image values, and rebuilds the filtered lists off the UI thread.
			protected Boolean doInBackground(Integer... nul) {
				sortColumns(column);
				separateData(nameData, valueData, rowData);
				return true;
			}

			// The selection is cleared because cell positions no longer point at the same tags
			// after sorting.
			protected void onPostExecute(Boolean success) {
				if (success) {
					unselectAllCells();
					copyToScreenTables(nameData, valueData, rowData);
					if (myWaitDialog != null) {
						myWaitDialog.cancel();
						myWaitDialog = null;
					}
				}
			}
		}.execute();
	}

	/**
	 * Runs on the UI thread, unlike sortTask, and keeps the current sort order.
	 */
	private void filterColumns() {
		unselectAllCells();
		ArrayList<ArrayList<String>> nameData = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> valueData = new ArrayList<ArrayList<String>>();
		ArrayList<Boolean> rowData = new ArrayList<Boolean>();
		separateData(nameData, valueData, rowData);
		copyToScreenTables(nameData, valueData, rowData);
	}

	protected void sortColumns(int column) {Collections.sort(myFullGrid, 
			new MyRowCompare(column));
	}

	/**
	 * Orders rows by one full-grid column using the default locale's Collator, with the other name
	 * columns appended as tie-breakers. Sorting by tag compares "Make EXIF" with "Make XMP", so
	 * equal tag names fall back to group order.
	 */
	protected class MyRowCompare implements Comparator<ArrayList<String>> {
		private int myColumn = 0;

		protected MyRowCompare(int column) {myColumn = column;}

		public int compare(ArrayList<String> o1, ArrayList<String> o2) {
			String a = o1.get(myColumn);
			String b = o2.get(myColumn);
			if (myColumn == 0) { // group
				a += " " + o1.get(1);
				b += " " + o2.get(1);
			} else if (myColumn == 1) { // tag
				a += " " + o1.get(0);
				b += " " + o2.get(0);
			} else if (myColumn > 1) { // value
				a += " " + o1.get(0) + " " + o1.get(1);
				b += " " + o2.get(0) + " " + o2.get(1);
			}
			return Collator.getInstance().compare(a, b);
		}
	}

	/** handle both single taps and long presses on value cells */
	protected class ValueTaps extends GestureDetector.SimpleOnGestureListener {
		/**
		 * In multi-select mode a tap toggles the cell, and removing the last selected cell ends
		 * the mode. Otherwise the selection is cleared first, so the tapped cell always ends up
		 * selected. Either way the editor opens on it.
		 */
		@Override public boolean onSingleTapUp(MotionEvent e) {
			int position = getPositionFromEvent(myValueGridView, e);
			if (position >= 0 && position < 
					myValueGridAdapter.getCount() - myValueColumnCount) {
				int action = e.getActionMasked();
				if (action == MotionEvent.ACTION_UP && position != -1) {
					if (!myMultiSelectMode) unselectAllCells();
					selectValueCell(position, !myValueGridAdapter.isSelected(position));
					if (myValueGridAdapter.getSelectionList().isEmpty())
						myMultiSelectMode = false;
					showInput(position);
				}
			}
			return true;
		}

		/**
		 * The larger of the two distances decides the axis. A sideways move scrolls the titles and
		 * values together, and a vertical move scrolls both grids by the same amount so the rows
		 * stay in line.
		 */
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			int xDist = (int) dx;
			int yDist = (int) dy;
			if (Math.abs(xDist) > Math.abs(yDist)) {
				myHTitleScroll.scrollBy(xDist, 0);
				myVScroll.scrollBy(xDist, 0);
			} else {
				myNameGridView.smoothScrollBy(yDist, 0);
				myValueGridView.smoothScrollBy(yDist, 0);
			}
			return true;
		}

		/**
		 * A long press starts multi-select mode with the pressed cell as its only selection; later
		 * taps add or remove cells.
		 */
		@Override public void onLongPress(MotionEvent e) {
			unselectAllCells();
			myMultiSelectMode = true;
			int position = getPositionFromEvent(myValueGridView, e);
			if (position >= 0 && position < 
					myValueGridAdapter.getCount() - myValueColumnCount ) {
				selectValueCell(position, true);
				showInput(position);
			}
		}
	}

	/** handle single taps and scrolling on titles and names */
	protected class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Every single tap is confirmed, so the title touch listeners can act on it.
		 */
		@Override public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
				float dy) {
			int xDist = (int) dx;
			int yDist = (int) dy;
			if (Math.abs(xDist) > Math.abs(yDist)) {
				myHTitleScroll.scrollBy(xDist, 0);
				myVScroll.scrollBy(xDist, 0);
			} else {
				myNameGridView.smoothScrollBy(yDist, 0);
				myValueGridView.smoothScrollBy(yDist, 0);
			}
			return false;
		}
	}

	/** move values into GUI objects */
	protected void copyToScreenTables(ArrayList<ArrayList<String>> nameData,
			ArrayList<ArrayList<String>> valueData, ArrayList<Boolean> rowData) {
		// Replaces the contents of the name and value adapters and the per-row differ flags; the
		// three lists must come from one separateData call so their rows line up.
		myNameGridAdapter.setText(nameData);
		myValueGridAdapter.setText(valueData);
		myValueGridAdapter.setSpecialRows(rowData);
		if (valueData.size() <= 1) { // show filter UI if all rows filtered
			showFilter();
		}
	}

	/**
	 * Splits every row that passes the filter into a name pair, its image values and a differ
	 * flag, then appends one blank row to all three lists. ["EXIF","Make","A","B","0"] gives names
	 * [EXIF, Make], values [A, B] and flag true.
	 */
	protected void separateData(ArrayList<ArrayList<String>> nameData,
			ArrayList<ArrayList<String>> valueData,	ArrayList<Boolean> rowData) {
		nameData.clear();
		valueData.clear();
		rowData.clear();
		for (int i = 0; i < myFullGrid.size(); i++) {
			if (!filtered(i)) {
				ArrayList<String> row = myFullGrid.get(i);
				ArrayList<String> n = new ArrayList<String>();
				n.add(row.get(0));
				n.add(row.get(1));
				nameData.add(n);
				ArrayList<String> v = new ArrayList<String>();
				// The values are everything between the two name cells and the final
				// equal-or-differ flag.
				for (int j = 2; j < row.size() - 1; j++) {
					v.add(row.get(j));
				}
				valueData.add(v);
				boolean special = row.get(row.size() - 1).equals("0");
				rowData.add(special);
			}
		}
		// The trailing blank row is always present, so an empty or fully filtered grid still
		// yields one row. copyToScreenTables tests size <= 1 for that case, and other methods
		// exclude the last column-count positions.
		ArrayList<String> n = new ArrayList<String>();
		n.add("");
		n.add("");
		nameData.add(n);
		ArrayList<String> v = new ArrayList<String>();
		for (int i = 0; i < myValueColumnCount; i++) {
			v.add("");
		}
		valueData.add(v);
		rowData.add(Boolean.valueOf(false));
	}

	/**
	 * Returns true for rows to hide. With myAllOption off, a row must match the tag list by its
	 * tag alone or by GROUP:TAG, compared upper-cased; with myDiffOption on, it must also carry
	 * the differ flag "0". Group EXIF, tag Make is kept if the list holds MAKE or EXIF:MAKE.
	 */
	private boolean filtered(int position) {
		if (!myAllOption) {
			ArrayList<String> row = myFullGrid.get(position);
			String tag = row.get(1).toUpperCase();
			String tagFor = row.get(0).toUpperCase() + ":" + tag;
			if (!myAllTags.contains(tag) && !myAllTags.contains(tagFor))
				return true;
		}
		if (myDiffOption) {
			ArrayList<String> row = myFullGrid.get(position);
			return !row.get(row.size() - 1).equals("0");
		}
		return false;
	}

	/**
	 * Builds the tag set from the Metadata and Labels preferences: each entry upper-cased, plus
	 * its part after the last colon. XMP:XMP-dc:Subject adds XMP:XMP-DC:SUBJECT and SUBJECT.
	 */
	private Set<String> getMetadataTagsList() {
		String metadataStr = myPrefs.getString("Metadata", "");
		String labelStr = myPrefs.getString("Labels", "");
		ArrayList<String> metadataList = MetadataList.getMetadataList(metadataStr);
		metadataList.addAll(MetadataList.getMetadataList(labelStr));
		Set<String> tagList = new HashSet<String>();
		for (String st : metadataList) {
			String sh = st.toUpperCase();
			tagList.add(sh);
			String[] seg = sh.split(":");
			if (seg.length > 1) tagList.add(seg[seg.length - 1]);
			// For each entry the whole list is scanned again, and every MWG: entry is expanded
			// through ExiftoolDB.mwgTagMap into its mapped tags in full and short form. Unknown
			// MWG names add nothing, and the set absorbs the repeats.
			for (String fullTag : metadataList) {
				fullTag = fullTag.toUpperCase();
				if (fullTag.startsWith("MWG:")) {
					List<String> mwgList = ExiftoolDB.mwgTagMap.get(fullTag);
					if (mwgList == null) continue;
					for (String tag : mwgList) {
						tag = tag.toUpperCase();
						tagList.add(tag);
						seg = tag.split(":");
						if (seg.length > 1) tagList.add(seg[seg.length - 1]);
					}
				}
			}
		}
		return tagList;
	}

	/**
	 * True only for a non-empty string made entirely of characters that Character.isDigit accepts,
	 * which includes digits of other scripts; a sign or decimal point fails.
	 */
	protected boolean isInteger(String value) {
		for (char c : value.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		if (value.isEmpty()) return false;
		return true;
	}

	/** collect screen touch events, even if under a cell */
	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		// Routes each touch by its raw screen position against the value grid's visible area: left
		// of it and below its top goes to the name grid, right of it and below its top to the
		// value grid, and otherwise the value titles are tested the same way. Routed events also
		// reach onTouchEvent so the panels align on lift, and any other touch takes the normal
		// route.
		int[] location = new int[2];
		myValueGridView.getLocationOnScreen(location);
		Rect bounds = new Rect();
		myValueGridView.getLocalVisibleRect(bounds);
		if (event.getRawX() < location[0] + bounds.left
				&& event.getRawY() > location[1] + bounds.top) {
			myNameGridView.dispatchTouchEvent(event);
			return onTouchEvent(event);
		}
		if (event.getRawX() > location[0] + bounds.left
				&& event.getRawY() > location[1] + bounds.top) {
			myValueGridView.dispatchTouchEvent(event);
			return onTouchEvent(event);
		}
		myValueTitlesGridView.getLocationOnScreen(location);
		myValueTitlesGridView.getLocalVisibleRect(bounds);
		if (event.getRawX() > location[0] + bounds.left
				&& event.getRawY() > location[1] + bounds.top) {
			myValueTitlesGridView.dispatchTouchEvent(event);
			return onTouchEvent(event);
		}
		// allow event to go to the default router					
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Stop and destroy both clear the bitmap slots; onStart refills the list with nulls.
	 */
	@Override protected void onStop() {
		super.onStop();
		releaseResources();
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	/**
	 * The master grid goes into MetadataCache under a new temp file name, and only that name
	 * enters the bundle, along with the edits, selection and current cell. comparepath is written
	 * last, so if any earlier step fails, the restore finds no path and the files are read again.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		try {
			String filename = Utils.getTempFile(myActivity, ".mc").getName();
			MetadataCache.putObjectInCache(myFullGrid, filename);
			outState.putString("compareid", filename);
			outState.putSerializable("comparechanges", myChangeList);
			outState.putBoolean("comparemultiple", myMultiSelectMode);
			outState.putSerializable("compareselections", 
					(HashSet<?>) myValueGridAdapter.getSelectionList());
			outState.putInt("comparecurrent", myValueGridAdapter.getCurrentItem());
			outState.putString("comparepath", filename);
		} catch (Exception e) {
			Utils.logI(TAG, "onSaveInstanceState " + outState.toString(), e);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the overflow menu from the current state each time it opens.
	 */
	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		Menu menu = popup.getMenu();
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, getString(R.string.save))
			.setIcon(android.R.drawable.ic_menu_save);
		menu.add(Menu.NONE, MENU_COPYTO, Menu.NONE, getString(R.string.copy_title) + " -->")
			.setIcon(R.drawable.edit);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, getString(R.string.ms_searchshort))
			.setIcon(R.drawable.search);
		menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, getString(R.string.cm_filter))
			.setIcon(R.drawable.filter);
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, getString(R.string.exit))
			.setIcon(R.drawable.stopgray);
		// Item 0 is Save, enabled only while edits are pending.
		if (myChangeList.isEmpty()) {
			menu.getItem(0).setEnabled(false);
		}
		// Copy to needs every selected cell in one column, more than one value column and a
		// writable comparison. With 3 columns, positions 1 and 7 both lie in column 1, so it is
		// enabled; positions 1 and 5 are in columns 1 and 2, so it is not.
		Set<Integer> selectedColumns = new HashSet<Integer>();
		for (int position : myValueGridAdapter.getSelectionList()) {
			int row = position / myValueColumnCount;
			selectedColumns.add(position - row * myValueColumnCount);
		}
		menu.getItem(1).setEnabled(selectedColumns.size() == 1
				&& myValueColumnCount> 1 && myWritableFlag);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			performSave(false);
			return true;
		case MENU_COPYTO:
			performCopyTo();
			return true;
		case MENU_SEARCH:
			showSearch();
			return true;
		case MENU_FILTER:
			showFilter();
			return true;
		case MENU_EXIT:
			// Exit asks first when edits are pending; askToSave returns false only when there is
			// nothing to save.
			if (!askToSave()) finish();
			return true;
		case MENU_METADATA:
			performChooseMetadata();
			return true;
		case MENU_COPY:
			performCopy();
			return true;
		case MENU_PASTE:
			performPaste();
			return true;
		}
		return false;
	}

	/**
	 * Back or Escape with pending edits shows the save question and consumes the key; otherwise
	 * the platform handling applies.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK || 
	    		keyCode == KeyEvent.KEYCODE_ESCAPE) if (!myChangeList.isEmpty()) {
	    			return askToSave();
	    		}
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the question dialog was shown. Save writes and then exits through
	 * performSave(true), and No discards the edits and exits.
	 */
	private boolean askToSave() {
		if (!myChangeList.isEmpty()) {
			DialogInterface.OnClickListener dialogClickListener = 
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int choice) {
					if (choice == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
						performSave(true);
					} else if (choice == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
						finish();
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(MetadataCompare.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.save)
					.setMessage(R.string.not_saved)
					.setPositiveButton(R.string.save, dialogClickListener)
					.setNegativeButton(R.string.dialog_no, dialogClickListener)
					.show();
			return true;
		}
		return false;
	}

	private void performCopyTo() {
		// The source column is taken from any selected cell, because the menu enables this only
		// when all selected cells share one column.
		int position = myValueGridAdapter.getSelectionList().iterator().next();
		final int fromCol = position - (position / myValueColumnCount) * myValueColumnCount;
		// The targets are every other image in column order, so dialog index i maps to toCols[i].
		// With 4 images and source column 1, toCols is {0, 2, 3}, and checking the second entry
		// copies into column 2.
		String[] toNames = new String[myImageCount - 1];
		final int[] toCols = new int[myImageCount - 1];
		int j = 0;
		for (int i = 0; i < myImageCount; i++) {
			if (i == fromCol) continue;
			toNames[j] = myImageUris.get(i).getLastPathSegment();
			toCols[j++] = i;
		}
		final ArrayList<Integer> values = new ArrayList<Integer>();
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle(myActivity.getString(R.string.copy_title) + 
				" -->");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMultiChoiceItems(toNames, null, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Tracks the checked entries; unchecking removes the boxed index value, not the
				// element at that position.
				if (isChecked) {
					values.add(which);
				} else if (values.contains(which)) {
					values.remove(Integer.valueOf(which));
				}
			}
		});
		builder.setPositiveButton(myActivity.getString(R.string.copy_title) + " -->",
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int item) {
				// Each selected cell's value goes to the same row of each checked column without
				// abbreviation expansion; changeValue still flattens newlines, trims and
				// normalizes keyword values.
				for (int selection : myValueGridAdapter.getSelectionList()) {
					int fromRow = selection / myValueColumnCount;
					String fromValue = myValueGridAdapter.getItem(selection);
					for (int index : values) {
						int toCol = toCols[index];
						changeValue(fromRow, toCol, fromValue, false);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog,	int item) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSearch() {
		if (mySearchUI.getVisibility() == View.GONE) {
			mySearchUI.setVisibility(View.VISIBLE);
			searchValue.requestFocus();
			searchValue.requestFocusFromTouch();
		}
	}

	private void hideSearch() {
		mySearchUI.setVisibility(View.GONE);
	}

	/** Search forward from last selected position to first match. Update 
	 * related adapter(s) to help report result. Show Input UI as
	 * slight overkill */
	protected void performSearch() {
		Utils.hideKeyboard(myActivity);
		// The search ignores case: both the term and each cell are lower-cased.
		String value = searchValue.getText().toString().toLowerCase();
		// The adapter highlights the term; an empty term clears the highlighting and the name
		// selection and searches nothing.
		myValueGridAdapter.setHighlightValue(value);
		if (value.isEmpty()) {
			myValueGridView.invalidateViews();
			myNameGridAdapter.unselectAll();
			return; // reset all highlighted text back to their defaults
		}
		if (myValueGridAdapter.getCount() == 0) return;
		Set<Integer> selectionList = myValueGridAdapter.getSelectionList();
		// Without a selection the search starts after the last cell, so the first cell is read.
		int startRow = myValueGridAdapter.getCount() / myValueColumnCount - 1;
		int startCol = myValueColumnCount + 1;
		if (!selectionList.isEmpty()) { // find top-left selected cell
			// With a selection, the search starts from its smallest position, the top-left cell in
			// reading order.
			int selection = selectionList.iterator().next();
			for (int position : myValueGridAdapter.getSelectionList()) {
				if (position < selection) selection = position;
			}
			startRow = selection / myValueColumnCount;
			startCol = selection - startRow * myValueColumnCount;
			startCol += 2; // offset for the 2 header cells
		}
		int row = startRow;
		int col = startCol;
		// The scan walks combined rows made of two name cells followed by the value cells,
		// wrapping from the last row, blank row included, back to the first. With 3 columns maxCol
		// is 4, so without a selection startCol is 4, and the first step overflows to column 0 and
		// wraps to row 0.
		int maxRow = myValueGridAdapter.getCount() / myValueColumnCount - 1;
		int maxCol = myValueColumnCount - 1 + 2;
		while (true) {
			col++;
			if (col > maxCol) {
				col = 0;
				row++;
				if (row > maxRow) {
					row = 0;
				}
			}
			// Stops after one full loop without testing the start cell itself, so with a selection
			// the search begins at the next cell.
			if (row == startRow && col == startCol) break;
			String compare = col < 2 ? myNameGridAdapter.getItem(row * 2 + col)
					: myValueGridAdapter.getItem(row * myValueColumnCount + col - 2);
			compare = compare.toLowerCase();
			if (compare.contains(value)) {
				unselectAllCells();
				int namePosition = row * 2;
				myNameGridAdapter.setSelected(namePosition, true);
				myNameGridAdapter.setSelected(namePosition + 1, true);
				myNameGridView.smoothScrollToPosition(namePosition);
				int valuePosition;
				// A match in the group or tag selects the whole value row and edits its first
				// cell; a value match selects that cell, scrolls its column into view and edits
				// it.
				if (col < 2) {
					for (int i = 0; i < myValueColumnCount; i++) {
						valuePosition = row * myValueColumnCount + i;
						selectValueCell(valuePosition, true);
					}
					valuePosition = row * myValueColumnCount;
					myValueGridView.smoothScrollToPosition(valuePosition);
					showInput(row * myValueColumnCount);
				} else {
					valuePosition = row * myValueColumnCount + col - 2;
					selectValueCell(valuePosition, true);
					myValueGridView.smoothScrollToPosition(valuePosition);
					int offset = (col - 2) * myValueColumnSize;
					myVScroll.scrollTo(offset, myVScroll.getScrollY());
					showInput(valuePosition);
				}
			    // Alignment is posted so it runs after the scroll and selection changes above have
			    // taken effect.
			    myNameGridView.post(new Runnable() { 
			    	@Override public void run() {
			    		alignPanels();
			    	}
			    });
				return;
			}
		}
	}

	/** replace the search value in the selected cell with the replace value */
	private void performReplace() {
		Utils.hideKeyboard(myActivity);
		String search = searchValue.getText().toString();
		if (search.isEmpty()) return;
		if (myValueGridAdapter.getCount() == 0) return;
		String replace = replaceValue.getText().toString();
		Set<Integer> selection = myValueGridAdapter.getSelectionList();
		if (selection.isEmpty()) return;
		// Only the first cell the selection's iterator yields is changed. The match is
		// case-sensitive, unlike performSearch, and every occurrence within the cell is replaced.
		int position = selection.iterator().next();
		int row = position / myValueColumnCount;
		int col = position - row * myValueColumnCount;
		String value = myValueGridAdapter.getItem(position);
		if (value.contains(search)) {
			value = value.replace(search, replace);
			myValueGridAdapter.setItem(row, col, value);
			changeValue(row, col, value, true);
		}
		// The editor reopens on the cell even when nothing matched.
		showInput(position);
	}

	/** replace the search value in all value cells with the replace value */
	private void performReplaceAll() {
		Utils.hideKeyboard(myActivity);
		String search = searchValue.getText().toString();
		if (search.isEmpty()) return;
		if (myValueGridAdapter.getCount() == 0) return;
		String replace = replaceValue.getText().toString();
		// Scans every real cell, skipping the trailing blank row, and applies the same
		// case-sensitive replacement of every occurrence, recording each change through
		// changeValue.
		for (int position = 0; position < myValueGridAdapter.getCount() - 
				myValueColumnCount; position++) {
			int row = position / myValueColumnCount;
			int col = position - row * myValueColumnCount;
			String value = myValueGridAdapter.getItem(position);
			if (value.contains(search)) {
				value = value.replace(search, replace);
				myValueGridAdapter.setItem(row, col, value);
				changeValue(row, col, value, true);
			}
		}
		Set<Integer> selection = myValueGridAdapter.getSelectionList();
		if (!selection.isEmpty()) showInput(selection.iterator().next());
	}

	private void showFilter() {
		if (myFilterUI.getVisibility() == View.GONE)
			myFilterUI.setVisibility(View.VISIBLE);
	}

	private void hideFilter() {
		// The filter bar stays open while no real row is shown; copyToScreenTables opens it in
		// that case.
		if (myValueGridAdapter.getCount() > myValueColumnCount && myFilterUI != null) 
			myFilterUI.setVisibility(View.GONE);
	}

	/**
	 * Text action-mode callback for the cell editor that passes only the keywords and edit items
	 * on to MenuCallback and refuses every other item.
	 */
	public class MCMenuCallback extends MenuCallback {
		MCMenuCallback(TextView label, EditText input, Activity activity) {
			super(label, input, -1, Color.DKGRAY, 1.0f, 0, 0, 0, activity);
		}

		@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.keywords || id == R.id.edit) {
				// The keyboard is hidden before the keywords action runs.
				if (id == R.id.keywords) Utils.hideKeyboard(myActivity);
				return super.onActionItemClicked(mode, item);
			}
			return false;
		}
	}

	/** start transfer to disk */
	protected void performSave(boolean andExit) {
		myCloseAfterSave = andExit;
		PowerManager pm = (PowerManager) myActivity.getSystemService(POWER_SERVICE);
		// The lock is created here but acquired in each task's onPreExecute, and it is released
		// when the last running task ends; unreferenced, so that one release frees it.
		myWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":1");
		myWakeLock.setReferenceCounted(false);
		// Starts one task per image with pending edits and none for the others, so with no edits
		// at all nothing runs and no dialog appears.
		myWriteErrors = "";
		for (int i = 0; i < myImageCount; i++) {
			writeChangedMetadata(i);
		}
	}

	/**
	 * Writes one image's pending edits in the background: it gathers them into ChangeRecords,
	 * calls Exiftool, then updates the metadata cache and the putWrittenChanges hook. Errors are
	 * collected afterwards on the UI thread.
	 */
	public class WriteMetadataTask extends AsyncTask<Integer, String, Boolean> {
		private final ArrayList<ChangeRecord> myChanges = new ArrayList<ChangeRecord>();
		private final int myPosition;
		private ArrayList<Integer> myErrors;

		protected WriteMetadataTask(int imagePosition) {
			myPosition = imagePosition;
		}

		@Override protected void onPreExecute() {
			if (myWaitDialog == null) {
				myWaitDialog = ProgressDialog.show(myActivity, "",
						myActivity.getString(R.string.wait), true, false);
			}
			if (myWakeLock != null) myWakeLock.acquire();
		}

		@Override protected void onProgressUpdate(String... message) {
			if (myWaitDialog != null) myWaitDialog.setMessage(message[0]);
		}

		/**
		 * Public so that code given this task can report progress; an empty message shows the wait
		 * text.
		 */
		public void reportProgress(String message) {
			if (message.isEmpty()) message = myActivity.getString(R.string.wait);
			publishProgress(message);
		}

		@Override protected Boolean doInBackground(Integer... nul) {
			prepareChangeRecords(myPosition, myChanges);
			// When an image's edits were all skipped, nothing is written and myErrors stays null.
			if (!myChanges.isEmpty()) {
				// Uses the same interned-literal lock as extraction, so only one Exiftool call
				// runs at a time in the process.
				synchronized ("") {
					myErrors = Exiftool.setTags1(myChanges, this);
				}
				// The cache and the hook are updated even when some tags failed to write.
				MetadataCache.putCachedFileMetadata(myChanges);
				putWrittenChanges(myChanges);
			}
			return true;
		}

		/**
		 * Runs on the UI thread, so the shared counter and error text are only touched from one
		 * thread.
		 */
		@Override protected void onPostExecute(Boolean result) {
			accumulateErrors(myChanges, myErrors);
			myActiveTaskCount--;
			if (myActiveTaskCount == 0) {
				if (myWaitDialog != null) {
					try {
						myWaitDialog.cancel();
					} catch (Exception e) {}
					myWaitDialog = null;
				}
				if (myWakeLock!= null) {
					myWakeLock.release();
					myWakeLock = null;
				}
				reportErrors();
			}
		}

		/** assemble a list of tag updates for the file */
		private void prepareChangeRecords(int position,	ArrayList<ChangeRecord> changes) {
			for (String key : myChangeList.keySet()) {
				String testKey = myImageUris.get(position).getPath();
				// Matches keys by their "|path" suffix. EXIF:Make|/sdcard/a.jpg gives tag
				// EXIF:Make and file name a.jpg for the image whose path is /sdcard/a.jpg.
				if (key.endsWith("|" + testKey)) {
					String exifTag = key.substring(0, key.lastIndexOf("|"));
					File file = new File(testKey);
					String fileName = file.getName();
					String value = myChangeList.get(key).replaceAll("\n", " ").trim();
					// Placeholder text standing for binary values is logged and skipped, not
					// written.
					if (value.startsWith("(Binary data") && value.endsWith("to extract)")) {
						String logMessage = fileName + ": " + exifTag + "=" + value;
						Utils.logW(logMessage, "Attempted write to binary field. Skipped.");
						continue;
					}
					ChangeRecord cr = new ChangeRecord(fileName, testKey, exifTag, value);
					changes.add(cr);
				}
			} // each exiftool key
		}

		/**
		 * Each returned integer is used as an index into changes, naming the failed tag and value.
		 */
		private void accumulateErrors(ArrayList<ChangeRecord> changes, ArrayList<Integer> errors) {
			if (errors != null && errors.size() > 0) {
				String errorWord = myActivity.getString(R.string.wm_writeerror);
				for (int pos : errors) {
					ChangeRecord cr = changes.get(pos);
					String errorMsg = cr.getName() + ": " + 
						cr.getExifTag() + "=" + cr.getValue();
					Utils.logW(errorMsg, errorWord);
					myWriteErrors += errorMsg + errorWord + "\n";
				}
			}
		}
		
		private void reportErrors() {
			// The edits are cleared whether or not any write failed.
			myChangeList.clear();
			if (myWriteErrors.isEmpty()) {
				if (myCloseAfterSave) {
					finish();
					return;
				}
				// The adapter is refreshed after the change list has been emptied.
				myValueGridAdapter.notifyDataSetChanged();
			} else {
				DialogInterface.OnClickListener dialogClickListener = 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int choice) {
							if (choice == DialogInterface.BUTTON_POSITIVE) {
								if (myCloseAfterSave) {
									dialog.dismiss();
									finish();
								} else {
									myWriteErrors = "";
									unselectAllCells();
									// Staying after errors re-reads every file, so the grid shows
									// what was actually written.
									extractMetadata();
								}

							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
					builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.wm_reporttitle)
						.setMessage(myWriteErrors)
						.setPositiveButton(R.string.dialog_ok, dialogClickListener)
						.show();
			}
		}

	} // class WriteMetadataTask


	/** start a {@link WriteMetadataTask} for the image at the given position
	 * if it has changed metadata
	 * @param position Metadata for picture to be written
	 */
	public void writeChangedMetadata(int position) {
		boolean filesExist = false;
		for (String key : myChangeList.keySet()) {
			String testKey = myImageUris.get(position).getPath();
			if (key.endsWith("|"	+ testKey))	filesExist = true;
		}
		if (!filesExist) return; // no metadata to write
		// The counter rises before execute; since each task's onPostExecute runs later on this
		// same thread, no task can see zero while others in this save are still being started.
		myActiveTaskCount++;
		new WriteMetadataTask(position).execute();
	}

	/** Whenever metadata values are written, other UI items may need to be
	 * cleaned up as well
	 * @param changes information to clean up
	 */
	protected void putWrittenChanges(ArrayList<ChangeRecord> changes) {}

	/**
	 * Empty hooks for the extra menu items, which subclasses can override.
	 */
	protected void performChooseMetadata() {
	}

	protected void performCopy() {
	}

	protected void performPaste() {
	}

	/**
	 * Sets the default metadata list and restarts the activity with the same intent, so the
	 * comparison is built again.
	 */
	@Override
	public void onExiftoolInstalled() {
		MetadataList.setDefaultMetadata(this);
		finish();
		startActivity(getIntent());
	}
	
	/**
	 * Nulls each bitmap slot but keeps the list size, so positions still match the image list.
	 */
	public void releaseResources() {
		for (int i = 0; i < myImageBitmaps.size(); i++) {
			myImageBitmaps.set(i, null);
		}
	}

	/**
	 * Prefixes the class name to the message and ends the activity after the toast.
	 */
	protected void reportError(String msg) {
		showMessage("MetadataCompare " + msg);
		finish();
	}

	/**
	 * A null message shows the generic error string.
	 */
	protected void showMessage(String msg) {
		Toast.makeText(
				myActivity,
				msg == null ? myActivity.getString(R.string.error) : msg,
				Toast.LENGTH_LONG).show();
	}

	protected static void removeLayoutListener(ViewTreeObserver vto,
			OnGlobalLayoutListener listener) {
		vto.removeOnGlobalLayoutListener(listener);
	}
	
	/**
	 * Result of a SimpleEditDialog. A non-null value goes into the input field, and while the
	 * field's tag is set, the TextWatcher records it as an edit of the bound cell.
	 */
	@Override public void onEditComplete(int whichField, int select1, int select2,
			int position, String value) {
		if(value != null) myInputField.setText(value);
		Utils.hideKeyboard(myActivity);
	}
}
