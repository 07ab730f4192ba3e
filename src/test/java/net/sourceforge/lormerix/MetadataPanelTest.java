package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The metadata panel, selection tagging, keywords and the edit dialog, as a new user does them
 * from the start on a folder of photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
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

    private String value(String prompt) {
        return host.field(prompt).getText().toString();
    }

    @Test
    public void aCaptionIsWrittenToEveryCheckedFileAndTheLabelsFollow() throws Exception {
        prefs.edit().putString("Labels", "Caption ,Iptc:Caption-Abstract ,").commit();
        for (String n : new String[] { "a", "b", "c" }) {
            Host.photo(photos, n + ".jpg", "-Iptc:Caption-Abstract=old " + n, "-Iptc:Keywords=sun");
        }
        host.start("a.jpg", "b.jpg");
        assertEquals("(multiple)", value(CAPTION));
        assertEquals("sun;", value(KEYWORDS));
        host.edit(CAPTION, "Trip");
        host.tap("c.jpg"); // the edit stays while the checks change
        assertEquals("Trip", value(CAPTION));
        host.tap("Change");
        for (String n : new String[] { "a", "b", "c" }) {
            assertEquals("Trip", host.exif(n + ".jpg", "Iptc:Caption-Abstract"));
            assertEquals("sun", host.exif(n + ".jpg", "Iptc:Keywords"));
            assertTrue(host.screen(), host.screen().contains(n + ".jpg | Trip\n"));
        }
        assertEquals("Trip", value(CAPTION));
        assertFalse(host.screen().contains("Change"));
    }

    @Test
    public void appendedKeywordsJoinEachFilesOwn() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun");
        Host.photo(photos, "b.jpg", "-Iptc:Keywords=sun", "-Iptc:Keywords=rain");
        host.start("a.jpg", "b.jpg");
        assertEquals("(multiple)", value(KEYWORDS));
        host.field(KEYWORDS).requestFocus();
        assertEquals("+++", value(KEYWORDS));
        host.type("+++sea");
        host.tap("Append");
        assertEquals("sun; sea", host.exif("a.jpg", "Iptc:Keywords"));
        assertEquals("sun; rain; sea", host.exif("b.jpg", "Iptc:Keywords"));
    }

    @Test
    public void removingAndDuplicatesFollowTheTagKind() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun", "-Iptc:Keywords=rain", "-Iptc:Caption-Abstract=old harbour");
        Host.photo(photos, "b.jpg", "-Iptc:Keywords=rainbow", "-Iptc:Caption-Abstract=old pier");
        host.start("a.jpg", "b.jpg");
        host.edit(KEYWORDS, "---rain");
        host.tap("Remove");
        assertEquals("sun", host.exif("a.jpg", "Iptc:Keywords"));
        assertEquals("rainbow", host.exif("b.jpg", "Iptc:Keywords"));
        host.edit(CAPTION, "---old");
        host.tap("Remove");
        assertEquals("harbour", host.exif("a.jpg", "Iptc:Caption-Abstract"));
        assertEquals("pier", host.exif("b.jpg", "Iptc:Caption-Abstract"));
        host.edit(KEYWORDS, "sea; sun, sea;");
        host.tap("Change");
        assertEquals("sea; sun", host.exif("a.jpg", "Iptc:Keywords"));
        assertEquals("sea; sun", host.exif("b.jpg", "Iptc:Keywords"));
    }

    @Test
    public void aFieldThatCannotBeWrittenIsReported() throws Exception {
        Host.photo(photos, "a.jpg");
        host.start("a.jpg");
        host.edit("Image Size", "10x10");
        host.tap("Change");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Metadata write errors"));
        assertTrue(screen, screen.contains("a.jpg: Composite:ImageSize=10x10"));
        assertTrue(screen, screen.contains("(not written)"));
        assertEquals("64x48", host.exif("a.jpg", "Composite:ImageSize"));
    }

    @Test
    public void aKeywordTickedInTheKeywordDialogIsWritten() throws Exception {
        File words = new File(photos, "words.txt"), other = new File(photos, "other.txt"), bad = new File(photos, "bad.txt");
        Files.write(words.toPath(), "animals\n cat\n dog\nplaces\n".getBytes());
        Files.write(other.toPath(), "secret\n".getBytes());
        Files.write(bad.toPath(), "birds\n   owl\n".getBytes());
        prefs.edit().putString("Keywords", "1Words ," + words + " ,0Other ," + other + " ,1Bad ," + bad + " ,").commit();
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sun");
        host.start("a.jpg");
        host.textMenu(KEYWORDS, "Keywords");
        String screen = host.screen();
        assertTrue(screen, screen.contains("▶\nanimals\n \nplaces\n \nbirds\n \nsun\n"));
        assertFalse(screen, screen.contains("secret"));
        assertTrue(screen, ShadowToast.getTextOfLatestToast().startsWith("Keyword file error:\n" + bad.getPath() + "\nline 2"));
        host.tap("▶");
        tick("cat");
        host.tap("OK");
        assertEquals("animals; cat; sun", value(KEYWORDS));
        host.tap("Change");
        assertEquals("animals; cat; sun", host.exif("a.jpg", "Iptc:Keywords"));
    }

    @Test
    public void keywordsPickedForASearchFieldLandInIt() throws Exception {
        keywordFile("places\n old town\n");
        host.start();
        host.tap("Search");
        host.textMenu(KEYWORDS, "Keywords");
        host.tap("▶");
        tick("old town");
        host.tap("OK");
        assertEquals("places \"old town\"", value(KEYWORDS));
    }

    @Test
    public void aKeywordPathTicksTheNodeThatHoldsItAmongNodesOfTheSameName() throws Exception {
        keywordFile("places\n europe\nplaces\n asia\n");
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=places|asia");
        host.start("a.jpg");
        host.textMenu(KEYWORDS, "Keywords");
        host.tap("OK");
        assertEquals("places; asia", value(KEYWORDS));
    }

    @Test
    public void aSearchBeforeTheKeywordsAreReadIsLeftAndOneAfterFindsTheKeyword() throws Exception {
        keywordFile("animals\n cat\n");
        Host.photo(photos, "a.jpg");
        host.start("a.jpg");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background); // the keywords are read later
        host.textMenu(KEYWORDS, "Keywords");
        ((EditText) host.dialog().findViewById(R.id.searchinput)).setText("cat");
        host.tap("Search");
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        host.settle();
        host.tap("Search");
        assertEquals("animals. ", ShadowToast.getTextOfLatestToast());
    }

    /** A keyword file of these lines, the only one in the settings. */
    private void keywordFile(String lines) throws Exception {
        File words = new File(photos, "words.txt");
        Files.write(words.toPath(), lines.getBytes());
        prefs.edit().putString("Keywords", "1Words ," + words + " ,").commit();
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
        host.start("a.jpg");
        host.textMenu(CAPTION, "Edit");
        assertTrue(host.screen().contains("== dialog\nCaption-Abstract\nSea\n"));
        host.type("Sea\nand sand");
        host.tap("Cancel");
        assertEquals("Sea", value(CAPTION));
        host.textMenu(CAPTION, "Edit");
        host.type("Sea\nand sand");
        host.tap("OK");
        assertEquals("Sea\nand sand", value(CAPTION));
        host.tap("Change");
        assertEquals("Sea and sand", host.exif("a.jpg", "Iptc:Caption-Abstract"));
    }

    @Test
    public void theSelectionViewListsTheCheckedFiles() throws Exception {
        for (String n : new String[] { "a", "b", "c" }) {
            Host.photo(photos, n + ".jpg");
        }
        host.start("a.jpg", "c.jpg");
        LormeRix main = (LormeRix) host.activity();
        host.tap("Metadata");
        host.tap("Tag the selection");
        assertTrue(host.activity() instanceof SelectionTagger);
        assertEquals("selection:", host.text(R.id.file_dir));
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== SelectionTagger\n2\n") && screen.contains("..\na.jpg\nc.jpg\n[x] Use"));
        host.edit(CAPTION, "Trip");
        host.tap("Change");
        assertEquals("Trip", host.exif("a.jpg", "Iptc:Caption-Abstract"));
        assertEquals("", host.exif("b.jpg", "Iptc:Caption-Abstract"));
        assertEquals("Trip", host.exif("c.jpg", "Iptc:Caption-Abstract"));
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
        assertTrue(host.field(CAPTION).isEnabled());
        host.back();
        assertFalse(host.screen().startsWith("== SelectionTagger\n3\n"));
        assertFalse(host.field(CAPTION).isEnabled());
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
        host.start(SelectionTagger.class, new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(photos, "gone/a.jpg")), "image/jpeg")); // its folder cannot be listed
        assertEquals(null, host.activity());
    }
}
