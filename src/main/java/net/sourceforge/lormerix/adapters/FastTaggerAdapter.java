package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.sourceforge.lormerix.AbbreviationPrefs;
import net.sourceforge.lormerix.ChangeRecord;
import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.Exiftool;
import net.sourceforge.lormerix.ExiftoolDB;
import net.sourceforge.lormerix.FastTagger;
import net.sourceforge.lormerix.FastTagger.MState;
import net.sourceforge.lormerix.HierKeysList;
import net.sourceforge.lormerix.KeywordAutoList;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.MetadataList;
import net.sourceforge.lormerix.MetadataRecord;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.HRArrayAdapter;
import net.sourceforge.lormerix.utils.MenuCallback;
import net.sourceforge.lormerix.utils.SemicolonTokenizer;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Pager adapter for tagging pages. Each page shows an image with one editable row per metadata
 * record. Bitmaps and metadata load on a background thread, and changed values are written when
 * the user leaves a page.
 */
public class FastTaggerAdapter extends PhotoViewerAdapter
	implements ViewPager.OnPageChangeListener {

	private static final String TAG = "FastTaggerAdapter"; // log tag

	// Position whose tag scroller is hidden, or -1 if none
	private int myTaggerHiddenIndex = -1;

	// This field keeps track of which image views must be shown as large
	// images
	private HashMap<Integer,Boolean> myLargeImages = new HashMap<Integer,Boolean>();
	
	// True if large images are being shown
	private boolean myShowingLargeImages = false;
	
	// This field keeps track of which image view uses abbreviations
	private HashMap<Integer,Boolean> myAbbrevsChecked = new HashMap<Integer,Boolean>();
	
	// True if abbreviations are being used
	private boolean myUsingAbbreviations = false;
	
	// This field is the metadata list
	private final MetadataList myMetadataArray;
	
	// This field is the metadata state
	private final ArrayList<ArrayList<MState>> myImageState;

	// Inflater for use by instantiateItem
	private final LayoutInflater myInflater;
	
	// Number of active threads
	private int myActiveTaskCount = 0;
	
	// Get current preferences and prepare to set new ones
	private final SharedPreferences myPrefs;
	/**
	 * A single editor is created once and reused for every commit of the abbreviations preference.
	 */
	SharedPreferences.Editor myPrefsEditor;

	/**
	 * Constructor
	 * @param theImageUris List of image URIs
	 * @param theImageBitmaps List of scaled image bitmaps
	 * @param theZoomedBitmaps List of lists of bitmaps
	 * @param theMetadataArray List of metadata set definitions
	 * @param theImageState List of lists of metadata state
	 * @param theMaxBitmapSize Maximum bitmap size passed to the superclass
	 * @param theFontSize Font size passed to the superclass
	 * @param theActivity Parent activity
	 */
	public FastTaggerAdapter(ArrayList<Uri> theImageUris, 
			ArrayList<Bitmap> theImageBitmaps, 
			ArrayList<ArrayList<Bitmap>> theZoomedBitmaps,
			MetadataList theMetadataArray, 
			ArrayList<ArrayList<MState>> theImageState,
			int theMaxBitmapSize, int theFontSize, Activity theActivity) {
		
		// Entry j of each inner list of theImageState pairs with record j of theMetadataArray; the
		// row loops index both with the same j.
		super(theImageUris, theImageBitmaps, theZoomedBitmaps, 
				theMaxBitmapSize, theFontSize, theActivity);
		myMetadataArray = theMetadataArray;
		myImageState = theImageState;

		// Create an inflator object for instantiateItem
		myInflater = LayoutInflater.from(myActivity);
		
		// Get current preferences and prepare to set new ones
		myPrefs = Utils.getDefaultSharedPreferences(myActivity);
		// The shared editor is created here so the check box listener can commit through it.
		myPrefsEditor = myPrefs.edit();
		
		// Read the abbreviations option from SharedPreferences
		myUsingAbbreviations = myPrefs.getBoolean("use_abbreviations", true);
		}
	

	/**
	 * This is the instantiateItem method required by PagerAdapter. This
	 * is its "view factory." The bitmap and metadata are loaded
	 * asynchronously by the bitmap generator thread.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, final int thePosition) {

		// Inflate the layout
		RelativeLayout myLayout = (RelativeLayout)myInflater.inflate(
				R.layout.tagger_view, null);

		// Save the layout in an array so we can refer to it later
		ImageView myImageView = (ImageView)myLayout.findViewById(R.id.imageViewOne);
		// The layout is stored at its position. getItemPosition finds pages by looking this object
		// up, and the bitmap thread treats a null at the position as a page that is gone.
		myImageViews.set(thePosition, myLayout);
		
		// Get the screen size
		Point mySize = Utils.getDisplaySize(myActivity);

		// Make image size 40% of the screen width
		int mySmallWidth = mySize.x * 40 / 100;
		// The small image is square and 40% of the screen width. For a 1080 px wide screen it is
		// 432 x 432, leaving 648 px for the tag list.
		int myImageWidth = mySmallWidth;
		int myImageHeight = myImageWidth;
		
		// If user wanted large images, make them as large as possible
		if (myShowingLargeImages) {
			// A large image is the full screen width, and its height is the shorter screen side. A
			// 1080x1920 screen gives 1080x1080; a 1920x1080 screen gives 1920x1080.
			myImageWidth = mySize.x;
			if (mySize.x > mySize.y) {
				myImageHeight = mySize.y;
			} else {
				myImageHeight = mySize.x;
			}

			// Keep track of the fact that the user wants a larger image view
			myLargeImages.put(thePosition, true);
		} else {
			// Otherwise make sure this view is not recorded as large
			myLargeImages.remove(thePosition);
		}

		myImageView.setLayoutParams(
				new LinearLayout.LayoutParams(myImageWidth, myImageHeight));
				
		// Get the file name into a text view
		TextView myFilename = (TextView)myLayout.findViewById(R.id.imageFilename);
		myFilename.setTextSize(myFontSize);
		String myName = myImageUris.get(thePosition).getLastPathSegment();
		myFilename.setText(myName);
		
		// Get the tag list
		LinearLayout myTagList = (LinearLayout) myLayout.findViewById(R.id.tagList);

		// Get a pointer to the image scroller
		ScrollView myImageScroller = (ScrollView) myLayout.findViewById(R.id.imageViewScroller);

		// Get a pointer to the tag scroller
		ScrollView myTagScroller = (ScrollView) myLayout.findViewById(R.id.tagScroller);

		// Set background colors
		myLayout.setBackgroundColor(backgroundColor);
		myImageView.setBackgroundColor(backgroundColor);
		myFilename.setBackgroundColor(backgroundColor);
		myFilename.setTextColor(textColor);
		
		// The background of the tag scroller is the background color made
		// half transparent
		myImageScroller.setBackgroundColor(backgroundColor);
		// The scroller starts at the small image's right edge, so in large mode it overlays the
		// image. Half alpha keeps the image visible behind it.
		myTagScroller.setBackgroundColor(Utils.getColorWithAlpha(backgroundColor, 0.5f));
		
		// Reposition the tag scroller
		myTagScroller.setX(mySmallWidth);
		
		// The tag list fills the rest of the screen
		int mTagListWidth = mySize.x - mySmallWidth;
		int mTagListHeight = mySize.y;
		FrameLayout.LayoutParams myParams = new FrameLayout.LayoutParams(mTagListWidth, mTagListHeight);
		myTagList.setLayoutParams(myParams);
		
		// Set the layout for the abbreviations checkbox
		LinearLayout myAbbrevLayout = 
				(LinearLayout)myInflater.inflate(R.layout.abbrev, null);
		CheckBox myAbbrevBox = (CheckBox)myAbbrevLayout.findViewById(R.id.use_abbreviations);
		myAbbrevBox.setTextSize(myFontSize);
		myAbbrevBox.setTextColor(textColor);
		myAbbrevBox.setBackgroundColor(Color.TRANSPARENT);
		// Tint the check box button with the text color
		if (Const.android5) {
		    myAbbrevBox.setButtonTintList(ColorStateList.valueOf(textColor));
		}
		myAbbrevBox.setChecked(myUsingAbbreviations);
		
		// Record whether this page was built using abbreviations
		if (myUsingAbbreviations) {
			// Only the presence of a key matters in these maps; getItemPosition compares
			// containsKey with the current mode.
			myAbbrevsChecked.put(thePosition, true);
		} else {
			myAbbrevsChecked.remove(thePosition);
		}
		
		// Add the abbreviations layout to the tag list
		myTagList.addView(myAbbrevLayout);

		// Set a listener to respond to the check box changing
		myAbbrevBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
		    	// The preference is committed and the adapter notified, so getItemPosition
		    	// rebuilds every page built under the other setting.
		    	buttonView.setChecked(isChecked);
		    	myUsingAbbreviations = isChecked;
				// Save the changed preference
		    	myPrefsEditor.putBoolean("use_abbreviations", isChecked);
		    	myPrefsEditor.commit();
		    	notifyDataSetChanged();
		    }
		});
					
		// The tag list consists of one layout per entry.
		ArrayList<MState> myItemList = myImageState.get(thePosition);
		
		// Loop to create the rows of the tag list
		for (int j = 0; j < myMetadataArray.size(); j++) {
			
			// Get the name of the EXIF tag
			MetadataRecord myMetadataRecord = myMetadataArray.get(j);
			
			// Create a new row layout from a stock layout
			LinearLayout CL = (LinearLayout) myInflater.inflate(R.layout.tagger_row, null);

			// Add the new row
			myTagList.addView(CL);

			// Set the prompt for the input field
			final TextView PromptView = (TextView)CL.findViewById(R.id.md_prompt);
			PromptView.setTextSize(myFontSize);
			PromptView.setText(myMetadataRecord.getName());
			PromptView.setTextColor(textColor);
			PromptView.setBackgroundColor(Color.TRANSPARENT);

			// Get a pointer to the input field
			final MultiAutoCompleteTextView inputField = 
					(MultiAutoCompleteTextView)CL.findViewById(R.id.md_value);
			
			// If this EXIF tag supports keywords, prepare for auto completion
			if (ExiftoolDB.isKeywordTag(myMetadataRecord.getFirstExifTag())) {
				// Threshold 1 offers suggestions after one typed character. The semicolon
				// tokenizer completes each semicolon-separated keyword on its own.
				String[] myKeywordArray = KeywordAutoList.getKeywords();
				HRArrayAdapter<String> myAdapter = new HRArrayAdapter<String>(myActivity,
						android.R.layout.simple_dropdown_item_1line, 
						myKeywordArray);
				inputField.setAdapter(myAdapter);
				inputField.setThreshold(1);
				inputField.setTokenizer(new SemicolonTokenizer());

			} else {
				
				// Otherwise, disable completion
				inputField.setAdapter(null);
				inputField.setTokenizer(null);
			}

			// Set appearance info for the input field
			inputField.setTextSize(myFontSize);
			inputField.setTextColor(inTextColor);
			inputField.setBackgroundColor(Color.TRANSPARENT);
			
			// On Android 6, install custom action mode callbacks
			if (Const.android6) {
				// Separate callback instances are used for selection and insertion action modes;
				// both hide this page's tag scroller when an edit action is picked.
				inputField.setCustomSelectionActionModeCallback(
						new FastMenuCallback(PromptView, inputField, 
								myTagScroller, thePosition, j, myActivity));
	
				inputField.setCustomInsertionActionModeCallback(
						new FastMenuCallback(PromptView, inputField, 
								myTagScroller, thePosition, j, myActivity));
			}

			// Set up things so that on a long-press, we disable the keyboard
			inputField.setOnLongClickListener(null);
			inputField.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Utils.disableKeyboard(inputField);
					// Returning false lets the default long-press handling still run after the
					// keyboard is disabled.
					return false;
				}});
			
	        // Save the item state within the view
			MState myItemState = myItemList.get(j);
			
			// Remember the metadata input control so we can set its text
			// when the metadata loads
			myItemState.inputField = inputField;
			// The row's state keeps the input field and scroller, so later loads and edits can
			// update this page's controls. A rebuilt page replaces them.
			myItemState.scroller = myTagScroller;

			// If this row is used for editing, don't show the scrollers
			if (thePosition == myTaggerHiddenIndex) {
				// instantiateItem keeps the scroller hidden for a page whose position equals
				// myTaggerHiddenIndex; onEditComplete resets it to -1.
				myTagScroller.setVisibility(View.INVISIBLE);
			}
		}

		// Get a pointer to the image we loaded for this view
		Bitmap myBitmap = myImageBitmaps.get(thePosition);

		// If we reach here before the image is available, set a busy image
		if (myBitmap == null) {

			// Set a busy image
			try {
				myImageView.setImageResource(R.drawable.image_loading);

				// Save the view and image parameters for the asynchronous process
				// that will load the image
				BitmapData myBitmapData = new BitmapData();
				myBitmapData.thePosition = thePosition;
				myBitmapData.theView = myImageView;
				myBitmapData.theImageWidth = myImageWidth;
				myBitmapData.theImageHeight = myImageHeight;
				// A non-null item list tells the bitmap thread to load metadata as well as the
				// bitmap.
				myBitmapData.theMetaItems = myItemList;
				myBitmapQueue.put(myBitmapData);

			} catch (InterruptedException e) {
				return myImageView;
			}
		} else {
			myImageView.setImageBitmap(myBitmap);
		}
		
		// Set up the gesture listener so the user can zoom on double-tap
		GestureDetector myGestureDetector = 
				new GestureDetector(myActivity, new GestureListener(myImageView, thePosition));

		// When the image view is touched, pass the event to the gesture detector
		myImageView.setOnTouchListener(new PrivateOnTouchListener(myGestureDetector));
		
		// Assign the view to the parent
		container.addView(myLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Return the view
		return myLayout;
	}

	// Forwards touch events to the gesture detector
	private class PrivateOnTouchListener implements View.OnTouchListener {
		private final GestureDetector pGestureDetector;
		PrivateOnTouchListener(final GestureDetector GD) { pGestureDetector = GD; }
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			try {
				pGestureDetector.onTouchEvent(event);
			} catch (Exception e) { // Prevent an app crash due to exceptions here
			}
			// Every touch is consumed, so the gesture detector receives whole event sequences,
			// including the down events it needs to detect a double tap.
			return true;
		}
	}
	
	
	/**
	 * This method is called to destroy a currently visible view. It forgets
	 * the large image and abbreviation state of the position and calls the
	 * superclass method.
	 */
	@Override
	public void destroyItem(ViewGroup container, final int position, Object object) {
		myLargeImages.remove(position);
		myAbbrevsChecked.remove(position);
		super.destroyItem(container, position, object);
	}
	
	
	/**
	 * This method is called when notifyDataSetChanged() is invoked.
	 */
	@Override
	public int getItemPosition(Object object) {
	
		// The index of a page's layout is its position, as stored by instantiateItem; an unknown
		// object is dropped.
		int position = myImageViews.indexOf(object);

		if (position >= 0) {
			
			// If showing large images but the object at this position
			// doesn't have a large image, return POSITION_NONE.
			if (myLargeImages.containsKey(position) != myShowingLargeImages) {
				// POSITION_NONE makes the pager destroy the page and call instantiateItem again,
				// rebuilding it at the current size.
				return POSITION_NONE;
			}
			
			// Similar check for abbreviations
			if (myAbbrevsChecked.containsKey(position) != myUsingAbbreviations) {
				return POSITION_NONE;
			}
			
			// Otherwise, return same position and we get this view: no
			// need to recreate it
			return position;
		} else {
			return POSITION_NONE;
		}
	}

	/* (non-Javadoc)
	 * Respond to an edit complete event
	 */
	public void onEditComplete(
			final int thePosition, // The item we are editing
			final int theTagIndex, // Row number in the tag list
			final int theLocator1, // First locator
			final int theLocator2, // Second locator
			String theNewValue) { // The new value to save
		
		// Get the list of states for these items
		ArrayList<MState> myStateList = myImageState.get(thePosition);

		// Get the state of the calling item
		MState myItem = myStateList.get(theTagIndex);
		
		// If not cancelled, write the new name to the present name text view
		if (theNewValue != null) {
			
			// Flatten annotated keywords when the second locator is zero
			if (theLocator2 == 0) {
				// Only a zero second locator makes the new value pass through flattenKeywords
				// before it is stored.
				theNewValue = HierKeysList.flattenKeywords(
						myMetadataArray.get(theTagIndex), theNewValue, myPrefs, myActivity);
			}
			
			// Put the new text into the input field
			myItem.inputField.setText(theNewValue);
			
			// It will have been modified
			myItem.modified = true;
			// Setting the text also fires any watcher attached by the bitmap thread, which stores
			// the same value; the explicit assignment covers rows with no watcher yet.
			myItem.newValue = theNewValue;
		}
		
		// Restore all the scrollers
		myTaggerHiddenIndex = -1;
		// Only the edited row's scroller is made visible again; the index reset lets rebuilt pages
		// show theirs.
		myItem.scroller.setVisibility(View.VISIBLE);
		myItem.scroller.requestLayout();

		// Update the viewer
		notifyDataSetChanged();
	}


	/**
	 * Get a pointer to the indexed bitmap and its metadata
	 * @param position The image position
	 * @param theImageWidth Desired image bitmap width
	 * @param theImageHeight Desired image bitmap height
	 * @param doMetadata True if metadata should be fetched
	 * @param theMetaResults The metadata map is returned here
	 * @return The bitmap or null
	 */
	private Bitmap getBitmapAndMetadata(int position, int theImageWidth, 
			int theImageHeight, boolean doMetadata, Map[] theMetaResults) 
					throws InterruptedException {
	
		// The view for this position must exist
		Object myView = myImageViews.get(position);
		if (myView == null) {
			return null;
		}

		// Get the URI for the picture we want
		Uri myImageUri = myImageUris.get(position);

		// Is it a local Uri?
		try {
			// Whether the file must be deleted is decided before makeLocalFile, from the URI
			// scheme.
			boolean myLocalFileFlag = 
					CA.isLocal(myImageUri.getScheme());

			// Get a local file
			File myFile = Utils.makeLocalFile(myImageUri, myActivity);
			
			// Return if failure
			if (myFile == null) {
				return null;
			}
			
			// Extract the metadata if requested
			if (doMetadata) {
				// Metadata is read before decoding and before a non-local temporary file is
				// deleted.
				extractMetadata(myFile, theMetaResults);
			}
			
			// Decode the bitmap
			Bitmap myBitmap = Utils.createSizedBitmap(myFile, myMaxBitmapSize, 
					theImageWidth, theImageHeight, myActivity);
					
			// Delete the temporary local file if downloaded directly
			if (myLocalFileFlag == false) {
				// A file made for a non-local URI exists only for this call.
				myFile.delete();
			}
			
			// we've got the bitmap. Return it
			return myBitmap;
			
		} catch (Exception theException) {
			// Any failure while fetching, reading or decoding is logged, and the caller gets null.
			Utils.logE(TAG, theException.toString(), theException);
		}
			
		// We reach here if an error occurs
		return null;
	}
	
	
	/**
	 * Extract metadata from the file
	 * @param theFile The file to read
	 * @param theResults The built map is returned here
	 */
	private void extractMetadata(File theFile, Map[] theResults) 
			throws Exception {

		ArrayList<File> myFileList = new ArrayList<File>();
		myFileList.add(theFile);
		
		// Build a set of all tags in the metadata
		HashSet<String> myExifTags = new HashSet<String>();
		for (MetadataRecord myRecord : myMetadataArray) {
			// Only the first EXIF tag of each record is read; the set makes records that share a
			// tag request it once.
			myExifTags.add(myRecord.getFirstExifTag());
		}

		// The result holds the map for this one file, keyed as exiftool returns it; the loader
		// looks tags up in upper case.
		theResults[0] = Exiftool.getTagsFromFiles(myFileList, myExifTags).get(theFile);
	}

	// Background task that writes changed metadata
	public class WriteMetadataTask extends AsyncTask<Void, Integer, Boolean> {
		
		// List of changes to be written for one picture
		private final ArrayList<ChangeRecord> myChanges = new ArrayList<ChangeRecord>();
		
		// This field is an array list of error items
		private ArrayList<Integer> myErrors;
		
		// This field is the position being written
		private final int myPosition;
		
		protected WriteMetadataTask(final int thePosition) {
			myPosition = thePosition;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Update the change records with any new metadata
			prepareChangeRecords(myPosition, myChanges);
			
			if (!myChanges.isEmpty()) {
				// Make the changes to the image(s). 
				synchronized("") {
					// The literal "" is interned, so every block that locks on it shares one lock,
					// and exiftool writes from concurrent tasks run one at a time. The returned
					// integers index into myChanges.
					myErrors = Exiftool.setTags1(myChanges, null);
				}

				// Put the changes in the cache.
				MetadataCache.putCachedFileMetadata(myChanges);
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// onPostExecute runs on the UI thread, so the task count is changed there. The last
			// task to finish asks the activity whether it may terminate.
			reportErrors(myChanges, myErrors);
			myActiveTaskCount--;
			if (myActiveTaskCount == 0) {
				((FastTagger)myActivity).checkTerminationRequest();
			}
		}
	}
	
	
	/**
	 * This method builds change records for the modified items.
	 * @param theCurrentPosition The position whose metadata we want to write
	 * @param theChanges The change records are added here
	 */
	private void prepareChangeRecords(final int theCurrentPosition,
			final ArrayList<ChangeRecord> theChanges) {

		// Get a pointer to the state of each metadata item
		ArrayList<MState> myStateList = myImageState.get(theCurrentPosition);

		// Process all items with changes
		String myExifTag;
		// Row j of the state list pairs with record j of the metadata list.
		for (int j = 0; j < myStateList.size(); j++) {
			
			// Get a pointer to the instance state
			MState myItem = myStateList.get(j);
			
			// If it was modified ...
			if (myItem.modified) {
				
				// Reset the modified flag
				myItem.modified = false;
				
				// Get the associated EXIF tag(s)
				MetadataRecord myMetaRecord = myMetadataArray.get(j);
				// The record may name several tags, separated by single spaces. Each tag gets its
				// own change record with the same value, so three tags give three records.
				String myExifTags = myMetaRecord.getExifTagList();
				
				// Split the tag list into separate tags
				String[] myTagArray = myExifTags.split(" ");
				
				// Get the path to the file
				Uri myUri = myImageUris.get(theCurrentPosition);
				String myPath = myUri.getPath();
				String myFilename = new File(myPath).getName();

				// For each tag in the record, add an entry to the array of
				// the picture both with the tag and the associated value
				for (int i = 0; i < myTagArray.length; i++ ) {
					myExifTag = myTagArray[i];
					ChangeRecord myChange = new ChangeRecord(
							myFilename, myPath, myExifTag, myItem.newValue);
					theChanges.add(myChange);
				}
			}
		}
	}



	/**
	 * Issue error messages
	 * @param theChanges All changes to the file
	 * @param theErrors Items that caused errors
	 */
	private void reportErrors(
			ArrayList<ChangeRecord> theChanges, ArrayList<Integer> theErrors) {
		// Each error index points to the change that failed; one toast is shown per failure.
		if (theErrors != null) {
			if (theErrors.size() > 0) {
				String MDE_ERRORCAPTION = myActivity.getString(R.string.wm_writeerror);

				for (Integer myIndex : theErrors) {
					String myErrorText;
					ChangeRecord theChangeRecord = theChanges.get(myIndex);
					myErrorText = theChangeRecord.getName() + ": "
							+ theChangeRecord.getExifTag() + "=" + theChangeRecord.getValue();
					Utils.logW(myErrorText, MDE_ERRORCAPTION);
					myErrorText = myActivity.getString(R.string.ue_logmessage) + " " + myErrorText;
					showMessage(myErrorText);
				}
			}
		}
		
	}
  
   
    /**
	 * onPageScrollStateChange
	 */
    @Override
	public void onPageScrollStateChanged(int arg0) {
	}

    /**
	 * onPageScrolled
	 */
	 @Override
	 public void onPageScrolled(int arg0, float arg1, int arg2) { }

    /**
	 * The user has selected a new page. Write any changed metadata for
	 * the current page, then set the new position.
	 */
	@Override
	public void onPageSelected(int thePosition) {
		
		// Kick off a background task to write any changed metadata
		writeChangedMetadata(myPagerPosition);
		
		// Set the new position
		setPagerPosition(thePosition);
	}
	

	/**
	 * Write metadata for changed pictures
	 * @param theInitialPosition Initial position to write
	 */
	public void writeChangedMetadata(final int theInitialPosition) {
		
		// Do nothing if no pictures are showing
		if (theInitialPosition < 0) return;
		// The count is raised before any work so the activity cannot terminate while this page is
		// being prepared or written; every path that starts no task lowers it again.
		myActiveTaskCount++;
		
		// Get pointer to list of metadata state for the current position
		ArrayList<MState> myStateList = myImageState.get(theInitialPosition);

		// Do nothing if there's no state for this item
		if (myStateList == null) {
			myActiveTaskCount--;
			if (myActiveTaskCount == 0) {
				((FastTagger)myActivity).checkTerminationRequest();
			}
			return;
		}

		// Look for metadata that has been modified
		boolean gotOne = false;
		for (int i=0; i<myStateList.size(); i++) {
			
			// Get a pointer to the modified metadata
			MState myItem = myStateList.get(i);
			if (myItem.modified) {

				// If we're expanding, do so now
				if (myUsingAbbreviations) {
					// Abbreviations are expanded only at write time, so the field keeps the typed
					// short form until the page is left.
					myItem.newValue = AbbreviationPrefs.expandAbbreviations(
							myItem.newValue, myPrefs);
				}


				// Line breaks become spaces, and the value is trimmed before duplicate removal and
				// flattening.
				myItem.newValue = myItem.newValue.replaceAll("\n", " ").trim();

				// Get the EXIF tag for the changed item
				String myExifTag = myMetadataArray.get(i).getFirstExifTag();

				// Deal with duplicates if this is keywords
				if (ExiftoolDB.isKeywordTag(myExifTag)) {
					myItem.newValue = 
							ExiftoolDB.removeDuplicates(myItem.newValue);
				}

				// Put text into screen field so user knows we have
				// removed duplicates
				myItem.inputField.setText(myItem.newValue);

				// Change entries in associated flat keywords
				String myFlatExifTag = HierKeysList.getFlatTags(myExifTag, 
						myPrefs, myActivity);
				// An empty result means this tag has no associated flat keywords tag.
				if (!myFlatExifTag.isEmpty()) {
					// Apply the annotated keywords to the separate flat
					// keywords tag list
					for (int k=0; k<myStateList.size(); k++) {
						// The first row whose first EXIF tag matches the flat tag, ignoring case,
						// receives the flattened keywords. If that row comes later than i, the
						// outer loop also expands and trims it.
						MetadataRecord myHRecord = myMetadataArray.get(k);
						if (myFlatExifTag.equalsIgnoreCase(
								myHRecord.getFirstExifTag())) {
							// This is the keywords 
							MState myKeysItem = myStateList.get(k);
							myKeysItem.newValue = HierKeysList.flattenKeywords(
									new MetadataRecord("", myFlatExifTag, "v"), 
									myItem.newValue, 
									myPrefs, myActivity);

							myKeysItem.modified = true;
							
							// Put text into screen field so user sees the
							// flattened keywords
							myKeysItem.inputField.setText(myKeysItem.newValue);
							
							// We're done here
							break;
						}
					}
				}
				
				// Indicate we have something to do
				gotOne = true;
			}
		}

		// Do we have something to write?
		if (gotOne == true) {
			// The task clears the modified flags and writes on a background thread. Its
			// onPostExecute lowers the task count.
			new WriteMetadataTask(theInitialPosition).execute();
		} else {
			myActiveTaskCount--;
			if (myActiveTaskCount == 0) {
				((FastTagger)myActivity).checkTerminationRequest();
			}
		}
	}
     
    /**
	   * Show a toast message
	   * @param theMessage The message text
	   */
	  private void showMessage(String theMessage) {
			// A null message falls back to the generic error string.
			String msg;
			
			// Get the message
			if (theMessage == null) {
				msg = myActivity.getString(R.string.error);
			} else {
				msg = theMessage;
			}
			
			// Display an error message to user
			Toast myToast = Toast.makeText(myActivity, msg, Toast.LENGTH_LONG);
			myToast.show();
			
			return;
	}

	 /**
	 * Respond to a double-tap gesture on an image view. This gesture can
	 * make the image larger or smaller.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		// Parent image view
		private final ImageView gImageView;
		
		// parent position
		private final int gPosition;
			
		/**
		 * Constructor
		 * @param theImageView Parent image view
		 * @param thePosition Parent position
		 */
		GestureListener(ImageView theImageView, int thePosition) {
		    // Each page has its own listener bound to its image view and position.
		    gImageView = theImageView;
		    gPosition = thePosition;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			try {
				int myImageWidth;
				int myImageHeight;

				// Get screen dimensions
				Point mySize = Utils.getDisplaySize(myActivity);

				// Flipping the flag and notifying makes getItemPosition rebuild every page built
				// in the other mode.
				if (myShowingLargeImages) {
					// The user wants to zoom out. Return 1/2 screen. Also
					// remove the willingness to show large images
					myShowingLargeImages = false;
					notifyDataSetChanged();
					// Zooming out gives a square half the shorter screen side: a 1080x1920 screen
					// gives 540x540.
					myImageWidth = Math.min(mySize.x/2, mySize.y/2);
					myImageHeight = myImageWidth;
				} else {
					// The user wants to zoom in. 
					myShowingLargeImages = true;
					notifyDataSetChanged();

					// Compute parameters for image view 
					if (mySize.x > mySize.y) {
						myImageWidth = mySize.x;
						myImageHeight = mySize.y;
					} else {
						myImageWidth = mySize.x;
						myImageHeight = mySize.x;
					}
				}
				
				// Set the image size and queue a request
				// for a new bitmap
				gImageView.setLayoutParams(new LinearLayout.LayoutParams(myImageWidth, myImageHeight));

				// Save the view and image parameters for the asynchronous process
				// that will load the image
				BitmapData myBitmapData = new BitmapData();
				myBitmapData.thePosition = gPosition;
				myBitmapData.theView = gImageView;
				myBitmapData.theImageWidth = myImageWidth;
				myBitmapData.theImageHeight = myImageHeight;
				// A null item list reloads only the bitmap; the row fields keep their values.
				myBitmapData.theMetaItems = null;
				myBitmapQueue.put(myBitmapData);
				
				return true;
			} catch (Exception e1) {
				return false;
			}
		}
	}
	

	/**
	 * This class implements the thread that loads bitmaps and metadata
	 */
	private class FastBitmapGenerator implements Runnable {

		// This method does the actual work
		@Override
		public void run() {

			// Name the thread
			Thread.currentThread().setName("FastTaggerAdapter");

			// Loop forever
			while (true) {
				try {
					// Get the position of the view we're after
					BitmapData myBitmapData = myBitmapQueue.take();
					final int position = myBitmapData.thePosition;
					final ImageView theImageView = myBitmapData.theView;
					final int theImageWidth = myBitmapData.theImageWidth;
					final int theImageHeight = myBitmapData.theImageHeight;
					final boolean myDoMetaData = myBitmapData.theMetaItems != null;

					// Do nothing if the view for this position is gone
					Object myView = myImageViews.get(position);
					// Requests for pages destroyed while queued are skipped before any file work.
					if (myView == null) {
						continue;
					}
			
					// Get the metadata for this bitmap
					final Map[] myMetadataMap = new Map[1];
					final Bitmap myImageBitmap = 
							getBitmapAndMetadata(position, theImageWidth, theImageHeight, 
									myDoMetaData, myMetadataMap);
					
					// If there's still an interested view to display this
					// post that back to the main activity
					if (theImageView != null) {
						
						// Is this view object still set? If so, the user may
						// still be looking at it
						if (myImageViews.get(position) != null) {

							// Get the previous image bitmap
							Bitmap oldBitmap = myImageBitmaps.get(position);
							
							// Set the bitmap.
							myImageBitmaps.set(position, myImageBitmap);

							// Do this in the context of the main thread
							myActivity.runOnUiThread(new Runnable() {
								public void run() {
									
									if (theImageView != null) {
										 
										// If we are supposed to retreat from this request ...
										if (myImageViews.get(position) == null) {
											// The page was destroyed between the load and this
											// runnable, so the bitmap is not kept.
											myImageBitmaps.set(position, null);
											return;
										}

										// Display this bitmap
										theImageView.setImageBitmap(myImageBitmap);
										
										// Done if we don't want to actually show the metadata
										if (!myDoMetaData) {
											return;
										}
										
										// Otherwise, put the metadata in the fields
										Map myAtts = myMetadataMap[0];
										for (int j = 0; j < myMetadataArray.size(); j++) {

											// Look up the field data for this item
											MetadataRecord myRecord = 
													myMetadataArray.get(j);

											// Get the field data for this item (none when the metadata could not be read)
											String myValue = myAtts == null ? null : (String) myAtts.get(myRecord.getFirstExifTag().toUpperCase());
											if (myValue == null) {
												// A tag missing from the file, or a file whose
												// metadata could not be read, shows as an empty
												// field.
												myValue = "";
											}
											
										    // Put it in the holding variable so we can modify it later
											final MState mItem = myBitmapData.theMetaItems.get(j);
											// A value edited before this load, still marked
											// modified, wins over the file's value.
											if (mItem.modified) {
												mItem.inputField.setText(mItem.newValue);
											} else {
												mItem.inputField.setText(myValue);
											}
											// The watcher is added after the field text is set, so
											// filling the field does not mark the item modified
											// through this watcher. Any later change does, and
											// keeps newValue in step with the text.
											TextWatcher myWatcher = new TextWatcher() {
											    @Override
												public void afterTextChanged(Editable s) {
													mItem.modified = true;
													mItem.newValue =
													s.toString();
											    }

												@Override
												public void beforeTextChanged(
														CharSequence s, int start, int count,
														int after) { }

											    @Override
												public void onTextChanged(
														CharSequence s, int start, int before, int count) { }
										    };
										    mItem.inputField.addTextChangedListener(myWatcher);
								        }
									} else {
										myImageBitmaps.set(position, null);
									}
								}
							});
						}
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}


    /*
     * Action mode callback that hides the tag scroller while editing
     */
public class FastMenuCallback extends MenuCallback {
	// Tag scroller
	private final ScrollView myTagScroller;
	FastMenuCallback(TextView theTextView, EditText theEditText,
			ScrollView theTagScroller,
			int thePosition, int theLocator1, Activity theActivity) {
		// The scroller is stored because hiding it is this subclass's addition to the base
		// callback.
		super(theTextView, theEditText, textColor, backgroundColor,
				0.5f, thePosition, theLocator1, 0, theActivity);
		myTagScroller = theTagScroller;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		int myId = item.getItemId();

		// Do nothing here if not our action
		if (myId != R.id.keywords && myId != R.id.edit) {
			// Other menu items are left unhandled here, with the tag scroller untouched.
			return false;
		}
	
		// If this was our "keywords" action, hide the keyboard first
		if (myId == R.id.keywords) {
			// The keyboard is hidden before the keyword action runs.
			Utils.hideKeyboard(myActivity);
		}
			
		// Now hide the tag scroller
		myTagScroller.setVisibility(View.INVISIBLE);
		// The index is saved with the instance state, so the scroller stays hidden if the page is
		// rebuilt before onEditComplete resets it to -1.
		FastTaggerAdapter.this.myTaggerHiddenIndex = myLocator1;
		myTagScroller.invalidate();
		myTagScroller.requestLayout();
		
		// Let the base class handle the action
		return super.onActionItemClicked(mode, item);
	}
}
	
	/**
	 * Save the view state of the current screen
	 * @param theState State bundle
	 */
	public void saveInstanceState(Bundle theState) {
		if (theState != null) {
			theState.putInt("taggerhidden", myTaggerHiddenIndex);
			// The maps are stored as Serializable; restoreInstanceState replaces the current maps
			// with these objects.
			theState.putSerializable("largeimages", myLargeImages);
			theState.putSerializable("abbrevs", myAbbrevsChecked);
			theState.putBoolean("showinglargeimages", myShowingLargeImages);
		}
	}
	
	
	/**
	 * Restore the view state of the current screen
	 * @param theState State bundle
	 */
	public void restoreInstanceState(Bundle theState) {
		if (theState != null) {
			myTaggerHiddenIndex = theState.getInt("taggerhidden", -1);
			myLargeImages = (HashMap<Integer,Boolean>)theState.getSerializable("largeimages");
			myAbbrevsChecked = (HashMap<Integer,Boolean>)theState.getSerializable("abbrevs");
			myShowingLargeImages = theState.getBoolean("showinglargeimages");
		}
	}
	
	/**
	 * Start the bitmap generation thread
	 */
	@Override
	public void startBitmapThread() {

		// Create a new bitmap generation thread
		if (myBitmapThread == null) {
			// The thread object is created once and reused by later calls.
			myBitmapThread = new Thread(new FastBitmapGenerator());
		}
		
		// If the old thread is still alive, don't start a second one
		if (myBitmapThread != null && 
				!(myBitmapThread.isAlive()) ) {
			// start() runs only if the thread is not already alive, so only one loader consumes
			// the queue.
			myBitmapThread.start();
		} 
	}
}
