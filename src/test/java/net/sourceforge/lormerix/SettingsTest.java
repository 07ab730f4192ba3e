/*
 * Checks the settings as a user reaches them from the main screen: quick settings, the settings
 * screen with its options menu, and its list screens, each followed back to its effect on the main
 * screen, the stored preferences or written files. setUp builds three photos with different
 * keywords, captions and cities, then starts the app and keeps its default preferences. The
 * helpers act on whatever screen is on top: menu clicks an options entry, row finds and scrolls to
 * a list row, and typeInto, tick and drag change it. fileRow and indexOf find views and spinner
 * entries for the assertions.
 */
package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.lormerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings: quick settings, the settings screen with its menu, and its list screens, as a
 * new user reaches them from the main screen (App, Settings, All settings).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    /**
     * prefs is read from the main activity's default preferences, so tests can set values before
     * opening a screen and check them afterwards.
     */
    private File photos;
    private Host host;
    private LormeRix main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        // beach.jpg holds a keyword, a caption and a city, dune.jpg a hierarchical keyword and a
        // city, and harbour.jpg no metadata.
        Host.photo(photos, "beach.jpg", "-Iptc:Keywords=sea", "-Iptc:Caption-Abstract=sunny", "-Xmp:City=Nice");
        Host.photo(photos, "dune.jpg", "-Iptc:Keywords=animals|cat", "-Xmp:City=Oslo");
        Host.photo(photos, "harbour.jpg");
        host = new Host(photos);
        main = host.start();
        prefs = Utils.getDefaultSharedPreferences(main);
    }

    private void openSettings() {
        host.tap("App");
        host.tap("Settings");
        host.tap("All settings");
    }

    /** The options menu of the screen on top, by an entry's title. */
    private void menu(String title) {
        Menu m = new RoboMenu(host.activity());
        host.activity().onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            if (title.equals(String.valueOf(m.getItem(i).getTitle())) && m.getItem(i).isVisible()) {
                shadowOf(host.activity()).clickMenuItem(m.getItem(i).getItemId());
                host.settle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    /** The row of the list screen on top whose name is name (or the row at a position), scrolled to. */
    private View row(Object nameOrPosition) {
        ListView l = (ListView) host.activity().findViewById(android.R.id.list);
        ListAdapter a = l.getAdapter();
        int pos = -1;
        for (int i = 0; i < a.getCount() && pos < 0; i++) {
            if (nameOrPosition.equals(i) || nameOrPosition.equals(((MetadataRecord) a.getItem(i)).getName())) {
                pos = i;
            }
        }
        assertTrue(nameOrPosition + " is not in the list", pos >= 0);
        // Rows at or past the last visible position are scrolled to as well, since that row may be
        // only partly shown.
        if (pos < l.getFirstVisiblePosition() || pos >= l.getLastVisiblePosition()) {
            l.setSelection(pos);
            host.settle();
        }
        // Child views are indexed from the first visible row, so the position is shifted by it.
        return l.getChildAt(pos - l.getFirstVisiblePosition());
    }

    /** Types into one of a row's fields (md_prompt or md_tag). */
    private void typeInto(View row, int field, String text) {
        row.findViewById(field).requestFocus();
        host.type(text);
    }

    private void tick(View row) {
        row.findViewById(R.id.md_selector).performClick();
        host.settle();
    }

    /** Drags a row by its grabber onto another row. */
    private void drag(View row, View onto) {
        int[] from = new int[2], to = new int[2];
        View grabber = row.findViewById(R.id.grabber);
        grabber.getLocationInWindow(from);
        onto.getLocationInWindow(to);
        float x = from[0] + grabber.getWidth() / 2f, y = from[1] + grabber.getHeight() / 2f;
        float toY = to[1] + onto.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        Activity a = host.activity();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, x, toY, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, toY, 0));
        host.settle();
    }

    /**
     * Only rows drawn on screen are searched. The name is matched as a prefix because a row's text
     * can carry a " | label" after it. The name TextView is returned, not the whole row.
     */
    private View fileRow(String name) {
        AbsListView l = (AbsListView) main.findViewById(R.id.file_list);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = (TextView) l.getChildAt(i).findViewById(R.id.fld_name);
            if (t.getText().toString().startsWith(name)) {
                return t;
            }
        }
        throw new AssertionError(name + " is not on the screen");
    }

    @Test
    public void quickSettingsLabelsAndSortingRedrawTheList() {
        host.tap("App");
        host.tap("Settings");
        host.tap("Labels");
        host.tap("Caption-Abstract");
        host.tap("OK");
        // Labels are stored as "label ,tag ," pairs.
        assertEquals("Caption-Abstract ,Iptc:Caption-Abstract ,", prefs.getString("Labels", ""));
        // beach.jpg now shows its caption after its name, and dune.jpg has none to show.
        assertTrue(host.screen(), host.screen().contains("\nbeach.jpg | sunny\ndune.jpg\n"));
        host.tap("App");
        host.tap("Settings");
        host.tap("Labels");
        ListView ticks = ((AlertDialog) host.dialog()).getListView();
        assertEquals("Caption-Abstract", ticks.getItemAtPosition(0));
        assertTrue(ticks.isItemChecked(0));
        host.tap("Copyright");
        host.back();
        assertEquals("Caption-Abstract ,Iptc:Caption-Abstract ,", prefs.getString("Labels", ""));
        host.tap("App");
        host.tap("Settings");
        host.tap("Sort by");
        host.tap("Name");
        host.tap("App");
        host.tap("Settings");
        host.tap("Sort descending");
        List<String> names = host.rows(false);
        // Only the last three rows are checked; they are the photos, and the rows before them are
        // not checked.
        assertEquals(Arrays.asList("harbour.jpg", "dune.jpg", "beach.jpg"), names.subList(names.size() - 3, names.size()));
        host.tap("App");
        host.tap("Settings");
        host.tap("Sort ascending");
        names = host.rows(false);
        assertEquals(Arrays.asList("beach.jpg", "dune.jpg", "harbour.jpg"), names.subList(names.size() - 3, names.size()));
    }

    @Test
    public void coloursAndThemePickedInSettingsShowOnTheMainScreen() throws Exception {
        assertEquals(main.getResources().getColor(R.color.fg1_def), ((TextView) fileRow("beach.jpg")).getCurrentTextColor());
        // A folder named like an archive and a file with an unknown extension, so both type
        // colours can be seen in the list.
        new File(photos, "trips.zip").mkdir();
        new File(photos, "notes.dat").createNewFile();
        openSettings();
        host.tap("Colours");
        host.tap("Background");
        SeekBar[] rgb = { (SeekBar) host.window().findViewById(R.id.r_seek), (SeekBar) host.window().findViewById(R.id.g_seek),
                (SeekBar) host.window().findViewById(R.id.b_seek) };
        // The background becomes rgb(200, 10, 20), which the check on the list background expects.
        rgb[0].setProgress(200);
        rgb[1].setProgress(10);
        rgb[2].setProgress(20);
        host.tap("OK");
        host.tap("File types");
        host.tap("Colour");
        ((SeekBar) host.window().findViewById(R.id.g_seek)).setProgress(255);
        host.tap("OK");
        ViewGroup types = (ViewGroup) host.activity().findViewById(R.id.types_container);
        // The second file type's colour button; red 255 and green 0 with blue left alone give the
        // beach.jpg colour checked below.
        types.getChildAt(1).findViewById(R.id.b).performClick();
        host.settle();
        ((SeekBar) host.window().findViewById(R.id.r_seek)).setProgress(255);
        ((SeekBar) host.window().findViewById(R.id.g_seek)).setProgress(0);
        host.tap("OK");
        host.tap("Add a file type");
        // The new type is the container's last child, and the *.dat pattern is typed into it.
        typeInto(types.getChildAt(types.getChildCount() - 1), R.id.t, "*.dat");
        host.back();
        host.back();
        host.back();
        View list = main.findViewById(R.id.file_list);
        assertEquals(Color.rgb(200, 10, 20), ((ColorDrawable) list.getBackground()).getColor());
        // The blue channel is still the default's, since only red and green were moved.
        assertEquals(Color.rgb(255, 0, Color.blue(main.getResources().getColor(R.color.fg1_def))),
                ((TextView) fileRow("beach.jpg")).getCurrentTextColor());
        // The added *.dat type shows notes.dat in the fgr_def colour.
        assertEquals(main.getResources().getColor(R.color.fgr_def), ((TextView) fileRow("notes.dat")).getCurrentTextColor());
        // trips.zip's green channel is the 255 set after tapping Colour.
        assertEquals(255, Color.green(((TextView) fileRow("trips.zip")).getCurrentTextColor()));
        openSettings();
        host.tap("Theme");
        host.tap("Light");
        host.back();
        // The Light theme overrides the picked colours: white background, black text.
        assertEquals(Color.WHITE, ((ColorDrawable) list.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) fileRow("trips.zip")).getCurrentTextColor());
    }

    @Test
    public void slideshowAndSortingScreensOfferTheMetadataFields() {
        openSettings();
        host.tap("Slideshow");
        host.tap("Caption tag");
        // The caption tag list offers the metadata tags in this order.
        assertTrue(host.screen(), host.screen().contains("\nIptc:Keywords\nIptc:Caption-Abstract\nIptc:CopyrightNotice\n"));
        host.tap("Iptc:Keywords");
        assertEquals("Iptc:Keywords", prefs.getString("Slideshow.metadata", ""));
        host.back();
        host.tap("Sorting");
        host.tap("Sorting");
        host.tap("Caption-Abstract");
        assertEquals("Iptc:Caption-Abstract", prefs.getString("sorting", ""));
    }

    @Test
    public void anAbbreviationSavedInSettingsIsExpandedInACaptionWhileTheBoxIsTicked() throws Exception {
        openSettings();
        host.tap("Abbreviations");
        // The first row is filled and ticked; the second row is filled but left unticked.
        typeInto(row(1), R.id.md_prompt, "hw");
        typeInto(row(1), R.id.md_tag, "hello world");
        tick(row(1));
        typeInto(row(2), R.id.md_prompt, "xx");
        typeInto(row(2), R.id.md_tag, "not kept");
        host.back();
        host.back();
        assertEquals("hello world", prefs.getString("Abbreviation.hw", null));
        // Only the ticked row is saved, so xx is not stored.
        assertNull(prefs.getString("Abbreviation.xx", null));
        host.tap("harbour.jpg");
        host.edit("Caption-Abstract", "HW and xx\nby train");
        host.tap("Change");
        // The upper-case HW is still expanded, xx is left as typed, and the line break becomes a
        // space.
        assertEquals("hello world and xx by train", host.exif("harbour.jpg", "Iptc:Caption-Abstract"));
        // Unticks the box, so hw below is written as typed.
        host.tap("Use abbreviations");
        host.edit("Caption-Abstract", "back from hw");
        host.tap("Change");
        assertEquals("back from hw", host.exif("harbour.jpg", "Iptc:Caption-Abstract"));
    }

    @Test
    public void settingsExportedThenImportedBringBackADeletedAbbreviation() throws Exception {
        prefs.edit().putString("Abbreviation.hw", "hello world").commit();
        openSettings();
        menu("Export settings");
        host.type("mine");
        host.tap("OK");
        String xml = new String(Files.readAllBytes(new File(photos, "mine.xml").toPath()), "UTF-8");
        // The export is an XML properties file with one entry per preference key.
        assertTrue(xml, xml.contains("<entry key=\"Abbreviation.hw\">hello world</entry>"));
        host.tap("Abbreviations");
        // Ticking the existing hw row removes that abbreviation.
        tick(row("hw"));
        host.back();
        assertNull(prefs.getString("Abbreviation.hw", null));
        menu("Import settings");
        host.tap("mine.xml");
        host.tap("Options");
        // Toggling Abbreviations in the import options leaves them out, so hw stays deleted after
        // this import.
        host.tap("Abbreviations");
        host.tap("OK");
        host.tap("OK");
        assertNull(prefs.getString("Abbreviation.hw", null));
        menu("Import settings");
        host.tap("mine.xml");
        // A plain import brings back every preference, hw among them.
        host.tap("OK");
        host.tap("Abbreviations");
        assertTrue(host.screen(), host.screen().contains("\nhw\nhello world\n"));
        host.back();
        // Content that is not XML must make the import fail with a toast and not change the
        // settings.
        Files.write(new File(photos, "bad.xml").toPath(), "not xml".getBytes());
        menu("Import settings");
        host.tap("bad.xml");
        host.tap("OK");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Import or export failed. "));
    }

    @Test
    public void aFolderMadeWhileExportingTakesTheExportUnderTheNameTyped() throws Exception {
        openSettings();
        menu("Export settings");
        host.type("mine");
        host.tap("Create folder");
        // The create-folder dialog's OK stays disabled until a folder name is typed.
        assertFalse(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // no folder name yet
        host.tap("Cancel");
        // The export dialog's OK is enabled again after Cancel because "mine" is still typed.
        assertTrue(host.dialog().findViewById(R.id.okbutton).isEnabled());
        host.tap("Create folder");
        host.type("saves");
        host.tap("OK");
        host.tap("OK");
        // The export lands inside the folder just made, under the name typed first.
        assertTrue(new File(photos, "saves/mine.xml").isFile());
    }

    @Test
    public void settingsBackedUpAreRestored() {
        prefs.edit().putString("Abbreviation.hw", "hello world").commit();
        openSettings();
        menu("Back up settings");
        assertEquals("Settings backed up to settings.zip", ShadowToast.getTextOfLatestToast());
        // The backup is written to settings.zip in Const.FPT_DOWNLOAD_FOLDER.
        assertTrue(new File(Const.FPT_DOWNLOAD_FOLDER, "settings.zip").isFile());
        prefs.edit().remove("Abbreviation.hw").commit();
        menu("Restore settings");
        assertEquals("Settings restored from settings.zip", ShadowToast.getTextOfLatestToast());
        // The value is read again through Utils, so the restored preferences are what the app sees
        // now.
        assertEquals("hello world", Utils.getDefaultSharedPreferences(main).getString("Abbreviation.hw", null));
    }

    @Test
    public void metadataFieldsAddedDroppedAndReorderedInSettingsShowInThePanel() throws Exception {
        openSettings();
        host.tap("Metadata");
        tick(row("City"));
        tick(row("Copyright"));
        drag(row("City"), row(0));
        host.back();
        host.back();
        assertEquals("City ,Xmp:City ,Keywords (; separated) ,Iptc:Keywords ,Caption-Abstract ,Iptc:Caption-Abstract ,"
                + "Image Size ,Composite:ImageSize ,DateTimeOriginal ,MWG:DateTimeOriginal ,", prefs.getString("Metadata", ""));
        host.tap("beach.jpg");
        assertEquals("Nice", host.field("City").getText().toString());
        String screen = host.screen();
        assertTrue(screen, screen.contains("Use abbreviations\nCity\nNice\nKeywords (; separated)\n"));
        assertFalse(screen, screen.contains("Copyright"));
    }

    @Test
    public void aLabelChosenInSettingsShowsInTheFileList() {
        openSettings();
        host.tap("Labels");
        tick(row("City"));
        host.back();
        host.back();
        assertEquals("City ,Xmp:City ,", prefs.getString("Labels", ""));
        assertTrue(host.screen(), host.screen().contains("\nbeach.jpg | Nice\ndune.jpg | Oslo\nharbour.jpg\n"));
    }

    @Test
    public void aHierarchicalTagSetInSettingsFillsItsFlatTag() throws Exception {
        openSettings();
        host.tap("Metadata");
        tick(row("Hierarchical Keywords"));
        host.back();
        host.tap("Hierarchical keywords");
        // The second row's prompt opens the dialog with two spinners, the hierarchical tag and its
        // flat tag.
        row(1).findViewById(R.id.md_prompt).performClick();
        host.settle();
        Spinner hier = (Spinner) host.window().findViewById(R.id.hkeyspinner);
        Spinner flat = (Spinner) host.window().findViewById(R.id.flatspinner);
        hier.setSelection(indexOf(hier, "Xmp:Xmp-LR:HierarchicalSubject"));
        flat.setSelection(indexOf(flat, "Iptc:Keywords"));
        host.settle();
        host.tap("OK");
        host.back();
        host.back();
        assertEquals("Xmp:Xmp-LR:HierarchicalSubject ,Iptc:Keywords ,", prefs.getString("HierKeywords", ""));
        host.tap("beach.jpg");
        host.edit("Hierarchical Keywords", "places|Paris; places|Zürich");
        host.tap("Change");
        assertEquals("places|Paris; places|Zürich", host.exif("beach.jpg", "Xmp-lr:HierarchicalSubject"));
        // The flat tag gets every part of the hierarchical values, with places written only once.
        assertEquals("places; Paris; Zürich", host.exif("beach.jpg", "Iptc:Keywords"));
    }

    /**
     * Returns the first position whose entry equals item and throws AssertionError if there is
     * none.
     */
    private static int indexOf(Spinner s, String item) {
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " is not in the spinner");
    }

    @Test
    public void aKeywordFileChosenInSettingsFillsTheKeywordTree() throws Exception {
        File words = new File(photos, "words.txt");
        // cat is indented under animals; places is another top-level line.
        Files.write(words.toPath(), "animals\n cat\nplaces\n".getBytes());
        openSettings();
        host.tap("Keywords");
        row(1).findViewById(R.id.md_prompt).performClick();
        host.settle();
        host.tap("words.txt");
        host.tap("OK");
        host.back();
        host.back();
        // The stored value pairs a label with the keyword file's path.
        assertEquals("1words.txt ," + words.getPath() + " ,", prefs.getString("Keywords", ""));
        host.tap("beach.jpg");
        host.textMenu("Keywords (; separated)", "Keywords");
        // The tree opens with the top-level words only; cat does not show at this level.
        assertTrue(host.screen(), host.screen().contains("\nanimals\n \nplaces\n"));
    }

    @Test
    public void aKeywordSeenInTheFolderIsOfferedInTheKeywordField() throws Exception {
        host.tap("beach.jpg");
        MultiAutoCompleteTextView f = (MultiAutoCompleteTextView) host.field("Keywords (; separated)");
        // " ca" is typed after the existing keyword to start a second entry in the field.
        host.typeAtEnd(f, " ca");
        assertTrue(Host.waitUntil(f::isPopupShowing, 6000));
        assertEquals(1, f.getAdapter().getCount());
        // The only suggestion is dune.jpg's keyword, found through its cat part.
        assertEquals("animals|cat", f.getAdapter().getItem(0));
    }
}
