/*
 * Drives the metadata compare and inspect screens end to end under Robolectric through Host. Host
 * creates test photos from tag arguments, starts the app, taps views by their text and reads tags
 * back from the files. Each test builds its photos in the folder from setUp and opens a screen
 * from the Metadata menu. It then checks both what the grids show and what was written to the
 * files.
 */
package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.lormerix.adapters.MetadataCompareAdapter;
import net.sourceforge.lormerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Comparing the metadata of the checked files side by side, and inspecting one tag across them,
 * started from the main screen as a new user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CompareTest {

    private File photos;
    private Host host;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        host = new Host(photos);
    }

    /** Starts the app, checks the files and picks the tool from the Metadata menu. */
    private void open(String tool, String... names) {
        host.start(names);
        host.tap("Metadata");
        host.tap(tool);
    }

    /**
     * Texts of the grid's child views in order; these are only the children the grid has created.
     */
    private List<String> texts(int grid) {
        GridView g = (GridView) host.activity().findViewById(grid);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < g.getChildCount(); i++) {
            texts.add(((TextView) g.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The value cell (not a tag or a word) that shows the text. */
    private TextView cell(String text) {
        return cell(R.id.valueGridView, text);
    }

    /** The cell of the grid that shows the text. */
    private TextView cell(int grid, String text) {
        GridView g = (GridView) host.activity().findViewById(grid);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((TextView) g.getChildAt(i)).getText().toString().equals(text)) {
                return (TextView) g.getChildAt(i);
            }
        }
        // Fails with the whole screen text, to show what was there instead.
        throw new AssertionError("\"" + text + "\" is not in the grid:\n" + host.screen());
    }

    /** The picture of a file's cell in the inspector's title row. */
    private static Drawable picture(View cell) {
        return ((ImageView) cell.findViewById(R.id.imageViewOne)).getDrawable();
    }

    /** Whether the open menu's item can be tapped. */
    private static boolean offered(String title) {
        // Reads the popup opened last, so it is called right after tapping Menu.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i).isEnabled();
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    /**
     * Sets the field's text directly, without typing or key presses.
     */
    private void field(int id, String text) {
        ((EditText) host.activity().findViewById(id)).setText(text);
    }

    @Test
    public void compareShowsTwoFilesSideBySideAndCopiesACellToTheOther() throws Exception {
        Host.photo(photos, "a.jpg", "-Artist=Ann");
        Host.photo(photos, "b.jpg", "-Artist=Bob");
        open("Compare metadata", "a.jpg", "b.jpg");
        // The columns are group and tag, then one column per file in the order the files were
        // checked.
        assertTrue(host.screen(), host.screen().startsWith("== MetadataCompare\nGroup\nTag\na.jpg\nb.jpg\n"));
        // Values that differ between the files are red; the image size, equal in both, is not.
        assertEquals(Color.RED, cell("Ann").getCurrentTextColor());
        assertEquals(Color.RED, cell("Bob").getCurrentTextColor());
        assertNotEquals(Color.RED, cell("64x48").getCurrentTextColor());
        host.tap("Menu");
        // With no cell selected, there is nothing to save or copy.
        assertFalse(offered("Save") || offered("Copy -->"));
        host.back();
        // While cells in two columns are selected, Copy --> stays disabled.
        host.longTap("Ann"); // cells of two columns
        host.tap("Bob");
        host.tap("Menu");
        assertFalse(offered("Copy -->"));
        host.back();
        // Tapping Bob again leaves only the Ann cell selected, and Copy --> becomes usable.
        host.tap("Bob");
        host.tap("Menu");
        host.tap("Copy -->");
        // The target is the b.jpg column, and the second Copy --> carries the copy out, so Ann
        // fills both cells before anything is saved.
        host.tap("b.jpg");
        host.tap("Copy -->");
        assertEquals(2, texts(R.id.valueGridView).stream().filter("Ann"::equals).count());
        host.tap("Menu");
        host.tap("Save");
        assertEquals("Ann", host.exif("a.jpg", "Artist"));
        assertEquals("Ann", host.exif("b.jpg", "Artist"));
    }

    @Test
    public void inspectorCountsTheKeywordsAndPastesOneIntoAnotherFile() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:Keywords=sea", "-Iptc:Keywords=sun");
        Host.photo(photos, "b.jpg", "-Iptc:Keywords=sea");
        Host.photo(photos, "c.jpg", "-Iptc:Keywords=sand");
        open("Inspect metadata", "a.jpg", "b.jpg", "c.jpg");
        // The name grid holds pairs of a keyword and its count over all files, sorted
        // alphabetically; sea appears in both a.jpg and b.jpg.
        assertEquals(List.of("sand;", "1", "sea;", "2", "sun;", "1"), texts(R.id.nameGridView));
        host.touch(cell("sea;"), false);
        host.tap("Menu");
        host.tap("Copy");
        // Pasting onto c.jpg's sand keyword replaces it with sea, so after saving c.jpg holds only
        // sea and the counts show sea 3 and no sand.
        host.touch(cell("sand;"), false);
        host.tap("Menu");
        host.tap("Paste");
        host.tap("Menu");
        host.tap("Save");
        assertEquals("sea", host.exif("c.jpg", "Keywords"));
        assertEquals(List.of("sea;", "3", "sun;", "1"), texts(R.id.nameGridView));
    }

    @Test
    public void moreThanEightCheckedFilesAreNotOfferedForCompare() throws Exception {
        // Nine checked files, one more than compare accepts.
        for (int i = 1; i <= 9; i++) {
            Host.photo(photos, "p" + i + ".jpg");
        }
        host.start();
        host.tap("File");
        host.tap("Select all");
        host.tap("Metadata");
        assertFalse(host.screen().contains("Compare metadata"));
        assertTrue(host.screen().contains("Inspect metadata"));
        host.back();
        // Unchecking one file leaves eight, and compare is offered again.
        host.tap("p1.jpg");
        host.tap("Metadata");
        assertTrue(host.screen().contains("Compare metadata"));
    }

    @Test
    public void theFiltersShowTheDifferingRowsOrTheListedTagsOnly() throws Exception {
        Host.photo(photos, "a.jpg", "-Artist=Ann", "-Iptc:Keywords=sea", "-DateTimeOriginal=2020:01:02 03:04:05");
        Host.photo(photos, "b.jpg", "-Artist=Bob", "-Iptc:Keywords=sea", "-DateTimeOriginal=2020:01:02 03:04:05");
        open("Compare metadata", "a.jpg", "b.jpg");
        host.tap("Menu");
        host.tap("Filter");
        host.tap("Differences only");
        List<String> tags = texts(R.id.nameGridView);
        // Artist and FileName differ between the files, while the width and the keywords are
        // equal.
        assertTrue(tags.toString(), tags.contains("Artist") && tags.contains("FileName"));
        assertFalse(tags.toString(), tags.contains("ImageWidth") || tags.contains("Keywords"));
        host.tap("All tags");
        // With All tags also cleared, no row is left and the name grid shows no tag.
        assertEquals(List.of("", ""), texts(R.id.nameGridView));
        host.tap("OK"); // all rows are filtered out: the filter stays open
        // Turning Differences only off now shows just the listed tags, whatever their values:
        // Keywords, ImageSize and DateTimeOriginal, but not Artist.
        host.tap("Differences only");
        tags = texts(R.id.nameGridView);
        assertTrue(tags.toString(), tags.contains("Keywords") && tags.contains("ImageSize") && tags.contains("DateTimeOriginal"));
        assertFalse(tags.toString(), tags.contains("Artist"));
        host.tap("OK");
        assertFalse(host.screen().contains("Differences only"));
        // The choice persists, with compareAllOption stored as false.
        assertFalse(Utils.getDefaultSharedPreferences(host.activity()).getBoolean("compareAllOption", true));
    }

    @Test
    public void theArrowsStopAtTheLastRowTheFilterShows() throws Exception {
        Host.photo(photos, "a.jpg", "-Xmp:Title=Dawn");
        Host.photo(photos, "b.jpg", "-Xmp:Title=Dusk");
        open("Compare metadata", "a.jpg", "b.jpg");
        host.tap("Menu");
        host.tap("Filter");
        host.tap("Differences only");
        host.tap("OK");
        // The filter leaves only the differing rows, and Dusk's row is the last; ▼ from there
        // keeps the input on the same value.
        host.tap("Dusk"); // the last row shown
        host.tap("▼");
        assertEquals("Dusk", ((EditText) host.activity().findViewById(R.id.cmpinput)).getText().toString());
    }

    @Test
    public void leavingWithEditsAsksToSaveThem() throws Exception {
        Host.photo(photos, "a.jpg", "-Artist=Ann", "-Iptc:Keywords=sea");
        Host.photo(photos, "b.jpg", "-Artist=Bob");
        open("Compare metadata", "a.jpg", "b.jpg");
        host.tap("Ann");
        // ▶ moves the input to b.jpg's cell, whose value becomes Cid, shown bold italic as an
        // unsaved edit.
        host.tap("▶");
        host.type("Cid");
        assertEquals(Typeface.BOLD_ITALIC, cell("Cid").getTypeface().getStyle());
        host.back(); // closes the input field
        host.back();
        // Declining to save returns to the main screen and leaves b.jpg unchanged.
        host.tap("No");
        assertTrue(host.activity() instanceof LormeRix);
        assertEquals("Bob", host.exif("b.jpg", "Artist"));
        host.tap("Metadata");
        host.tap("Compare metadata");
        host.tap("Bob");
        host.type("Cid");
        host.tap("sea;");
        // The keywords are typed with sun twice. The edits survive the activity being recreated,
        // and the list is shown as "sun; sea;" with the repeat gone.
        host.type("sun;sea;sun");
        host.recreate(); // the screen turns
        assertEquals(Typeface.BOLD_ITALIC, cell("sun; sea;").getTypeface().getStyle());
        host.back();
        host.back();
        // This time the save prompt writes both files before returning.
        host.tap("Save");
        assertTrue(host.activity() instanceof LormeRix);
        assertEquals("Cid", host.exif("b.jpg", "Artist"));
        assertEquals("sun; sea", host.exif("a.jpg", "Keywords"));
    }

    @Test
    public void searchIgnoresCaseAndReplaceOnlyMatchesItExactly() throws Exception {
        Host.photo(photos, "a.jpg", "-Artist=Ann Lee");
        Host.photo(photos, "b.jpg", "-Artist=Bob Lee");
        open("Compare metadata", "a.jpg", "b.jpg");
        host.tap("Menu");
        host.tap("Search");
        // "bob" finds Bob Lee because search ignores case; the input opens on that value and its
        // tag row gets a colored background.
        field(R.id.searchinput, "bob");
        host.tap("Search");
        assertEquals("Bob Lee", ((EditText) host.activity().findViewById(R.id.cmpinput)).getText().toString());
        assertTrue(cell(R.id.nameGridView, "Artist").getBackground() instanceof ColorDrawable); // its row is selected
        field(R.id.replaceinput, "Ray");
        // Replace compares case exactly, so "bob" leaves Bob Lee as it was, and cell would throw
        // if it had changed.
        host.tap("Replace");
        cell("Bob Lee");
        field(R.id.searchinput, "Lee");
        // Replace all with "Lee" changes the value in both files.
        host.tap("Replace all");
        host.tap("Menu");
        host.tap("Save");
        assertEquals("Ann Ray", host.exif("a.jpg", "Artist"));
        assertEquals("Bob Ray", host.exif("b.jpg", "Artist"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // released once both files are written
    }

    @Test
    public void aValueThatCannotBeWrittenIsReportedAndReadAgain() throws Exception {
        Host.photo(photos, "a.jpg");
        Host.photo(photos, "b.jpg");
        open("Compare metadata", "a.jpg", "b.jpg");
        // The edited size cannot be written to a.jpg, and the error dialog names the tag and the
        // value.
        host.tap("64x48");
        host.type("10x10");
        host.tap("Menu");
        host.tap("Save");
        assertTrue(host.screen(), host.screen().contains("Metadata write errors\na.jpg: Composite:ImageSize=10x10 (not written)"));
        host.tap("OK");
        // After OK the files are read again, and both cells show the real size.
        assertEquals(2, texts(R.id.valueGridView).stream().filter("64x48"::equals).count());
    }

    @Test
    public void theInspectorCountsTheWordsOfAnotherChosenTag() throws Exception {
        Host.photo(photos, "a.jpg", "-Iptc:CopyrightNotice=Ann, 2020");
        Host.photo(photos, "b.jpg", "-Iptc:CopyrightNotice=(Bob) 2020");
        open("Inspect metadata", "a.jpg", "b.jpg");
        host.tap("Menu");
        host.tap("Choose tag");
        // Counting the words of the chosen tag drops punctuation, so "Ann, 2020" and "(Bob) 2020"
        // give Ann, Bob and 2020 twice, sorted as text.
        host.tap("Iptc:CopyrightNotice");
        host.tap("OK");
        assertEquals(List.of("2020", "2", "Ann", "1", "Bob", "1"), texts(R.id.nameGridView));
        // Count reorders the words by count, lowest first, and the chosen tag is stored for later
        // visits.
        host.tap("Count");
        assertEquals(List.of("Ann", "1", "Bob", "1", "2020", "2"), texts(R.id.nameGridView).subList(0, 6));
        assertEquals("Iptc:CopyrightNotice", Utils.getDefaultSharedPreferences(host.activity()).getString("inspectedtag", ""));
    }

    @Test
    public void theInspectorShowsEachFilesOwnPictureInItsCell() throws Exception {
        for (int i = 1; i <= 18; i++) {
            Host.photo(photos, String.format("p%02d.jpg", i));
        }
        host.start();
        // Checks all eighteen files through Select / Filter with *.jpg.
        host.fileMenu("Select / Filter", "*.jpg");
        host.tap("Metadata");
        host.tap("Inspect metadata");
        GridView g = (GridView) host.activity().findViewById(R.id.valueTitlesGridView);
        Set<View> cells = new HashSet<View>();
        for (int i = 0; i < g.getChildCount(); i++) {
            cells.add(g.getChildAt(i));
        }
        assertEquals(18, cells.size()); // the far ones too, whose pictures are not loaded
        // Scrolled to the end, the far pictures load, while the grid takes cells for other files.
        MetadataCompareAdapter titles = (MetadataCompareAdapter) g.getAdapter();
        titles.setFirstVisibleItem(17);
        // A cell made for position 16 is then reused for position 0, and its picture at that point
        // is kept as first.
        View cell = titles.getView(16, null, g);
        Drawable first = picture(titles.getView(0, cell, g));
        // A second cell shows position 1 and is then reused for position 17, which must change its
        // picture.
        View other = titles.getView(1, null, g);
        Drawable second = picture(other);
        titles.getView(17, null, g);
        assertNotSame(second, picture(titles.getView(17, other, g)));
        // Once pending work has run, the reused cell still shows position 0's picture, not the one
        // asked for position 16.
        host.settle();
        assertSame(first, picture(cell));
    }
}
