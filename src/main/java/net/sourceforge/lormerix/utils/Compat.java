/*
 * Keeps version-dependent calls in one class; setGravity passes its values straight to
 * Toast.setGravity without checking the version.
 */
package net.sourceforge.lormerix.utils;

import android.widget.Toast;

/**
 * Calls that differ between Android versions.
 */
public class Compat {

    /**
     * Places the toast; the caller shows it. Text toasts ignore the gravity only in apps that
     * target Android 11 or later, and this app targets Android 10, so the plain call serves.
     */
    public static void setGravity(Toast toast, int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }
}
