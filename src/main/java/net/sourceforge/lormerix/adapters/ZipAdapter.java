/*
 * Presents a zip archive as a read-only folder listing. readSource opens the archive, derives the
 * direct children of curDir from the flat entry names and sorts them into items; rows, item uris
 * and openItem all work from that array plus a parent row at position 0. The open PZipFile, its
 * path and curDir are shared by listing, navigation and getContent. open replaces the archive,
 * closing the old one, whenever a different path is asked for, and every editing request is
 * refused.
 */
package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;

import net.sourceforge.lormerix.PhotoViewer;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.PZipFile;
import net.sourceforge.lormerix.utils.Utils;

/**
 * A zip archive listed as a folder, read-only. Its uri is zip:&lt;archive path&gt;#&lt;entry&gt;,
 * where the entry of a folder ends in "/" and the root has none. Row 0 is the parent link, row
 * i is items[i-1], whose origin is the entry name. It is not an FSAdapter: its items are no
 * files, so they get no metadata, thumbnails or re-sorting.
 */
public class ZipAdapter extends CommanderAdapterBase {

    /**
     * The open archive; null until open runs, and null again after prepareToDestroy.
     */
    private PZipFile zip;
    private String zipPath;
    /**
     * Folder inside the archive, either empty for the root or ending in "/" as setUri keeps it;
     * readSource matches entry names against it as a prefix.
     */
    private String curDir = "";
    /**
     * Children of curDir in display order, without the parent row; null before the first
     * successful read.
     */
    private Item[] items;

    public ZipAdapter(Context ctx) {
        super(ctx, 0);
    }

    @Override
    public String getScheme() {
        return "zip";
    }

    /**
     * Builds a zip uri with zipPath as the path and the entry as the fragment. Uri.encode leaves
     * "/" unescaped but escapes spaces and other reserved characters, and the root (empty entry)
     * gets no fragment at all.
     */
    private Uri entryUri(String entry) {
        Uri.Builder b = new Uri.Builder().scheme("zip").path(zipPath);
        return (entry.isEmpty() ? b : b.encodedFragment(Uri.encode(entry, "/"))).build();
    }

    private void open(String path) throws Exception {
        // Reopens only when no archive is open or the path differs, so repeated reads of one
        // archive reuse the open file; prepareToDestroy closes the previous one first.
        if (zip == null || !path.equals(zipPath)) {
            prepareToDestroy();
            zip = new PZipFile(path);
            zipPath = path;
        }
    }

    public Uri getUri() {
        return zipPath == null ? null : entryUri(curDir);
    }

    public void setUri(Uri uri) {
        zipPath = uri.getPath();
        String f = uri.getFragment();
        // Normalizes the fragment into curDir's form: null or "" means the root, "a/b" becomes
        // "a/b/", and "a/b/" stays as it is.
        curDir = f == null ? "" : f.isEmpty() || f.endsWith("/") ? f : f + "/";
    }

    @Override
    public String toString() {
        return zipPath == null ? "" : entryUri(curDir).toString();
    }

    public String getPrintableName() {
        return zipPath == null ? "" : zipPath + (curDir.isEmpty() ? "" : "/" + curDir);
    }

    /**
     * Lists the entries of the archive folder in uri (or the current one when uri is null).
     */
    public boolean readSource(Uri uri, String posTo) {
        try {
            // A null uri re-reads the archive and folder already set.
            String path = uri == null ? zipPath : uri.getPath();
            open(path);
            if (uri != null) {
                setUri(uri);
            }
            ArrayList<Item> list = new ArrayList<Item>();
            HashSet<String> dirs = new HashSet<String>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                // Skips entries outside curDir, and the entry for curDir itself, whose name equals
                // the prefix.
                if (!name.startsWith(curDir) || name.length() == curDir.length()) {
                    continue;
                }
                String rest = name.substring(curDir.length());
                // A slash in the remainder means the entry lies in a subfolder. With curDir "a/",
                // "a/b/c.jpg" gives the folder row "b" and "a/d.jpg" gives the file row "d.jpg",
                // so folders appear even when the archive has no entry of their own.
                int slash = rest.indexOf('/');
                Item item = new Item();
                item.dir = slash >= 0;
                item.name = item.dir ? rest.substring(0, slash) : rest;
                // Many entries can share one subfolder; only the first of them creates its row.
                if (item.dir && !dirs.add(item.name)) {
                    continue;
                }
                // A folder's origin is rebuilt as curDir plus its name and "/", because the entry
                // that produced it may be a deeper file. A file keeps its full entry name, which
                // getContent later looks up.
                item.origin = item.dir ? curDir + item.name + "/" : name;
                item.size = item.dir ? 0 : e.getSize();
                item.date = new Date(e.getTime());
                item.icon_id = getIconId(item.name, item.dir);
                list.add(item);
            }
            items = list.toArray(new Item[list.size()]);
            Arrays.sort(items, new ItemComparator(0, true));
            notify(posTo);
            super.setCount(items.length);
            return true;
        } catch (Exception e) {
            Utils.logE(TAG, "zip readSource " + uri, e);
            notify(s(R.string.cant_open) + " " + zipPath, -2);
            return false;
        }
    }

    @Override
    public int getCount() {
        // One more than items for the parent row, even when nothing has been read yet.
        return (items == null ? 0 : items.length) + 1;
    }

    public Object getItem(int position) {
        return position == 0 ? getUpItem() : items[position - 1];
    }

    @Override
    public String getItemName(int position, boolean full) {
        return full ? getItemUri(position).toString() : ((Item) getItem(position)).name;
    }

    @Override
    public Uri getItemUri(int position) {
        // Row 0 maps to the current folder's own uri.
        return position == 0 ? getUri() : entryUri((String) items[position - 1].origin);
    }

    /**
     * Row 0 goes up (out of the archive at its root), a folder opens, a photo (or video, audio)
     * opens in the PhotoViewer, which reads it through the zip uri.
     */
    public void openItem(int position) {
        if (position == 0) {
            // At the root, going up leaves the archive for the folder that holds it and passes the
            // archive's file name along.
            if (curDir.isEmpty()) {
                File archive = new File(zipPath);
                commander.Navigate(Utils.adjustUri(Uri.fromFile(archive.getParentFile())), archive.getName());
            } else {
                // Drops the trailing slash and splits at the last remaining one. curDir "a/b/"
                // gives parent entry "a/" and name "b"; curDir "a/" gives slash -1, so the root
                // and name "a".
                String up = curDir.substring(0, curDir.length() - 1);
                int slash = up.lastIndexOf('/');
                commander.Navigate(entryUri(up.substring(0, slash + 1)), up.substring(slash + 1));
            }
            return;
        }
        Item item = items[position - 1];
        String entry = (String) item.origin;
        // Folders navigate within the archive. Files of taggable types open in PhotoViewer with a
        // zip uri and a MIME type taken from their extension; any other file is only reported.
        if (item.dir) {
            commander.Navigate(entryUri(entry), null);
        } else if (Utils.isTaggableType(entry)) {
            Intent intent = new Intent(ctx, PhotoViewer.class);
            intent.setDataAndType(entryUri(entry), Utils.getMimeByExt(Utils.getFileExt(entry)));
            intent.putExtra("net.sourceforge.lormerix.fontsize", font_size);
            ctx.startActivity(intent);
        } else {
            notify(s(R.string.not_supported) + " " + item.name, -2);
        }
    }

    /**
     * The stream of the entry in uri's fragment.
     */
    @Override
    public InputStream getContent(Uri u, long skip) {
        try {
            // Opening the uri's archive also makes it the adapter's archive when the path differs.
            // The fragment comes back decoded, so it matches the entry name kept in origin. A
            // failure is logged and yields null.
            open(u.getPath());
            return zip.getInputStream(zip.getEntry(u.getFragment()));
        } catch (Exception e) {
            Utils.logE(TAG, "getContent " + u, e);
            return null;
        }
    }

    @Override
    public void prepareToDestroy() {
        try {
            if (zip != null) {
                zip.close();
            }
        } catch (Exception e) {
            Utils.logE(TAG, "close " + zipPath, e);
        }
        // Cleared even when close fails, so the next open always creates a fresh PZipFile.
        zip = null;
    }

    /**
     * Size, copy, receive, create, delete and rename requests never touch the archive; each one
     * only calls notErr.
     */
    public void reqItemsSize(SparseBooleanArray cis) {
        notErr();
    }

    public boolean copyItems(SparseBooleanArray cis, CommanderAdapter to, boolean move) {
        return notErr();
    }

    public boolean receiveItems(String[] uris, int flags) {
        return notErr();
    }

    public boolean createFile(String name) {
        return notErr();
    }

    public void createFolder(String name) {
        notErr();
    }

    public boolean deleteItems(SparseBooleanArray cis) {
        return notErr();
    }

    public boolean renameItem(int position, String newName, boolean c) {
        return notErr();
    }
}
