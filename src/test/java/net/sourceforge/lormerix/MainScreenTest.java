package net.sourceforge.lormerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sourceforge.lormerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main screen's jobs, as a new user does them from the start on a folder of photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenTest {

    private File photos;
    private Host host;
    private LormeRix main;

    @Before
    public void setUp() throws Exception {
        photos = Host.testFolder();
        Host.photo(photos, "beach.jpg", "-Iptc:Keywords=sea", "-Iptc:Keywords=sun");
        Host.photo(photos, "dune.jpg");
        Host.photo(photos, "harbour.jpg");
        Files.write(new File(photos, "notes.txt").toPath(), "notes".getBytes());
        new File(photos, "trips").mkdir();
        host = new Host(photos);
        main = host.start();
    }

    @Test
    public void opensOnTheStorageWithItsPanelsAfterInstallingExiftool() throws Exception {
        assertEquals("12.00", Utils.getDefaultSharedPreferences(main).getString("exiftool", ""));
        assertTrue(new File(main.getFilesDir(), "exiftool").exists());
        // The unpacked program is the app's own: no other user may change it.
        assertFalse(Files.getPosixFilePermissions(new File(main.getFilesDir(), "exiftool").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals(photos.getPath(), host.text(R.id.file_dir));
        assertTrue(host.rows(false).containsAll(Arrays.asList("..", "trips", "beach.jpg", "dune.jpg", "harbour.jpg", "notes.txt")));
        String screen = host.screen();
        assertTrue(screen, screen.contains("Metadata\nFile\nGo\nApp\nHome\n" + photos.getPath() + "\nMetadata\n"
                + "Help\nFast tagger\nView\nCompare\nInspect\nSlideshow\nSearch\n"));
        host.tap("beach.jpg");
        assertTrue(host.screen().contains("Keywords (; separated)\nsea; sun;"));
    }

    @Test
    public void eachHomeToolStartsItsScreenOnTheSelection() throws Exception {
        host.tap("beach.jpg");
        host.tap("dune.jpg");
        List<String> selection = Arrays.asList(Uri.fromFile(new File(photos, "beach.jpg")).toString(),
                Uri.fromFile(new File(photos, "dune.jpg")).toString());
        String[] tools = { "Fast tagger", "FastTagger", "View", "MetadataViewer", "Compare", "MetadataCompare",
                "Inspect", "MetadataInspector", "Slideshow", "Slideshow" };
        for (int i = 0; i < tools.length; i += 2) {
            host.tap(tools[i]);
            Intent intent = host.activity().getIntent();
            assertEquals(tools[i + 1], host.activity().getClass().getSimpleName());
            assertEquals(selection.get(0), intent.getData().toString());
            assertEquals(selection, MetadataCache.getObjectFromCache(intent.getStringExtra("net.sourceforge.lormerix.key")));
            assertEquals(12, intent.getIntExtra("net.sourceforge.lormerix.fontsize", 0));
            host.back();
            assertSame(main, host.activity());
        }
        Map<?, ?> inspected = (Map<?, ?>) MetadataCache.getObjectFromCache("metadatainspectmap");
        assertEquals("sea; sun;", ((Map<?, ?>) inspected.get(new File(photos, "beach.jpg").getPath())).get("IPTC:KEYWORDS"));
        host.tap("Search");
        assertTrue(Dialogs.getSearchDialog().getDialog().isShowing());
    }

    @Test
    public void aFolderLeftBeforeItsMetadataIsReadNoLongerSetsTheTitle() throws Exception {
        File trips = new File(photos, "trips");
        for (int i = 0; i < 25; i++) {
            Files.copy(new File(photos, "beach.jpg").toPath(), new File(trips, "t" + i + ".jpg").toPath());
        }
        Host.photo(photos, "pier.jpg"); // read when the storage opens again
        main.Navigate(Uri.fromFile(trips), null);
        Thread.sleep(10); // a tap later
        main.Navigate(Uri.fromFile(photos), null); // before the looper runs, so trips' cache lookup is not done
        List<String> titles = new ArrayList<String>();
        Host.waitUntil(() -> titles.add(host.text(R.id.file_dir)) && titles.stream().anyMatch(t -> t.startsWith("("))
                && titles.get(titles.size() - 1).equals(photos.getPath()), 60000); // the storage's read is done
        host.settle();
        assertFalse(new LinkedHashSet<String>(titles).toString(), titles.contains("(20/25) " + photos.getPath()));
        assertEquals(photos.getPath(), host.text(R.id.file_dir));
    }

    @Test
    public void aMaskChecksTheMatchingFilesAndTheBarCountsThem() {
        host.tap("File");
        host.tap("Select / Filter");
        host.type("*.jpg");
        host.tap("OK");
        assertEquals(Arrays.asList("beach.jpg", "dune.jpg", "harbour.jpg"), host.rows(true));
        assertEquals("3", host.text(R.id.fselectcount));
        host.tap("Unselect all");
        assertEquals(0, host.rows(true).size());
        assertEquals("", host.text(R.id.fselectcount));
        host.tap("File");
        host.tap("Select all");
        assertEquals(host.rows(false).subList(1, host.rows(false).size()), host.rows(true));
    }

    @Test
    public void favouritesOpenFolderTopAndBottom() throws Exception {
        for (int i = 10; i < 50; i++) {
            new File(photos, "trips/t" + i + ".txt").createNewFile();
        }
        host.longTap("trips");
        host.tap("File");
        host.tap("Add folder trips to the favourites");
        host.tap("Go");
        host.tap("Favourites");
        host.tap(new File(photos, "trips").getPath());
        assertEquals(new File(photos, "trips").getPath(), host.text(R.id.file_dir));
        GridView list = (GridView) main.findViewById(R.id.file_list);
        host.tap("Go");
        host.tap("Go to bottom");
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        host.tap("Go");
        host.tap("Go to top");
        assertEquals(0, list.getFirstVisiblePosition());
        host.tap("Go");
        host.tap("Open folder");
        host.tap("..");
        host.tap("OK");
        assertEquals(photos.getPath(), host.text(R.id.file_dir));
    }

    @Test
    public void sendAndOpenWithHandOnContentUrisOthersCanRead() throws Exception {
        host.tap("beach.jpg");
        host.tap("File");
        host.tap("Send to…");
        Intent send = host.started.get(host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://net.sourceforge.lormerix.FileProvider" + photos.getPath() + "/beach.jpg", uri.toString());
        InputStream in = main.getContentResolver().openInputStream(uri);
        assertArrayEquals(Files.readAllBytes(new File(photos, "beach.jpg").toPath()), in.readAllBytes());
        host.tap("File");
        host.tap("Open with…");
        Intent view = host.started.get(host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        try (OutputStream out = main.getContentResolver().openOutputStream(uri, "wt")) {
            out.write("edited".getBytes()); // the other app saves shorter content over it
        }
        assertArrayEquals("edited".getBytes(), Files.readAllBytes(new File(photos, "beach.jpg").toPath()));
    }

    @Test
    public void aboutShowsTheVersionAndExitCloses() {
        host.tap("Help");
        assertTrue(host.screen().contains("LormeRix 3.0"));
        host.tap("OK");
        host.tap("App");
        host.tap("Exit");
        assertTrue(main.isFinishing());
    }
}
