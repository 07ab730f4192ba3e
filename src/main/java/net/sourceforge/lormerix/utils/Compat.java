package net.sourceforge.lormerix.utils;

import android.widget.Toast;

/**
 * SKELETON: calls that differ between Android versions.
 */
public class Compat {

    public static void setGravity(Toast toast, int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }
}
