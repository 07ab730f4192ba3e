/*
 * Screen for arranging the metadata field list: it shows a MetadataList in a drag-sortable list,
 * restores it from preferences on each resume and stores it back on each pause.
 */
package net.sourceforge.lormerix;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.commonsware.cwac.tlv.TouchListView;

import net.sourceforge.lormerix.adapters.MetadataArrayAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataPrefs extends ListActivity {
	private final String TAG = this.getClass().getName();
	
	private TouchListView myListView;
	private SharedPreferences myPrefs;
	private SharedPreferences.Editor myPrefsEditor;
	
	private MetadataArrayAdapter myMetaAdapter = null;
	/**
	 * The same list object the adapter is built on, so restore and store act on the rows the user
	 * rearranges.
	 */
	protected final MetadataList myMetadataArray = new MetadataList();
	protected String myMetadataKey;
	
	private final TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// don't allow change to first
			if( from == 0 ) {
				// The first row is pinned: it cannot be dragged, and a drop at position 0 lands at
				// position 1 instead.
				return;
			}
			// don't allow drop on first
			if( to == 0 ) {
				to++;
			}
			
			MetadataRecord item = myMetaAdapter.getItem( from );
			
			// Moving is a remove followed by an insert at the target index.
			myMetaAdapter.remove( item );
			myMetaAdapter.insert( item, to );
		}
	};
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		myPrefs = Utils.getDefaultSharedPreferences( this );
		myPrefsEditor = myPrefs.edit();

		setContentView( R.layout.metadata_list );

		myListView = (TouchListView)getListView();
		
		// Establish the items list and its Adapter
		myMetaAdapter = new MetadataArrayAdapter( this, myMetadataArray );
		setListAdapter( myMetaAdapter );
		
		myListView.setDropListener( onDrop );
		
		// Set in onCreate, which runs before onResume reads it.
		myMetadataKey = MetadataList.metadataPrefKey;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the order persists even if the activity is then destroyed.
		myMetadataArray.store( myPrefsEditor, myMetadataKey );
		myPrefsEditor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		myMetadataArray.restore( myPrefs, myMetadataKey, this );
	}
	
	
}
