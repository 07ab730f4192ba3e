/*
 * Drives a custom action bar made of a back button that clears every selection, a selection-count
 * label, and four buttons that each open a popup menu of commands. Each button click builds a
 * fresh popup from the current state. The file panel is made current, the first checked position
 * and its item are read from the target adapter, and a command is added only when its conditions
 * on selection count, file type, adapter features, the zip scheme and the main activity's type
 * hold. A chosen command's id is handed to the main activity's dispatchCommand, while setColors,
 * setBackButtonEnabled and setSelectCount let callers restyle and update the bar.
 */
package net.sourceforge.lormerix.utils;

import android.content.res.ColorStateList;
import android.text.Spannable;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Method;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.Panels;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.SelectionTagger;
import net.sourceforge.lormerix.adapters.CommanderAdapter;

public class FActionBar {
	private final LormeRix myMain;
	public final View myActionBarView;

	private final ImageButton myBackButton;
	private final TextView mySelectCount;
	// Metadata commands
	private final Button myMetadataMenu;
	// File commands
	private final Button myFileMenu;
	// Navigation commands
	private final Button myNavMenu;
	// Application commands
	private final Button myAppMenu;
	private final Panels myPanels;
	
	/**
	 * The view ids are looked up in the given actionBar view, and all four menu buttons share one
	 * listener that works out which menu to build by comparing the clicked view.
	 */
	public FActionBar(LormeRix main, final Panels panels, View actionBar) {
		myMain = main;
		myPanels = panels;
		myActionBarView = actionBar.findViewById(R.id.factionbar);
		myBackButton = (ImageButton)actionBar.findViewById(R.id.fbackbutton);
		mySelectCount  = (TextView)actionBar.findViewById(R.id.fselectcount);
		myMetadataMenu  = (Button)actionBar.findViewById(R.id.fmenu1);
		myFileMenu  = (Button)actionBar.findViewById(R.id.fmenu2);
		myNavMenu  = (Button)actionBar.findViewById(R.id.fmenu3);
		myAppMenu  = (Button)actionBar.findViewById(R.id.fmenu4);
		
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The back button only clears the selection on the panels; it issues no command
				// through the main activity.
				panels.unselectAllItems();
			}
		});
		
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				processMenuButton(v);
			}
		};
		
		myMetadataMenu.setOnClickListener(l);
		myFileMenu.setOnClickListener(l);
		myNavMenu.setOnClickListener(l);
		myAppMenu.setOnClickListener(l);
	}

	/**
	 * The foreground colour goes to the count label and all four menu buttons, and the background
	 * colour goes to the bar itself.
	 */
	public void setColors(int forground, int background){
		mySelectCount.setTextColor(forground);
		myMetadataMenu.setTextColor(forground);
		myFileMenu.setTextColor(forground);
		myNavMenu.setTextColor(forground);
		myAppMenu.setTextColor(forground);
		myActionBarView.setBackgroundColor(background);
		if (Const.android5){
			int[][] states = new int[][] {
			    new int[] { android.R.attr.state_focused},
			    new int[] {}
			};
			// Both states get colour 0, a fully transparent ARGB value, so the back button's
			// background tint is invisible whether or not it is focused.
			int[] colors = new int[] {
				0,
			    0
			};
			ColorStateList myList = new ColorStateList(states, colors);
			myBackButton.setBackgroundTintList(myList);
		}
	}

	/**
	 * GONE takes the button out of the layout rather than just hiding it, and disabling it as well
	 * keeps a hidden button from taking clicks.
	 */
	public void setBackButtonEnabled(boolean enable){
		if (enable) {
			myBackButton.setVisibility(View.VISIBLE);
		} else {
			myBackButton.setVisibility(View.GONE);
		}
		myBackButton.setEnabled(enable);
	}

	public void setSelectCount(Spannable s){
		mySelectCount.setText(s);
	}
	
	public View getSubMenuView(){
		return myAppMenu;
	}
	
	private void processMenuButton(final View v){
		// A new popup anchored on the tapped button is made on every click, so its items always
		// reflect the selection at that moment.
		final PopupMenu popup = new PopupMenu(myMain, v);
		
		// make icons visible in the popup menu.
		try {
			// The icon switch is reached by reflection; if the menu class lacks the method or the
			// call fails, the exception is swallowed and the popup still shows, only without
			// icons.
			Method m = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
			m.setAccessible(true);
			m.invoke(popup.getMenu(), true);
		}
		catch (Exception e) {
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	             // Returning true marks the click as handled once the main activity has run the
	             // command for that item id.
	             myMain.dispatchCommand(item.getItemId());
	             return true;
	        }
	    });
		
		// This runs before the selection and adapter are read below, so both are taken from the
		// state after the file panel is made current.
		myPanels.setCurrentPanel(myPanels.getFilePanel(), true);
		SparseBooleanArray checkStates= myPanels.getMultiple();
		int count= Utils.getCount(checkStates);
		int pos = -1;
		if (count > 0){
			// SparseBooleanArray keeps its keys in ascending order, so this finds the lowest
			// checked position, e.g. entries {3:false, 5:true, 9:true} give pos 5, and pos stays
			// -1 when nothing is checked.
			for (int i = 0; i < checkStates.size(); i++) {
				if (checkStates.valueAt(i)) {
					pos = checkStates.keyAt(i);
					break;
				}
			}
		}

		CommanderAdapter adapter = myPanels.getTargetListAdapter();
		CommanderAdapter.Item item = null;
		boolean isTaggableType = false;
		boolean sendableFiles = false;
		// Selection-only commands such as search, open folder and settings are offered unless the
		// main activity is a SelectionTagger.
		boolean selectionMode = !(myMain instanceof SelectionTagger);
		boolean zipScheme = adapter.getScheme().equals("zip");
		
		if (pos >= 0 && count >= 0){
			item = (CommanderAdapter.Item)((ListAdapter)adapter).getItem(pos);
			isTaggableType = Utils.isTaggableType(item.name);
			// Only the first checked item is inspected, so with a mixed selection the file type
			// and the sendable flag come from that one item, and an item at position 0 never
			// counts as sendable.
			if (!item.dir && pos != 0)
				sendableFiles = true;
		}

		Menu menu = popup.getMenu();
		if (myMetadataMenu.equals(v)) {
			if (count > 0 && isTaggableType && selectionMode && !zipScheme){ /* first param is the group ID, third is used for ordering */
				menu.add(0, R.id.selectionview, 0, R.string.view_select).setIcon(R.drawable.edit);
			}
			if (count > 0 && isTaggableType && !zipScheme) {
				menu.add(0, R.id.fasttagger, 0, R.string.m_fastmenu).setIcon(R.drawable.fasttagger1);
			}
			if (count > 0 && isTaggableType){
				menu.add(0, R.id.viewmetadata, 0, R.string.m_viewmenu).setIcon(R.drawable.viewmetadata);
			}
			// Comparing is offered only for one to eight checked items, so checking nine hides
			// this command.
			if (count > 0 && count <= 8 && isTaggableType){
				menu.add(0, R.id.comparemetadata, 0, R.string.m_comparemenu).setIcon(R.drawable.metadatacompare);
			}
			if (count > 0 && isTaggableType && !zipScheme){
				menu.add(0, R.id.inspectmetadata, 0, R.string.m_inspectmenu).setIcon(R.drawable.inspect);
			}
			if (count > 0 && isTaggableType){
				menu.add(0, R.id.slideshow, 0, R.string.m_slidemenu).setIcon(R.drawable.slideshow);
			}
			if (selectionMode) {
				menu.add(0, R.id.searchmetadata, 0, R.string.ms_search).setIcon(R.drawable.search);
			}
			if (selectionMode && count > 0 && !sendableFiles && !zipScheme) {
				menu.add(0, R.id.updatecache, 0, R.string.ms_updatecache).setIcon(R.drawable.sdcard);
			}
			if (selectionMode && !zipScheme) {
				menu.add(0, R.id.advancedcommands, 0, R.string.ad_advanced).setIcon(R.drawable.et);
			}
		}
		else if (myFileMenu.equals(v)){
			 /* first param is the group ID, third is used for ordering */
			menu.add(0, R.id.sel_dlg, 0, myMain.getText(R.string.dialog_select) + " / " + myMain.getText(R.string.cm_filter)).setIcon(R.drawable.select);
			menu.add(0, R.id.selectall, 0, R.string.select_all).setIcon(R.drawable.selectall4);
			if (count > 0 && adapter.hasFeature(CommanderAdapter.Feature.SIZE)) {
				menu.add(0, R.id.sizes, 0, R.string.show_size).setIcon(R.drawable.info);
			}
			if (count == 1 && adapter.hasFeature(CommanderAdapter.Feature.RENAME)) {
				menu.add(0, R.id.rename, 0, R.string.rename_title).setIcon(R.drawable.rename);
			}
			if (count > 0 && adapter.hasFeature(CommanderAdapter.Feature.COPY)) {
				menu.add(0, R.id.copy, 0, R.string.copy_title).setIcon(R.drawable.copyfile);
			}
			if (count > 0 && adapter.hasFeature(CommanderAdapter.Feature.MOVE)) {
				menu.add(0, R.id.move, 0, R.string.move_title).setIcon(R.drawable.movefile);
			}
			if (count > 0 && adapter.hasFeature(CommanderAdapter.Feature.DELETE)) {
				menu.add(0, R.id.delete, 0, R.string.delete_title).setIcon(R.drawable.delete);
			}
			// Folder and file creation appear only when nothing is checked and the adapter
			// supports creation.
			if (count == 0 && adapter.hasFeature(CommanderAdapter.Feature.CREATE)) {
				menu.add(0, R.id.create_folder, 0, R.string.mkdir_title).setIcon(R.drawable.newfolder); // folder
				menu.add(0, R.id.create_file, 0, R.string.newf_title).setIcon(R.drawable.newfile); // new file
			}
			if (count > 0 && adapter.hasFeature(CommanderAdapter.Feature.SEND) && sendableFiles) {
				menu.add(0, R.id.send, 0, R.string.send_to).setIcon(R.drawable.share);
			}
			if (count == 1 && adapter.hasFeature(CommanderAdapter.Feature.SEND) && sendableFiles) {
				menu.add(0, R.id.openwith, 0, R.string.open_with).setIcon(R.drawable.openwith);
			}
			// A single checked entry that is not sendable, outside a zip listing, can be added as
			// a favourite.
			if (count == 1 && !sendableFiles && !zipScheme) {
				String t = item.name;
				// A leading slash is dropped for the label only, so an item named "/Music" is
				// shown as "Music".
				if (t.startsWith("/")) t = t.substring(1);
				menu.add(0, R.id.favadd, 0, myMain.getString(R.string.fav_fld, t)).setIcon(R.drawable.star);
			}
		}
		else if (myNavMenu.equals(v)){
			if(selectionMode){
				menu.add(0, R.id.openfolder, 0, R.string.m_open).setIcon(R.drawable.folder1);
				menu.add(0, R.id.openfavorite, 0, R.string.fav).setIcon(R.drawable.star);
			}
			menu.add(0, R.id.gotop, 0, R.string.go_top).setIcon(R.drawable.gotop);
			menu.add(0, R.id.gobottom, 0, R.string.go_end).setIcon(R.drawable.gobottom);
		}
		else if (myAppMenu.equals(v)){
			menu.add(0, R.id.about, 0, R.string.help).setIcon(R.drawable.help);
			if (selectionMode){
				// The SD card command needs all of selection mode, the Android 5 flag and an
				// existing secondary SD card.
				if(Const.android5){
					if (LormeRix.secondarySdExists()){
						menu.add(0, R.id.sdcard, 0, R.string.sd_card).setIcon(R.drawable.sdcard);
					}
				}
				menu.add(0, R.id.quickprefs, 0, R.string.m_settings).setIcon(R.drawable.settings);
				menu.add(0, R.id.exit, 0, R.string.exit).setIcon(R.drawable.stop);
				
			}
		}
		 
		popup.show(); /* don't forget to show the menu */
	}


}
