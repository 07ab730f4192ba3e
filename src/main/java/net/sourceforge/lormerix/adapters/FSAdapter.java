package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.SparseBooleanArray;

import java.io.File;

/**
 * SKELETON: lists a local folder. Row 0 is the parent link, row i is myFileItems[i-1].
 */
public class FSAdapter extends CommanderAdapterBase {

    public static class FileItem extends CommanderAdapter.Item {
        public FileItem(File f) {
            origin = f;
        }
    }

    protected FileItem[] myFileItems;
    protected String myDirName;
    protected SharedPreferences myPrefs;

    public FSAdapter(Context ctx) {
        super(ctx, 0);
    }

    protected FileItem[] filteredFilesToItems(File[] files) {
        return new FileItem[0];
    }

    public CommanderAdapter.Item createFileItem(File f) {
        return new FileItem(f);
    }

    protected void startThumbnailCreation() {
    }

    public void reSort() {
    }

    protected String[] bitsToNames(SparseBooleanArray cis) {
        return new String[0];
    }

    public Object getItem(int position) {
        return null;
    }

    public String getScheme() {
        return "";
    }

    public Uri getUri() {
        return null;
    }

    public void setUri(Uri uri) {
    }

    public boolean readSource(Uri uri, String posTo) {
        return false;
    }

    public void openItem(int position) {
    }

    public void reqItemsSize(SparseBooleanArray cis) {
    }

    public boolean copyItems(SparseBooleanArray cis, CommanderAdapter to, boolean move) {
        return false;
    }

    public boolean receiveItems(String[] uris, int flags) {
        return false;
    }

    public boolean createFile(String name) {
        return false;
    }

    public void createFolder(String name) {
    }

    public boolean deleteItems(SparseBooleanArray cis) {
        return false;
    }

    public boolean renameItem(int position, String newName, boolean c) {
        return false;
    }

    public String getPrintableName() {
        return "";
    }
}
