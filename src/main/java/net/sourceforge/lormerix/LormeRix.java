/*
 * Runs the app's three panels (home at 0, files at 1, metadata at 2) and turns menu ids into
 * actions. Those actions include starting tools on the checked images, dialogs, copy and move,
 * sharing, favourites and SD card access. Lifecycle methods save the file panel's location and
 * checks and the metadata panel's state, and onStart restores them. Background file operations run
 * as Engines whose messages arrive on the main thread and drive one shared progress dialog. As the
 * Commander of every adapter, it routes their reports to the panel that shows them.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.Engine;
import net.sourceforge.lormerix.adapters.HomeAdapter;
import net.sourceforge.lormerix.adapters.MetadataAdapter;
import net.sourceforge.lormerix.adapters.ThumbnailsThread;
import net.sourceforge.lormerix.favorites.Favorite;
import net.sourceforge.lormerix.utils.MenuCallback;
import net.sourceforge.lormerix.utils.SimpleEditDialog;
import net.sourceforge.lormerix.utils.SimpleFileDialog;
import net.sourceforge.lormerix.utils.Utils;

/**
 * The main activity (launcher). It holds the panels and runs every command.
 */
public class LormeRix extends Activity implements Commander, SimpleEditDialog.SimpleEditDialogListener,
        Exiftool.ExiftoolInstalled {

    /** Root of the removable SD card reached through its document tree (SAF), or "". */
    public static String secondaryPath = "";
    /** A second storage root that java.io can write, or "". */
    public static String sdCardPath = "";
    /** The tree uri granted by ACTION_OPEN_DOCUMENT_TREE, or "". */
    public static String secondaryTreeUri = "";
    /** The document uri of the card's root, or "". */
    public static String secondaryUri = "";
    /** The one thumbnail thread of the process. */
    public static ThumbnailsThread myThumbThread;

    /**
     * Preference keys for the four static storage fields, in the order onCreate reads them and
     * grantSdCard writes them.
     */
    private static final String[] STORAGE_KEYS = { "secondaryTreeUri", "secondaryUri", "secondaryPath", "sdCardPath" };
    /**
     * Request codes that onActivityResult tells apart.
     */
    private static final int REQ_SD = 1, REQ_PREFS = 2;

    public Panels panels;
    public long metadataReaderStartTime;

    /**
     * One Dialogs helper per dialog id, made on first use by dialog().
     */
    private final SparseArray<Dialogs> dialogs = new SparseArray<Dialogs>();
    /**
     * Running engines by task id, so stopEngine can reach them; an engine is removed on DONE.
     */
    private final HashMap<Long, Engine> engines = new HashMap<Long, Engine>();
    /**
     * The engine paused on a file conflict, waiting for setResolution.
     */
    private Engine waitingEngine;
    /**
     * Taken from the saved state in onCreate and used once in onStart, where the file panel is
     * first read.
     */
    private ArrayList<String> restoredChecks;
    private String restoredLocation;

    public static boolean secondarySdExists() {
        Context ctx = Utils.getContext();
        // Also false when no context is available yet.
        return ctx != null && sdRoot(ctx) != null;
    }

    /**
     * The root of the first removable storage volume, or null.
     */
    private static String sdRoot(Context ctx) {
        // From Android 11 on, the volume gives its directory directly.
        if (Const.android11) {
            for (StorageVolume v : ((StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes()) {
                if (v.isRemovable() && v.getDirectory() != null) {
                    return v.getDirectory().getPath();
                }
            }
            return null;
        }
        File[] dirs = ctx.getExternalFilesDirs(null);
        // Index 0 is the primary storage, so the search starts at 1. The app folder on the card is
        // cut back to the volume root, so /storage/ABCD-1234/Android/data/x/files becomes
        // /storage/ABCD-1234.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                String path = dirs[i].getAbsolutePath();
                int k = path.indexOf("/Android/");
                return k > 0 ? path.substring(0, k) : path;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.changeLanguage(this);
        Utils.setTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MetadataCache.init(this);
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        // The static storage fields are loaded before any panel can read them.
        secondaryTreeUri = prefs.getString(STORAGE_KEYS[0], "");
        secondaryUri = prefs.getString(STORAGE_KEYS[1], "");
        secondaryPath = prefs.getString(STORAGE_KEYS[2], "");
        sdCardPath = prefs.getString(STORAGE_KEYS[3], "");
        setContentView(R.layout.panels);
        panels = new Panels(this, 3);
        if (savedInstanceState != null) {
            // Checks and location are only kept here, because the panels are read in onStart.
            Dialogs.restore(savedInstanceState);
            restoredChecks = savedInstanceState.getStringArrayList("checked");
            restoredLocation = savedInstanceState.getString("location");
        }
        Exiftool.install(this);
    }

    /**
     * Reads the panels: the home list and the metadata fields once, the file list on every
     * start (its checks are kept).
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The home and metadata panels are set up only on the first start; later starts find their
        // adapters already in place.
        if (panels.getPanelHelper(0).adapter == null) {
            panels.navigate(0, Uri.parse(HomeAdapter.DEFAULT_LOC), null);
            panels.navigate(2, Uri.parse("metadata:"), null);
            MetadataAdapter meta = (MetadataAdapter) panels.getPanelHelper(2).adapter;
            meta.restoreState(Utils.getDefaultSharedPreferences(this));
            meta.readSource(Uri.parse("files"), null);
        }
        ListHelper files = panels.getPanelHelper(1);
        // Order of choice: the SelectionTagger subclass always shows the selection. Otherwise it
        // takes the location already shown, then the one saved with the instance, then the one
        // saved on stop, and finally the default.
        String location = this instanceof SelectionTagger ? "selection:"
                : files.adapter != null ? files.adapter.getUri().toString()
                : restoredLocation != null ? restoredLocation
                : Utils.getPreferences(this).getString("location", Const.DEFAULT_LOC);
        if (restoredChecks != null) {
            // The kept checks are handed over before the read, so the panel can map them onto
            // rows.
            files.checked.addAll(restoredChecks);
            restoredChecks = null;
        }
        // A location that fails to read falls back to the default once; the default itself is not
        // retried.
        if (!panels.navigate(1, Uri.parse(location), null) && !location.equals(Const.DEFAULT_LOC)) {
            panels.navigate(1, Uri.parse(Const.DEFAULT_LOC), null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        CommanderAdapter files = panels.getFilePanelAdapter();
        if (files != null && files.getUri() != null) {
            // This is read back by onStart on the next launch when nothing fresher is at hand.
            Utils.getPreferences(this).edit().putString("location", files.getUri().toString()).commit();
        }
        CommanderAdapter meta = panels.getPanelHelper(2).adapter;
        if (meta != null) {
            ((MetadataAdapter) meta).saveState(Utils.getDefaultSharedPreferences(this).edit());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each panel's adapter is released; a panel never read has none.
        for (int i = 0; i < 3; i++) {
            if (panels.getPanelHelper(i).adapter != null) {
                panels.getPanelHelper(i).adapter.prepareToDestroy();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Dialogs.store(outState);
        // Only the file panel's checks are kept across recreation.
        outState.putStringArrayList("checked", panels.getPanelHelper(1).checked);
        CommanderAdapter files = panels.getFilePanelAdapter();
        if (files != null && files.getUri() != null) {
            outState.putString("location", files.getUri().toString());
        }
    }

    /**
     * Back clears the selection first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && Utils.getCount(panels.getMultiple()) > 0) {
            panels.unselectAllItems();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Dialogs dialog(int id) {
        Dialogs d = dialogs.get(id);
        if (d == null) {
            d = new Dialogs(this, id);
            dialogs.put(id, d);
        }
        return d;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return dialog(id).createDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        dialog(id).prepareDialog(id, dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A tree pick that was cancelled or returned no uri is ignored.
        if (requestCode == REQ_SD && resultCode == RESULT_OK && data != null && data.getData() != null) {
            grantSdCard(data.getData());
        } else if (requestCode == REQ_PREFS) {
            // The layout mode is kept as a string preference, so it is parsed to an int here. The
            // metadata panel is then rebuilt and all lists are re-read.
            panels.setLayoutMode(Integer.parseInt(Utils.getDefaultSharedPreferences(this).getString("panels_mode", "0")));
            panels.navigate(2, Uri.parse("metadata:"), null); // the fields chosen in the settings
            panels.refreshLists(null);
        }
    }

    /**
     * Keeps the tree the user granted, when it is the root of the SD card.
     */
    private void grantSdCard(Uri tree) {
        try {
            String root = sdRoot(this);
            String docId = DocumentsContract.getTreeDocumentId(tree);
            // Accepts only a tree at the root of a non-primary volume. A root tree's document id
            // ends with ":", and an id on primary storage starts with "primary".
            if (root == null || docId.startsWith("primary") || !docId.endsWith(":")) {
                showError(getString(R.string.sd_not));
                return;
            }
            // A persistable grant keeps access across restarts; the uri strings are saved below
            // for the same reason.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            secondaryTreeUri = tree.toString();
            secondaryUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId).toString();
            secondaryPath = root;
            // The last app folder found under the card root becomes sdCardPath; if none is found,
            // sdCardPath keeps its old value.
            for (File d : getExternalFilesDirs(null)) {
                if (d != null && d.getPath().startsWith(root + "/")) {
                    sdCardPath = d.getPath(); // the app's own folder on the card, written directly
                }
            }
            SharedPreferences.Editor e = Utils.getDefaultSharedPreferences(this).edit();
            e.putString(STORAGE_KEYS[0], secondaryTreeUri).putString(STORAGE_KEYS[1], secondaryUri)
                    .putString(STORAGE_KEYS[2], secondaryPath).putString(STORAGE_KEYS[3], sdCardPath).commit();
            // The file panel then opens the card root.
            panels.navigate(1, Utils.adjustUri(Uri.fromFile(new File(root))), null);
        } catch (Exception e) {
            Utils.logE("LormeRix", "sd card", e);
            showError(getString(R.string.acc_err));
        }
    }

    public Panels getPanels() {
        return panels;
    }

    public void showMessage(String msg) {
        // A null message shows the generic error text.
        Toast.makeText(this, msg == null ? getString(R.string.error) : msg, Toast.LENGTH_LONG).show();
    }

    public void showInfoDialog(String msg) {
        dialog(Dialogs.INFO_DIALOG).setMessageToBeShown(msg);
        dialog(Dialogs.INFO_DIALOG).showDialog();
    }

    public void dispatchCommand(int id) {
        switch (id) {
        case R.id.selectionview:
            startTool(SelectionTagger.class);
            break;
        case R.id.fasttagger:
            startTool(FastTagger.class);
            break;
        case R.id.viewmetadata:
            startTool(MetadataViewer.class);
            break;
        case R.id.comparemetadata:
            startTool(MetadataCompare.class);
            break;
        case R.id.inspectmetadata:
            startTool(MetadataInspector.class);
            break;
        case R.id.slideshow:
            startTool(Slideshow.class);
            break;
        case R.id.searchmetadata: {
            SearchDialog sd = new SearchDialog(this);
            // Registered with Dialogs so that onEditComplete can route edits back to it.
            Dialogs.setSearchDialog(sd);
            sd.getDialog().show();
            break;
        }
        case R.id.updatecache:
            dialog(Dialogs.UPDATE_DIALOG).showDialog();
            break;
        case R.id.advancedcommands:
            dialog(Dialogs.ADVANCED_DIALOG).showDialog();
            break;
        case R.id.sel_dlg:
            dialog(Dialogs.SELECT_DIALOG).showDialog();
            break;
        case R.id.selectall:
            panels.selectAllItems();
            break;
        case R.id.sizes:
            panels.getFilePanelAdapter().reqItemsSize(panels.getMultiple());
            break;
        case R.id.about:
        // These ids double as dialog ids.
        case R.id.rename:
        case R.id.delete:
        case R.id.create_file:
        case R.id.create_folder:
            dialog(id).showDialog();
            break;
        case R.id.copy:
        case R.id.move: {
            final boolean move = id == R.id.move;
            chooseFolder(move ? R.string.move_to : R.string.copy_to, new SimpleFileDialog.SimpleFileDialogListener() {
                public void onChosenFile(String dir) {
                    // An adapter made for a null scheme is pointed at the chosen folder and used
                    // as the target of the copy or move of the checked items.
                    CommanderAdapter dest = CA.CreateAdapter(null, LormeRix.this);
                    dest.setUri(Uri.fromFile(new File(dir)));
                    panels.getFilePanelAdapter().copyItems(panels.getMultiple(), dest, move);
                }
            });
            break;
        }
        case R.id.send:
        case R.id.openwith:
            send(id == R.id.openwith);
            break;
        case R.id.favadd:
            addFavorite();
            break;
        case R.id.openfavorite:
            openFavorite();
            break;
        case R.id.openfolder:
            chooseFolder(0, new SimpleFileDialog.SimpleFileDialogListener() {
                public void onChosenFile(String dir) {
                    panels.navigate(1, Uri.fromFile(new File(dir)), null);
                }
            });
            break;
        case R.id.gotop:
        case R.id.gobottom: {
            GridView list = panels.getPanelLists().get(panels.getFilePanel());
            Utils.scrollToPosition(list, id == R.id.gotop ? 0 : list.getCount() - 1);
            break;
        }
        case R.id.sdcard:
            // The warning shows before the system tree picker. The picker's answer returns to
            // onActivityResult under REQ_SD.
            showMessage(getString(R.string.sd_warn));
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_SD);
            break;
        case R.id.quickprefs:
            new QuickPrefs(panels.getActionBar().getSubMenuView(), this);
            break;
        case R.id.prefs:
            // On return, onActivityResult re-applies the layout mode and the metadata fields.
            startActivityForResult(new Intent(this, Prefs.class), REQ_PREFS);
            break;
        case R.id.exit:
            finish();
            break;
        }
    }

    /**
     * Starts a tool on the checked images, or on all images of the list when none is checked.
     */
    private void startTool(Class<?> tool) {
        ArrayList<CommanderAdapter.Item> items = panels.getToolItems(true);
        if (items.isEmpty()) {
            showMessage(getString(R.string.nothing_to_open));
            return;
        }
        if (tool == MetadataInspector.class) {
            // The inspector gets path-to-metadata copies through MetadataCache under a fixed key,
            // not through the intent. Each item's origin must be a File for the cast below.
            HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
            for (CommanderAdapter.Item it : items) {
                map.put(((File) it.origin).getAbsolutePath(), new HashMap<String, String>(it.metadata));
            }
            MetadataCache.putObjectInCache(map, "metadatainspectmap");
        }
        startActivity(panels.toolIntent(tool.getSimpleName(), tool, items));
    }

    private void chooseFolder(int title, SimpleFileDialog.SimpleFileDialogListener listener) {
        SimpleFileDialog d = new SimpleFileDialog(this, "FolderChoose", listener);
        if (title != 0) {
            d.setTitleId(title);
        }
        CommanderAdapter files = panels.getFilePanelAdapter();
        d.chooseFile(files != null && files.getUri() != null ? Utils.getRealPath(files.getUri()) : Const.DEFAULT_LOC);
    }

    /**
     * Hands the checked files to another app as content uris of the app's FileProvider.
     */
    private void send(boolean openWith) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        for (File f : panels.getCheckedFiles()) {
            uris.add(Utils.getExternalUri(f));
            String mime = Utils.getMimeByExt(Utils.getFileExt(f.getName()));
            type = type == null || type.equals(mime) ? mime : "*/*";
        }
        // With nothing checked, no chooser is shown.
        if (uris.isEmpty()) {
            return;
        }
        Intent intent;
        if (openWith) {
            intent = new Intent(Intent.ACTION_VIEW);
            // Open with uses only the first file.
            intent.setDataAndType(uris.get(0), type);
        } else if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Lets the receiving app read the content uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(openWith ? R.string.open_with : R.string.send_title)));
    }

    /**
     * The favourite folders, one Favorite string a line under "favorites".
     */
    private ArrayList<Favorite> getFavorites() {
        ArrayList<Favorite> favs = new ArrayList<Favorite>();
        // Empty lines, such as the whole value when nothing is stored yet, are skipped.
        for (String s : Utils.getPreferences(this).getString("favorites", "").split("\n")) {
            if (!s.isEmpty()) {
                favs.add(new Favorite(s));
            }
        }
        return favs;
    }

    private void addFavorite() {
        ArrayList<String> folders = panels.getSelectedFolders();
        if (folders.isEmpty()) {
            return;
        }
        // Only the first selected folder is added.
        String fav = new Favorite(Uri.fromFile(new File(folders.get(0)))).toString();
        String all = Utils.getPreferences(this).getString("favorites", "");
        // Wrapping both sides in newlines matches whole lines only. With all = "a\nb", fav "b" is
        // found in "\na\nb\n", but it would not be found in "a\nbc".
        if (!("\n" + all + "\n").contains("\n" + fav + "\n")) {
            Utils.getPreferences(this).edit().putString("favorites", all.isEmpty() ? fav : all + "\n" + fav).commit();
        }
        // This is shown even when the folder was already a favourite.
        showMessage(getString(R.string.fav_added, folders.get(0)));
    }

    private void openFavorite() {
        final ArrayList<Favorite> favs = getFavorites();
        String[] names = new String[favs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Utils.getRealPath(favs.get(i).getUri());
        }
        new AlertDialog.Builder(this).setTitle(R.string.fav).setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes favs directly, because names was built in the same order.
                panels.navigate(1, favs.get(which).getUri(), null);
            }
        }).setNegativeButton(R.string.dialog_cancel, null).show();
    }

    public int getWidth() {
        return Utils.getDisplaySize(this).x;
    }

    public void setResolution(int resolution) {
        // The conflict answer goes once to the engine that asked; later calls do nothing until
        // another conflict arrives.
        if (waitingEngine != null) {
            waitingEngine.setResolution(resolution);
            waitingEngine = null;
        }
    }

    /**
     * The work goes on without the progress dialog; its report still shows at the end.
     */
    public void addBgNotifId(long taskId) {
    }

    public void stopEngine(long taskId) {
        Engine e = engines.get(taskId);
        if (e != null) {
            e.interrupt();
        }
    }

    public void startEngine(final Engine engine) {
        // A handler on the main looper makes engine messages run on the UI thread.
        engine.setHandler(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                onEngineMessage(engine, m);
            }
        });
        engines.put(engine.getTaskId(), engine);
        Dialogs progress = dialog(Dialogs.PROGRESS_DIALOG);
        progress.showDialog();
        // The progress dialog follows the latest engine, so messages from earlier engines no
        // longer update it.
        progress.setTaskId(engine.getTaskId());
        engine.start();
    }

    private void onEngineMessage(Engine engine, Message m) {
        Dialogs progress = dialog(Dialogs.PROGRESS_DIALOG);
        // Progress and closing apply only when the dialog is showing this engine's task.
        boolean shown = progress.getTaskId() == engine.getTaskId();
        switch (m.what) {
        case Engine.PROGRESS:
            if (shown) {
                progress.setProgress((String) m.obj, m.arg1, m.arg2, m.getData().getInt("speed"));
            }
            break;
        case Engine.FILE_EXISTS:
            // The engine waits until setResolution hands it the user's choice.
            waitingEngine = engine;
            dialog(Dialogs.FILE_EXIST_DIALOG).setMessageToBeShown((String) m.obj);
            dialog(Dialogs.FILE_EXIST_DIALOG).showDialog();
            break;
        case Engine.DONE:
            engines.remove(engine.getTaskId());
            if (shown) {
                progress.cancelDialog();
            }
            if (m.obj != null) {
                showMessage((String) m.obj);
            }
            // arg1 == 1 asks for all lists to be re-read.
            if (m.arg1 == 1) {
                panels.refreshLists(null);
            }
            break;
        }
    }

    public void onEditComplete(int id1, int id2, int id3, int type, String data) {
        // id3 names the owner of the edit: the metadata panel or the search dialog. Any other
        // owner is ignored.
        if (id3 == MenuCallback.ownerMetaPanel) {
            ((MetadataAdapter) panels.getPanelHelper(2).adapter).onEditComplete(id1, id2, id3, type, data);
        } else if (id3 == MenuCallback.ownerSearch && Dialogs.getSearchDialog() != null) {
            Dialogs.getSearchDialog().onEditComplete(id1, id2, id3, type, data);
        }
    }

    /**
     * After the first install: the default metadata fields, shown in the metadata panel.
     */
    public void onExiftoolInstalled() {
        MetadataList.setDefaultMetadata(this);
        // Skipped before onStart has built the metadata panel.
        if (panels.getPanelHelper(2).adapter != null) {
            panels.navigate(2, Uri.parse("metadata:"), null);
            panels.getPanelHelper(2).adapter.readSource(Uri.parse("selections"), null);
        }
    }

    public Context getContext() {
        return this;
    }

    public void showError(String msg) {
        dialog(Dialogs.ALERT_DIALOG).setMessageToBeShown(msg);
        dialog(Dialogs.ALERT_DIALOG).showDialog();
    }

    public void Navigate(Uri uri, String posTo) {
        panels.navigate(panels.getFilePanel(), uri, posTo);
    }

    /**
     * An adapter has read its list: the panel showing it follows.
     */
    public void notifyMe(CommanderAdapter adapter, String posTo) {
        // The adapter is compared by identity, so only the panel holding it refreshes. The action
        // bar is updated only for the file panel.
        for (int i = 0; i < 3; i++) {
            if (panels.getPanelHelper(i).adapter == adapter) {
                panels.getPanelHelper(i).onRead(posTo);
                if (i == panels.getFilePanel()) {
                    panels.updateBar();
                }
            }
        }
    }
}
