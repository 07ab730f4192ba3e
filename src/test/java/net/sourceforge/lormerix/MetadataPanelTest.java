package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.sourceforge.lormerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The metadata panel, selection tagging, keywords and the edit dialog, as a new user does them
 * from the start on a folder of photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class, qualifiers = "w411dp-h891dp")
public class MetadataPanelTest {

    private static final String KEYWORDS = "Keywords (; separated)", CAPTION = "Caption-Abstract";
    private File photos;
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        host = new Host(photos);
        prefs = Utils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app and checks the files. */
    private void check(String... names) {
        host.start(LormeRix.class, null);
        for (String n : names) {
            host.tap(n);
        }
    }

    /** The value field of the row named prompt, in the metadata panel or the search dialog on top. */
    private EditText field(String prompt) {
        EditText f = field(host.window(), prompt);
        if (f == null) {
            throw new AssertionError(prompt + " is not on the screen:\n" + host.screen());
        }
        return f;
    }

    private static EditText field(View v, String prompt) {
        if (v.getId() == R.id.md_prompt && ((TextView) v).getText().toString().equals(prompt)) {
            while (v.findViewById(R.id.md_value) == null) {
                v = (View) v.getParent();
            }
            return (EditText) v.findViewById(R.id.md_value);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), prompt);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private String value(String prompt) {
        return field(prompt).getText().toString();
    }

    /** Focuses the field and types text into it. */
    private void edit(String prompt, String text) {
        field(prompt).requestFocus();
        host.type(text);
    }

    /** A long press on the field's text, then the entry of its text menu. */
    private void textMenu(String prompt, String entry) {
        EditText f = field(prompt);
        ActionMode.Callback callback = f.getCustomSelectionActionModeCallback();
        ActionMode mode = f.startActionMode(callback, ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                callback.onActionItemClicked(mode, menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the text menu");
    }

    /** What exiftool reads from the file. */
    private String exif(String name, String tag) throws Exception {
        Process p = new ProcessBuilder("/usr/bin/exiftool", "-s3", "-sep", "; ", "-" + tag, new File(photos, name).getPath())
                .start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
        p.waitFor();
        return out;
    }

    @Test
    public void aCaptionIsWrittenToEveryCheckedFileAndTheLabelsFollow() throws Exception {
        prefs.edit().putString("Labels", "Caption ,Iptc:Caption-Abstract ,").commit();
        for (String n : new String[] { "a", "b", "c" }) {
            Host.photo(photos, n + ".jpg", "-Iptc:Caption-Abstract=old " + n, "-Iptc:Keywords=sun");
        }
        check("a.jpg", "b.jpg");
        assertEquals("(multiple)", value(CAPTION));
        assertEquals("sun;", value(KEYWORDS));
        edit(CAPTION, "Trip");
        host.tap("c.jpg"); // the edit stays while the checks change
        assertEquals("Trip", value(CAPTION));
        host.tap("Change");
        for (String n : new String[] { "a", "b", "c" }) {
            assertEquals("Trip", exif(n + ".jpg", "Iptc:Caption-Abstract"));
            assertEquals("sun", exif(n + ".jpg", "Iptc:Keywords"));
            assertTrue(host.screen(), host.screen().contains(n + ".jpg | Trip\n"));
        }
        assertEquals("Trip", value(CAPTION));
        assertFalse(host.screen().contains("Change"));
    }

    @Test
    public void appendedKeywordsJoinEachFilesOwn() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun");
        Host.photo(photos, "b.jpg", "-Iptc:Keywords=sun", "-Iptc:Keywords=rain");
        check("a.jpg", "b.jpg");
        assertEquals("(multiple)", value(KEYWORDS));
        field(KEYWORDS).requestFocus();
        assertEquals("+++", value(KEYWORDS));
        host.type("+++sea");
        host.tap("Append");
        assertEquals("sun; sea", exif("a.jpg", "Iptc:Keywords"));
        assertEquals("sun; rain; sea", exif("b.jpg", "Iptc:Keywords"));
    }

    @Test
    public void removingAndDuplicatesFollowTheTagKind() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun", "-Iptc:Keywords=rain", "-Iptc:Caption-Abstract=old harbour");
        Host.photo(photos, "b.jpg", "-Iptc:Keywords=rainbow", "-Iptc:Caption-Abstract=old pier");
        check("a.jpg", "b.jpg");
        edit(KEYWORDS, "---rain");
        host.tap("Remove");
        assertEquals("sun", exif("a.jpg", "Iptc:Keywords"));
        assertEquals("rainbow", exif("b.jpg", "Iptc:Keywords"));
        edit(CAPTION, "---old");
        host.tap("Remove");
        assertEquals("harbour", exif("a.jpg", "Iptc:Caption-Abstract"));
        assertEquals("pier", exif("b.jpg", "Iptc:Caption-Abstract"));
        edit(KEYWORDS, "sea; sun, sea;");
        host.tap("Change");
        assertEquals("sea; sun", exif("a.jpg", "Iptc:Keywords"));
        assertEquals("sea; sun", exif("b.jpg", "Iptc:Keywords"));
    }

    @Test
    public void abbreviationsAreExpandedOnlyWhileTheBoxIsTicked() throws Exception {
        prefs.edit().putString("Abbreviation.ny", "New York").commit();
        Host.photo(photos, "a.jpg");
        check("a.jpg");
        edit(CAPTION, "trip to ny\nby train");
        host.tap("Change");
        assertEquals("trip to New York by train", exif("a.jpg", "Iptc:Caption-Abstract"));
        host.tap("Use abbreviations");
        edit(CAPTION, "back from ny");
        host.tap("Change");
        assertEquals("back from ny", exif("a.jpg", "Iptc:Caption-Abstract"));
    }

    @Test
    public void hierarchicalKeywordsAlsoFillTheirFlatTag() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun");
        host.start(LormeRix.class, null); // the install sets the default fields
        prefs.edit().putString("Metadata", "Keywords ,Iptc:Keywords ,Hierarchy ,Xmp:Xmp-LR:HierarchicalSubject ,")
                .putString("HierKeywords", "Xmp:Xmp-LR:HierarchicalSubject ,Iptc:Keywords ,").commit();
        host.back();
        check("a.jpg");
        edit("Hierarchy", "places|Paris; places|Rome");
        host.tap("Change");
        assertEquals("places|Paris; places|Rome", exif("a.jpg", "Xmp-lr:HierarchicalSubject"));
        assertEquals("places; Paris; Rome", exif("a.jpg", "Iptc:Keywords"));
    }

    @Test
    public void aFieldThatCannotBeWrittenIsReported() throws Exception {
        Host.photo(photos, "a.jpg");
        check("a.jpg");
        edit("Image Size", "10x10");
        host.tap("Change");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Metadata write errors"));
        assertTrue(screen, screen.contains("a.jpg: Composite:ImageSize=10x10"));
        assertTrue(screen, screen.contains("(not written)"));
        assertEquals("64x48", exif("a.jpg", "Composite:ImageSize"));
    }

    @Test
    public void aKeywordTickedInTheKeywordDialogIsWritten() throws Exception {
        File words = new File(photos, "words.txt"), other = new File(photos, "other.txt"), bad = new File(photos, "bad.txt");
        Files.write(words.toPath(), "animals\n cat\n dog\nplaces\n".getBytes());
        Files.write(other.toPath(), "secret\n".getBytes());
        Files.write(bad.toPath(), "birds\n   owl\n".getBytes());
        prefs.edit().putString("Keywords", "1Words ," + words + " ,0Other ," + other + " ,1Bad ," + bad + " ,").commit();
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun");
        check("a.jpg");
        textMenu(KEYWORDS, "Keywords");
        String screen = host.screen();
        assertTrue(screen, screen.contains("▶\nanimals\n \nplaces\n \nbirds\n \nsun\n"));
        assertFalse(screen, screen.contains("secret"));
        assertTrue(screen, ShadowToast.getTextOfLatestToast().startsWith("Keyword file error:\n" + bad.getPath() + "\nline 2"));
        host.tap("▶");
        tick("cat");
        host.tap("OK");
        assertEquals("animals; cat; sun", value(KEYWORDS));
        host.tap("Change");
        assertEquals("animals; cat; sun", exif("a.jpg", "Iptc:Keywords"));
    }

    @Test
    public void keywordsPickedForASearchFieldLandInIt() throws Exception {
        File words = new File(photos, "words.txt");
        Files.write(words.toPath(), "places\n old town\n".getBytes());
        prefs.edit().putString("Keywords", "1Words ," + words + " ,").commit();
        check();
        host.tap("Search");
        textMenu(KEYWORDS, "Keywords");
        host.tap("▶");
        tick("old town");
        host.tap("OK");
        assertEquals("places \"old town\"", value(KEYWORDS));
    }

    /** Ticks the keyword dialog's row named name. */
    private void tick(String name) {
        ViewGroup rows = (ViewGroup) host.dialog().findViewById(R.id.folderList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.node_value);
            if (t != null && t.getText().toString().equals(name)) {
                rows.getChildAt(i).findViewById(R.id.node_selector).performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError(name + " is not in the keyword dialog:\n" + host.screen());
    }

    @Test
    public void theEditDialogsTextLandsInTheField() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Caption-Abstract=Sea");
        check("a.jpg");
        textMenu(CAPTION, "Edit");
        assertTrue(host.screen().contains("== dialog\nCaption-Abstract\nSea\n"));
        host.type("Sea\nand sand");
        host.tap("Cancel");
        assertEquals("Sea", value(CAPTION));
        textMenu(CAPTION, "Edit");
        host.type("Sea\nand sand");
        host.tap("OK");
        assertEquals("Sea\nand sand", value(CAPTION));
        host.tap("Change");
        assertEquals("Sea and sand", exif("a.jpg", "Iptc:Caption-Abstract"));
    }

    @Test
    public void theSelectionViewListsTheCheckedFiles() throws Exception {
        for (String n : new String[] { "a", "b", "c" }) {
            Host.photo(photos, n + ".jpg");
        }
        check("a.jpg", "c.jpg");
        LormeRix main = (LormeRix) host.activity();
        host.tap("Metadata");
        host.tap("Tag the selection");
        assertTrue(host.activity() instanceof SelectionTagger);
        assertEquals("selection:", ((TextView) host.activity().findViewById(R.id.file_dir)).getText().toString());
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== SelectionTagger\n2\n") && screen.contains("..\na.jpg\nc.jpg\n[x] Use"));
        edit(CAPTION, "Trip");
        host.tap("Change");
        assertEquals("Trip", exif("a.jpg", "Iptc:Caption-Abstract"));
        assertEquals("", exif("b.jpg", "Iptc:Caption-Abstract"));
        assertEquals("Trip", exif("c.jpg", "Iptc:Caption-Abstract"));
        host.tap("..");
        assertSame(main, host.activity());
    }

    @Test
    public void selectionTaggerSelectsTheFolderOfThePhotoBackClearsThenQuits() throws Exception {
        for (String n : new String[] { "a", "b", "c" }) {
            Host.photo(photos, n + ".jpg");
        }
        Files.write(new File(photos, "notes.txt").toPath(), "notes".getBytes());
        host.start(SelectionTagger.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(photos, "b.jpg")),
                "image/jpeg"));
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== SelectionTagger\n3\n") && screen.contains("..\na.jpg\nb.jpg\nc.jpg\n[x] Use"));
        assertTrue(field(CAPTION).isEnabled());
        host.back();
        assertFalse(host.screen().startsWith("== SelectionTagger\n3\n"));
        assertFalse(field(CAPTION).isEnabled());
        SelectionTagger tagger = (SelectionTagger) host.activity();
        host.back();
        assertTrue(tagger.isFinishing());
    }

    @Test
    public void selectionTaggerRefusesContentAndNothing() {
        host.start(SelectionTagger.class, new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://media/external/images/media/7.jpg"), "image/jpeg"));
        assertEquals("Not supported: /external/images/media/7.jpg", ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.activity());
        host.start(SelectionTagger.class, new Intent(Intent.ACTION_VIEW));
        assertEquals("Not supported: nothing to open", ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.activity());
    }
}
