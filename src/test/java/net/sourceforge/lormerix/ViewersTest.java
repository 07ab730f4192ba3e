/*
 * Drives each viewer through the real app in Robolectric, starting from the main screen with
 * `Host` taps and then working the pages with hand-made touches. `setUp` fills a fresh folder with
 * two JPEGs, a raw file and a three-page TIFF; the raw file and the TIFF are written by `raw` and
 * `tiff` here. The private helpers all work on the pager of the current activity. `page()` picks
 * the child scrolled into view, and `image`, `shown`, `overlay` and the assertions read only that
 * page. Every gesture ends by advancing the main looper's clock, and `drawFrames` also draws the
 * window, so the pager scrolls and decodes finish before the next assertion runs.
 */
package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.Collator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.sourceforge.lormerix.adapters.GridAdapter;
import net.sourceforge.lormerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewers (photo viewer, metadata viewer, slideshow, fast tagger), each started from the
 * main screen as a new user does, on a folder with two JPEGs (one captioned "Lake"), a raw
 * photo and a 3-page TIFF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ViewersTest {

    private File photos;
    private Host host;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        host = new Host(photos);
        // The JPEG colours checked later come from `Host.colour`, so `assertColour` never
        // hard-codes them.
        Host.photo(photos, "field.jpg");
        Host.photo(photos, "lake.jpg", "-Iptc:Caption-Abstract=Lake", "-Iptc:Keywords=summer");
        // Four files in name order: field.jpg, lake.jpg, pages.tif, shot.raw. The viewer tests
        // swipe through them in that order.
        raw(new File(photos, "shot.raw"));
        tiff(new File(photos, "pages.tif"));
    }

    @Test
    public void theViewerSwipesShowsTheRawPhotoZoomsAndOpensTheFastTagger() throws Exception {
        host.start();
        host.longTap("field.jpg");
        assertEquals(PhotoViewer.class, host.activity().getClass());
        assertColour(Host.colour("field.jpg"));
        swipe(1);
        assertColour(Host.colour("lake.jpg"));
        tapImage(); // the action mode, its buttons with their words, the overlay from the cache
        assertEquals(" lake.jpg ", overlay().get(0));
        assertTrue(overlay().contains(" Caption-Abstract: Lake "));
        swipe(1);
        // 40 is the page width `tiff` writes, so the pager has moved on to pages.tif.
        assertEquals(40, shown().getWidth()); // pages.tif
        swipe(1);
        // The DNG is 32 x 24, and half of that is 16 x 12, which this assertion expects from the
        // half-size decode.
        assertEquals("16x12", shown().getWidth() + "x" + shown().getHeight()); // shot.raw, through dcraw -h
        assertEquals("shot.raw", overlay().get(0).trim()); // a page made while the mode is open
        tapImage();
        // The second tap closes the action mode, and the picture then draws no overlay text at
        // all.
        assertEquals(List.of(), overlay());
        // Before the double tap the image fits the page and cannot scroll; once zoomed, it can
        // scroll to the right.
        assertFalse(image().canScrollHorizontally(1));
        doubleTapImage();
        assertTrue(image().canScrollHorizontally(1));
        tapImage();
        actionItem("Fast tag");
        assertEquals(FastTagger.class, host.activity().getClass());
        // Opened from the viewer, the fast tagger holds only the photo that was shown, so the
        // pager has a single page.
        assertEquals(1, pager().getAdapter().getCount());
        assertNotNull(Host.find(page(), "shot.raw"));
    }

    @Test
    public void rotatingWritesTheOrientationAndTurnsThePhoto() throws Exception {
        host.start();
        host.longTap("lake.jpg");
        tapImage();
        actionItem("Rotate right");
        assertEquals("Rotate 90 CW", host.exif("lake.jpg", "Orientation"));
        // The JPEG is 64 x 48, so a width of 48 shows that the bitmap was turned by a quarter
        // turn.
        assertEquals(48, shown().getWidth());
        tapImage();
        actionItem("Rotate left");
        // A left turn after a right turn writes the normal orientation back, not a second tag
        // value.
        assertEquals("Horizontal (normal)", host.exif("lake.jpg", "Orientation"));
        assertEquals(64, shown().getWidth());
        tapImage();
        actionItem("Rotate left");
        assertEquals("Rotate 270 CW", host.exif("lake.jpg", "Orientation"));
        assertEquals(48, shown().getWidth());
        host.back();
        host.longTap("lake.jpg");
        // Reopening from the main screen still shows width 48, because the turn comes from the
        // orientation stored in the file.
        assertEquals(48, shown().getWidth());
    }

    @Test
    public void deleteAsksThenRemovesThePhoto() throws Exception {
        host.start();
        host.longTap("field.jpg");
        tapImage();
        actionItem("Delete");
        assertTrue(host.screen().contains("Delete field.jpg?"));
        host.tap("No");
        assertTrue(new File(photos, "field.jpg").exists());
        tapImage();
        actionItem("Delete");
        host.tap("OK");
        assertFalse(new File(photos, "field.jpg").exists());
        // Four files less the deleted one leaves three pages, and the viewer shows the next photo
        // in place of the deleted one.
        assertEquals(3, pager().getAdapter().getCount());
        assertColour(Host.colour("lake.jpg"));
        tapImage();
        host.tap("Done"); // the action mode's close button closes the viewer
        assertEquals(LormeRix.class, host.activity().getClass());
        assertFalse(host.screen().contains("field.jpg"));
    }

    @Test
    public void aCardPhotoIsShownAndDeletedOnOk() throws Exception {
        File card = Host.cardFolder();
        Host.photo(card, "alps.jpg");
        host.sdCard(card);
        host.start();
        host.tap("App");
        host.tap("SD card");
        host.longTap("alps.jpg");
        assertColour(Host.colour("alps.jpg"));
        tapImage();
        actionItem("Delete");
        host.tap("OK");
        assertFalse(new File(card, "alps.jpg").exists());
    }

    @Test
    public void aPngIsNotTurnedAndAPhotoGoneMeanwhileIsKept() throws Exception {
        Host.photo(photos, "flat.png");
        host.start();
        host.longTap("flat.png");
        tapImage();
        actionItem("Rotate right");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(".png"));
        // An empty Orientation value means nothing was written to the PNG; the toast naming the
        // file is the only effect.
        assertEquals("", host.exif("flat.png", "Orientation"));
        assertTrue(shown().getWidth() > shown().getHeight());
        swipe(1); // lake.jpg
        // The file is removed from disk behind the viewer's back, so the Delete that follows must
        // fail and report it.
        new File(photos, "lake.jpg").delete();
        tapImage();
        actionItem("Delete");
        host.tap("OK");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Can't delete " + new File(photos, "lake.jpg")));
        // Five pages stay, the four setup files plus flat.png: the failed delete keeps lake.jpg in
        // the pager.
        assertEquals(5, pager().getAdapter().getCount());
    }

    @Test
    public void theMetadataViewerShowsAPagePerFileSortsAndShowsACell() throws Exception {
        host.start();
        host.tap("lake.jpg");
        host.tap("shot.raw");
        host.tap("Metadata");
        host.tap("View metadata");
        assertEquals(MetadataViewer.class, host.activity().getClass());
        // Two files were selected, so there are two pages, in the order field then raw as listed.
        assertEquals(2, pager().getAdapter().getCount());
        assertNotNull(Host.find(page(), "lake.jpg"));
        assertRow("IPTC", "Caption-Abstract", "Lake");
        tapIn(page(), "Value");
        GridAdapter grid = grid();
        // Cells come in threes (group, tag, value). Value of row i-1 is item i*3-1 and value of
        // row i is item i*3+2, so i=2 compares items 5 and 8. The bound i < count/3 keeps i*3+2
        // inside the grid, and row 0 is never compared.
        for (int i = 2; i < grid.getCount() / 3; i++) {
            assertTrue(Collator.getInstance().compare(grid.getItem(i * 3 - 1), grid.getItem(i * 3 + 2)) <= 0);
        }
        tapIn(page(), "Lake");
        assertEquals("Lake", ShadowToast.getTextOfLatestToast());
        swipe(1);
        assertNotNull(Host.find(page(), "shot.raw"));
        assertRow("File", "FileType", "DNG");
        assertNotNull(shown()); // the raw photo's thumbnail, through dcraw
    }

    @Test
    public void theSlideshowShowsTheCaptionWithItsPhotoAndATiffAsThreeSlides() throws Exception {
        host.start();
        host.tap("field.jpg");
        host.tap("lake.jpg");
        host.tap("Slideshow");
        assertEquals(Slideshow.class, host.activity().getClass());
        assertColour(Host.colour("field.jpg"));
        // field.jpg has no caption, so the caption view is hidden rather than showing empty text.
        assertEquals(View.INVISIBLE, page().findViewById(R.id.bottomCaption).getVisibility());
        swipe(1);
        assertColour(Host.colour("lake.jpg"));
        assertEquals("Lake", ((TextView) page().findViewById(R.id.bottomCaption)).getText().toString());
        host.back();
        host.tap("field.jpg");
        host.tap("lake.jpg");
        host.tap("pages.tif");
        host.tap("Slideshow");
        assertEquals(3, pager().getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            // The expected colour is packed in the same way `tiff` paints page `page`. For page 1
            // this gives 0x80 red, 0x80 green and 0xBF blue, that is 0x8080BF.
            assertColour(0x40 * (page + 1) << 16 | 0x80 << 8 | 0xFF - 0x40 * page);
            if (page < 2) {
                swipe(1);
            }
        }
    }

    @Test
    public void playGoesOnFromTheLastToTheFirstAndPauseStops() throws Exception {
        host.start();
        // The options, as the settings screen keeps them.
        Utils.getDefaultSharedPreferences(host.activity()).edit().putString("Slideshow.time", "2").commit();
        host.tap("field.jpg");
        host.tap("lake.jpg");
        host.tap("Slideshow");
        tapImage();
        actionItem("Play");
        // Play moves on at once, from the first slide to the second.
        assertEquals(1, pager().getCurrentItem());
        tapImage();
        actionItem("Pause");
        // While paused the slide must not change for 3 s, which is longer than the 2 s interval.
        assertFalse(Host.waitUntil(() -> pager().getCurrentItem() != 1, 3000));
        tapImage();
        actionItem("Play");
        // Playing from the last slide wraps round to the first.
        assertEquals(0, pager().getCurrentItem());
        // The 6000 ms limit allows for the 2 s step plus the looper time the wait spends.
        assertTrue(Host.waitUntil(() -> pager().getCurrentItem() == 1, 6000)); // after 2 s
    }

    @Test
    public void theOptionsPickTheCaptionTagAndPlaceAndAGifShows() throws Exception {
        Host.photo(photos, "dawn.gif", "-Xmp:Title=Dawn");
        host.start();
        // The options, as the settings screen keeps them.
        Utils.getDefaultSharedPreferences(host.activity()).edit().putString("Slideshow.metadata", "Xmp:Title")
                .putString("Slideshow.location", "Above").commit();
        host.tap("dawn.gif");
        host.tap("Slideshow");
        assertColour(Host.colour("dawn.gif"));
        // "Above" puts the caption in the top view, filled from the chosen Xmp:Title tag.
        assertEquals("Dawn", ((TextView) page().findViewById(R.id.topCaption)).getText().toString());
    }

    @Test
    public void theFastTaggerWritesTheChangedFieldsOnASwipe() throws Exception {
        host.start();
        host.tap("field.jpg");
        host.tap("lake.jpg");
        host.tap("Fast tagger");
        assertEquals(FastTagger.class, host.activity().getClass());
        assertNotNull(Host.find(page(), "field.jpg"));
        host.field(page(), "Keywords (; separated)").requestFocus();
        host.type("sun; sea");
        swipe(1);
        // Swiping away from a page is what writes its changed fields to that page's file.
        assertEquals("sun; sea", host.exif("field.jpg", "Keywords"));
        assertNotNull(Host.find(page(), "lake.jpg"));
        assertEquals("Lake", host.field(page(), "Caption-Abstract").getText().toString());
        // The keywords are shown with a trailing separator after each one.
        assertEquals("summer;", host.field(page(), "Keywords (; separated)").getText().toString());
        int small = image().getWidth();
        doubleTapImage(); // the large picture
        // The enlarged picture fills the pager's full width, and a second double tap restores the
        // saved small width.
        assertEquals(pager().getWidth(), image().getWidth());
        doubleTapImage();
        assertEquals(small, image().getWidth());
    }

    @Test
    public void completionAbbreviationsAndBackWriteTheLastPage() throws Exception {
        host.start();
        // An abbreviation, as its settings screen keeps it.
        Utils.getDefaultSharedPreferences(host.activity()).edit().putString("Abbreviation.nyc", "New York").commit();
        host.tap("field.jpg");
        host.tap("Fast tagger");
        AutoCompleteTextView keywords = (AutoCompleteTextView) host.field(page(), "Keywords (; separated)");
        host.typeAtEnd(keywords, "sea; sea; su");
        // The popup is filled in the background, so the test waits until it shows rather than
        // checking right away.
        assertTrue(Host.waitUntil(keywords::isPopupShowing, 5000));
        tapInPopup("summer");
        // Picking a completion replaces the partial word and appends a separator. The duplicate
        // "sea" stays in the field until it is written.
        assertEquals("sea; sea; summer; ", keywords.getText().toString());
        host.field(page(), "Caption-Abstract").requestFocus();
        host.type("Trip to nyc");
        host.back();
        assertEquals(LormeRix.class, host.activity().getClass());
        // The written value has the duplicate dropped and no trailing separator, and Back alone is
        // enough to write the last page.
        assertEquals("sea; summer", host.exif("field.jpg", "Keywords"));
        // The stored abbreviation key "nyc" is replaced by its text when the field is written.
        assertEquals("Trip to New York", host.exif("field.jpg", "Caption-Abstract"));
    }

    @Test
    public void aFieldExiftoolCannotWriteIsReported() throws Exception {
        host.start();
        host.tap("field.jpg");
        host.tap("lake.jpg");
        host.tap("Fast tagger");
        host.field(page(), "Image Size").requestFocus();
        host.type("9x9");
        swipe(1);
        // The toast names the file and the tag assignment that could not be written.
        assertEquals("Not written (see the log): field.jpg: Composite:ImageSize=9x9", ShadowToast.getTextOfLatestToast());
        // The image size is unchanged at 64x48, so the failed field leaves the file as it was.
        assertEquals("64x48", host.exif("field.jpg", "ImageSize"));
    }

    private GridAdapter grid() {
        return (GridAdapter) ((GridView) page().findViewById(R.id.gridViewOne)).getAdapter();
    }

    /** A row of the metadata viewer's table on the page shown. */
    private void assertRow(String group, String tag, String value) {
        // Rows hold three cells each (group, tag, value), so a tag sits at an index with i % 3 ==
        // 1. Bounding i to 1..count-2 keeps i-1 and i+1 inside the grid.
        GridAdapter grid = grid();
        for (int i = 1; i < grid.getCount() - 1; i++) {
            if (tag.equals(grid.getItem(i)) && i % 3 == 1) {
                assertEquals(group, grid.getItem(i - 1));
                assertEquals(value, grid.getItem(i + 1));
                return;
            }
        }
        throw new AssertionError("no " + tag + " row:\n" + host.screen());
    }

    /** The colour of the middle of the picture shown, as the JPEG keeps it. */
    private void assertColour(int rgb) {
        Bitmap b = shown();
        assertNotNull(b);
        // Only the centre pixel is sampled, which keeps any edge the decoder blurs out of the
        // check.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Shifts 0, 8 and 16 compare blue, green and red in turn; alpha is ignored. Each channel
        // may differ by up to 8, which allows for JPEG rounding, so 0x40 passes against anything
        // from 0x38 to 0x48.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(c), rgb >> shift & 0xFF, c >> shift & 0xFF, 8);
        }
    }

    /**
     * The lines the page's picture draws over itself, each below the action mode bar; the bar's
     * buttons show their words.
     */
    private List<String> overlay() {
        // The action mode bar is the platform's own view, looked up by its system id name
        // "action_mode_bar" in the android package.
        View bar = host.activity().getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("action_mode_bar", "id", "android"));
        int[] barAt = new int[2], at = new int[2];
        // If the bar is absent or hidden, barAt stays at 0, so the under-the-bar check accepts any
        // text.
        if (bar != null && bar.isShown()) {
            bar.getLocationInWindow(barAt);
            // barAt[1] becomes the bar's bottom edge in window coordinates, the line every overlay
            // text must stay below.
            barAt[1] += bar.getHeight();
            for (View b : bar.getTouchables()) {
                // Only text buttons need a non-empty label; icon-only touchables pass this check.
                assertTrue(b.getContentDescription() + " shows no word", !(b instanceof TextView) || ((TextView) b).length() > 0);
            }
        }
        image().getLocationInWindow(at);
        List<String> lines = new ArrayList<String>();
        // The picture is drawn into a throwaway bitmap so the overridden `drawText` can record
        // each line. Text drawn through any other `drawText` overload is not recorded.
        image().draw(new Canvas(Bitmap.createBitmap(image().getWidth(), image().getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // `ascent` is negative, so at[1] + y + ascent is the top of the text in the
                // window, and it must not reach above the bar's bottom.
                assertTrue(text + " is under the bar", at[1] + y + paint.getFontMetrics().ascent >= barAt[1]);
                lines.add(text);
            }
        });
        return lines;
    }

    private ViewPager pager() {
        return (ViewPager) host.activity().findViewById(R.id.viewPager);
    }

    /** The page shown. */
    private View page() {
        ViewPager p = pager();
        for (int i = 0; i < p.getChildCount(); i++) {
            // After the pager settles, the child whose left edge equals the scroll offset is the
            // one in full view. While a scroll is still moving no child matches, and the error
            // reports the offset.
            if (p.getChildAt(i).getLeft() == p.getScrollX()) {
                return p.getChildAt(i);
            }
        }
        throw new AssertionError("no page at " + p.getScrollX());
    }

    /** The page's picture. */
    private ImageView image() {
        View v = page().findViewById(R.id.imageViewOne);
        // Some viewers use the page itself as the picture, so the page is cast when it has no
        // imageViewOne child.
        return (ImageView) (v != null ? v : page());
    }

    /** The bitmap the page's picture shows (null while none). */
    private Bitmap shown() {
        // Null until a bitmap has been set, and also when the drawable is of any other kind.
        return image().getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image().getDrawable()).getBitmap() : null;
    }

    /** Taps a text in the view tree: a list or grid cell, or a view. */
    private void tapIn(View root, String text) {
        View v = Host.find(root, text);
        assertNotNull(text + " is not there:\n" + host.screen(), v);
        // Climbs from the matching view to find the direct child of an enclosing list or grid.
        // Item clicks are delivered through the adapter view, not through the child's own click.
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                list.performItemClick(c, list.getPositionForView(c), 0);
                host.settle();
                return;
            }
        }
        // With no adapter view above it, the text view's own click handler is used.
        v.performClick();
        host.settle();
    }

    /** An item of the action mode: a button, or an entry of its overflow menu. */
    private void actionItem(String title) {
        // The title is looked for anywhere in the window; if it is not a visible button, it must
        // be in the overflow menu.
        if (Host.find(host.activity().getWindow().getDecorView(), title) != null) {
            host.tap(title);
            return;
        }
        host.tap("More options");
        tapInPopup(title);
    }

    /** Taps a text in the newest window: a popup over the activity (a completion, an overflow menu). */
    private void tapInPopup(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window registered is taken to be the popup just opened over the activity.
        tapIn(windows.get(windows.size() - 1), text);
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and up both carry the same time and the view's centre, so each pair is read as a
        // quick tap, not a long press.
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap on the page's picture; it reaches the listener after the double-tap time. */
    private void tapImage() {
        drawFrames();
        host.touch(image(), false);
    }

    private void doubleTapImage() {
        ImageView image = image();
        for (int i = 0; i < 2; i++) {
            touch(image, MotionEvent.ACTION_DOWN);
            touch(image, MotionEvent.ACTION_UP);
            // The looper clock moves on 100 ms between the two taps, which keeps them inside the
            // double-tap window so they count as one double tap.
            idleFor(100);
        }
        host.settle();
    }

    /** A finger drawn across the pager, to the next page (1) or the one before (-1). */
    private void swipe(int direction) {
        ViewPager p = pager();
        float w = p.getWidth(), y = p.getHeight() / 2f;
        // Next page: the finger goes from 90% to 10% of the width. On a 1000 px pager that is 900
        // to 100, in ten moves of 80 px.
        float from = direction > 0 ? w * 0.9f : w * 0.1f, to = direction > 0 ? w * 0.1f : w * 0.9f;
        long down = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move is 20 ms after the one before, 200 ms in all, so the pager computes a real
            // drag speed.
            idleFor(20);
            p.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // Without drawing frames afterwards, the pager would be left partway between pages.
        drawFrames();
    }

    /** The frames a phone draws, in which the pager scrolls to its page. */
    private void drawFrames() {
        View root = host.activity().getWindow().getDecorView();
        Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Three draws 400 ms apart, 1.2 s of clock in all. The pager's scroller advances only when
        // the pager is drawn, so this lets the settle animation run to its end.
        for (int i = 0; i < 3; i++) {
            idleFor(400);
            root.draw(c);
        }
        host.settle();
    }

    /** A 3-page TIFF, a colour a page. */
    private static void tiff(File f) throws IOException {
        // Uses the first TIFF writer ImageIO offers; if none is installed, `next()` throws.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            // The sequence calls write all three images into the one file, as pages, instead of
            // each write replacing the last.
            w.prepareWriteSequence(null);
            for (int p = 0; p < 3; p++) {
                BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                // Page p is painted with red 0x40*(p+1), green 0x80 and blue 0xFF-0x40*p. Page 0
                // is 0x40, 0x80, 0xFF and page 2 is 0xC0, 0x80, 0x7F.
                g.setColor(new Color(0x40 * (p + 1), 0x80, 0xFF - 0x40 * p));
                g.fillRect(0, 0, 40, 30);
                w.writeToSequence(new IIOImage(img, null, null), null);
            }
            w.endWriteSequence();
        } finally {
            // The writer is disposed even when a write throws, after the stream has already been
            // closed by the try block.
            w.dispose();
        }
    }

    /** A 32 x 24 uncompressed 16-bit CFA DNG with no thumbnail, which dcraw decodes. */
    private static void raw(File f) throws IOException {
        // The pixel data starts right after the header and directory: 8 bytes of header, 2 bytes
        // of entry count, 14 entries of 12 bytes and a 4-byte next-directory offset, so data = 8 +
        // 2 + 168 + 4 = 182.
        int w = 32, h = 24, data = 8 + 2 + 14 * 12 + 4;
        // The buffer is sized exactly for this, 182 + 32*24*2 = 1718 bytes. Little-endian order
        // matches the "II" marker.
        ByteBuffer b = ByteBuffer.allocate(data + w * h * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8).putShort((short) 14);
        // The entries that carry values computed here use w, h, data and w*h*2, so they change
        // together with the size. The count 14 written above must match the number of rows.
        int[][] tags = { { 254, 4, 1, 0 }, { 256, 3, 1, w }, { 257, 3, 1, h }, { 258, 3, 1, 16 }, { 259, 3, 1, 1 },
                { 262, 3, 1, 32803 }, { 273, 4, 1, data }, { 277, 3, 1, 1 }, { 278, 3, 1, h },
                { 279, 4, 1, w * h * 2 }, { 33421, 3, 2, 2 | 2 << 16 }, { 33422, 1, 4, 0x02010100 },
                { 50706, 1, 4, 0x00000401 }, { 50708, 2, 4, 'D' | 'N' << 8 | 'G' << 16 } };
        for (int[] t : tags) { // tag, type, count, value or offset
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(t[2]).putInt(t[3]);
        }
        // A zero next-directory offset ends the file after one directory.
        b.putInt(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Values rise with x and y and top out at 31*1500 + 23*400 = 55700, which fits in
                // an unsigned 16-bit sample.
                b.putShort((short) (x * 1500 + y * 400));
            }
        }
        Files.write(f.toPath(), b.array());
    }
}
