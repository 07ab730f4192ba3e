package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Search, update cache and advanced commands, from the main screen on a folder of three
 * photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class, qualifiers = "w411dp-h891dp")
public class SearchTest {

    private File photos;
    private Host host;
    private LormeRix main;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        Host.photo(photos, "one.jpg", "-Iptc:Keywords=sun", "-Iptc:Keywords=sea", "-Artist=Ann", "-XResolution=",
                "-DateTimeOriginal=2020:05:01 10:00:00");
        Host.photo(photos, "two.jpg", "-Iptc:Keywords=sea", "-DateTimeOriginal=2021:05:01 10:00:00");
        Host.photo(photos, "three.jpg", "-Iptc:Keywords=sun", "-DateTimeOriginal=2022:05:01 10:00:00");
        host = new Host(photos);
        main = host.start(LormeRix.class, null);
    }

    private List<String> rows() {
        ListAdapter a = (ListAdapter) main.panels.getFilePanelAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            names.add(main.panels.getFilePanelAdapter().getItemName(i, false));
        }
        return names;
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
            View row = (View) find(host.window(), fieldAndText[i]).getParent();
            ((EditText) row.findViewById(R.id.md_value)).setText(fieldAndText[i + 1]);
        }
        host.tap("Search");
        String screen = host.screen();
        return screen.substring(screen.indexOf("Search results\n") + 15, screen.indexOf("\nCancel"));
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private void advanced(String file, String command) {
        host.tap(file);
        host.tap("Metadata");
        host.tap("Advanced commands");
        host.tap("Tap to choose a command");
        host.tap(command);
    }

    private static String exiftool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of("/usr/bin/exiftool"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return String.join("\n", r.lines().toList());
        }
    }

    @Test
    public void updateCacheReadsTheCheckedFolderAndItsSubfoldersAndUnchecksThem() throws Exception {
        new File(photos, "trips").mkdir();
        Host.photo(new File(photos, "trips"), "four.jpg", "-Iptc:Keywords=sea");
        host.longTap("..");
        host.tap("Metadata");
        host.tap("Update cache");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Select all\n▼\n" + photos.getPath() + "\n▼\nDownload\n \n.LormeRix\n \ntrips\n"));
        assertEquals(Arrays.asList(true, true, true, true, true), ticks(host.window(), new ArrayList<Boolean>()));
        host.tap("OK");
        assertEquals(Arrays.asList(false, false, false, false, false), ticks(host.window(), new ArrayList<Boolean>()));
        host.tap("Cancel");
        assertEquals("3 files found. Show them?", search("Keywords (; separated)", "sea"));
    }

    @Test
    public void searchListsTheFoundFilesAndTheParentLinkGoesBack() {
        updateCacheOfThisFolder();
        host.tap("Cancel");
        assertEquals("1 file found. Show it?", search("Keywords (; separated)", "sea -sun"));
        host.tap("Yes");
        assertEquals("search:", ((TextView) main.findViewById(R.id.file_dir)).getText().toString());
        assertEquals(Arrays.asList("..", "two.jpg"), rows());
        assertEquals("", ((TextView) main.findViewById(R.id.fselectcount)).getText().toString());
        host.tap("..");
        assertEquals(photos.getPath(), ((TextView) main.findViewById(R.id.file_dir)).getText().toString());
        assertTrue(rows().containsAll(Arrays.asList("one.jpg", "two.jpg", "three.jpg")));
    }

    @Test
    public void copyTagToTagWritesTheTypedCommand() throws Exception {
        advanced("one.jpg", "Copy tag to tag");
        host.tap("-a -G0:1 -overwrite_original_in_place -s -?????<?????");
        host.type("-a -G0:1 -overwrite_original_in_place -s -XMP-dc:Creator<Artist");
        host.tap("Run");
        assertTrue(host.screen().contains("exiftool -a -G0:1 -overwrite_original_in_place -s -XMP-dc:Creator<Artist <1 file(s)> |  | "
                + new File(photos, "one.jpg").getPath() + " |     1 image files updated"));
        assertEquals("Ann", exiftool("-s3", "-XMP-dc:Creator", new File(photos, "one.jpg").getPath()));
        assertEquals("", exiftool("-s3", "-XMP-dc:Creator", new File(photos, "two.jpg").getPath()));
    }

    @Test
    public void validateShowsExiftoolsFindings() {
        advanced("one.jpg", "Validate");
        host.tap("Run");
        String screen = host.screen();
        assertTrue(screen, screen.contains(new File(photos, "one.jpg").getPath()
                + " | [ExifTool]      Validate                        : 3 Warnings | "));
        assertTrue(screen, screen.contains("[ExifTool]      Warning                         : Missing required JPEG IFD0 tag 0x011a XResolution"));
    }

    @Test
    public void copyTagsFromAReferenceFilePickedInTheDialogsAndCancelShowsThem() throws Exception {
        advanced("two.jpg", "Copy tags from a reference file");
        touchField("Source tags");
        host.tap("Iptc:Keywords");
        host.tap("OK");
        touchField("Reference file");
        host.tap("one.jpg");
        host.tap("OK");
        host.tap("Run");
        assertTrue(host.screen().contains("-tagsFromFile " + new File(photos, "one.jpg").getPath() + " -Iptc:Keywords  <1 file(s)> |  | "
                + new File(photos, "two.jpg").getPath() + " |     1 image files updated"));
        assertEquals("sun, sea", exiftool("-s3", "-Keywords", new File(photos, "two.jpg").getPath()));
        host.tap("OK");
        assertTrue(host.screen().contains("Keywords (; separated)\nsea;\n"));
        host.tap("Cancel");
        assertTrue(host.screen().contains("Keywords (; separated)\nsun; sea;\n"));
    }

    @Test
    public void withoutFilesOrTagsExiftoolSaysWhatIsMissing() throws Exception {
        host.tap("Metadata");
        host.tap("Advanced commands");
        host.tap("Tap to choose a command");
        host.tap("Validate");
        assertTrue(host.screen().contains("Files\n0\n"));
        host.tap("Run");
        assertTrue(host.screen().contains("-validate -warning -error <0 file(s)> |  | No file specified"));
        host.tap("OK");
        host.tap("Cancel");
        long before = new File(photos, "three.jpg").lastModified();
        advanced("three.jpg", "Copy tag to tag");
        host.tap("Run");
        assertTrue(host.screen().contains("-?????<????? <1 file(s)> |  | " + new File(photos, "three.jpg").getPath()
                + " |     0 image files updated |     1 image files unchanged | Warning: No writable tags set from "));
        assertEquals(before, new File(photos, "three.jpg").lastModified());
    }

    @Test
    public void searchRules() {
        updateCacheOfThisFolder();
        host.tap("Cancel");
        assertEquals("No file found", search());
        assertFalse(host.screen().contains("Yes"));
        host.tap("Cancel");
        String[][] cases = { { "se", "2 files found. Show them?" }, { "{se}", "No file found" }, { "{sea}", "2 files found. Show them?" },
                { "+sun +sea", "1 file found. Show it?" }, { "sun -sea", "1 file found. Show it?" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], search("Keywords (; separated)", c[0]));
            host.tap("Cancel");
        }
        assertEquals("1 file found. Show it?", search("Keywords (; separated)", "sea", "DateTimeOriginal", ">=2021"));
        host.tap("Yes");
        assertEquals(Arrays.asList("..", "two.jpg"), rows());
        host.tap("Metadata");
        host.tap("Search");
        assertTrue(host.screen().contains("Keywords (; separated)\nsea\nCaption-Abstract\nCopyright\nImage Size\nDateTimeOriginal\n>=2021\n"));
        host.tap("Search");
        host.tap("Yes");
        host.tap("..");
        assertEquals(photos.getPath(), ((TextView) main.findViewById(R.id.file_dir)).getText().toString());
    }

    @Test
    public void updateCacheRereadsChangedFilesAndSearchSkipsDeletedOnes() throws Exception {
        Host.photo(photos, "three.jpg", "-Iptc:Keywords=sea");
        assertEquals("2 files found. Show them?", search("Keywords (; separated)", "sea"));
        host.tap("Cancel");
        updateCacheOfThisFolder();
        host.tap("Cancel");
        new File(photos, "one.jpg").delete();
        assertEquals("2 files found. Show them?", search("Keywords (; separated)", "sea"));
        host.tap("Yes");
        assertEquals(Arrays.asList("..", "three.jpg", "two.jpg"), rows());
    }

    private void touchField(String label) {
        View row = (View) find(host.window(), label).getParent();
        row.findViewById(R.id.md_value).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.settle();
    }
}
