/*
 * Exercises the metadata search, cache updates and exiftool advanced commands from the main
 * screen. setUp writes three photos whose keywords, artist and capture years differ, so each
 * search rule matches a known subset of files. The helpers chain host taps:
 * updateCacheOfThisFolder selects the current folder and confirms an update, search fills form
 * fields in pairs and cuts the result message out of the screen text, and advanced selects files
 * before it picks a command. Search reads the cache rather than the files, so tests that change
 * files on disk must update the cache before searching.
 */
package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Search, update cache and advanced commands, from the main screen on a folder of three
 * photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearchTest {

    /**
     * setUp reassigns both fields before every test.
     */
    private File photos;
    private Host host;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        // An empty -XResolution= removes that tag, which the Validate test's warning expects. The
        // capture years rise from one.jpg to three.jpg, which the >= date filter relies on.
        Host.photo(photos, "one.jpg", "-Iptc:Keywords=sun", "-Iptc:Keywords=sea", "-Artist=Ann", "-XResolution=",
                "-DateTimeOriginal=2020:05:01 10:00:00");
        Host.photo(photos, "two.jpg", "-Iptc:Keywords=sea", "-DateTimeOriginal=2021:05:01 10:00:00");
        Host.photo(photos, "three.jpg", "-Iptc:Keywords=sun", "-DateTimeOriginal=2022:05:01 10:00:00");
        host = new Host(photos);
        host.start();
    }

    /** The ticks of the folder tree on top. */
    private static List<Boolean> ticks(View v, List<Boolean> out) {
        if (v instanceof CheckBox) {
            out.add(((CheckBox) v).isChecked());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ticks(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Long-tapping ".." selects the current folder before the update is confirmed; callers then
     * tap Cancel to close what stays open.
     */
    private void updateCacheOfThisFolder() {
        host.longTap("..");
        host.tap("Metadata");
        host.tap("Update cache");
        host.tap("OK");
    }

    /** Searches with these texts typed into the fields named; returns the result's message. */
    private String search(String... fieldAndText) {
        host.tap("Metadata");
        host.tap("Search");
        host.tap("Clear");
        for (int i = 0; i < fieldAndText.length; i += 2) {
            host.field(fieldAndText[i]).setText(fieldAndText[i + 1]);
        }
        host.tap("Search");
        String screen = host.screen();
        return screen.substring(screen.indexOf("Search results\n") + 15, screen.indexOf("\nCancel"));
    }

    /** Checks the files, then picks the advanced command. */
    private void advanced(String command, String... files) {
        for (String file : files) {
            host.tap(file);
        }
        host.tap("Metadata");
        host.tap("Advanced commands");
        host.tap("Tap to choose a command");
        host.tap(command);
    }

    @Test
    public void updateCacheReadsTheCheckedFolderAndItsSubfoldersAndUnchecksThem() throws Exception {
        new File(photos, "trips").mkdir();
        Host.photo(new File(photos, "trips"), "four.jpg", "-Iptc:Keywords=sea");
        host.longTap("..");
        host.tap("Metadata");
        host.tap("Update cache");
        String screen = host.screen();
        // The folder tree lists the current folder, then Download, .LormeRix and the new trips
        // subfolder, all expanded from the same root.
        assertTrue(screen, screen.contains("Select all\n▼\n" + photos.getPath() + "\n▼\nDownload\n \n.LormeRix\n \ntrips\n"));
        // Five boxes are expected (Select all, the root and its three subfolders), all ticked when
        // the dialog opens.
        assertEquals(Arrays.asList(true, true, true, true, true), ticks(host.window(), new ArrayList<Boolean>()));
        host.tap("OK");
        assertEquals(Arrays.asList(false, false, false, false, false), ticks(host.window(), new ArrayList<Boolean>()));
        host.tap("Cancel");
        // Three matches after the update: one.jpg, two.jpg and trips/four.jpg, so the subfolder
        // was read too.
        assertEquals("3 files found. Show them?", search("Keywords (; separated)", "sea"));
    }

    @Test
    public void updateCacheClosedBeforeItsFolderTreeIsBuiltCanBeOpenedAgain() {
        // held collects the background work, so the dialog can be closed before its tree is built.
        List<Runnable> held = new ArrayList<Runnable>();
        host.longTap("..");
        host.tap("Metadata");
        // From here, AsyncTask work is queued in held and does not run.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the tree is still being built
        host.tap("Update cache");
        host.back();
        // The normal executor is restored before the held tasks run, so anything they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        host.settle();
        host.tap("Metadata");
        host.tap("Update cache");
        host.tap("OK");
        // Four boxes this time, since this folder has no trips subfolder.
        assertEquals(Arrays.asList(false, false, false, false), ticks(host.window(), new ArrayList<Boolean>()));
    }

    @Test
    public void copyTagToTagWritesTheTypedCommand() throws Exception {
        advanced("Copy tag to tag", "one.jpg");
        // Tapping the preset command text lets host.type replace it with the command to run.
        host.tap("-a -G0:1 -overwrite_original_in_place -s -?????<?????");
        host.type("-a -G0:1 -overwrite_original_in_place -s -XMP-dc:Creator<Artist");
        host.tap("Run");
        assertTrue(host.screen().contains("exiftool -a -G0:1 -overwrite_original_in_place -s -XMP-dc:Creator<Artist <1 file(s)> |  | "
                + new File(photos, "one.jpg").getPath() + " |     1 image files updated"));
        assertEquals("Ann", host.exif("one.jpg", "XMP-dc:Creator"));
        // Only one.jpg was selected, so two.jpg gets no Creator.
        assertEquals("", host.exif("two.jpg", "XMP-dc:Creator"));
    }

    @Test
    public void validateShowsExiftoolsFindings() {
        advanced("Validate", "one.jpg");
        host.tap("Run");
        String screen = host.screen();
        assertTrue(screen, screen.contains(new File(photos, "one.jpg").getPath()
                + " | [ExifTool]      Validate                        : 3 Warnings | "));
        // This warning comes from the emptied XResolution tag set on one.jpg in setUp.
        assertTrue(screen, screen.contains("[ExifTool]      Warning                         : Missing required JPEG IFD0 tag 0x011a XResolution"));
    }

    @Test
    public void copyTagsFromAReferenceFilePickedInTheDialogsAndCancelShowsThem() throws Exception {
        advanced("Copy tags from a reference file", "two.jpg");
        // These fields open their pickers on a touch, not a click, so touchField dispatches a raw
        // touch event.
        touchField("Source tags");
        host.tap("Iptc:Keywords");
        host.tap("OK");
        touchField("Reference file");
        host.tap("one.jpg");
        host.tap("OK");
        host.tap("Run");
        assertTrue(host.screen().contains("-tagsFromFile " + new File(photos, "one.jpg").getPath() + " -Iptc:Keywords  <1 file(s)> |  | "
                + new File(photos, "two.jpg").getPath() + " |     1 image files updated"));
        // one.jpg's two keywords replace two.jpg's single keyword.
        assertEquals("sun; sea", host.exif("two.jpg", "Keywords"));
        host.tap("OK");
        // After OK the edit panel still shows two.jpg's earlier keyword; only after Cancel does it
        // show the copied ones.
        assertTrue(host.screen().contains("Keywords (; separated)\nsea;\n"));
        host.tap("Cancel");
        assertTrue(host.screen().contains("Keywords (; separated)\nsun; sea;\n"));
    }

    @Test
    public void withoutFilesOrTagsExiftoolSaysWhatIsMissing() throws Exception {
        advanced("Validate");
        // The Files count is 0 because advanced was called with no files.
        assertTrue(host.screen().contains("Files\n0\n"));
        host.tap("Run");
        assertTrue(host.screen().contains("-validate -warning -error <0 file(s)> |  | No file specified"));
        host.tap("OK");
        host.tap("Cancel");
        // The timestamp is taken first to prove that a command which sets no tags leaves the file
        // untouched.
        long before = new File(photos, "three.jpg").lastModified();
        advanced("Copy tag to tag", "three.jpg");
        host.tap("Run");
        assertTrue(host.screen().contains("-?????<????? <1 file(s)> |  | " + new File(photos, "three.jpg").getPath()
                + " |     0 image files updated |     1 image files unchanged | Warning: No writable tags set from "));
        assertEquals(before, new File(photos, "three.jpg").lastModified());
    }

    @Test
    public void aCommandOverAFolderWithAWarningForEachOfItsFilesShowsThemAll() throws Exception {
        File many = new File(photos, "many");
        many.mkdir();
        // A thousand copies of two.jpg give a thousand files that each produce the same warning.
        for (int i = 0; i < 1000; i++) {
            Files.copy(new File(photos, "two.jpg").toPath(), new File(many, "photo" + i + ".jpg").toPath());
        }
        advanced("Copy tag to tag");
        host.tap("-a -G0:1 -overwrite_original_in_place -s -?????<?????");
        // The folder path is typed into the command itself, so no file is selected.
        host.type("-XMP-dc:Creator<Artist " + many.getPath());
        host.tap("Run");
        String screen = host.screen();
        assertTrue(screen, screen.contains(" 1000 image files unchanged | Warning: No writable tags set from " + many.getPath()));
        // Splitting on the warning text gives one more piece than there are matches, so 1001
        // pieces means all 1000 warnings are shown.
        assertEquals(1001, screen.split("Warning: No writable tags set").length);
    }

    @Test
    public void searchRulesListTheFoundFilesAndTheParentLinkGoesBack() {
        // The cache is filled first, because search reads the cache.
        updateCacheOfThisFolder();
        host.tap("Cancel");
        assertEquals("No file found", search());
        assertFalse(host.screen().contains("Yes"));
        host.tap("Cancel");
        // "se" matches sea as part of a word (one, two), "{se}" needs the whole word, "+sun +sea"
        // needs both (one only), and "sun -sea" excludes sea (three only).
        String[][] cases = { { "se", "2 files found. Show them?" }, { "{se}", "No file found" }, { "{sea}", "2 files found. Show them?" },
                { "+sun +sea", "1 file found. Show it?" }, { "sun -sea", "1 file found. Show it?" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], search("Keywords (; separated)", c[0]));
            host.tap("Cancel");
        }
        // two.jpg is the only sea photo in or after its year; one.jpg is earlier and three.jpg has
        // no sea.
        assertEquals("1 file found. Show it?", search("Keywords (; separated)", "sea", "DateTimeOriginal", ">=2021"));
        host.tap("Yes");
        // The results view shows "search:" as its folder and no selection count.
        assertEquals("search:", host.text(R.id.file_dir));
        assertEquals(Arrays.asList("..", "two.jpg"), host.rows(false));
        assertEquals("", host.text(R.id.fselectcount));
        host.tap("Metadata");
        host.tap("Search");
        // The form keeps the last search's entries when it is opened again.
        assertTrue(host.screen().contains("Keywords (; separated)\nsea\nCaption-Abstract\nCopyright\nImage Size\nDateTimeOriginal\n>=2021\n"));
        host.tap("Search");
        host.tap("Yes");
        // The parent link of the results goes back to the photos folder.
        host.tap("..");
        assertEquals(photos.getPath(), host.text(R.id.file_dir));
        assertTrue(host.rows(false).containsAll(Arrays.asList("one.jpg", "two.jpg", "three.jpg")));
    }

    @Test
    public void updateCacheRereadsChangedFilesAndSearchSkipsDeletedOnes() throws Exception {
        // three.jpg is rewritten after start, so the cache still holds its old keyword and the
        // search below finds only one and two.
        Host.photo(photos, "three.jpg", "-Iptc:Keywords=sea");
        assertEquals("2 files found. Show them?", search("Keywords (; separated)", "sea"));
        host.tap("Cancel");
        updateCacheOfThisFolder();
        host.tap("Cancel");
        new File(photos, "one.jpg").delete();
        // Still two: three.jpg now matches after the update, and the deleted one.jpg is skipped.
        assertEquals("2 files found. Show them?", search("Keywords (; separated)", "sea"));
        host.tap("Yes");
        assertEquals(Arrays.asList("..", "three.jpg", "two.jpg"), host.rows(false));
    }

    /**
     * Sends one ACTION_DOWN at the origin with zero times, then settles so the opened picker is on
     * screen.
     */
    private void touchField(String label) {
        host.field(label).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.settle();
    }
}
