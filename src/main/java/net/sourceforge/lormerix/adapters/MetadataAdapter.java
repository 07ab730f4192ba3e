/*
 * Shows a list whose first row is a checkbox for the "use_abbreviations" preference and whose
 * other rows are editors, one per configured metadata field. Field text is filled from the
 * selected images by ProcessSelectionsTask. Editing a field reveals its change button, and
 * pressing any change button gathers every pending field into tag/value pairs. ChangeMetadataTask
 * writes those pairs to each selected file through Exiftool, updates MetadataCache and refreshes
 * the file panel. myItems and myMetadata are parallel lists indexed alike, so readSource with this
 * adapter's own URI must run before "files" or "selections" requests, which index into both.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import net.sourceforge.lormerix.AbbreviationPrefs;
import net.sourceforge.lormerix.ChangeRecord;
import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.Exiftool;
import net.sourceforge.lormerix.ExiftoolDB;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.HierKeysList;
import net.sourceforge.lormerix.KeywordAutoList;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.MetadataList;
import net.sourceforge.lormerix.MetadataReader;
import net.sourceforge.lormerix.MetadataRecord;
import net.sourceforge.lormerix.Panels;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.HRArrayAdapter;
import net.sourceforge.lormerix.utils.MenuCallback;
import net.sourceforge.lormerix.utils.SemicolonTokenizer;
import net.sourceforge.lormerix.utils.Utils;

// ListView adapter for entering the values of metadata to be changed
public class MetadataAdapter extends CommanderAdapterBase
{

	private static final String MTAG = "MetadataAdapter";
	private final SharedPreferences myPrefs;  //preferences
	/**
	 * Obtained once and reused by saveState, restoreFieldState and the abbreviation checkbox;
	 * every commit() writes synchronously.
	 */
	private final SharedPreferences.Editor myPrefEditor; //must use commit()
	/**
	 * Re-read from the "use_abbreviations" preference (default true) whenever row 0 is bound, and
	 * updated by its checkbox; expansionOf consults it.
	 */
	private boolean myUsingAbbreviations=false; //are metadata abbreviations currently enabled
	/**
	 * Created only by ChangeMetadataTask.onPreExecute; closed and nulled either by
	 * ProcessSelectionsTask.onPostExecute or by ChangeMetadataTask.onPostExecute when errors
	 * occurred.
	 */
	private ProgressDialog waitDialog= null;
	/**
	 * readSource("files") checks this to choose between restoring saved text and re-reading the
	 * selected files.
	 */
	private boolean myUnrestoredState = false; // set by restoreState(): saved field contents still need to be restored
	/**
	 * Entry i describes the field whose editing state is myItems entry i.
	 */
	private MetadataList myMetadata=null;  //metadata definitions for the fields
	/**
	 * Localized labels loaded in the constructor: MULTIPLE_VALUES is shown when selected files
	 * disagree, and the other three label the change button.
	 */
	private String MULTIPLE_VALUES="";
	private String CHANGE_VALUE="";
	private String APPEND_VALUE="";
	private String REMOVE_VALUE="";
	/**
	 * Both markers are three characters long; expansionOf and ChangeMetadataTask strip them with
	 * substring(3), so their length must not change.
	 */
	private final String APPEND="+++"; //marks field to be appended
    private final String REMOVE="---"; //marks field to be removed
	/**
	 * hasChangeButton marks an edit not yet written, newValue holds the field text, and enabled is
	 * false when no files are selected.
	 */
	private class MItem   // new field contents and OK/Notok button visibility
	{
		boolean hasChangeButton=false;
		private String newValue="";
		private boolean enabled=false;
	}
	private ArrayList<MItem> myItems=null;      // contents and commit buttons of all fields
	private final Context myContext; 

	/**
	 * Only reads preferences and labels; myMetadata and myItems stay null until readSource loads
	 * the definitions.
	 */
	public MetadataAdapter(Context ctx)
	{
		myContext=ctx;
		myPrefs = Utils.getDefaultSharedPreferences(ctx);
		myPrefEditor=myPrefs.edit();
		MULTIPLE_VALUES = myContext.getString(R.string.mp_multiple);
		CHANGE_VALUE = myContext.getString(R.string.mp_change);
		APPEND_VALUE = myContext.getString(R.string.mp_append);
		REMOVE_VALUE = myContext.getString(R.string.mp_remove);
	}

	@Override
	public String getScheme()
	{
		return "metadata";
	}

	/**
	 * Two view types keep the ListView from recycling the checkbox row into a field row or the
	 * reverse.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		if (position==0) return 0;
		return 1;
	}

	@Override
	public void openItem(int position)
	{
		return;
	}

	@Override
	public InputStream getContent(Uri uri, long predictedSize)
	{
		return null;
	}

	@Override
	public InputStream getContent(Uri uri)
	{
		return null;
	}

	@Override
	public void closeStream(Closeable is)
	{

	}

	@Override
	public OutputStream saveContent(Uri uri)
	{
		return null;
	}

	@Override
	public void createFolder(String name)
	{

	}

	@Override
	public boolean createFile(String name)
	{
		return false;
	}

	@Override
	public boolean deleteItems(SparseBooleanArray selected)
	{
		return false;
	}

	@Override
	public boolean renameItem(int position, String displayName, boolean changeExt)
	{
		return false;
	}

	@Override
	public boolean copyItems(SparseBooleanArray selected, CommanderAdapter dstAdapter, boolean move)
	{
		return false;
	}

	@Override
	public boolean receiveItems(String[] paths, int flags)
	{

		return false;
	}

	@Override
	public boolean hasFeature(Feature f)
	{
		return false;
	}

    /**
     * Dispatches on the URI text: "metadata:" reloads field definitions, "files" restores saved
     * text once or else reads file values, and "selections" always reads file values. Any other
     * URI, or null, does nothing. The result is false in every case.
     */
    @Override
    public boolean readSource(Uri uri, String nickname)
    {
		if (uri != null)
		{
            if (uri.toString().equals(toString()))
                readMetadataPrefs(); //  sets up field names and formats. Content is in myItems list
            else if (uri.toString().equals("files"))
            {   if (myUnrestoredState) restoreFieldState();  // restore saved field contents once
				else new ProcessSelectionsTask().execute();  // fill fields with file values
            }
			else if (uri.toString().equals("selections"))
            {   new ProcessSelectionsTask().execute();  // fill fields with file values
			}
		}
        return false;
    }

	/**
	 * Rebuilding myItems discards any pending edits. When no definitions are stored,
	 * setDefaultMetadata writes defaults and calls back into this method to load them.
	 */
	private void readMetadataPrefs()
	{
		myMetadata = new MetadataList();
		myMetadata.load(myPrefs,"Metadata",myContext);
		if (myMetadata.size()==0) setDefaultMetadata();
		myItems=new ArrayList<>();
		for (MetadataRecord ignored : myMetadata)
		{
			MItem t = new MItem();
			myItems.add(t);
		}
		// getCount adds one row for the checkbox, so three fields give a count of 4.
		setCount(getCount());
	}

	// Fill null Metadata with a predetermined list.
	public void setDefaultMetadata()
	{
		MetadataList.setDefaultMetadata(ctx);
		readMetadataPrefs();
	}
	
	/**
	 * Stores only non-default state under prefixed keys. For example, a field "Title" with pending
	 * text "Sunset" stores chg.b.Title=true and chg.v.Title=Sunset, with no chg.e key if the field
	 * is disabled. Everything is committed through the adapter's own editor.
	 */
	public void saveState(SharedPreferences.Editor ed)
	{
		for (int i=0;i<myItems.size();i++)
		{
			String name=myMetadata.get(i).getName();
			boolean b=myItems.get(i).hasChangeButton;
			if (b)
			{
				String sname="chg.b."+name;//do not save plain name, so it's not confused with name of field's value
				myPrefEditor.putBoolean(sname, b);
			}
			String value=myItems.get(i).newValue;
			if (!value.isEmpty())
			{
				String sname="chg.v."+name;
				myPrefEditor.putString(sname,value);
			}
			b=myItems.get(i).enabled;
			if (b)
			{
				String sname="chg.e."+name;
				myPrefEditor.putBoolean(sname, b);
			}
		}
		myPrefEditor.commit();
	}

	/**
	 * Only sets the flag; the actual reload waits for the next readSource("files").
	 */
	public void restoreState(SharedPreferences in)
	{
		myUnrestoredState=true;
	}

	// restore field contents saved by saveState()
	private void restoreFieldState()
	{
		// Cleared first, so later "files" requests read values from the files again.
		myUnrestoredState=false;
		readMetadataPrefs();
		for (int i=0;i<myItems.size();i++)
		{
			String name=myMetadata.get(i).getName();
			String sname="chg.b."+name;
			boolean b=myPrefs.getBoolean(sname, false);
			myItems.get(i).hasChangeButton=b;
			sname="chg.v."+name;
			String value=myPrefs.getString(sname,"");
			myItems.get(i).newValue=value;
			sname="chg.e."+name;
			b=myPrefs.getBoolean(sname, false);
			myItems.get(i).enabled=b;
		}
		//now remove saved records
		Map<String,?> keys = myPrefs.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet())
		{
			String key=entry.getKey();
			if(key.startsWith("chg."))	myPrefEditor.remove(key);
		}
		myPrefEditor.commit();
		notifyDataSetChanged();
	}

	/**
	 * Runs processSelectionsBackground off the UI thread, then closes any wait dialog and redraws
	 * the fields on the UI thread.
	 */
	public class ProcessSelectionsTask extends AsyncTask<Void, Integer, Boolean> //this will update the metadata panel with metadata of the current selections
	{

		@Override
		protected void onPreExecute()
		{
			// The context must be an Activity, because this cast fails otherwise.
			View v=((Activity)myContext).getCurrentFocus();
			if (v!=null) v.clearFocus();
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			processSelectionsBackground();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (waitDialog!=null)
			{	
				waitDialog.cancel();
				waitDialog=null;
			}
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * For each field, compares the first exif tag's value across the selected images. If all
	 * values are equal, that value is shown; otherwise MULTIPLE_VALUES is shown. For example,
	 * values "A", "A", "B" keep "A" until the third file differs, which ends the loop with the
	 * label. Exceptions are logged, and fields processed before the failure keep their new values.
	 */
	private void processSelectionsBackground()
	{
		try
		{
			ArrayList<Item> items=((LormeRix)ctx).panels.getItemImageSelections();
			for (int i=0;i<myMetadata.size();i++) //for each metadata tag we might have
			{
				// Pending edits survive only when something is selected. With an empty selection,
				// every field is reset to empty and disabled.
				if (myItems.get(i).hasChangeButton&&!items.isEmpty()) continue; //user has modified the field, don't overwrite or we lose mdata
				String mtag=myMetadata.get(i).getFirstExifTag();
				String firstvalue="";
				boolean first=true;
				for (Item item:items) //for all current selections
				{
					// The tag name is upper-cased before lookup.
					String value=item.getTagValue(mtag.toUpperCase()); 
					if (first)
					{
						firstvalue=value;
						first=false;
						continue;
					}
					if (!value.equals(firstvalue)) // if at least one value is different, show it as "(multiple)"
					{
						firstvalue=MULTIPLE_VALUES;
						break;
					}
				}
				myItems.get(i).newValue=firstvalue;
				myItems.get(i).hasChangeButton=false;
				// With no selection, firstvalue stays "" and the field is disabled.
				myItems.get(i).enabled=!items.isEmpty();
			}
		}
		catch (Exception ex){Utils.logE(MTAG, "process selections", ex);}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		int sz=0;
		// Still null before readMetadataPrefs, which yields an empty list.
		if (myItems==null) return 0;
		sz=myItems.size();
		return 1+sz; // One more view to show the "use abbreviations" box
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public void setUri(Uri uri)
	{

	}

	@Override
	public Uri getItemUri(int position)
	{
		return null;
	}

	@Override
	public Uri getUri()
	{
		return Uri.parse(this.toString());
	}

	@Override
	public String getPrintableName()
	{
		return "";
	}

	/**
	 * Row 0 uses abbrevBox and checkedListener; field rows use the other members. Listeners are
	 * kept so a recycled view can detach them before rebinding.
	 */
	static class ViewHolder
	{
		CheckBox abbrevBox = null;
		CompoundButton.OnCheckedChangeListener checkedListener = null;
		TextView viewPrompt = null;
		MultiAutoCompleteTextView viewValue = null;
		Button changeButton = null;
		TextWatcher textWatcher = null;
		View.OnClickListener clickListener = null ; // must use View class, not Button class, as onClick() requires!!
		View.OnFocusChangeListener focusListener = null;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (position==0)
		{
			ViewHolder holder;
			try
			{
				if (view==null) //inflate abbreviations view only the first time we need it
				{
					view=mInflater.inflate(R.layout.abbrev,parent, false);
					CheckBox abbrev = (CheckBox)view.findViewById(R.id.use_abbreviations);
					holder=new ViewHolder();
					holder.abbrevBox = abbrev;
					view.setTag(holder);
				}
				else // we have been here before, and need to clear checked listener before setting new values
				{
					holder=(ViewHolder)view.getTag();
					// Detaching first stops the setChecked call below from firing the old listener
					// and committing the preference again.
					if (holder.checkedListener!=null) holder.abbrevBox.setOnCheckedChangeListener(null);
				}
				holder.abbrevBox.setTextSize(font_size);
				if (ck!=null)
				{
					holder.abbrevBox.setTextColor(ck.fgrColor);
					holder.abbrevBox.setBackgroundColor(ck.bgrColor);
					if (Const.android5)
						holder.abbrevBox.setButtonTintList(ColorStateList.valueOf(ck.fgrColor));
				}
				else
				{
					holder.abbrevBox.setTextColor(ctx.getResources().getColor(R.color.fgr_def));
					holder.abbrevBox.setBackgroundColor(ctx.getResources().getColor(R.color.bgr_def));
					if (Const.android5)
						holder.abbrevBox.setButtonTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.fgr_def)));
				}
				myUsingAbbreviations=myPrefs.getBoolean("use_abbreviations", true);
				holder.abbrevBox.setChecked(myUsingAbbreviations);
				CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
				{	
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// The listener persists each toggle immediately with commit().
						buttonView.setChecked(isChecked);
						myUsingAbbreviations=isChecked;
						myPrefEditor.putBoolean("use_abbreviations", isChecked);
						myPrefEditor.commit();
					}
				};
				holder.abbrevBox.setOnCheckedChangeListener(checkedListener);
				holder.checkedListener = checkedListener;
				return view;
			}
			catch (Exception ex) {Utils.logE(MTAG, "get view", ex);}
		}
		else  // show normal metadata views
		{
			// Field rows are shifted by one because row 0 is the checkbox.
			final int pos0=position-1;
			MItem myItem;
			// A position past the last field is logged and yields null.
			try { myItem=(myItems.get(pos0)); }
			catch (Exception ex) {Utils.logE(MTAG, "get view", ex); return null;}
			try
			{
				final ViewHolder holder;
				final LinearLayout llayout;

				if (view==null) //if view doesn't exist, inflate a new one and attach holder
				{
					llayout=(LinearLayout)mInflater.inflate(R.layout.metadata_field_changer,null);
					view=llayout;
					TextView viewPrompt=(TextView)llayout.findViewById(R.id.md_prompt);

					MultiAutoCompleteTextView viewValue =
							(MultiAutoCompleteTextView)llayout.findViewById(R.id.md_value);

					Button changeButton=(Button)llayout.findViewById(R.id.md_change_button);
					holder=new ViewHolder();
					holder.viewPrompt = viewPrompt;
					holder.viewValue = viewValue;
					holder.changeButton = changeButton;
					llayout.setTag(holder);
				}
				else // we have been here before, and need to clear listeners before setting new values
				{
					llayout = (LinearLayout)view;
					holder=(ViewHolder)view.getTag();
					// Each old listener must be removed before setText below; otherwise the
					// previous row's watcher would mark the wrong MItem as edited.
					if (holder.textWatcher!=null)
					{
						holder.viewValue.removeTextChangedListener(holder.textWatcher);
						holder.textWatcher=null;
					}
					if (holder.clickListener!=null)
					{
						holder.changeButton.setOnClickListener(null);
						holder.clickListener = null;
					}
					if (holder.focusListener!=null)
					{
						holder.viewValue.setOnFocusChangeListener(null);
						holder.focusListener = null;
					}
				}

				// Keyword fields get autocomplete from KeywordAutoList after one typed character,
				// with semicolon-separated tokens. Other fields clear both settings, because a
				// recycled view may still carry them.
				if (ExiftoolDB.isKeywordTag(myMetadata.get(pos0).getFirstExifTag()))
				{
					final String keys[] = KeywordAutoList.getKeywords();
					HRArrayAdapter<String> keyAdapter = new HRArrayAdapter<>(myContext,
							android.R.layout.simple_dropdown_item_1line, keys);
					holder.viewValue.setAdapter(keyAdapter);
					holder.viewValue.setThreshold(1);
					holder.viewValue.setTokenizer(new SemicolonTokenizer());
				}
				else
				{
					holder.viewValue.setAdapter(null);
					holder.viewValue.setTokenizer(null);
				}

				holder.changeButton.setTextSize(font_size);
				// The button appears only while an edit is pending.
				if (myItem.hasChangeButton)
				{
					holder.changeButton.setVisibility(View.VISIBLE);
					setChangeButtonText(holder.changeButton,myItem.newValue);
				}
				else holder.changeButton.setVisibility(View.GONE);

				// Pressing any field's button commits every pending field, not just the one in
				// this row.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<ArrayList<String>> mList = new ArrayList<>();
						// A second pass is needed because pass one can mark an earlier companion
						// field as pending, and only pass two then picks it up. Fields committed
						// in pass one have hasChangeButton cleared, so they are not sent twice.
						for (int pass = 0; pass < 2; pass++) {
							for (int i = 0; i < myMetadata.size(); i++) {
								MItem myItem = myItems.get(i);
								if (myItem.hasChangeButton) {
									// The append or remove marker survives expansion, so
									// ChangeMetadataTask can still see it.
									myItem.newValue = expansionOf(myItem.newValue);
									String theTag = myMetadata.get(i).getFirstExifTag();
									if (ExiftoolDB.isKeywordTag(theTag))
										myItem.newValue = ExiftoolDB.removeDuplicates(myItem.newValue);
									// One pair is made per tag in the space-separated list, all
									// with the same value; a list of two tags yields two pairs.
									String[] exifTags = myMetadata.get(i).getExifTagList().split(" ");
									for (String exifTag : exifTags) {
										ArrayList<String> thePair = new ArrayList<>();
										thePair.add(exifTag);
										thePair.add(myItem.newValue);
										mList.add(thePair);

									}
									myItem.hasChangeButton = false;
									// An empty result means the field has no companion. Otherwise,
									// the field whose first tag matches case-insensitively
									// receives the flattened keywords and is marked pending.
									String flatTag = HierKeysList.getFlatTags(theTag, myPrefs, myContext);
									if (!flatTag.isEmpty()) {
										for (int j = 0; j < myItems.size(); j++) {
											String theTag2 = myMetadata.get(j).getFirstExifTag();
											if (flatTag.equalsIgnoreCase(theTag2)) {
												MItem myItem2 = myItems.get(j);
												String scanInput = myItem.newValue;
												MetadataRecord flatterMRecord = new MetadataRecord("", flatTag, "v");
												String flattenedKeywords = HierKeysList.flattenKeywords(flatterMRecord, scanInput, myPrefs, myContext);
												myItem2.newValue = flattenedKeywords;
												myItem2.hasChangeButton = true;
												break;
											}
										}
									}
								}
							}
						}
						// The write runs asynchronously, so the buttons disappear before the files
						// are actually written. The file panel is then made current.
						changeMetadata(mList);
						notifyDataSetChanged();

						Utils.hideKeyboard((Activity) myContext);
						Panels panels = ((LormeRix) myContext).panels;
						panels.setCurrentPanel(panels.getFilePanel(), true);
					}
				};
				holder.changeButton.setOnClickListener(clickListener);
				holder.clickListener = clickListener;

				String name = myMetadata.get(pos0).getName();
				String value = myItem.newValue;

				holder.viewPrompt.setTextSize(font_size);
				holder.viewPrompt.setText(name);

				holder.viewValue.setTextSize(font_size);
				holder.viewValue.setText(value);
				// The cursor is placed at the end of the text.
				holder.viewValue.setSelection(value.length());
				holder.viewValue.setEnabled(myItem.enabled);

				int fgr,fg1;
				if (ck!=null)
				{
					fgr=ck.fgrColor;
					fg1=ck.ftColors.get(1).color;
				}
				else
				{
					fgr=ctx.getResources().getColor(R.color.fgr_def);
					fg1=ctx.getResources().getColor(R.color.fg2_def);
				}
				holder.viewPrompt.setTextColor(fgr);
				holder.viewValue.setTextColor(fg1);
				int bgr;
				if (ck!=null) bgr=ck.bgrColor;
				else bgr=ctx.getResources().getColor(R.color.bgr_def);
				holder.viewValue.setBackgroundColor(bgr);

				// Attached after setText, so binding the row does not count as an edit. Any later
				// change counts, including the APPEND marker inserted by the focus listener.
				TextWatcher textWatcherListener = new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s)
					{ //user changed the value of one field. We need to show the change button so it gets committed.
						holder.changeButton.setVisibility(View.VISIBLE);
						myItem.hasChangeButton=true;
						myItem.newValue=s.toString();
						setChangeButtonText(holder.changeButton, myItem.newValue);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{}
				};
				holder.viewValue.addTextChangedListener(textWatcherListener);
				holder.textWatcher = textWatcherListener;
				// On focus, a field showing MULTIPLE_VALUES is replaced by the APPEND marker.
				// Typing then appends to each file's own value instead of writing the label, and
				// the watcher labels the button with APPEND_VALUE.
				View.OnFocusChangeListener g = new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
							if (holder.viewValue.getText().toString().equals(MULTIPLE_VALUES))
							{
								holder.viewValue.setText(APPEND);
							}

					}
				};
				holder.viewValue.setOnFocusChangeListener(g);
				holder.focusListener = g;

				// Custom selection and insertion menus are installed only on versions flagged by
				// Const.android6.
				if (Const.android6)
				{
					holder.viewValue.setCustomSelectionActionModeCallback(new MenuCallback(holder.viewPrompt, holder.viewValue, Color.WHITE, Color.DKGRAY, 1.0f, pos0, 0, MenuCallback.ownerMetaPanel, (Activity)myContext ));
					holder.viewValue.setCustomInsertionActionModeCallback(new MenuCallback(holder.viewPrompt, holder.viewValue, Color.WHITE, Color.DKGRAY, 1.0f, pos0, 0, MenuCallback.ownerMetaPanel, (Activity)myContext ));
				}
				holder.viewValue.setOnLongClickListener(null);
				holder.viewValue.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returning false lets the default long-click handling still run after the
						// keyboard is disabled.
						Utils.disableKeyboard(holder.viewValue);
						return false;
					}
				});

				int paddingTopBottom = 3;
				// When bit value 4 of mode is set, vertical padding becomes 5 density-scaled
				// pixels instead of 3.
				if ((mode & 4)==4)
					paddingTopBottom = (int) (5 * density);
				llayout.setPadding(1, paddingTopBottom, 2, paddingTopBottom);
				return llayout;
			}
			catch (Exception ex)
			{
				Utils.logE(MTAG, "get view", ex);
			}
		}
		// After an exception the incoming view, possibly null, is returned unchanged.
		return view;
	}

	/**
	 * The label follows the prefix: APPEND gives APPEND_VALUE, REMOVE gives REMOVE_VALUE, and
	 * anything else gives CHANGE_VALUE.
	 */
	private void setChangeButtonText(Button changeButton, String newValue)
	{
		if (newValue.startsWith(APPEND)) changeButton.setText(APPEND_VALUE);
		else if (newValue.startsWith(REMOVE)) changeButton.setText(REMOVE_VALUE);
		else changeButton.setText(CHANGE_VALUE);
	}
	
	// return metadata field contents with "abbreviations" expanded to full text
	private String expansionOf(String value)
	{
		boolean isAppending = value.startsWith(APPEND);
        boolean isRemoving = value.startsWith(REMOVE);
		if(isAppending)
            value = value.substring(3);
        else if(isRemoving)
            value = value.substring(3);
		if (myUsingAbbreviations)
			value = AbbreviationPrefs.expandAbbreviations(value, myPrefs);
		value = value.replaceAll("\n"," ");
		value = value.trim();

		if (isAppending)
			value = "+++" + value;
        else if (isRemoving)
            value = "---" + value;
		return value;
	}

	/**
	 * Expands the tag/value pairs into one ChangeRecord per selected file, writes them in batches
	 * through Exiftool, and collects a text report of any failed records.
	 */
	public class ChangeMetadataTask extends AsyncTask<Void, String, Boolean>
	{
		private final ArrayList<ArrayList<String>> myTagValueList;
		private ArrayList<ChangeRecord> myChanges;
		private ArrayList<Integer> myErrors;
		private ArrayList<Item> mySelectedItems;

		private String myErrorDetails = "";
		/**
		 * A partial wake lock keeps the CPU running during the write; it is acquired in
		 * onPreExecute and released in onPostExecute.
		 */
		private final PowerManager.WakeLock wakeLock;


		protected ChangeMetadataTask(ArrayList<ArrayList<String>> tvList,
									 MetadataAdapter adapter)
		{
			myTagValueList = tvList;
			PowerManager powerMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":" + "1");
		}
		
		@Override
		protected void onPreExecute()
		{
			// An existing dialog is reused rather than stacked.
			if (waitDialog == null)
			waitDialog = ProgressDialog.show(myContext, "", myContext.getString(R.string.wait), true, false);
			wakeLock.acquire();
		}

		/** {@inheritDoc} */
		@Override
		protected void onProgressUpdate(final String... values)
		{
			if (waitDialog!=null)
				waitDialog.setMessage(values[0]);
		}

		/**
		 * Passed to Exiftool.setTags as the progress sink. An empty message falls back to the wait
		 * text, and publishProgress delivers it to onProgressUpdate on the UI thread.
		 */
		public void reportProgress(String message)
		{
			if (message.isEmpty())
				message = myContext.getString(R.string.wait);
			publishProgress(message);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			myChanges = new ArrayList<>();
			ArrayList<String> pair;
			int fileCount;
			int lastPair = myTagValueList.size() - 1;

			// The selection is read again at write time, so it may differ from the one that filled
			// the fields.
			mySelectedItems = ((LormeRix)ctx).panels.getItemImageSelections();
			fileCount = mySelectedItems.size();
			for (int i=0;i<myTagValueList.size();i++) // repeat for all modified fields
			{
				pair=myTagValueList.get(i);
				String name = pair.get(0);
				String value = pair.get(1);

				boolean isAppending = value.startsWith(APPEND);
				boolean isRemoving = value.startsWith(REMOVE);
				if(isAppending)
					value = value.substring(3);
				else if(isRemoving)
					value = value.substring(3);

				for (Item file : mySelectedItems)
				{
					File filef = (File) file.origin;
					String nam = filef.getAbsolutePath();
					String filename = filef.getName();
					String newValue = value;
					// A non-empty original value gets ";" (list tags only, when missing) plus a
					// space before the new text. So "a" plus "b" gives "a; b" for a list tag and
					// "a b" otherwise, while an empty original gives just "b".
					if(isAppending)
					{
						String originalValue = file.getTagValue(name).trim();
						if (!originalValue.isEmpty()) {
							if(!originalValue.endsWith(";") && ExiftoolDB.isList(name))
								originalValue += ";";
							originalValue += " ";
							newValue = originalValue + value;
						}
					}
					// Keyword tags drop keys through removeKeys. Other tags lose every occurrence
					// of the text, so removing "red" from "red car red" leaves " car ", which is
					// trimmed to "car".
					if(isRemoving)
                    {
                        String originalValue = file.getTagValue(name).trim();
                        if(originalValue.isEmpty())
                            newValue = "";
                        else
                        {
							if (ExiftoolDB.isKeywordTag(name))
							{
								newValue = ExiftoolDB.removeKeys(value, originalValue);
							}
							else
							{
								// remove every occurrence of the given text
								newValue = originalValue.replace(value, "").trim();
							}
                        }
                    }
                    if (ExiftoolDB.isKeywordTag(name))
                        newValue = ExiftoolDB.removeDuplicates(newValue);
					ChangeRecord changeRec = new ChangeRecord(filename, nam, name, newValue);
					myChanges.add(changeRec);
				} // for all selected files
				// With several files, each field is flushed with all of its files through setTags,
				// which reports progress. With one file, records accumulate and are flushed once
				// at the last pair through setTags1. So 4 files and 3 pairs make three calls of 4
				// records each, while 1 file and 3 pairs make one call of 3 records.
				if ((fileCount > 1) || (i == lastPair)) // batch together: all files x one field; all fields x one file
				{
					// A string literal is interned, so every block in the process locking on ""
					// shares this lock, and concurrent tasks write one at a time.
					synchronized ("")
					{
						if (fileCount > 1) myErrors = Exiftool.setTags(myChanges, this);
						else myErrors = Exiftool.setTags1(myChanges, null);
						if (myErrors.size() > 0)
						{
							for (Integer errorIt : myErrors)
							{
								// Error entries are indices into myChanges, so they must be read
								// before the list is cleared below.
								ChangeRecord rec = myChanges.get(errorIt);
								myErrorDetails = myErrorDetails + "\n" + rec.getName() + ": " + rec.getExifTag() + "=" + rec.getValue()
										+ "  " + myContext.getString(R.string.wm_writeerror);
							}
						}
					}
					// Every record of the batch goes into the cache before the list is reset for
					// the next batch.
					MetadataCache.putCachedFileMetadata(myChanges);
					myChanges.clear();
				}
			} // for all modified fields
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// The dialog is closed here only when errors occurred; the only other place that
			// closes it is ProcessSelectionsTask.onPostExecute.
			if (!myErrorDetails.isEmpty())
			{
				String report = myContext.getString(R.string.wm_reporttitle) + "\n" + myErrorDetails;
				if (waitDialog != null)
				{
					waitDialog.cancel();
					waitDialog=null;
				}
				Utils.logW("LormeRix", report);
                commander.showError(report);
            }
			// If the file panel is an FSAdapter, it is re-sorted and its folder metadata is read
			// again, so the list reflects the written values.
			CommanderAdapter panel = ((LormeRix)ctx).panels.getFilePanelAdapter();
			if (panel instanceof FSAdapter)
			{
				FSAdapter fsPanel = (FSAdapter)panel;
				fsPanel.reSort();
				MetadataReader.getFolderMetadata(fsPanel.myFileItems, ctx, fsPanel);

			}

			wakeLock.release();
		}
	}

	private void changeMetadata(ArrayList<ArrayList<String>> tagValueList) {
		ChangeMetadataTask changeMetaTask = new ChangeMetadataTask(tagValueList, this);
		changeMetaTask.execute();
	}
	
	/**
	 * pos indexes myItems directly, with no checkbox-row offset. Null content is ignored. When
	 * eolTags is 0, the text is flattened using that field's record, and the field is then marked
	 * pending and enabled.
	 */
	public void onEditComplete(int pos, int flags, int scrollType, int eolTags,
			String content)
	{
		if (content==null) return;
		if (eolTags==0) 
			content=HierKeysList.flattenKeywords(myMetadata.get(pos), content, myPrefs, myContext);
		myItems.get(pos).newValue=content;
		myItems.get(pos).hasChangeButton=true;
		myItems.get(pos).enabled=true;
		notifyDataSetChanged();
	}

	@Override
	public int setMode(int mode,int flags)
	{
		return super.setMode(mode, flags);
	}

	@Override
	public EngineList.IReceiver getReceiver()
	{
		return null;
	}

	/**
	 * This text is the URI that readSource matches and getUri parses.
	 */
	@Override
	public String toString()
	{
		return "metadata:";
	}

	/**
	 * No row can be selected as an item.
	 */
	@Override
	public boolean selectableItem(int position)
	{
		return false;
	}
	
	@Override
	public void reqItemsSize(SparseBooleanArray selected)
	{
	}
	
}
