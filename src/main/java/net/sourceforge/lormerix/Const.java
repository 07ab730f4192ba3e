/*
 * Gathers app-wide constants: storage folders derived from the external storage root, preference
 * key prefixes, bundled tool revisions and archive names, and flags for the running Android SDK
 * level. All static values are computed once when the class is first loaded, so the storage paths
 * and SDK flags reflect the device state at that moment.
 */
package net.sourceforge.lormerix;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Const {

    // file location
    public static final String DEFAULT_LOC = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String USE_ABBR = "use_abbreviations";
    /**
     * Not final, so it can be reassigned at run time; by default it is the hidden .LormeRix folder
     * directly under DEFAULT_LOC.
     */
    public static File FPT_FOLDER = new File(DEFAULT_LOC, ".LormeRix");
    /**
     * Resolves to <external storage>/<Downloads>/.LormeRix, a folder separate from
     * FPT_FOLDER.
     */
    public static File FPT_DOWNLOAD_FOLDER = new File(DEFAULT_LOC + "/" + Environment.DIRECTORY_DOWNLOADS, ".LormeRix");

    public static final Boolean DEBUGGING = false;

    // shared preferences
    public static final String slidePrefix = "Slideshow.";
    /**
     * Each prefix is prepended to a key name, e.g. labelPrefix plus "Title" yields "Label.Title",
     * so related keys share a common start.
     */
    public static final String labelPrefix = "Label.";
    public static final String metaPrefix = "Metadata.";
    public static final String hierPrefix = "hierkey.";
    public static final String abbrPrefix = "Abbreviation.";

    // resource revisions
    public static final String EXIFTOOL_REVISION = "12.00";
    public static final String DCRAW_REVISION = "9.28";
    public static final String PERL_REVISION = "5.28.1";
    public static final String FPT_REVISION = "3.0";

    public static final String EXIFTOOL_ZIP_NAME = "exiftool.zip";
    /**
     * The suffixes separate variants of the same archive, a 16 or 21 number plus x86 or 64-bit
     * markers; nothing here chooses between them.
     */
    public static final String DCRAW_ZIP_NAME16 = "dcraw16.zip";
    public static final String DCRAW_ZIP_NAME16x86 = "dcraw16_x86.zip";
    public static final String DCRAW_ZIP_NAME21_64 = "dcraw21_64.zip";
    public static final String DCRAW_ZIP_NAME21x86_64 = "dcraw21_x86_64.zip";
    public static final String PERL_ZIP_NAME16 = "perl16.zip";
    public static final String PERL_ZIP_NAME16x86 = "perl16_x86.zip";
    public static final String PERL_ZIP_NAME21_64 = "perl21_64.zip";
    public static final String PERL_ZIP_NAME21x86_64 = "perl21_x86_64.zip";
    /**
     * The 16 runtime names carry no "16" in the file name, unlike the dcraw and perl archives
     * above.
     */
    public static final String PERL_RUNTIME_ZIP_NAME16 = "perlrt.zip";
    public static final String PERL_RUNTIME_ZIP_NAME16x86 = "perlrt_x86.zip";
    public static final String PERL_RUNTIME_ZIP_NAME21_64 = "perlrt_64.zip";
    public static final String PERL_RUNTIME_ZIP_NAME21_x86_64 = "perlrt_x86_64.zip";
    public static final String FPT_PACKAGE = "net.sourceforge.lormerix";
    public static final String SEARCHFOLDER = "search";
    public static final String SELECTIONFOLDER = "selectionfolder";

    // android version shortcuts
    public static final boolean android4_2 = android.os.Build.VERSION.SDK_INT >= 17;
    /**
     * Each flag compares SDK_INT with an API level, e.g. a device on API 28 gets android9 true but
     * android10 and android11 false.
     */
    public static final boolean android4_4 = android.os.Build.VERSION.SDK_INT >= 19;
    public static final boolean android5 = android.os.Build.VERSION.SDK_INT >= 21;
    public static final boolean android6 = android.os.Build.VERSION.SDK_INT >= 23;
    public static final boolean android7 = android.os.Build.VERSION.SDK_INT >= 24;
    public static final boolean android8 = android.os.Build.VERSION.SDK_INT >= 26;
    public static final boolean android9 = android.os.Build.VERSION.SDK_INT >= 28;
    public static final boolean android10 = android.os.Build.VERSION.SDK_INT >= 29;
    public static final boolean android11 = android.os.Build.VERSION.SDK_INT >= 30;

}
