/*
 * Builds the settings screen from a preference resource and sends each click either to a
 * sub-screen, a list filled at click time or a colour picker whose result comes back through
 * colorChanged. Colours live in a ColorsKeeper that is reloaded in onStart and written back in
 * onPause. onPause also compares the metadata and label sets with a snapshot taken in onCreate and
 * clears the metadata cache when new names appear. The options menu backs up and restores the raw
 * shared-preference XML files as a zip, and imports or exports selected groups as a sorted
 * properties XML file. The import and export dialogs share the myCheckboxValues list with the
 * importer.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.sourceforge.lormerix.adapters.SAFAdapter;
import net.sourceforge.lormerix.utils.SimpleFileDialog;
import net.sourceforge.lormerix.utils.SlideshowOptions;
import net.sourceforge.lormerix.utils.Utils;

public class Prefs extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, RGBPickerDialog.ResultSink {
    /**
     * Keys used both as preference keys on this screen and as the shared-preference names or key
     * prefixes that the import and export code reads and writes.
     */
    public static final String LABELS_PREFS = "Labels";
    public static final String COLORS_PREFS = "Colors";
    public static final String THEME_PREF = "theme";
    public static final String SORTING_PREFS = "sortingscreen";
    public static final String ABBREVIATIONS_PREFS = "Abbreviations";
    public static final String SLIDESHOW_PREFS = "Slideshow";
    public static final String METADATA_PREFS = "Metadata";
    public static final String HIERKEYS_PREFS = "Hierkeys";
    public static final String KEYWORDS_PREFS = "Keywords";

    private static final String TAG = "LormeRix.Prefs";
    /**
     * The shared-preference XML files, by file name, that savePrefs zips and restPrefs writes
     * back; a file not listed here is neither backed up nor restored.
     */
    private static final String[] prefFileNames = {"net.sourceforge.lormerix_preferences.xml",
            "LormeRix.xml", "Colors.xml", "MetadataViewer.xml", "PhotoViewer.xml", "TextEditor.xml"};
    /**
     * Key of the last clicked preference, kept until the picker dialog calls colorChanged so the
     * colour is stored under the right key; colorChanged clears it, so a second callback is
     * ignored.
     */
    private String pref_key = null;
    private ColorsKeeper colorsKeeper;
    private SimpleFileDialog fileOpenDialog = null;
    private SimpleFileDialog fileSaveDialog = null;
    /**
     * Snapshot of the metadata and label strings taken in onCreate, used by metadataChange to see
     * whether the user added names while on this screen.
     */
    private String initialMetadata = null;
    private String initialLabels = null;
    /**
     * One flag per import group, in the order importSettings adds them: 0 abbreviations, 1
     * metadata, 2 slideshow, 3 labels. It is handed to the open dialog, and importer reads it by
     * these indexes.
     */
    ArrayList<Boolean> myCheckboxValues = new ArrayList<Boolean>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature must be requested before super.onCreate and before any content is
            // added. The action bar styling sits in its own try so that a missing action bar only
            // skips the styling.
            if (getWindow().requestFeature(Window.FEATURE_ACTION_BAR)) {

                try {
                    getActionBar().setDisplayShowHomeEnabled(true);
                    getActionBar().setLogo(R.drawable.icon);
                    getActionBar().setDisplayUseLogoEnabled(true);
                    getActionBar().setBackgroundDrawable(new ColorDrawable(0xFF000000));
                } catch (Exception e) {
                }
            }

            getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));

            // The language is switched before super.onCreate and the resource inflation, so titles
            // and summaries load in the chosen locale.
            Utils.changeLanguage(this);
            super.onCreate(savedInstanceState);
            // Created after super.onCreate because it takes this activity as its context; onStart,
            // onPause and the click and change handlers all use it.
            colorsKeeper = new ColorsKeeper(this);
            addPreferencesFromResource(R.xml.prefs);

            // Each colour entry is only looked up and wired if it exists in the inflated resource.
            // A missing key is skipped and no exception is thrown.
            Preference pKey = findPreference("bgr_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }
            pKey = findPreference("fgr_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }
            pKey = findPreference("sel_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }
            pKey = findPreference("sfg_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }
            pKey = findPreference("cur_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }
            pKey = findPreference("ttl_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }
            pKey = findPreference("btn_color_picker");
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            pKey = findPreference(ABBREVIATIONS_PREFS);
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            pKey = findPreference(METADATA_PREFS);
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            pKey = findPreference(HIERKEYS_PREFS);
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            pKey = findPreference(LABELS_PREFS);
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            // The keyword-files entry gets a click listener only when the Const.android6 flag is
            // set. Without it, a click falls through onPreferenceClick's other branches.
            if (Const.android6) {
                pKey = findPreference(KEYWORDS_PREFS);
                if (pKey != null) {
                    pKey.setOnPreferenceClickListener(this);
                }
            }

            pKey = findPreference(SLIDESHOW_PREFS);
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            pKey = findPreference(SORTING_PREFS);
            if (pKey != null) {
                pKey.setOnPreferenceClickListener(this);
            }

            // The theme entry gets a change listener rather than a click listener, so
            // onPreferenceChange can swap the colour set before the new value is saved.
            pKey = findPreference(THEME_PREF);
            if (pKey != null) {
                pKey.setOnPreferenceChangeListener(this);
            }

            SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
            initialMetadata = prefs.getString(Prefs.METADATA_PREFS, "");
            initialLabels = prefs.getString(Prefs.LABELS_PREFS, "");
        } catch (Exception e) {
            Utils.logE(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads colours each time the screen becomes visible, so values changed by a restore or
        // on another screen show up here.
        colorsKeeper.restore();
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            // Writes colours back whenever the screen leaves the foreground, so picks made in this
            // session are kept even if the activity is never destroyed.
            colorsKeeper.store();

            if (metadataChange())
                MetadataCache.invalidateCache();

        } catch (Exception e) {
            Utils.logE(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any import or export dialog still open so it does not outlive the activity.
        if (fileOpenDialog != null)
            fileOpenDialog.dismissDialogs();
        if (fileSaveDialog != null)
            fileSaveDialog.dismissDialogs();
    }

    /**
     * Returns true only when the current metadata and label lists contain a name, compared
     * case-insensitively, that neither list held in onCreate. Removing or reordering names alone
     * returns false. Example: start with {Date}; if the user adds Title, then {DATE, TITLE} is not
     * contained in {DATE} and the result is true.
     */
    private boolean metadataChange() {
        ArrayList<String> m_metadataList = MetadataList.getMetadataList(initialMetadata);
        ArrayList<String> l_metadataList = MetadataList.getMetadataList(initialLabels);
        HashSet<String> allMetadata = new HashSet<String>();
        for (String m : m_metadataList)
            allMetadata.add(m.toUpperCase());
        for (String l : l_metadataList)
            allMetadata.add(l.toUpperCase());

        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        String metadata = prefs.getString(Prefs.METADATA_PREFS, "");
        String labels = prefs.getString(Prefs.LABELS_PREFS, "");
        ArrayList<String> mList = MetadataList.getMetadataList(metadata);
        ArrayList<String> lList = MetadataList.getMetadataList(labels);
        HashSet<String> metadataSet = new HashSet<String>();
        for (String m : mList)
            metadataSet.add(m.toUpperCase());
        for (String l : lList)
            metadataSet.add(l.toUpperCase());

        return !allMetadata.containsAll(metadataSet);
    }

    public boolean onPreferenceClick(Preference preference) {
        try {
            // Stored in the field, not a local, because the RGB picker reports its result later
            // through colorChanged, which needs to know which colour was clicked.
            pref_key = preference.getKey();
            if (Prefs.ABBREVIATIONS_PREFS.equals(pref_key)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(this, AbbreviationPrefs.class);
                startActivity(i);
            } else if (Prefs.METADATA_PREFS.equals(pref_key)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(this, MetadataPrefs.class);
                startActivity(i);
            } else if (Prefs.HIERKEYS_PREFS.equals(pref_key)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(this, HierKeysPrefs.class);
                startActivity(i);
            } else if (Prefs.LABELS_PREFS.equals(pref_key)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(this, LabelPrefs.class);
                startActivity(i);
            } else if (Prefs.KEYWORDS_PREFS.equals(pref_key)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(this, KeywordFilesPrefs.class);
                startActivity(i);
            } else if (Prefs.SLIDESHOW_PREFS.equals(pref_key)) {
                // Fills the slideshow metadata list only when its screen is opened. Each
                // configured metadata record supplies its first EXIF tag, which serves as both
                // display text and stored value. The list is built fresh on every click, so it
                // reflects the current metadata settings.
                MetadataList ml = new MetadataList();
                SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
                ml.load(prefs, Prefs.METADATA_PREFS, this);
                ArrayList<String> filtered = new ArrayList<String>();
                for (int i = 0; i < ml.size(); i++)
                    filtered.add(ml.get(i).getFirstExifTag());

                CharSequence[] entries = filtered.toArray(new CharSequence[filtered
                        .size()]);
                ListPreference ms = (ListPreference) findPreference("Slideshow.metadata");
                ms.setEntries(entries);
                ms.setEntryValues(entries);
                String current = prefs.getString("Slideshow.metadata",
                        "Iptc:Caption-Abstract");
                // Uses the saved value, or Iptc:Caption-Abstract when none is saved, as the list's
                // default.
                ms.setDefaultValue(current);
            } else if (Prefs.SORTING_PREFS.equals(pref_key)) {
                setMetadataSortingList();
            } else if ("fgr_color_picker".equals(pref_key)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(this, FileTypes.class);
                startActivity(i);
            } else
                (new RGBPickerDialog(this, this, colorsKeeper.getColor(pref_key),
                        getDefaultColor(pref_key, true))).show();

        } catch (Exception e) {
            Utils.logE(TAG, e.getMessage(), e);
            // Returning false tells the preference framework the click was not handled.
            return false;
        }
        return true;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Preference pKey = findPreference(THEME_PREF);
        if (null != pKey && pKey == preference) {
            // Only "d" and "l" swap the colour set; any other value keeps the current colours. In
            // every case the colours, type colours and theme value are stored before returning
            // true, so the framework also saves the new value.
            String val = (String) newValue;

            if (val.equals("d")) {
                colorsKeeper.setDarkColors();
            } else if (val.equals("l")) {
                colorsKeeper.setLightColors();
            }
            colorsKeeper.store();
            colorsKeeper.storeTypeColors();
            colorsKeeper.storeTheme(val);
        }
        return true;
    }

    /**
     * Called by RGBPickerDialog when the user accepts a colour. It only updates the keeper; the
     * value reaches storage in onPause.
     */
    public void colorChanged(int color) {
        if (pref_key != null) {
            colorsKeeper.setColor(pref_key, color);
            pref_key = null;
        }
    }

    public int getDefaultColor(String specifier, boolean forReset) {
        return getDefaultColor(this, specifier, forReset);
    }

    /**
     * The order of checks sets the result. The cursor key returns its default only when forReset
     * is true, and 0 otherwise. The button key returns its default in both cases. Any other key
     * returns 0 when forReset is true. Without forReset, the per-key default is returned, and the
     * selected-foreground key shares the foreground default. Example: ("bgr_color_picker", true)
     * returns 0, while ("bgr_color_picker", false) returns the bgr_def colour.
     */
    public static int getDefaultColor(Context context, String specifier,
                                      boolean forReset) {
        Resources r = context.getResources();

        if (specifier.equals("cur_color_picker"))
            return forReset ? r.getColor(R.color.cur_def) : 0;

        if (specifier.equals("btn_color_picker"))
            return r.getColor(R.color.btn_def);

        if (forReset)
            return 0;

        if (specifier.equals("bgr_color_picker"))
            return r.getColor(R.color.bgr_def);

        if (specifier.equals("sel_color_picker"))
            return r.getColor(R.color.sel_def);

        if (specifier.equals("sfg_color_picker"))
            return r.getColor(R.color.fgr_def);

        if (specifier.equals("ttl_color_picker"))
            return r.getColor(R.color.ttl_def);

        if (specifier.equals("fgr_color_picker"))
            return r.getColor(R.color.fgr_def);

        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            Utils.changeLanguage(this);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.pref_menu, menu);

            // The log-saving item stays in the menu only when Const.DEBUGGING is set.
            if (!Const.DEBUGGING) {
                MenuItem item = menu.findItem(R.id.save_log);
                item.setVisible(false);
            }

            return true;
        } catch (Throwable th) {
            Utils.logE(TAG, th.getMessage(), th);
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        try {
            File folder;
            // When the Const.android11 flag is set, the zip and log files go to the download
            // folder; otherwise they go to the app's own folder. prefsDir is the shared_prefs
            // directory under the package's data directory, where the raw preference XML files
            // live.
            if (Const.android11)
                folder = Const.FPT_DOWNLOAD_FOLDER;
            else
                folder = Const.FPT_FOLDER;

            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File prefsDir = new File(ai.dataDir, "shared_prefs");
            File file = new File(folder, "settings.zip");
            switch (item.getItemId()) {
                case R.id.save_prefs: {
                    // The folder is created before writing because FileOutputStream does not
                    // create missing parent directories.
                    if (!folder.exists())
                        folder.mkdirs();
                    savePrefs(prefsDir, file);
                    break;
                }
                case R.id.rest_prefs: {
                    restPrefs(file, prefsDir);
                    // Restoring replaces the preference files on disk, so colours are reloaded
                    // right away to match the restored Colors file.
                    colorsKeeper.restore();
                    break;
                }
                case R.id.import_settings:
                    importSettings();
                    break;
                case R.id.export_settings:
                    exportSettings();
                    break;
                case R.id.save_log: {
                    if (!folder.exists())
                        folder.mkdirs();
                    final String f_save_dir = folder.getAbsolutePath();
                    final Prefs ctx = this;
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            String logFile = f_save_dir + "/logcat.txt";
                            Process p;
                            try {
                                // logcat -d dumps the current buffer and exits, -v time adds
                                // timestamps, -f writes to the file and *:V includes every tag at
                                // every level. A zero exit code from waitFor shows the saved
                                // message; any other code shows the failure message.
                                p = Runtime
                                        .getRuntime()
                                        .exec("logcat -d -v time -f " + logFile + " *:V\n");

                                if (p.waitFor() == 0)
                                    Toast.makeText(ctx, ctx.getString(R.string.saved, logFile),
                                            Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(ctx, ctx.getString(R.string.fail),
                                            Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Utils.logE(TAG, logFile, e);
                            }
                        }

                    });
                    thread.run();
                    break;
                }
            }
        } catch (Exception e) {
            Utils.logE(TAG, e.getMessage(), e);
        }
        return true;
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the file chooser for .xml files with four import options, all checked by default. The
     * checkbox list is replaced each time, so importer reads the flags from the most recent
     * dialog. The chosen path goes to importer.
     */
    private void importSettings() { // custom dialog
        fileOpenDialog = new SimpleFileDialog(this, "FileOpen", new SimpleFileDialog.SimpleFileDialogListener() {
            public void onChosenFile(String choosenFile) {
                importer(choosenFile);
            }
        });
        fileOpenDialog.setTitleId(R.string.ie_ititle);
        fileOpenDialog.setFontSize(14);
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".xml");
        extensions.add(".XML");
        fileOpenDialog.setFileExtensions(extensions);
        fileOpenDialog.setOptionsTitleId(R.string.ie_ibutton);

        ArrayList<String> metadatalist = new ArrayList<String>();
        myCheckboxValues = new ArrayList<Boolean>();

        metadatalist.add(getString(R.string.s_abbreviations));
        myCheckboxValues.add(true);

        metadatalist.add(getString(R.string.s_metadata));
        myCheckboxValues.add(true);

        metadatalist.add(getString(R.string.s_slideshow));
        myCheckboxValues.add(true);

        metadatalist.add(getString(R.string.s_labels));
        myCheckboxValues.add(true);

        fileOpenDialog.setOpenOptions(metadatalist, myCheckboxValues);
        fileOpenDialog.chooseFile();
    }

    /**
     * Opens a save chooser limited to .xml names; the chosen path goes to exporter, which adds the
     * extension if needed.
     */
    private void exportSettings() { // custom dialog
        fileSaveDialog = new SimpleFileDialog(this, "FileSave", new SimpleFileDialog.SimpleFileDialogListener() {
            public void onChosenFile(String choosenFile) {
                exporter(choosenFile);
            }
        });
        fileSaveDialog.setTitleId(R.string.ie_etitle);
        fileSaveDialog.setFontSize(14);
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".xml");
        extensions.add(".XML");
        fileSaveDialog.setFileExtensions(extensions);
        fileSaveDialog.chooseFile();
    }

    private void savePrefs(File prefsDir, File file) {
        try {
            // Any older backup is deleted so the zip holds only this run's files.
            if (file.exists())
                file.delete();
            ZipOutputStream output = new ZipOutputStream(new FileOutputStream(file));
            InputStream is = null;
            for (int i = 0; i < prefFileNames.length; i++) {
                is = null;
                // A preference file that does not exist yet makes the constructor throw. The
                // exception is swallowed, is stays null, and that name is left out of the zip.
                try {
                    is = new FileInputStream(new File(prefsDir, prefFileNames[i]));
                } catch (Exception e) {
                }
                if (is != null) {
                    output.putNextEntry(new ZipEntry(prefFileNames[i]));
                    Utils.copyBytes(is, output);
                    is.close();
                    output.closeEntry();
                }
            }
            output.close();
            showMessage(getString(R.string.prefs_saved));
        } catch (Throwable t) {
            Utils.logE(TAG, t.getMessage(), t);
        }
    }

    private void restPrefs(File file, File prefsDir) {
        // Only entries whose names are in prefFileNames are copied back, each overwriting the file
        // of the same name in prefsDir. Missing entries leave the current file as it is, and other
        // entries in the zip are ignored.
        try (ZipFile zipFile = new ZipFile(file)) {
            for (int i = 0; i < prefFileNames.length; i++) {
                ZipEntry entry = zipFile.getEntry(prefFileNames[i]);
                if (entry != null) {
                    InputStream input = zipFile.getInputStream(entry);
                    OutputStream output = new FileOutputStream(new File(prefsDir, prefFileNames[i]));
                    Utils.copyBytes(input, output);
                    input.close();
                    output.close();
                }
            }
            showMessage(getString(R.string.prefs_restr));
        } catch (Throwable t) {
            Utils.logE(TAG, t.getMessage(), t);
        }
    }

    /**
     * Reads a properties XML file and, for each checked group, rewrites the matching preferences.
     * Keys are visited in collator order because SortedProperties is used. A failure shows the
     * error and keeps whatever was committed before it.
     */
    public void importer(String choosenFile) {
        Properties properties = new SortedProperties();
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        try (FileInputStream fis = new FileInputStream(choosenFile)) {
            properties.loadFromXML(fis);

            if (myCheckboxValues.get(0)) {
                // Remove all associations first:
                Map<String, ?> all = prefs.getAll();
                for (String key : all.keySet()) {
                    if (key.startsWith("Abbreviation."))
                        editor.remove(key);
                }
                editor.commit();
                // Set new associations:
                Enumeration<Object> e = properties.keys();
                while (e.hasMoreElements()) {
                    String word = (String) e.nextElement();
                    if (word.startsWith("Abbreviation.")) {
                        String value = properties.getProperty(word, "");
                        editor.putString(word, value);
                    }
                }
                editor.commit();
            }
            // Metadata records are gathered even when the metadata group is unchecked, because the
            // label import below looks up tags by metadata name.
            MetadataList allMetadata = new MetadataList();
            Enumeration<Object> e;
            e = properties.keys();
            while (e.hasMoreElements()) {
                String word = (String) e.nextElement();
                // This matches keys written by exporter, such as 3000000.Metadata.Date. The 17
                // characters cut off are the seven-digit counter, its dot and "Metadata.", which
                // leaves Date. Only the part before the first | becomes the tag list.
                if (word.matches("^\\d+\\." + Prefs.METADATA_PREFS + "\\..*")) {
                    String name = word.substring(17);
                    if (!name.isEmpty()) {
                        String tmpMetadata = properties.getProperty(word, "");

                        String[] mdArray = tmpMetadata.split("\\|");
                        String exifTags = mdArray.length > 0 ? mdArray[0] : "";
                        String commonsAttr = mdArray.length > 1 ? mdArray[1] : "";

                        MetadataRecord rec = new MetadataRecord(name, exifTags, "v");
                        allMetadata.add(rec);
                    }
                }
                // Also accepts keys without a number prefix, such as Metadata.Date, where cutting
                // the 9 characters of "Metadata." leaves the name.
                if (word.startsWith(Prefs.METADATA_PREFS + ".")) {
                    String name = word.substring(9);
                    if (!name.isEmpty()) {
                        String tmpMetadata = properties.getProperty(word, "");

                        String[] mdArray = tmpMetadata.split("\\|");
                        String exifTags = mdArray.length > 0 ? mdArray[0] : "";
                        String commonsAttr = mdArray.length > 1 ? mdArray[1] : "";

                        MetadataRecord rec = new MetadataRecord(name, exifTags, "v");
                        allMetadata.add(rec);
                    }
                }
            }

            if (myCheckboxValues.get(1)) {
                allMetadata.store(editor, Prefs.METADATA_PREFS);
                editor.commit();

                // Hierarchical keywords are imported as part of the metadata group. Each
                // hierkey.<name> key becomes a record stored under HierKeywords, replacing that
                // list.
                MetadataList hierwords = new MetadataList();
                e = properties.keys();
                while (e.hasMoreElements()) {
                    String word = (String) e.nextElement();
                    if (word.startsWith("hierkey.")) {
                        String name = word.substring(8);
                        if (!name.isEmpty()) {
                            String vals = properties.getProperty(word, "");
                            MetadataRecord rec = new MetadataRecord(name, vals, "v");
                            hierwords.add(rec);
                        }
                    }
                }
                hierwords.store(editor, "HierKeywords");
                editor.commit();
            }

            // Slideshow keys are copied as strings with their full key. Existing slideshow keys
            // that the file lacks are kept.
            if (myCheckboxValues.get(2)) {
                e = properties.keys();
                while (e.hasMoreElements()) {
                    String word = (String) e.nextElement();
                    if (word.startsWith("Slideshow.")) {
                        String value = properties.getProperty(word, "");
                        editor.putString(word, value);
                    }
                }
                editor.commit();
            }

            if (myCheckboxValues.get(3)) {
                MetadataList labels = new MetadataList();
                e = properties.keys();
                while (e.hasMoreElements()) {
                    String word = (String) e.nextElement();
                    // A Label.N key holds the label name, and MLabel.N, when present, holds its
                    // tag. Without MLabel.N the tags come from the imported metadata record of the
                    // same name. If no such record exists, the label is dropped.
                    if (word.startsWith("Label.")) {
                        String name = properties.getProperty(word, "");
                        String tags = properties.getProperty("M" + word, null);
                        MetadataRecord rec;
                        if (tags != null) {
                            rec = new MetadataRecord(name, tags, "v");
                            labels.add(rec);
                        } else {
                            Iterator<MetadataRecord> ml = allMetadata
                                    .iterator();
                            while (ml.hasNext()) {
                                MetadataRecord entry = ml.next();
                                if (entry.getName().equals(name)) {
                                    String meta = entry.getExifTagList();
                                    rec = new MetadataRecord(name, meta, "v");
                                    labels.add(rec);
                                    break;
                                }
                            }
                        }
                    }
                }
                labels.store(editor, Prefs.LABELS_PREFS);
                editor.commit();
            }

        } catch (OutOfMemoryError e) {
            showMessage(getString(R.string.ie_error)
                    + ". " + getString(R.string.too_big_file) + ". "
                    + e.getMessage());
            Utils.logE(TAG, getString(R.string.ie_error), e);
        } catch (Exception e) {
            showMessage(getString(R.string.ie_error) + ". "
                    + e.getMessage());
            Utils.logE(TAG, getString(R.string.ie_error), e);
        }
    }

    /**
     * Properties whose keys() and keySet() return the keys sorted by a Collator for the default
     * locale, so the import loops visit keys in that order. The keys must be strings for the
     * collator to compare them.
     */
    static class SortedProperties extends Properties {
        //Overrides
        public synchronized Enumeration<Object> keys() {
            return Collections.enumeration(keySet());
        }

        @SuppressWarnings("unchecked")
        public Set keySet() {
            // Builds a new sorted set on each call, so changes to the returned set do not change
            // the properties.
            TreeSet result = new TreeSet(Collator.getInstance());
            Enumeration<Object> keys = super.keys();
            while (keys.hasMoreElements()) {
                result.add(keys.nextElement());
            }
            return result;
        }
    }

    /**
     * Writes abbreviations, numbered metadata, hierarchical keywords, slideshow options and labels
     * into one properties XML file in the layout that importer reads. The file is opened through
     * SAFAdapter.
     */
    public void exporter(String choosenFile) {
        if (!choosenFile.toLowerCase().endsWith(".xml"))
            choosenFile += ".xml";
        Properties properties = new SortedProperties();
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith("Abbreviation.")) {
                String value = prefs.getString(key, "");
                properties.setProperty(key, value);
            }
        }
        // Metadata keys get the prefix 3000000 plus the list index, for example
        // 3000000.Metadata.Date and 3000001.Metadata.Title. This keeps names unique and gives them
        // equal-length numbers in list order, and importer's substring(17) relies on this layout.
        // A trailing | ends the tag part.
        long counter = 3000000;
        MetadataList ml = new MetadataList();
        ml.load(prefs, Prefs.METADATA_PREFS, this);
        for (int i = 0; i < ml.size(); i++) {
            MetadataRecord entry = ml.get(i);
            String tmpEntry = entry.getExifTagList() + "|";
            properties
                    .setProperty(
                            counter + i + "." + Prefs.METADATA_PREFS + "." + entry.getName(), tmpEntry);
        }
        // hierwords
        MetadataList hierwords = new MetadataList();
        hierwords.load(prefs, "HierKeywords", this);
        for (int i = 0; i < hierwords.size(); i++) {
            MetadataRecord rec = hierwords.get(i);
            String vals = rec.getExifTagList();
            properties.setProperty("hierkey." + rec.getName(), vals);
        }
        // slideshow parameters
        SlideshowOptions opts = SlideshowOptions
                .getPreferences(this);
        properties.setProperty("Slideshow.size", opts.mySlideshowSize + "");
        properties.setProperty("Slideshow.time", opts.mySlideshowTime + "");
        properties.setProperty("Slideshow.metadata", opts.mySlideshowMetadata);
        properties.setProperty("Slideshow.location", opts.mySlideshowLocation);
        properties
                .setProperty("Slideshow.overlaid", opts.mySlideshowOverlay + "");
        properties.setProperty("Slideshow.auto", opts.mySlideshowAuto + "");
        properties.setProperty("Slideshow.fontsize", opts.mySlideshowFontSize
                + "");
        // labels
        ml = new MetadataList();
        ml.load(prefs, Prefs.LABELS_PREFS, this);
        // Labels are numbered from 100. Each gets a name key Label.N and a tag key MLabel.N, which
        // importer pairs by prepending M.
        int n = 100;
        for (Iterator<MetadataRecord> iterator = ml.iterator(); iterator
                .hasNext(); n++) {
            MetadataRecord entry = iterator.next();
            properties.setProperty("Label." + n, entry.getName());
            properties.setProperty("MLabel." + n, entry.getFirstExifTag());
        }
        try (OutputStream fos = SAFAdapter.getOutputStream(this, choosenFile)) {
            properties.storeToXML(fos, "LormeRix Settings");
        } catch (Exception e) {
            showMessage(getString(R.string.ie_error) + ". " + e.getMessage());
            Utils.logE(TAG, getString(R.string.ie_error), e);
        }
    }

    /**
     * Fills the sort list each time its screen is opened, showing names and storing tags, so
     * metadata or labels added since then appear.
     */
    private void setMetadataSortingList() {
        ArrayList<String> metadataNames = new ArrayList<String>();
        ArrayList<String> metadataTags = new ArrayList<String>();
        getMetadataSortingList(metadataNames, metadataTags, this);
        CharSequence[] entryNames = metadataNames
                .toArray(new CharSequence[metadataNames.size()]);
        CharSequence[] entryValues = metadataTags
                .toArray(new CharSequence[metadataTags.size()]);
        ListPreference ls = (ListPreference) findPreference("sorting");
        ls.setEntries(entryNames);
        ls.setEntryValues(entryValues);
    }

    /**
     * Appends to the caller's two lists in parallel, keeping them index-aligned: first the
     * built-in sort entries, then every metadata name and tag, then each label whose tag is not
     * already present. Example: a label tagged Iptc:Keywords is skipped if a metadata record
     * already has that tag.
     */
    public static void getMetadataSortingList(ArrayList<String> metadataNames,
                                              ArrayList<String> metadataTags, Activity cont) {
        String[] tmpNames = cont.getResources().getStringArray(R.array.sorting);
        String[] tmpTags = cont.getResources().getStringArray(R.array.sorting_vals);
        metadataNames.addAll(Arrays.asList(tmpNames));
        metadataTags.addAll(Arrays.asList(tmpTags));
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(cont);
        String metadata = prefs.getString(Prefs.METADATA_PREFS, "");
        String labels = prefs.getString(Prefs.LABELS_PREFS, "");
        ArrayList<String> mNames = MetadataList.getMetadataNameList(metadata);
        ArrayList<String> mTags = MetadataList.getMetadataList(metadata);
        ArrayList<String> lNames = MetadataList.getMetadataNameList(labels);
        ArrayList<String> lTags = MetadataList.getMetadataList(labels);
        metadataNames.addAll(mNames);
        metadataTags.addAll(mTags);
        for (int i = 0; i < lTags.size(); i++) {
            String tmpTag = lTags.get(i);
            if (!metadataTags.contains(tmpTag)) {
                metadataNames.add(lNames.get(i));
                metadataTags.add(tmpTag);
            }
        }
    }
}
