package net.sourceforge.lormerix.adapters;

import android.content.Context;

/**
 * SKELETON: a zip archive listed as a folder, read-only.
 */
public class ZipAdapter extends FSAdapter {

    public ZipAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public String getScheme() {
        return "zip";
    }
}
