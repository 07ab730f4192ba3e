/*
 * Lets the user edit and reorder the list of keyword files kept in the default shared preferences
 * under "Keywords", with name and path columns. Each resume restores the list with a blank row at
 * the top and blank rows at the end. Each pause stores the named rows after the first and commits
 * them.
 */
package net.sourceforge.lormerix;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.commonsware.cwac.tlv.TouchListView;

import net.sourceforge.lormerix.adapters.MetadataArrayAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class KeywordFilesPrefs extends ListActivity {

	private final String TAG = getClass().getName();
	private MetadataArrayAdapter myMetaAdapter = null;
	protected final KeywordFilesList myMetadataArray = new KeywordFilesList();
	protected String myMetadataKey;
	private SharedPreferences myPrefs;
	private SharedPreferences.Editor myPrefsEditor;
	private TouchListView myListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPrefs = Utils.getDefaultSharedPreferences(this);
		myPrefsEditor = myPrefs.edit();
		setContentView(R.layout.metadata_list);
		myListView = (TouchListView) getListView(); // ListView is TouchListView
		// create ArrayAdapter for 1st column editing widgets and assign it to
		// the ListView
		myMetaAdapter = new MetadataArrayAdapter(this, myMetadataArray,
				R.string.sp_file, R.string.sp_path, 1, "KeywordsFolder");
		setListAdapter(myMetaAdapter);
		myListView.setDropListener(onDrop);
		// Must be set before onResume, which follows onCreate and uses this key to restore the
		// list.
		myMetadataKey = "Keywords";
	}

	@Override
	protected void onPause() {
		super.onPause();
        myMetadataArray.store(myPrefsEditor, myMetadataKey);
        myPrefsEditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
        myMetadataArray.restore(myPrefs, myMetadataKey, this);
	}

	private final TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		public void drop(int from, int to) {
			// Row 0 is the blank entry that restore inserts and store skips, so it is never moved
			// and nothing is dropped above it. A drop at 0 becomes 1.
			if (from == 0)
				return; // can't move the "new item here" item

			if (to == 0)
				to++; // can't insert above the "new item here" item

			MetadataRecord item = myMetaAdapter.getItem(from);
			myMetaAdapter.remove(item);
			myMetaAdapter.insert(item, to);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myMetaAdapter != null) {
			myMetaAdapter.dismissDialog(); // remove popup
		}
	}
}
