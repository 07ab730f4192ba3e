/*
 * Lets the user edit and reorder a list of hierarchical-keyword records kept in the default shared
 * preferences under the key "HierKeywords". The shared array is filled on each resume and is
 * written back and committed on each pause, so edits made through the adapter survive leaving the
 * screen. Dragging rows goes through the drop listener, which keeps the first row in place.
 */
package net.sourceforge.lormerix;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.commonsware.cwac.tlv.TouchListView;

import net.sourceforge.lormerix.adapters.MetadataArrayAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class HierKeysPrefs extends ListActivity {

	private final String TAG = getClass().getName();
	private MetadataArrayAdapter myMetaAdapter = null;
	protected final HierKeysList myMetadataArray = new HierKeysList();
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
		myMetaAdapter = new MetadataArrayAdapter(this, myMetadataArray, R.string.hk_hier, R.string.hk_flat,
				2, "");
		setListAdapter(myMetaAdapter);
		myListView.setDropListener(onDrop);
		// Set here because onResume, which always follows onCreate, reads this key to restore the
		// list.
		myMetadataKey = "HierKeywords";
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
		// Moves the dragged record by removing it and re-inserting it at the target index. A drop
		// at 0 lands at 1, so a row dragged to the top ends up second.
		public void drop(int from, int to) {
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
