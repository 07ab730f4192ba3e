package net.sourceforge.lormerix;

import android.content.Context;

import java.util.ArrayList;

/**
 * SKELETON: the app's UI colours, kept in the preferences file "Colors".
 */
public class ColorsKeeper {

    public int bgrColor, fgrColor, selColor, sfgColor, curColor, ttlColor, btnColor;
    public ArrayList<FileTypeColor> ftColors = new ArrayList<FileTypeColor>();

    /** The colour of the files whose names match masks. */
    public static class FileTypeColor {
        public String masks = "";
        public int color;
    }

    private final Context ctx;

    public ColorsKeeper(Context ctx) {
        this.ctx = ctx;
    }

    public void restore() {
    }

    public void store() {
    }

    public void restoreTypeColors() {
    }

    public void storeTypeColors() {
    }

    public void storeTheme(String theme) {
    }

    public void setDarkColors() {
    }

    public void setLightColors() {
    }

    public int getColor(String prefKey) {
        return 0;
    }

    public void setColor(String prefKey, int color) {
    }
}
