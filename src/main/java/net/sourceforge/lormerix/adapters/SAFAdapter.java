package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * SKELETON: folders of the secondary SD card, written through its document tree.
 */
public class SAFAdapter extends FSAdapter {

    public SAFAdapter(Context ctx) {
        super(ctx);
    }

    public ArrayList<FSAdapter.FileItem> getChildren(Uri docUri) {
        return new ArrayList<FSAdapter.FileItem>();
    }

    public static boolean createFolder(Context ctx, String fullPath) {
        return false;
    }

    public static OutputStream getOutputStream(Context ctx, String path) throws Exception {
        return new FileOutputStream(path);
    }
}
