/*
 * Defines the contract each panel adapter fulfils, together with Item, the row record the adapters
 * build and the panels read back by position. A panel points an adapter at a location with
 * readSource, which may also take a key word instead of a path. It then asks for names, uris and
 * content by row position. Operations on several rows take the list's SparseBooleanArray of
 * checked positions.
 */
package net.sourceforge.lormerix.adapters;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseBooleanArray;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.lormerix.Commander;

/**
 * What a panel asks of the adapter that lists its location (home, folder, archive, metadata,
 * search results, selection).
 */
public interface CommanderAdapter {

    /**
     * Capabilities reported by hasFeature; the shared base reports only SORTING.
     */
    enum Feature {
        SORTING, SEND, LOCAL, RENAME, DELETE, COPY, MOVE, SIZE, CREATE
    }

    /**
     * One row. File rows keep their java.io.File in origin.
     */
    public static class Item {
        public String name = "";
        public String attr = "";
        /** Drawable id of the row icon, -1 for none. */
        public int icon_id = -1;
        /**
         * The row views start thumbnail work only when this is a java.io.File.
         */
        public Object origin;
        /** Foreground colour of the row, 0 for none. */
        public int colorCache = 0;
        /**
         * True for folders and the parent link; the panels open these on tap instead of checking
         * them.
         */
        public boolean dir;
        public long size;
        /**
         * The epoch until the adapter sets a real date.
         */
        public Date date = new Date(0);
        /** Sort key when the list is sorted by a metadata value. */
        public String metaVal = "";
        public boolean need_thumb;
        /**
         * Set to stop the row view from asking for a thumbnail again; need_thumb is the matching
         * request flag.
         */
        public boolean no_thumb;
        /** Upper-case tag names to values. */
        public Map<String, String> metadata = new HashMap<String, String>();
        private Drawable thumbNail;

        public Item() {
        }

        public boolean hasThumbNail() {
            return thumbNail != null;
        }

        public void setThumbNail(Drawable d) {
            thumbNail = d;
        }

        public Drawable getThumbNail() {
            return thumbNail;
        }

        /**
         * The value of tag, matched upper case, or "" when there is none.
         */
        public String getTagValue(String tag) {
            // A null map or a null tag gives "" instead of an exception.
            if (metadata == null || tag == null) {
                return "";
            }
            // Matching is case-insensitive only because both the stored keys and the query are
            // upper case.
            String value = metadata.get(tag.toUpperCase());
            return value == null ? "" : value;
        }
    }

    void Init(Commander c);

    int setMode(int mask, int mode);

    boolean hasFeature(Feature feature);

    String getScheme();

    Uri getUri();

    void setUri(Uri uri);

    /**
     * The metadata adapter is also given the plain words "selections" or "files" as a uri.
     */
    boolean readSource(Uri uri, String posTo);

    void openItem(int position);

    String getItemName(int position, boolean full);

    Uri getItemUri(int position);

    boolean selectableItem(int position);

    void reqItemsSize(SparseBooleanArray cis);

    /**
     * cis holds the source rows; move selects moving instead of copying to the target adapter.
     */
    boolean copyItems(SparseBooleanArray cis, CommanderAdapter to, boolean move);

    /**
     * flags: 1 moves, 0 copies.
     */
    boolean receiveItems(String[] uris, int flags);

    boolean createFile(String name);

    void createFolder(String name);

    boolean deleteItems(SparseBooleanArray cis);

    /**
     * The panels treat true as success and then move the row's check to the new path.
     */
    boolean renameItem(int position, String newName, boolean c);

    InputStream getContent(Uri u, long skip);

    InputStream getContent(Uri u);

    OutputStream saveContent(Uri u);

    void closeStream(Closeable s);

    EngineList.IReceiver getReceiver();

    void prepareToDestroy();

    String getPrintableName();
}
