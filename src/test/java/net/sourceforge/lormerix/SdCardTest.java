/*
 * Drives the app's SD card screen through Host and checks the results on disk. Before every test,
 * setUp fills an internal photos folder and a card folder, registers the card, starts the app and
 * opens App > SD card, so each test begins on the card's listing. The tests check the stored card
 * path and its listing, copies in both directions compared byte for byte, rename, delete and
 * folder creation on the card, caption writes into a card photo, and the stream URI that Send
 * hands to the chooser.
 */
package net.sourceforge.lormerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import net.sourceforge.lormerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SD card's jobs, from App > SD card on a phone whose removable card holds two photos with
 * captions and a sub folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SdCardTest {

    /**
     * setUp reassigns both folders before every test: photos holds home.jpg, and card holds the
     * trips folder and the two captioned photos.
     */
    private File photos, card;
    private Host host;
    private LormeRix main;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        Host.photo(photos, "home.jpg");
        card = Host.cardFolder();
        // The trips folder is made before the app starts, so the first listing already holds it.
        new File(card, "trips").mkdir();
        Host.photo(card, "alps.jpg", "-Iptc:Caption-Abstract=Alps");
        Host.photo(card, "coast.jpg", "-Iptc:Caption-Abstract=Coast");
        host = new Host(photos);
        // The card is given to host before start(), so the main screen comes up with the card
        // already known.
        host.sdCard(card);
        main = host.start();
        host.tap("App");
        host.tap("SD card");
    }

    /**
     * Reads the whole file at once, so copies can be compared byte for byte with
     * assertArrayEquals.
     */
    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void theCardIsKeptListedAndItsFoldersOpen() {
        // The stored path is not the card root but the app's files folder under Android/data on
        // the card.
        assertEquals(card.getPath() + "/Android/data/net.sourceforge.lormerix/files", // the app's own folder on it
                Utils.getDefaultSharedPreferences(main).getString("sdCardPath", ""));
        // Expected order: the parent link, then the folders Android and trips, then the photo
        // files.
        assertEquals(List.of("..", "Android", "trips", "alps.jpg", "coast.jpg"), host.rows(false));
        host.tap("trips");
        assertEquals(new File(card, "trips").getPath(), host.text(R.id.file_dir));
    }

    @Test
    public void photosCopiedToTheCardAndBackArriveWhole() throws Exception {
        host.tap("alps.jpg");
        host.tap("File");
        host.tap("Copy");
        // The message shows the whole screen if the check fails; no ".." row means the chooser
        // shows the top of the card.
        assertNull(host.screen(), Host.find(host.window(), "..")); // the chooser opens on the card's root
        // Each chooser row is labelled with a folder path preceded by one space.
        host.tap(" " + photos.getPath());
        host.tap("OK");
        assertArrayEquals(bytes(new File(card, "alps.jpg")), bytes(new File(photos, "alps.jpg")));
        // Go > Open folder moves the browser to the photos folder, so home.jpg can then be copied
        // onto the card.
        host.tap("Go");
        host.tap("Open folder");
        host.tap(" " + photos.getPath());
        host.tap("OK");
        host.tap("home.jpg");
        host.tap("File");
        host.tap("Copy");
        host.tap(" " + card.getPath());
        host.tap("OK");
        assertArrayEquals(bytes(new File(photos, "home.jpg")), bytes(new File(card, "home.jpg")));
    }

    @Test
    public void renameDeleteAndCreateFolderActOnTheCard() {
        host.tap("alps.jpg");
        // No new tap follows the rename, so the delete below only works if the selection has
        // followed the file to peaks.jpg.
        host.fileMenu("Rename", "peaks.jpg");
        assertTrue(new File(card, "peaks.jpg").exists());
        assertFalse(new File(card, "alps.jpg").exists());
        host.tap("File");
        host.tap("Delete");
        host.tap("OK");
        assertFalse(new File(card, "peaks.jpg").exists());
        host.fileMenu("Create folder", "new");
        assertTrue(new File(card, "new").isDirectory());
        // alps.jpg was renamed and then deleted, and the folder new sorts between Android and
        // trips.
        assertEquals(List.of("..", "Android", "new", "trips", "coast.jpg"), host.rows(false));
    }

    @Test
    public void aCaptionChangedForACardPhotoIsWrittenToItsFile() throws Exception {
        host.tap("alps.jpg");
        host.edit("Caption-Abstract", "Peaks");
        host.tap("Change");
        // The caption is read back from the card file itself, not from the screen.
        assertEquals("Peaks", host.exif(new File(card, "alps.jpg").getPath(), "Iptc:Caption-Abstract"));
    }

    @Test
    public void sendHandsOnAUriWhoseBytesReadBack() throws Exception {
        host.tap("coast.jpg");
        host.tap("File");
        host.tap("Send to…");
        // The last started intent is the chooser, and the send intent sits inside it under
        // EXTRA_INTENT.
        Intent send = host.started.get(host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the URI through the content resolver proves that it resolves to the card photo's
        // exact bytes.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes(new File(card, "coast.jpg")), in.readAllBytes());
        }
    }
}
