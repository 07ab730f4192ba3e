package net.sourceforge.lormerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import net.sourceforge.lormerix.adapters.CommanderAdapter;

/**
 * SKELETON: the three panels of the main screen: 0 the home list, 1 the file list, 2 the metadata
 * editor.
 */
public class Panels implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    protected LormeRix myMain;
    protected int sxs;
    protected ArrayList<TextView> panelTitles = new ArrayList<TextView>();
    protected int currentPanel = 1;
    protected boolean panels_sliding;
    protected PanelsView panelsView;
    protected SharedPreferences myPrefs;
    protected ArrayList<ListHelper> panelHelpers = new ArrayList<ListHelper>();

    public Panels(LormeRix main, int sxs) {
        myMain = main;
        this.sxs = sxs;
    }

    public void setLayoutMode(int mode) {
    }

    protected void applySettings(SharedPreferences prefs) {
    }

    public void openItem(int position) {
    }

    public ArrayList<GridView> getPanelLists() {
        return new ArrayList<GridView>();
    }

    public ArrayList<View> getPanelDividers() {
        return new ArrayList<View>();
    }

    public ArrayList<View> getPanelGrabbers() {
        return new ArrayList<View>();
    }

    public String getCheckedRangeString() {
        return "";
    }

    public String getActiveItemsSummary() {
        return null;
    }

    public String getSelectedItemName(boolean fullPath) {
        return null;
    }

    public void deleteItems() {
    }

    public void createNewFile(String name) {
    }

    public void createFolder(String name) {
    }

    public void renameItem(String newName) {
    }

    public void selectItems(boolean select, String mask, boolean dirs, boolean files, boolean inRange) {
    }

    public void filterItems(boolean images, boolean videos, boolean audio, boolean other) {
    }

    public void selectAllItems() {
    }

    public void saveSelectedItems() {
    }

    public void unselectAllItems() {
    }

    public SparseBooleanArray getMultiple() {
        return new SparseBooleanArray();
    }

    public void setCurrentPanel(int panel, boolean scroll) {
    }

    public int getFilePanel() {
        return 1;
    }

    public CommanderAdapter getTargetListAdapter() {
        return null;
    }

    public CommanderAdapter getFilePanelAdapter() {
        return null;
    }

    public void navigate(int panel, Uri uri, String posTo) {
    }

    public ArrayList<String> getSelectedFolders() {
        return new ArrayList<String>();
    }

    public void refreshLists(String posTo) {
    }

    public void onFilesListChanged() {
    }

    public Intent AdvancedCommandsIntent() {
        return null;
    }

    public void setWorkingTitle(String prefix) {
    }

    public void refreshPanelTitles() {
    }

    public ArrayList<CommanderAdapter.Item> getItemImageSelections() {
        return new ArrayList<CommanderAdapter.Item>();
    }

    public void refreshListsAndSettings() {
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onClick(View v) {
    }

    public boolean onLongClick(View v) {
        return false;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void onFocusChange(View v, boolean hasFocus) {
    }
}
