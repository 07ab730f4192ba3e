/*
 * Lists secondary SD card folders through the document provider, since plain File listing of the
 * card is replaced here. Everything else is inherited from FSAdapter. The static helpers are the
 * write path for the whole package, FSAdapter and its engines included. Each helper tests onCard
 * and uses java.io for other paths. Card paths go through DocumentsContract, with document uris
 * from Utils.adjustUri.
 */
package net.sourceforge.lormerix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Folders of the secondary SD card, listed and written through its document tree. Items still
 * keep the real path as a File. The static helpers write anywhere: paths under
 * LormeRix.secondaryPath through DocumentsContract, others through java.io.
 */
public class SAFAdapter extends FSAdapter {

    public SAFAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * The children of a document folder of the card; empty when it can't be listed.
     */
    public ArrayList<FSAdapter.FileItem> getChildren(Uri docUri) {
        ArrayList<FSAdapter.FileItem> list = new ArrayList<FSAdapter.FileItem>();
        try {
            // Builds the child-documents query from the tree document. The four columns are then
            // read by index, in projection order.
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(docUri,
                    DocumentsContract.getDocumentId(docUri));
            String parent = Utils.getRealPath(docUri);
            Cursor c = ctx.getContentResolver().query(children, new String[] { Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED }, null, null, null);
            while (c.moveToNext()) {
                // The display name is joined to the real parent path, so items work with the
                // File-based code of FSAdapter.
                FSAdapter.FileItem item = new FSAdapter.FileItem(new File(parent, c.getString(0)));
                // Only the directory mime type marks a folder.
                item.dir = Document.MIME_TYPE_DIR.equals(c.getString(1));
                item.size = c.getLong(2);
                item.date = new Date(c.getLong(3));
                item.icon_id = getIconId(item.name, item.dir);
                list.add(item);
            }
            c.close();
        } catch (Exception e) {
            // Any failure, such as a null cursor, is logged, and the items collected so far are
            // returned.
            Utils.logE(TAG, "getChildren " + docUri, e);
        }
        return list;
    }

    @Override
    protected ArrayList<FSAdapter.FileItem> listItems(File dir) {
        // A card folder always yields a list, never null, so readSource does not report it as
        // unopenable.
        if (!onCard(dir)) {
            return super.listItems(dir);
        }
        return getChildren(docUri(dir));
    }

    @Override
    public String getScheme() {
        return "content";
    }

    @Override
    public Uri getUri() {
        // Gives the card document uri rather than a file uri, matching the "content" scheme.
        return myDirName == null ? null : docUri(new File(myDirName));
    }

    static boolean onCard(File f) {
        String sdp = LormeRix.secondaryPath;
        // An empty secondaryPath means no card; otherwise it is a plain prefix match on the
        // absolute path.
        return !sdp.isEmpty() && f.getAbsolutePath().startsWith(sdp);
    }

    private static Uri docUri(File f) {
        return Utils.adjustUri(Uri.fromFile(f));
    }

    public static boolean createFolder(Context ctx, String fullPath) {
        File f = new File(fullPath);
        if (!onCard(f)) {
            // Off the card this makes one level only and fails when the folder exists.
            return f.mkdir();
        }
        return createDocument(ctx, f, Document.MIME_TYPE_DIR) != null;
    }

    private static Uri createDocument(Context ctx, File f, String mime) {
        try {
            // Creates the document inside the parent folder's document; returns null on any
            // failure.
            return DocumentsContract.createDocument(ctx.getContentResolver(), docUri(f.getParentFile()), mime, f.getName());
        } catch (Exception e) {
            Utils.logE(TAG, "createDocument " + f, e);
            return null;
        }
    }

    /**
     * A write stream for path, a new file made when it is missing.
     */
    public static OutputStream getOutputStream(Context ctx, String path) throws Exception {
        File f = new File(path);
        if (!onCard(f)) {
            return new FileOutputStream(path);
        }
        ContentResolver resolver = ctx.getContentResolver();
        // An existing card file is opened by its document uri; a missing one is created with a
        // mime type from its extension.
        Uri doc = f.exists() ? docUri(f) : createDocument(ctx, f, Utils.getMimeByExt(Utils.getFileExt(path)));
        return resolver.openOutputStream(doc);
    }

    static boolean makeFile(Context ctx, File f) {
        try {
            // Both branches return false when the file already exists.
            return onCard(f) ? !f.exists() && createDocument(ctx, f, Utils.getMimeByExt(Utils.getFileExt(f.getName()))) != null
                    : f.createNewFile();
        } catch (Exception e) {
            Utils.logE(TAG, "makeFile " + f, e);
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with its contents.
     */
    static boolean deleteFile(Context ctx, File f) {
        if (!onCard(f)) {
            // Off the card, folders are removed with their contents through Utils.deleteDir.
            return Utils.deleteDir(f);
        }
        try {
            return DocumentsContract.deleteDocument(ctx.getContentResolver(), docUri(f));
        } catch (Exception e) {
            Utils.logE(TAG, "deleteFile " + f, e);
            return false;
        }
    }

    /**
     * Renames or moves f to to. On the card only a rename within the folder is done here.
     */
    static boolean renameFile(Context ctx, File f, File to) {
        // java.io is used only when both paths are off the card.
        if (!onCard(f) && !onCard(to)) {
            return f.renameTo(to);
        }
        try {
            // Only a same-folder rename succeeds here. A move between folders, or between the card
            // and other storage, returns false, so CopyEngine falls back to copy and delete.
            return f.getParent().equals(to.getParent())
                    && DocumentsContract.renameDocument(ctx.getContentResolver(), docUri(f), to.getName()) != null;
        } catch (Exception e) {
            Utils.logE(TAG, "renameFile " + f, e);
            return false;
        }
    }
}
