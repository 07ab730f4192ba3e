package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.Engine;
import net.sourceforge.lormerix.adapters.ThumbnailsThread;
import net.sourceforge.lormerix.utils.SimpleEditDialog;

/**
 * SKELETON: the main activity (launcher). It holds the panels and runs every command.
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

    public Panels panels;
    public long metadataReaderStartTime;

    public static boolean secondarySdExists() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    public Panels getPanels() {
        return panels;
    }

    public void showMessage(String msg) {
    }

    public void showInfoDialog(String msg) {
    }

    public void dispatchCommand(int id) {
    }

    public int getWidth() {
        return 0;
    }

    public void setResolution(int resolution) {
    }

    public void addBgNotifId(long taskId) {
    }

    public void stopEngine(long taskId) {
    }

    public void onEditComplete(int id1, int id2, int id3, int type, String data) {
    }

    public void onExiftoolInstalled() {
    }

    public Context getContext() {
        return this;
    }

    public void showError(String msg) {
    }

    public void Navigate(Uri uri, String posTo) {
    }

    public void notifyMe(CommanderAdapter adapter, String posTo) {
    }

    public void startEngine(Engine engine) {
    }
}
