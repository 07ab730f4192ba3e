/*
 * Shows an editable list of user abbreviations stored in shared preferences under keys
 * "Abbreviation." plus the name, each holding its expansion text. onResume loads and sorts the
 * stored entries, adds 20 empty rows for new ones and puts a header row at index 0. onPause writes
 * the checked, named rows back and then closes any open action mode. The adapter links each row's
 * two text fields and checkbox to a MetadataRecord through a ViewHolder, so typing updates the
 * record at once. The static expandAbbreviations replaces words in a text with their stored
 * expansions.
 */
package net.sourceforge.lormerix;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.sourceforge.lormerix.utils.MenuCallback;
import net.sourceforge.lormerix.utils.SimpleEditDialog;
import net.sourceforge.lormerix.utils.Utils;

public class AbbreviationPrefs extends ListActivity implements
		SimpleEditDialog.SimpleEditDialogListener {
	private SharedPreferences myPrefs;
	private SharedPreferences.Editor myPrefsEditor;
	private final String TAG = getClass().getName();
	private AbbreviationsAdapter myAbbrAdapter = null;
	/**
	 * The list behind the adapter; after onResume, index 0 is the header row and the rest are real
	 * or blank entries.
	 */
	private final MetadataList myAbbrArray = new MetadataList();
	/**
	 * Set by onActionModeStarted and cleared by onActionModeFinished, so onPause can close a menu
	 * that is still open.
	 */
	private ActionMode myActionMode = null;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		myPrefs = Utils.getDefaultSharedPreferences(this);
		myPrefsEditor = myPrefs.edit();
		setContentView(R.layout.metadata_list);
		myAbbrAdapter = new AbbreviationsAdapter();
		setListAdapter(myAbbrAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The text watchers have already copied typed text into the records, so saving here keeps
		// edits even if the field never lost focus.
		storeAbbrevs();
		endActionMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadAbbrevs();
		// loadAbbrevs clears the list first, so these 20 blank rows do not pile up over repeated
		// resumes; a blank row is saved only once it is checked and given a name.
		for (int i = 0; i < 20; i++) {
			MetadataRecord mdRecord = new MetadataRecord();
			myAbbrArray.add(mdRecord);
		}
		MetadataRecord mdRecord = new MetadataRecord(); // create title row
		// Inserted after sorting so the header stays at position 0, which getView shows as
		// disabled column labels.
		myAbbrArray.add(0, mdRecord);
		myAbbrAdapter.notifyDataSetChanged();
	}

	/**
	 * requestId is used directly as the list index; a null newText leaves the record unchanged.
	 */
	public void onEditComplete(int requestId, int rowId, int callerId,
			int resultCode, String newText) {
		if (newText != null) {
			myAbbrArray.get(requestId).setCommaExifTagList(newText);
			myAbbrAdapter.notifyDataSetChanged();
		}
	}

	public final void loadAbbrevs() {
		myAbbrArray.clear();
		Map<String, ?> keys = myPrefs.getAll(); // read all from prefs
		for (String thisKey : keys.keySet()) { // rows for abbreviations
			if (thisKey.startsWith("Abbreviation.")) { // add if found
				// For example, the key "Abbreviation.tt" gives the name "tt"; other preference
				// keys are ignored.
				String prompt = thisKey.substring("Abbreviation.".length()); // abbr
																				// name
				String tag = myPrefs.getString(thisKey, "");
				// Loaded entries start checked, so unchecking one removes it at the next store.
				MetadataRecord mdRecord = new MetadataRecord(prompt, tag, "v",
						true);
				myAbbrArray.add(mdRecord);
			}
		}
		sortAbbreviations();
	}

	public final void storeAbbrevs() {
		// Every old abbreviation key is removed first, so a renamed or unchecked entry leaves no
		// stale key behind; renaming "tt" to "tx" keeps only "Abbreviation.tx".
		Map<String, ?> prefsAll = myPrefs.getAll();
		for (String key : prefsAll.keySet()) { // remove all abbreviations from
												// prefs
			if (key.startsWith("Abbreviation.")) {
				myPrefsEditor.remove(key);
			}
		}
		for (MetadataRecord mdRecord : myAbbrArray) {
			// Rows with the same name overwrite each other in the editor, so the last one in list
			// order wins.
			if (mdRecord.isVisible()) { // save checked rows
				String abbrevName = mdRecord.getName();
				if (!abbrevName.isEmpty()) {
					String tag = mdRecord.getExifTagList();
					myPrefsEditor.putString("Abbreviation." + abbrevName, tag); // store
																					// abbr=tl
				}
			}
		}
		// commit writes synchronously before onPause returns.
		myPrefsEditor.commit();
	}

	/**
	 * Splits on single spaces after turning newlines into spaces; each run of extra spaces gives
	 * empty words that are kept as spaces. An exact-case lookup is tried first, then a lowercase
	 * one: with "Abbreviation.asap" set to "as soon as possible", "Reply ASAP" becomes "Reply as
	 * soon as possible". Each word gets a trailing space, which the final trim removes.
	 */
	public static String expandAbbreviations(String abbrev, SharedPreferences prefs) {
		abbrev = abbrev.replaceAll("\n", " ");
		String[] words = abbrev.trim().split(" ");
		String result = "";
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (!word.isEmpty()) { // empty if space appears twice
				// lookup abbreviation in user-defined prefs
				String match = prefs.getString("Abbreviation." + word, null);
				if (match == null) { // no, maybe it was lower case ...
					match = prefs.getString("Abbreviation." + word.toLowerCase(),
							null);
				}
				if (match != null) {
					result += match + " ";
				} else {
					result += word + " ";
				}
			} else {
				result += " ";
			}
		}
		return result.trim();
	}

	public void sortAbbreviations() {
		Collections.sort(myAbbrArray, new MyRowCompare());
	}

	/**
	 * Orders rows by name with the default-locale Collator, which makes a new instance for each
	 * comparison.
	 */
	private class MyRowCompare implements Comparator<MetadataRecord> {
		public int compare(MetadataRecord recordA, MetadataRecord recordB) {
			String abbrA = recordA.getName();
			String abbrB = recordB.getName();
			Collator collator = Collator.getInstance();
			return collator.compare(abbrA, abbrB);
		}
	}

	class AbbreviationsAdapter extends ArrayAdapter<MetadataRecord> implements View.OnKeyListener {
		AbbreviationsAdapter() {
			super(AbbreviationPrefs.this, R.layout.metadata_row, myAbbrArray);
		}

		/**
		 * Listeners are attached only when a row is first inflated and always write to
		 * holder.mRecord. Swapping that record when a view is reused sends edits to whichever
		 * record the row currently shows. The setText calls below also fire the watchers, which
		 * copy the bound value back into the record.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				final MetadataRecord mdRecord = myAbbrArray.get(position);
				if (mdRecord != null) {

					if (convertView == null) {
						LayoutInflater inflater = getLayoutInflater();
						row = inflater.inflate(R.layout.metadata_row, parent, false);
						final ViewHolder holder = new ViewHolder();
						holder.mRecord = mdRecord;
						holder.mTag = (EditText) row.findViewById(R.id.md_tag);
						holder.mPrompt = (EditText) row.findViewById(R.id.md_prompt);
						holder.mSelector = (CheckBox) row.findViewById(R.id.md_selector);
						row.setTag(holder);
						// Insert the callback objects for EditText fields.
						// Need to get new text since user does not have to blur
						// for the value to change.
						holder.mPrompt.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {}
							@Override
							public void onTextChanged(CharSequence s, int start,
									int before, int count) {}
							public void afterTextChanged(Editable s) {
								holder.mRecord.setName(holder.mPrompt.getText().toString());
							}
						});
						holder.mTag.addTextChangedListener(new TextWatcher() {
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {}
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {}
							public void afterTextChanged(Editable s) {
								holder.mRecord.setCommaExifTagList(holder.mTag.getText().toString());
							}
						});
						holder.mPrompt.setOnKeyListener(this);
						holder.mTag.setOnKeyListener(this);
						holder.mSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton button,
									boolean checked) {
								holder.mRecord.setVisible(checked);
							}
						});
					} else {
						ViewHolder holder = (ViewHolder) convertView.getTag();
						holder.mRecord = mdRecord; // important: the view was
													// scrolled, so replace
													// current object with new
													// one
					}
					final ViewHolder holder = (ViewHolder) row.getTag();
					// The header row shows fixed labels and cannot be edited or checked.
					if (position == 0) {
						holder.mTag.setText(getString(R.string.sa_expand));
						holder.mPrompt.setText(getString(R.string.sa_abbr));
						holder.mSelector.setChecked(false);
						holder.mTag.setEnabled(false);
						holder.mPrompt.setEnabled(false);
						holder.mSelector.setEnabled(false);
					} else {
						String tag = mdRecord.getExifTagList();
						holder.mTag.setText(tag);
						// Puts the cursor at the end of the text so typing appends to it.
						holder.mTag.setSelection(holder.mTag.getText().length());
						String prompt = mdRecord.getName();
						holder.mPrompt.setText(prompt);
						holder.mPrompt.setSelection(holder.mPrompt.getText().length());
						holder.mSelector.setChecked(holder.mRecord.isVisible());
						holder.mTag.setEnabled(true);
						holder.mPrompt.setEnabled(true);
						holder.mSelector.setEnabled(true);
						// Only when Const.android6 is set, the expansion field gets a MenuCallback
						// for both its selection and insertion menus, built with both fields, the
						// colours and this row's position.
						if (Const.android6) {
							// use custom callback for contextual menu
							holder.mTag.setCustomSelectionActionModeCallback(new MenuCallback(holder.mPrompt, 
									holder.mTag, Color.WHITE,
									Color.BLACK, 1.0F, position,
									0, MenuCallback.ownerNA, AbbreviationPrefs.this));
							holder.mTag.setCustomInsertionActionModeCallback(new MenuCallback(holder.mPrompt, 
									holder.mTag, Color.WHITE,
									Color.BLACK, 1.0F, position,
									0, MenuCallback.ownerNA, AbbreviationPrefs.this));
						}
					}
					View grabber = row.findViewById(R.id.grabber);
					// The grabber is hidden and disabled but takes focus, so neither text field
					// grabs focus when the row is drawn.
					Utils.setAlpha(grabber, 0.0F); // hide
					grabber.setEnabled(false);
					grabber.requestFocus(); // move focus to the row, not to either edittext
					return (row);
				}
			} catch (Exception e) {
				// Any failure is logged with its position, and null is returned for that row.
				Utils.logE(TAG, "position " + position, e);
			}
			return null;
		}

	    /**
	     * Holds a row's widgets and the record they currently edit; mRecord changes each time the
	     * view is reused.
	     */
	    class ViewHolder {
			protected CheckBox mSelector;
			protected EditText mPrompt, mTag;
			MetadataRecord mRecord;
		}

		// consume dpad up/down keys in the edit fields
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returns true only for D-pad up and down, so those keys are used up in the text
			// fields while all other keys go on to normal handling.
			return ((keyCode == KeyEvent.KEYCODE_DPAD_UP
							|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN));
		}
	}
	
	@Override
	 public void onActionModeStarted (ActionMode mode) {
	     super.onActionModeStarted(mode);
	     myActionMode = mode;
	 }

	private void endActionMode() {
		// Finishing is wrapped in a try block, so a failure is only logged and does not stop
		// onPause.
		try {
			if (myActionMode != null) {
				myActionMode.finish();
			}
		} catch (Exception e) {
			Utils.logI(TAG, "endActionMode", e);
		}
	}
	
	@Override
	 public void onActionModeFinished (ActionMode mode) {
	     super.onActionModeFinished(mode);
	     myActionMode = null;
	 }
}
