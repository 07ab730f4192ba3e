/*
 * Finds an application icon inside an APK archive at the path given to the constructor and decodes
 * it into a Drawable. extractIcon opens the archive through PZipFile and probes a fixed list of
 * icon.png resource paths. It returns the first match as a BitmapDrawable, or null when the path
 * is null, nothing matches, or anything throws.
 */
package net.sourceforge.lormerix.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.zip.ZipEntry;

public final class MnfUtils {
    private static final String TAG = "MnfUtils";

    private final String apk_path;

    public MnfUtils(String path) {
        apk_path = path;
    }

    /**
     * Candidates are tried densest first, then the -v4 qualified folders in the same order. The
     * first existing entry wins, so an xxxhdpi icon hides any lower-density copy.
     */
    public final Drawable extractIcon() {
        Drawable icon = null;
        try {
            if (apk_path == null) {
                return null;
            }
            PZipFile zip = new PZipFile(apk_path);
            ZipEntry entry = null;
            entry = zip.getEntry("res/drawable-xxxhdpi/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-xxhdpi/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-xhdpi/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-hdpi/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-mdpi/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-ldpi/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-xxhdpi-v4/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-xhdpi-v4/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-hdpi-v4/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-mdpi-v4/icon.png");
            if (entry == null)
                entry = zip.getEntry("res/drawable-ldpi-v4/icon.png");

            if (entry != null) {
                InputStream str = zip.getInputStream(entry);
                // A null stream from getInputStream leaves icon null, the same result as a missing
                // entry.
                if (str != null)
                    icon = new BitmapDrawable(str);
                else
                    icon = null;
            }
            // Closing the archive also closes the entry's stream.
            zip.close();
        } catch (Throwable e) {
            // Catching Throwable means decoding errors as well as I/O failures end here. They are
            // logged with the archive path and produce a null result.
            Utils.logE(TAG, "Can't get icon for " + apk_path, e);
            icon = null;
        }
        return icon;
    }
}
