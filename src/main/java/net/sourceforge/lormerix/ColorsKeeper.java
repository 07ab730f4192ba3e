/*
 * Holds the seven UI colours in an array indexed like KEYS and mirrors them into public fields
 * through sync(). It also holds a list of mask-to-colour pairs for file types. The constructor
 * fills the colours from resource defaults and loads the type list, but reads the seven stored
 * colours only when restore() is called. store() and storeTypeColors() write both back to the same
 * preferences file. Every setter changes the array and then calls sync(), so the fields always
 * follow the array.
 */
package net.sourceforge.lormerix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import net.sourceforge.lormerix.utils.Utils;

/**
 * The app's UI colours, kept in the preferences file "Colors" under the keys of their colour
 * pickers in Prefs, and the text colours of the file types.
 */
public class ColorsKeeper {

    /**
     * Mirrors of colors[] in KEYS order. store() writes the array, not these fields, so a value
     * assigned straight to a field is not saved and is overwritten by the next sync().
     */
    public int bgrColor, fgrColor, selColor, sfgColor, curColor, ttlColor, btnColor;
    public ArrayList<FileTypeColor> ftColors = new ArrayList<FileTypeColor>();

    /** The colour of the files whose names match masks (";"-separated, as "*.jpg;*.png"). */
    public static class FileTypeColor {
        public String masks;
        public int color;

        public FileTypeColor(String masks, int color) {
            this.masks = masks;
            this.color = color;
        }
    }

    private static final String[] KEYS = { "bgr_color_picker", "fgr_color_picker", "sel_color_picker",
            "sfg_color_picker", "cur_color_picker", "ttl_color_picker", "btn_color_picker" };
    /**
     * Resource ids parallel to KEYS; the sfg entry reuses the foreground default.
     */
    private static final int[] DEFAULTS = { R.color.bgr_def, R.color.fgr_def, R.color.sel_def,
            R.color.fgr_def, R.color.cur_def, R.color.ttl_def, R.color.btn_def };
    /**
     * Built-in type masks. Entry i pairs with TYPE_COLORS[i] and is used when the stored list has
     * no value for that index.
     */
    private static final String[] TYPE_MASKS = { "*.jpg;*.jpeg;*.png;*.gif;*.webp;*.heic;*.tif;*.tiff",
            "*.dng;*.nef;*.cr2;*.arw;*.orf;*.raf;*.rw2;*.pef", "*.mp4;*.mov;*.3gp;*.mkv;*.avi",
            "*.mp3;*.m4a;*.ogg;*.wav;*.flac", "*.txt;*.xml;*.csv", "*.zip" };
    private static final int[] TYPE_COLORS = { R.color.fg1_def, R.color.fg2_def, R.color.fg3_def,
            R.color.fg4_def, R.color.fg5_def, R.color.fg6_def };

    private final Context ctx;
    /**
     * The working colour values, in the same order as KEYS.
     */
    private final int[] colors = new int[KEYS.length];

    public ColorsKeeper(Context ctx) {
        this.ctx = ctx;
        for (int i = 0; i < KEYS.length; i++) {
            colors[i] = ctx.getResources().getColor(DEFAULTS[i]);
        }
        // The fields must mirror the defaults before anything reads them; the stored UI colours
        // are not loaded here.
        sync();
        restoreTypeColors();
    }

    private SharedPreferences prefs() {
        return Utils.getSharedPreferences(ctx, Prefs.COLORS_PREFS);
    }

    private void sync() {
        bgrColor = colors[0];
        fgrColor = colors[1];
        selColor = colors[2];
        sfgColor = colors[3];
        curColor = colors[4];
        ttlColor = colors[5];
        btnColor = colors[6];
    }

    public void restore() {
        SharedPreferences p = prefs();
        for (int i = 0; i < KEYS.length; i++) {
            // A key that was never stored keeps its current value, so the defaults, or a theme set
            // earlier, survive.
            colors[i] = p.getInt(KEYS[i], colors[i]);
        }
        sync();
    }

    public void store() {
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < KEYS.length; i++) {
            e.putInt(KEYS[i], colors[i]);
        }
        // commit() writes synchronously, so the values are on disk before this returns.
        e.commit();
    }

    public void restoreTypeColors() {
        SharedPreferences p = prefs();
        ftColors.clear();
        // With no stored count, the six built-in types are used. For example, a stored count of 8
        // reads indexes 0 to 7; indexes 6 and 7 fall back to an empty mask and the foreground
        // default colour if their keys are missing.
        int n = p.getInt("types", TYPE_MASKS.length);
        for (int i = 0; i < n; i++) {
            boolean def = i < TYPE_MASKS.length;
            ftColors.add(new FileTypeColor(p.getString("type_masks" + i, def ? TYPE_MASKS[i] : ""),
                    p.getInt("type_color" + i, ctx.getResources().getColor(def ? TYPE_COLORS[i] : R.color.fgr_def))));
        }
    }

    public void storeTypeColors() {
        SharedPreferences.Editor e = prefs().edit();
        // The count bounds the reads in restoreTypeColors, so entries left over from a longer
        // earlier list are ignored.
        e.putInt("types", ftColors.size());
        for (int i = 0; i < ftColors.size(); i++) {
            e.putString("type_masks" + i, ftColors.get(i).masks);
            e.putInt("type_color" + i, ftColors.get(i).color);
        }
        e.commit();
    }

    public void storeTheme(String theme) {
        Utils.getDefaultSharedPreferences(ctx).edit().putString("theme", theme).commit();
    }

    public void setDarkColors() {
        setColors(R.color.bgr_def, R.color.fgr_def, R.color.sel_def, R.color.ttl_def, R.color.btn_def);
    }

    public void setLightColors() {
        setColors(R.color.white, R.color.black, R.color.lightGray, R.color.lightGray, R.color.btn_odf);
    }

    private void setColors(int bgr, int fgr, int sel, int ttl, int btn) {
        // Index 3 (sfg) takes the same id as the foreground, and the cursor colour is the same in
        // both themes.
        int[] ids = { bgr, fgr, sel, fgr, R.color.cur_def, ttl, btn };
        for (int i = 0; i < ids.length; i++) {
            colors[i] = ctx.getResources().getColor(ids[i]);
        }
        sync();
    }

    public int getColor(String prefKey) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(prefKey)) {
                return colors[i];
            }
        }
        // A key not in KEYS gives 0.
        return 0;
    }

    /**
     * An unknown key changes nothing; the fields are still re-synced.
     */
    public void setColor(String prefKey, int color) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(prefKey)) {
                colors[i] = color;
            }
        }
        sync();
    }
}
