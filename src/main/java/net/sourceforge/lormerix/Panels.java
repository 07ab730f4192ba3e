/*
 * Builds the three side-by-side list panels of the main screen and handles every tap, long tap,
 * scroll, touch and focus event from their lists and titles. Each GridView and its title are
 * wrapped in a ListHelper at the same index, and the panel index selects the helper, list, title
 * and width throughout. Only the file list keeps checks. Any change to them goes through
 * storeChecks and onChecksChanged, which refreshes the action bar count, snapshots the checked
 * taggable files for background readers, and makes the metadata adapter re-read its source. Row 0
 * of the file list is always treated as the parent link, so loops over files start at 1.
 */
package net.sourceforge.lormerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableString;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.CommanderAdapter.Item;
import net.sourceforge.lormerix.adapters.FSAdapter;
import net.sourceforge.lormerix.utils.FActionBar;
import net.sourceforge.lormerix.utils.Utils;

/**
 * The three panels of the main screen: 0 the home list, 1 the file list, 2 the metadata
 * editor. A tap on a file checks or unchecks it, a tap on a folder (or "..") opens it; a long
 * tap opens a file and checks a folder. The checked files are what the metadata panel and the
 * tools work on.
 */
public class Panels implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Index i here must match index i in TITLES, and the constructor adds lists, titles and
     * helpers in this same order, so FILES and META index all of them alike.
     */
    private static final int[] LISTS = { R.id.menu_list, R.id.file_list, R.id.meta_list };
    private static final int[] TITLES = { R.id.menu_dir, R.id.file_dir, R.id.meta_dir };
    /**
     * Panel indices; the home panel is index 0 and has no constant.
     */
    private static final int FILES = 1, META = 2;

    protected LormeRix myMain;
    protected int sxs;
    protected ArrayList<TextView> panelTitles = new ArrayList<TextView>();
    /**
     * The file panel is current until a tap, touch or focus selects another.
     */
    protected int currentPanel = FILES;
    protected boolean panels_sliding;
    protected PanelsView panelsView;
    protected SharedPreferences myPrefs;
    protected ArrayList<ListHelper> panelHelpers = new ArrayList<ListHelper>();
    ColorsKeeper ck;

    private final ArrayList<GridView> lists = new ArrayList<GridView>();
    private final ArrayList<View> dividers = new ArrayList<View>();
    private final ArrayList<View> grabbers = new ArrayList<View>();
    /**
     * Pixel width of each panel, computed in setLayoutMode from the display width; setCurrentPanel
     * adds them up to find the scroll offset.
     */
    private final int[] widths = new int[3];
    private final LockableScrollView scroll;
    private final FActionBar actionBar;
    /** The checked taggable files, kept for getItemImageSelections (a background thread). */
    private volatile ArrayList<Item> selectedItems = new ArrayList<Item>();

    /**
     * Needs the activity's content view already set, because every view is looked up by id. The
     * lists and titles are collected first, and panelsView and actionBar are built before
     * setLayoutMode runs, because setLayoutMode reads panelTitles and widths and then
     * applySettings calls actionBar.setColors.
     */
    public Panels(LormeRix main, int sxs) {
        myMain = main;
        this.sxs = sxs;
        myPrefs = Utils.getDefaultSharedPreferences(main);
        for (int i = 0; i < LISTS.length; i++) {
            GridView list = (GridView) main.findViewById(LISTS[i]);
            TextView title = (TextView) main.findViewById(TITLES[i]);
            lists.add(list);
            panelTitles.add(title);
            panelHelpers.add(new ListHelper(this, list, title));
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(this);
            list.setOnItemSelectedListener(this);
            list.setOnScrollListener(this);
            list.setOnTouchListener(this);
            list.setOnFocusChangeListener(this);
            title.setOnClickListener(this);
        }
        // Only the file panel is multiple-choice, so getMultiple and all check handling read that
        // list alone.
        lists.get(FILES).setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        dividers.add(main.findViewById(R.id.divider1));
        dividers.add(main.findViewById(R.id.divider2));
        grabbers.add(main.findViewById(R.id.grabber1));
        grabbers.add(main.findViewById(R.id.grabber2));
        panelsView = (PanelsView) main.findViewById(R.id.panels);
        panelsView.init(main, this);
        scroll = (LockableScrollView) main.findViewById(R.id.hrz_scroll);
        scroll.setMain(main);
        actionBar = new FActionBar(main, this, main.findViewById(R.id.main));
        // The mode is stored as a string preference and parsed; a non-numeric value would throw
        // here.
        setLayoutMode(Integer.parseInt(myPrefs.getString("panels_mode", "0")));
    }

    /**
     * Mode 2 shows one panel at a time, the others all three side by side.
     */
    public void setLayoutMode(int mode) {
        // Percentages of the display width. With a 1080 px display, mode 0 gives 216, 432 and 432
        // px, which exactly fill the screen; mode 2 gives 1080 px each, so the panels are three
        // screens wide.
        int[] p = mode == 2 ? new int[] { 100, 100, 100 } : new int[] { 20, 40, 40 };
        panelsView.setMode(p[0], p[1], p[2]);
        int w = Utils.getDisplaySize(myMain).x;
        for (int i = 0; i < p.length; i++) {
            widths[i] = p[i] * w / 100;
            // In mode 2 each title gets width 0 and weight 1, so the titles share the bar evenly;
            // otherwise each is pinned to its panel's pixel width.
            panelTitles.get(i).setLayoutParams(new LinearLayout.LayoutParams(mode == 2 ? 0 : widths[i],
                    ViewGroup.LayoutParams.WRAP_CONTENT, mode == 2 ? 1 : 0));
        }
        // Re-applying the settings also calls setCurrentPanel, so the scroll position matches the
        // new widths.
        applySettings(myPrefs);
    }

    protected void applySettings(SharedPreferences prefs) {
        // ck is rebuilt on every call, and setCurrentPanel and applySettings(ListHelper) read it,
        // so it must exist before either runs; the constructor ensures this through setLayoutMode.
        ck = new ColorsKeeper(myMain);
        ck.restore();
        panels_sliding = prefs.getBoolean("panels_sliding", false);
        for (ListHelper h : panelHelpers) {
            if (h.adapter != null) {
                h.adapter.Init(myMain); // the rows take the colours and font size anew
                ((BaseAdapter) h.adapter).notifyDataSetChanged();
            }
            applySettings(h);
            h.title.setTextSize(fontSize());
        }
        for (View d : dividers) {
            d.setBackgroundColor(ck.ttlColor);
        }
        actionBar.setColors(ck.fgrColor, ck.btnColor);
        // Restores the highlight and the scroll offset with the new colours and widths.
        setCurrentPanel(currentPanel, false);
    }

    void applySettings(ListHelper h) {
        h.getListView().setBackgroundColor(ck.bgrColor);
        h.title.setTextColor(ck.fgrColor);
        if (h.adapter != null) {
            // Only bit 4 of the adapter mode is replaced, taken from the parsed preference: "4"
            // sets the wider padding and "0" clears it.
            h.adapter.setMode(4, Integer.parseInt(myPrefs.getString("finger_friendly", "0")));
        }
    }

    int fontSize() {
        // Parsed on every call; a non-numeric preference would throw.
        return Integer.parseInt(myPrefs.getString("font_size", "12"));
    }

    ListHelper getPanelHelper(int panel) {
        return panelHelpers.get(panel);
    }

    FActionBar getActionBar() {
        return actionBar;
    }

    /**
     * Does the item action and closes the controller if request.
     */
    public void openItem(int position) {
        ((CommanderAdapter) panelHelpers.get(currentPanel).getListView().getAdapter()).openItem(position);
    }

    public ArrayList<GridView> getPanelLists() {
        return lists;
    }

    public ArrayList<View> getPanelDividers() {
        return dividers;
    }

    public ArrayList<View> getPanelGrabbers() {
        return grabbers;
    }

    private ListHelper files() {
        return panelHelpers.get(FILES);
    }

    private Item item(int position) {
        // Assumes the file panel's adapter is also a ListAdapter whose rows are Item objects.
        return (Item) ((ListAdapter) files().adapter).getItem(position);
    }

    public String getCheckedRangeString() {
        SparseBooleanArray cis = getMultiple();
        int n = Utils.getCount(cis);
        // A range needs at least two checks. It runs from the first to the last checked position,
        // so checks at rows 3, 5 and 9 give "name of 3 - name of 9".
        if (n < 2) {
            return "";
        }
        CommanderAdapter a = files().adapter;
        return a.getItemName(Utils.getPosition(cis, 0), false) + " - " + a.getItemName(Utils.getPosition(cis, n - 1), false);
    }

    public String getActiveItemsSummary() {
        int n = Utils.getCount(getMultiple());
        // Returns null with no checks, the item's name with one, and for example "4 items" with
        // four.
        return n == 0 ? null : n == 1 ? getSelectedItemName(false) : n + " " + myMain.getString(R.string.items);
    }

    public String getSelectedItemName(boolean fullPath) {
        // A negative position means no single checked item, and then null is returned.
        int pos = files().getSingleChecked();
        return pos < 0 ? null : files().adapter.getItemName(pos, fullPath);
    }

    public void deleteItems() {
        files().adapter.deleteItems(getMultiple());
    }

    public void createNewFile(String name) {
        files().adapter.createFile(name);
    }

    public void createFolder(String name) {
        files().adapter.createFolder(name);
    }

    public void renameItem(String newName) {
        ListHelper h = files();
        int pos = h.getSingleChecked();
        if (pos < 0) {
            return;
        }
        // The full path is taken before the rename, because the checked set is keyed by path.
        String old = h.adapter.getItemName(pos, true);
        if (h.adapter.renameItem(pos, newName, false)) {
            // Swaps the old path for the new one in the same parent so the check survives:
            // renaming /sd/a.jpg to b.jpg stores /sd/b.jpg. Nothing changes when the adapter
            // reports failure.
            h.checked.remove(old);
            h.checked.add(new File(new File(old).getParentFile(), newName).getAbsolutePath());
            h.reapplyChecks();
            onChecksChanged();
        }
    }

    public void selectItems(boolean select, String mask, boolean dirs, boolean files, boolean inRange) {
        ListHelper h = files();
        SparseBooleanArray cis = getMultiple();
        int n = Utils.getCount(cis);
        // Range mode applies only with two or more checks. Otherwise the whole list from row 1 to
        // the last row is used; for example, with checks at 2 and 7 and inRange set, rows 2 to 7
        // are visited.
        int from = inRange && n > 1 ? Utils.getPosition(cis, 0) : 1;
        int to = inRange && n > 1 ? Utils.getPosition(cis, n - 1) : ((ListAdapter) h.adapter).getCount() - 1;
        String[] pattern = Utils.prepareWildcard(mask);
        // The max keeps row 0, the parent link, out of the loop even when the first check is row
        // 0.
        for (int i = Math.max(from, 1); i <= to; i++) {
            // Folders are touched only when dirs is true and files only when files is true, and
            // the name must match the wildcard mask.
            if ((item(i).dir ? dirs : files) && Utils.match(h.adapter.getItemName(i, false), pattern)) {
                h.getListView().setItemChecked(i, select);
            }
        }
        // The view's checks are copied into the helper before the bar and the metadata are
        // refreshed.
        h.storeChecks();
        onChecksChanged();
    }

    /**
     * Shows only the files of the ticked types (the file list adapters can).
     */
    public void filterItems(boolean images, boolean videos, boolean audio, boolean other) {
        // Adapters other than FSAdapter ignore the filter.
        if (files().adapter instanceof FSAdapter) {
            ((FSAdapter) files().adapter).setFilter(images, videos, audio, other);
        }
    }

    public void selectAllItems() {
        ListHelper h = files();
        // Starts at 1 so the parent link is never checked.
        for (int i = 1; i < ((ListAdapter) h.adapter).getCount(); i++) {
            h.getListView().setItemChecked(i, true);
        }
        h.storeChecks();
        onChecksChanged();
    }

    public void saveSelectedItems() {
        files().storeChecks();
    }

    public void unselectAllItems() {
        files().getListView().clearChoices();
        // The checks are cleared in the view and then stored, so the helper's saved checks empty
        // too.
        files().storeChecks();
        onChecksChanged();
    }

    public SparseBooleanArray getMultiple() {
        return lists.get(FILES).getCheckedItemPositions();
    }

    /**
     * Makes the panel current: its title is highlighted, and when the panels are wider than
     * the screen they scroll to it.
     */
    public void setCurrentPanel(int panel, boolean b) {
        currentPanel = panel;
        int x = 0;
        for (int i = 0; i < panelTitles.size(); i++) {
            panelTitles.get(i).setBackgroundColor(i == panel ? ck.curColor : ck.ttlColor);
            // x sums the widths of the panels left of the target; with 1080 px panels, panel 2
            // gives x = 2160.
            x += i < panel ? widths[i] : 0;
        }
        // Scrolls only when the panels are wider than the screen, as in mode 2; in the 20/40/40
        // layout the sum equals the screen width, so nothing moves.
        if (widths[0] + widths[1] + widths[2] > Utils.getDisplaySize(myMain).x) {
            // The "panels_sliding" preference chooses an animated or an instant scroll.
            if (panels_sliding) {
                scroll.smoothScrollTo(x, 0);
            } else {
                scroll.scrollTo(x, 0);
            }
        }
    }

    public int getFilePanel() {
        return FILES;
    }

    public CommanderAdapter getTargetListAdapter() {
        return panelHelpers.get(currentPanel).adapter;
    }

    public CommanderAdapter getFilePanelAdapter() {
        return files().adapter;
    }

    public boolean navigate(int panel, Uri uri, String posTo) {
        ListHelper h = panelHelpers.get(panel);
        // The check count is taken before navigating so a change caused by the navigation can be
        // detected.
        int checks = h.checked.size();
        boolean ok = h.navigate(uri, posTo);
        if (panel == FILES) {
            updateBar();
            // The metadata panel re-reads the selection only when navigating changed the number of
            // checks on the file panel.
            if (checks != h.checked.size()) {
                readMetadata("selections");
            }
        }
        return ok;
    }

    /**
     * The checked folders; the parent link stands for the folder shown.
     */
    public ArrayList<String> getSelectedFolders() {
        ArrayList<String> folders = new ArrayList<String>();
        SparseBooleanArray cis = getMultiple();
        for (int i = 0; i < Utils.getCount(cis); i++) {
            int pos = Utils.getPosition(cis, i);
            // A checked parent link adds the real path of the folder being shown.
            if (pos == 0) {
                folders.add(Utils.getRealPath(files().adapter.getUri()));
            } else if (item(pos).dir) {
                folders.add(files().adapter.getItemName(pos, true));
            }
        }
        return folders;
    }

    /**
     * The checked files, without folders and the parent link.
     */
    ArrayList<File> getCheckedFiles() {
        ArrayList<File> list = new ArrayList<File>();
        SparseBooleanArray cis = getMultiple();
        for (int i = 0; i < Utils.getCount(cis); i++) {
            int pos = Utils.getPosition(cis, i);
            // pos > 0 skips the parent link, and the origin test skips rows not backed by a
            // java.io.File.
            if (pos > 0 && !item(pos).dir && item(pos).origin instanceof File) {
                list.add((File) item(pos).origin);
            }
        }
        return list;
    }

    public void refreshLists(String posTo) {
        CommanderAdapter a = files().adapter;
        // Does nothing before the file panel has an adapter with a location.
        if (a != null && a.getUri() != null) {
            navigate(FILES, a.getUri(), posTo);
        }
    }

    public void onFilesListChanged() {
        // After a reload the checks are reapplied to the new row positions before the bar and
        // metadata are refreshed with "files".
        files().reapplyChecks();
        updateBar();
        readMetadata("files");
    }

    /**
     * The taggable files the tools work on: the checked ones, or when all is true and none is
     * checked, all of the list.
     */
    ArrayList<Item> getToolItems(boolean all) {
        ArrayList<Item> items = new ArrayList<Item>();
        CommanderAdapter a = files().adapter;
        SparseBooleanArray cis = getMultiple();
        // Computed once; with all true and no checks, every taggable file of the list qualifies,
        // while with all false and no checks the result is empty.
        boolean none = Utils.getCount(cis) == 0;
        // A null adapter yields an empty list, and row 0 is skipped.
        for (int i = 1; a != null && i < ((ListAdapter) a).getCount(); i++) {
            Item it = item(i);
            if ((cis.get(i) || (all && none)) && !it.dir && it.origin instanceof File && Utils.isTaggableType(it.name)) {
                items.add(it);
            }
        }
        return items;
    }

    /**
     * The intent that hands items to a tool: the first as data, all of them as a list of uris
     * in the MetadataCache under key, and the font size.
     */
    Intent toolIntent(String key, Class<?> tool, ArrayList<Item> items) {
        // With no tool class the intent has no component, and the caller must set its action or
        // target.
        Intent intent = tool == null ? new Intent() : new Intent(myMain, tool);
        if (items.isEmpty()) {
            // With no items the intent carries no data and no extras.
            return intent;
        }
        ArrayList<String> uris = new ArrayList<String>();
        for (Item it : items) {
            uris.add(Uri.fromFile((File) it.origin).toString());
        }
        // The full uri list travels through MetadataCache, and the intent carries only its key.
        MetadataCache.putObjectInCache(uris, key);
        File first = (File) items.get(0).origin;
        // The type comes from the first file's extension only.
        intent.setDataAndType(Uri.fromFile(first), Utils.getMimeByExt(Utils.getFileExt(first.getName())));
        intent.putExtra("net.sourceforge.lormerix.key", key);
        intent.putExtra("net.sourceforge.lormerix.fontsize", fontSize());
        return intent;
    }

    public Intent AdvancedCommandsIntent() {
        // Only checked files; nothing falls back to the whole list.
        return toolIntent("advanced", null, getToolItems(false));
    }

    public void setWorkingTitle(String prefix) {
        // The prefix stays on the file panel title until refreshPanelTitles clears every prefix.
        files().titlePrefix = prefix;
        files().refreshTitle();
    }

    public void refreshPanelTitles() {
        for (ListHelper h : panelHelpers) {
            h.titlePrefix = "";
            h.refreshTitle();
        }
    }

    public ArrayList<CommanderAdapter.Item> getItemImageSelections() {
        // A copy of the current snapshot. updateBar replaces the field with a new list rather than
        // changing it, and volatile makes the new list visible to the reading thread.
        return new ArrayList<Item>(selectedItems);
    }

    public void refreshListsAndSettings() {
        applySettings(myPrefs);
        refreshLists(null);
    }

    /**
     * The count of checked items in the action bar, and the selection for the metadata panel.
     */
    void updateBar() {
        int n = Utils.getCount(getMultiple());
        // The count is left blank when nothing is checked, and the back button is enabled only
        // while something is checked.
        actionBar.setSelectCount(new SpannableString(n > 0 ? "" + n : ""));
        actionBar.setBackButtonEnabled(n > 0);
        selectedItems = getToolItems(false);
    }

    private void onChecksChanged() {
        updateBar();
        readMetadata("selections");
    }

    private void readMetadata(String what) {
        CommanderAdapter a = panelHelpers.get(META).adapter;
        if (a != null) {
            // The metadata adapter gets a uri made from the word "selections" or "files"; nothing
            // happens while that panel has no adapter.
            a.readSource(Uri.parse(what), null);
        }
    }

    /**
     * Matches a panel's list or its title; any other view falls back to the current panel.
     */
    private int panelOf(View v) {
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i) == v || panelTitles.get(i) == v) {
                return i;
            }
        }
        return currentPanel;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setCurrentPanel(panelOf(parent), false);
        if (currentPanel == FILES) {
            GridView list = (GridView) parent;
            // The multiple-choice list has already toggled the tapped row's check before this
            // listener runs, so for a file row only storing and refreshing remain.
            if (position > 0 && !item(position).dir) {
                files().storeChecks();
                onChecksChanged();
                return;
            }
            // For a folder or the parent link the automatic toggle is undone, so opening it leaves
            // its check as it was.
            list.setItemChecked(position, !list.isItemChecked(position));
        }
        openItem(position);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false outside the file panel lets the tap be handled as usual.
        if (panelOf(parent) != FILES) {
            return false;
        }
        setCurrentPanel(FILES, false);
        if (position > 0 && !item(position).dir) {
            openItem(position);
        } else {
            GridView list = (GridView) parent;
            // A long tap does not toggle checks by itself, so a folder's check is flipped here.
            // Returning true consumes the long tap, so no click follows.
            list.setItemChecked(position, !list.isItemChecked(position));
            files().storeChecks();
            onChecksChanged();
        }
        return true;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called on every scroll of the file panel so the rows that come into view show their
        // checks.
        if (panelOf(view) == FILES && files().adapter != null) {
            files().showChecks();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onClick(View v) {
        setCurrentPanel(panelOf(v), true);
    }

    public boolean onLongClick(View v) {
        return false;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on the press, and returns false so the list still gets the whole gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setCurrentPanel(panelOf(v), false);
        }
        return false;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setCurrentPanel(panelOf(v), false);
        }
    }
}
