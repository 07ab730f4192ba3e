/*
 * Exercises the main screen's file panel in Robolectric, on a folder holding a subfolder, three
 * captioned JPEGs and a two-entry zip, with a label preference that shows each caption beside its
 * file name. The tests tap through `Host` and read the panel's `CommanderAdapter` through
 * `files()`, `rows()` and `item()`. They cover browsing folders and the archive, background
 * thumbnails, open files, copy and move with clashes, the folder chooser during a background read,
 * rename, size, delete, create, sorting and filter.
 */
package net.sourceforge.lormerix.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sourceforge.lormerix.Host;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.R;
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
 * The file panel's jobs, started from LormeRix on a folder holding a subfolder, three JPEGs
 * with captions (shown as labels) and a zip archive of two files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FileAdaptersTest {

    private File dir;
    private Host host;

    @Before
    public void setUp() throws Exception {
        dir = Host.testFolder();
        host = new Host(dir);
        new File(dir, "sub").mkdir();
        // Each JPEG gets its own caption, so the label text shows which file a row or a moved file
        // is.
        for (String n : new String[] { "a", "b", "c" }) {
            Host.photo(dir, n + ".jpg", "-Iptc:Caption-Abstract=Caption " + n);
        }
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")));
        z.putNextEntry(new ZipEntry("one.txt"));
        z.write('1');
        z.putNextEntry(new ZipEntry("two.txt"));
        z.write('2');
        z.close();
        // The label preference is stored before `host.start()`, so the first listing already shows
        // the captions.
        Utils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Labels", "Caption ,Iptc:Caption-Abstract ,").commit();
    }

    private CommanderAdapter files() {
        return ((LormeRix) host.activity()).panels.getFilePanelAdapter();
    }

    /** The names in the file panel, row by row. */
    private String rows() {
        // The trailing comma lets `contains(",name,")` match the last row as well.
        return String.join(",", host.rows(false)) + ",";
    }

    private CommanderAdapter.Item item(String name) {
        for (int i = 0; i < ((ListAdapter) files()).getCount(); i++) {
            if (name.equals(files().getItemName(i, false))) {
                return (CommanderAdapter.Item) ((ListAdapter) files()).getItem(i);
            }
        }
        throw new AssertionError(name + " not in " + rows());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void browseFoldersAndArchive() throws Exception {
        host.start();
        // Any "Download" row is removed before comparing. After it, the order is parent link,
        // folder, files by name.
        assertEquals("..,sub,a.jpg,b.jpg,c.jpg,pack.zip,", rows().replace("Download,", ""));
        assertTrue(host.screen(), host.screen().contains("\na.jpg | Caption a\n"));
        assertTrue(item("a.jpg").hasThumbNail());

        host.tap("sub");
        assertEquals("..,", rows());
        host.tap("..");
        assertEquals(dir.getPath(), files().getUri().getPath());

        host.longTap("pack.zip");
        // The long tap opens the zip as a folder, and the panel switches to the zip scheme.
        assertEquals("zip", files().getScheme());
        assertEquals("..,one.txt,two.txt,", rows());
        // How the viewers read an entry: a temp copy through a new ZipAdapter.
        assertEquals("2", read(Utils.downloadToTemp(files().getItemUri(2), host.activity())));
        host.tap("..");
        assertEquals(dir.getPath(), files().getUri().getPath());
    }

    @Test
    public void thumbnailsPassOverAPhotoDeletedAfterTheListing() throws Exception {
        for (int i = 10; i < 30; i++) {
            Host.photo(dir, "p" + i + ".jpg");
        }
        // Large thumbnails: the rows far below the top get theirs when they are shown.
        Utils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("thumbnails_size", "300").commit();
        host.start();
        assertFalse(item("p29.jpg").hasThumbNail());
        new File(dir, "p29.jpg").delete();
        GridView list = ((LormeRix) host.activity()).panels.getPanelLists().get(1);
        list.setSelection(list.getCount() - 1); // its row is shown
        assertTrue(Host.waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1, 5000));
        // WAITING is taken as the sign that the thumbnail thread has gone through the rows shown
        // and is idle again.
        assertTrue(Host.waitUntil(() -> LormeRix.myThumbThread.getState() == Thread.State.WAITING, 10000));
        // p28 still gets its thumbnail, so the deleted p29 in its way did not stop the thread.
        assertTrue(item("p28.jpg").hasThumbNail());
    }

    @Test
    public void anApkShowsTheIconItHoldsAndIsClosedAgain() throws Exception {
        File apk = new File(dir, "sub/app.apk");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk));
        z.putNextEntry(new ZipEntry("res/drawable-mdpi/icon.png"));
        z.write(Files.readAllBytes(Host.photo(dir, "icon.png").toPath()));
        z.close();
        host.start();
        host.tap("sub");
        assertTrue(item("app.apk").hasThumbNail());
        // Lists this process's open file descriptors through the Linux proc file system. The apk's
        // path must not be among their targets.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) { // the files open in this process
            assertFalse(fds.map(FileAdaptersTest::target).anyMatch(apk.getCanonicalPath()::equals));
        }
    }

    private static String target(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            // An empty target never equals the canonical path, so a descriptor that went away
            // meanwhile does not count as the apk.
            return ""; // closed meanwhile
        }
    }

    /** The File menu's Copy or Move to sub, picked in the folder list, or among the recent ones. */
    private void toSub(String what, boolean recent) {
        host.tap("File");
        host.tap(what);
        host.tap("sub");
        // Picking from the recent folders is the whole choice; the folder list also needs OK.
        if (!recent) {
            host.tap("OK");
        }
    }

    @Test
    public void copyAndMoveAskOnClash() throws Exception {
        File sub = new File(dir, "sub");
        Files.write(new File(sub, "a.jpg").toPath(), "old".getBytes());
        host.start();
        host.tap("a.jpg");
        host.tap("b.jpg");
        toSub("Copy", false);
        assertTrue(host.screen(), host.screen().contains("This file already exists: " + sub + "/a.jpg"));
        host.tap("Skip all");
        // Skip all keeps the existing sub/a.jpg but still copies b.jpg, so the toast counts one
        // item.
        assertEquals("old", read(new File(sub, "a.jpg")));
        assertEquals(read(new File(dir, "b.jpg")), read(new File(sub, "b.jpg")));
        assertTrue(new File(dir, "b.jpg").exists());
        assertEquals("1 item was copied.", ShadowToast.getTextOfLatestToast());

        String a = read(new File(dir, "a.jpg"));
        // a.jpg and b.jpg are still selected, and sub is now among the recent folders. Both files
        // clash with the copies already in sub.
        toSub("Move", true);
        host.tap("Replace all");
        assertEquals(a, read(new File(sub, "a.jpg")));
        assertFalse(new File(dir, "a.jpg").exists());
        assertFalse(new File(dir, "b.jpg").exists());
        assertEquals("2 items were moved.", ShadowToast.getTextOfLatestToast());
        // The cached metadata went along.
        CommanderAdapter.Item moved = new FSAdapter.FileItem(new File(sub, "a.jpg"));
        // Only the retrieved result being empty and the tag read from the moved file are checked;
        // the caption must follow the file.
        assertTrue(MetadataCache.retrieveFromCache(new CommanderAdapter.Item[] { moved }).isEmpty());
        assertEquals("Caption a", moved.getTagValue("Iptc:Caption-Abstract"));
        assertEquals("..,sub,c.jpg,pack.zip,", rows().replace("Download,", ""));

        Files.write(new File(sub, "c.jpg").toPath(), "old".getBytes());
        host.tap("c.jpg");
        toSub("Copy", true);
        // Cancel on the clash stops the copy at once, leaving both the old target and the source
        // as they were.
        host.tap("Cancel");
        assertEquals("old", read(new File(sub, "c.jpg")));
        assertTrue(new File(dir, "c.jpg").exists());
    }

    @Test
    public void theFolderChooserKeepsTheListItShowsUntilTheNextFolderIsRead() throws Exception {
        host.start();
        host.tap("a.jpg");
        host.tap("File");
        host.tap("Copy");
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks now queue on a paused executor, so the read of sub can be finished
        // without its result reaching the list.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.tap("sub");
        background.runAll(); // sub is read; the list is not yet told
        ListView list = (ListView) host.dialog().findViewById(R.id.listview);
        // The list's own count must still equal its adapter's count while the new folder waits to
        // be delivered.
        assertEquals(list.getCount(), list.getAdapter().getCount()); // what the list draws and scrolls by
        // Resetting the override restores the normal executor, and settle then delivers the
        // pending result before OK.
        ShadowPausedAsyncTask.overrideExecutor(null);
        host.settle();
        host.tap("OK");
        assertTrue(new File(dir, "sub/a.jpg").exists());
    }

    @Test
    public void renameSizeDeleteAndCreate() {
        host.start();
        host.tap("a.jpg");
        host.fileMenu("Rename", "");
        // An empty name leaves the file as it is.
        assertTrue(new File(dir, "a.jpg").exists());
        host.fileMenu("Rename", "x.jpg");
        assertFalse(new File(dir, "a.jpg").exists());
        assertTrue(new File(dir, "x.jpg").exists());
        assertEquals(List.of("x.jpg"), host.rows(true));
        // The caption label stays with the file under its new name.
        assertTrue(host.screen(), host.screen().contains("\nx.jpg | Caption a\n"));

        host.tap("File");
        host.tap("Show size");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("File: x.jpg\nSize: "));

        host.tap("File");
        host.tap("Delete");
        assertTrue(host.screen(), host.screen().contains("Delete x.jpg?"));
        host.tap("OK");
        assertFalse(new File(dir, "x.jpg").exists());
        assertEquals("1 item was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(rows(), rows().contains(",x.jpg,"));

        String before = rows();
        host.fileMenu("Create folder", "");
        // An empty folder name adds no row.
        assertEquals(before, rows());
        host.fileMenu("Create folder", "new");
        assertTrue(new File(dir, "new").isDirectory());
        host.fileMenu("Create file", "new.txt");
        assertTrue(new File(dir, "new.txt").isFile());
        assertTrue(rows(), rows().contains(",new,") && rows().contains(",new.txt,"));
    }

    @Test
    public void sortingAndFilter() throws Exception {
        for (int i = 1; i <= 3; i++) {
            Files.write(new File(dir, "f" + i + ".txt").toPath(), new byte[i * 100]);
        }
        Utils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sorting", "s").putBoolean("ascending", false).commit();
        host.start();
        // The parent link, then the folders, then the files by size, largest first.
        assertTrue(rows(), rows().replaceAll("Download,|[abc]\\.jpg,", "").equals("..,sub,f3.txt,pack.zip,f2.txt,f1.txt,"));

        host.tap("File");
        host.tap("Select / Filter");
        host.tap("Filter");
        host.tap("Other");
        host.type("*");
        host.tap("OK");
        // After the filter only the parent link and the folder are left once the JPEGs are
        // removed; the text files and the zip are hidden.
        assertEquals("..,sub,", rows().replaceAll("Download,|[abc]\\.jpg,", ""));
        // The JPEGs still show while the filter is on.
        assertTrue(rows(), rows().contains(",a.jpg,"));
    }
}
