/*
 * Drives the app under Robolectric the way a phone and its user would. The constructor checks for
 * perl, exiftool and dcraw, points the app's native library folder at scripts that run them, sets
 * external storage to the photo folder and clears the app's statics. Activity controllers are kept
 * on a stack, with a list of request codes in step with it. Every user step (tap, type, touch,
 * back) ends in settle, which alternates running the main looper until quiet with following
 * activities started or finished since. Lookups by text pick what a step acts on, and screen and
 * shot report what a user would see when a step fails.
 */
package net.sourceforge.lormerix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.Engine;
import net.sourceforge.lormerix.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of running the app under Robolectric, for the start and the tests: the
 * native libraries (perl, dcraw), external storage on a folder of photos (and a removable SD
 * card on another, with the system's documents provider on it), the app's statics
 * reset, activities taken through their lifecycle as Android would (following the ones they
 * start), the main looper run until the background work is done, and a user's steps: tap a
 * text, type, fill a metadata field, press back, read the screen, take a picture of it; for
 * the tests also photos to work on and what exiftool reads from them.
 */
public class Host {

    /**
     * Managed dialogs as Android shows them (Robolectric's own prepares a dialog only the
     * first time, before it is created); robolectric.properties names it for the start and the
     * tests.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow is attached to; directlyOn below needs it
         * to reach Activity's own code.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // directlyOn skips the shadow so Activity's real method runs, and the ClassParameters
            // pick the int and Bundle overload when it is looked up by reflection.
            return Shadow.directlyOn(real, Activity.class, "showDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Bundle.class, args));
        }
    }

    /**
     * A query in the old form goes to the provider as Android's resolver sends it, with its
     * arguments in a bundle (Robolectric's own calls the old form, which a documents provider
     * refuses); robolectric.properties names it.
     */
    @Implements(ContentResolver.class)
    public static class BundledQueries extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // createSqlQueryBundle packs selection, arguments and sort order into one bundle, and
            // the bundle form of query, with no cancellation signal, then reaches the provider.
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }

    /**
     * The app's own folder on each volume, the removable ones' after the phone's, as Android
     * lists them (Robolectric's lists the first only); robolectric.properties names it.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class VolumeFolders extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Copied into an ArrayList because the cards' folders are appended after the ones
            // Robolectric gives, and List.of is immutable.
            ArrayList<File> dirs = new ArrayList<File>(List.of(super.getExternalFilesDirs(type)));
            // The volumes come from the StorageManager, so a card added by sdCard shows up here.
            // Only removable volumes add a folder.
            for (StorageVolume v : RuntimeEnvironment.getApplication().getSystemService(StorageManager.class).getStorageVolumes()) {
                if (v.isRemovable()) {
                    // Android's per-app layout on a volume: Android/data/<package>/files under the
                    // volume's root.
                    dirs.add(new File(v.getDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files"));
                    // Created here so a caller can write into the folder at once, as it can with
                    // the folders Android returns.
                    dirs.get(dirs.size() - 1).mkdirs();
                }
            }
            return dirs.toArray(new File[0]);
        }
    }

    /**
     * Two minutes. idle stops running the looper after this even if work is still going, so a hung
     * task ends the wait rather than the test.
     */
    private static final long TIMEOUT_MS = 120000;
    /**
     * libs, storage and card are made once per JVM and shared by every Host; the synchronized
     * methods below create them on first use.
     */
    private static File libs;
    private static Path storage;
    private static File card;
    /** Intents for other apps (choosers, pickers, viewers), in the order they were sent. */
    public final ArrayList<Intent> started = new ArrayList<Intent>();
    /**
     * Activity controllers from bottom to top. push and pop always change this list and requests
     * together, so index i of one matches index i of the other.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** The request code each activity of the stack was started with (-1: no result wanted). */
    private final ArrayList<Integer> requests = new ArrayList<Integer>();
    /**
     * Its package name tells the app's own activities from other apps' intents in follow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * exif resolves relative names against this folder.
     */
    private final File photos;
    /**
     * Null until sdCard runs. follow answers a document-tree request with the card's root only
     * when it is set.
     */
    private SdCardProvider cardProvider;

    /** The host on a folder of photos, which is the external storage. */
    public Host(File photos) throws IOException {
        this.photos = photos;
        // The scripts from nativeLibs and the photo and exif helpers run these paths, so a missing
        // tool stops the host here, with the command that installs it.
        for (String tool : new String[] { "/usr/bin/perl", "/usr/bin/exiftool", "/usr/bin/dcraw" }) {
            if (!new File(tool).canExecute()) {
                throw new IllegalStateException(tool + " is missing: apt-get install perl libimage-exiftool-perl dcraw");
            }
        }
        // Points the application's native library folder, where Android would unpack the APK's
        // libraries, at the scripts made by nativeLibs.
        app.getApplicationInfo().nativeLibraryDir = nativeLibs().getPath();
        // Set before the statics are reset and any activity starts, so the app sees this folder as
        // external storage from its first call.
        ShadowEnvironment.setExternalStorageDirectory(photos.toPath());
        // Clears what an earlier Host in the same JVM left in the app's statics.
        resetStatics();
    }

    /**
     * A removable SD card on a folder: a mounted volume, the system's documents provider on it
     * (a stand-in) and the picker's answer with the card's root.
     */
    public void sdCard(File folder) {
        // A mounted, removable volume on the folder, whose name becomes the volume's id.
        // VolumeFolders then lists its app folder after the phone's.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(folder.getName(), folder,
                "SD card", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ProviderInfo info = new ProviderInfo();
        info.authority = SdCardProvider.AUTHORITY;
        // Exported with URI grants and guarded by MANAGE_DOCUMENTS, as a documents provider is
        // declared.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // ContentProviderController attaches the provider under its authority with this info, so
        // the app's queries to that authority reach it.
        cardProvider = ContentProviderController.of(new SdCardProvider(folder)).create(info).get();
    }

    /**
     * A test's photo folder: the storage folder, which the app fixes once a run
     * (Const.DEFAULT_LOC), emptied.
     */
    public static synchronized File testFolder() throws IOException {
        // Created on the first call only; later tests reuse the same folder.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        // Set again on each call, because a Host constructor points external storage at its own
        // photo folder.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        File dir = new File(Const.DEFAULT_LOC);
        // Deleting and then making the folder leaves it empty and present, on the first call as on
        // later ones.
        Utils.deleteDir(dir);
        dir.mkdirs();
        return dir;
    }

    /** A test's SD card folder, one a run (as /storage/1234-5678 on a phone), emptied. */
    public static synchronized File cardFolder() throws IOException {
        if (card == null) {
            // The card folder sits inside a fresh temporary folder made once per JVM; sdCard uses
            // its name as the volume's id.
            card = Files.createTempDirectory("sd").resolve("1234-5678").toFile();
        }
        Utils.deleteDir(card);
        card.mkdirs();
        return card;
    }

    /**
     * libperl.so and libdcraw.so, as Android unpacks them from the APK.
     */
    private static synchronized File nativeLibs() throws IOException {
        // Made once per JVM; later Hosts get the same folder and the scripts are not written
        // again.
        if (libs == null) {
            libs = Files.createTempDirectory("lormerix-libs").toFile();
            // Each library is a shell script that execs the host tool with the same arguments.
            // PERL_BADLANG=0 silences perl's warning about an unusable locale.
            script("libperl.so", "PERL_BADLANG=0 exec /usr/bin/perl \"$@\"");
            script("libdcraw.so", "exec /usr/bin/dcraw \"$@\"");
        }
        return libs;
    }

    /**
     * Writes a two-line sh script into libs, which must already be set, makes it executable and
     * has the JVM delete it at exit.
     */
    private static void script(String name, String line) throws IOException {
        File f = new File(libs, name);
        Files.write(f.toPath(), ("#!/bin/sh\n" + line + "\n").getBytes());
        f.setExecutable(true);
        f.deleteOnExit();
    }

    /**
     * The app keeps these between activities of one process; a new run starts without them.
     */
    private static void resetStatics() {
        set(MetadataCache.class, "myCacheFolder", null);
        set(MetadataCache.class, "myCachedListFile", null);
        set(Exiftool.class, "installed", false);
        set(Exiftool.class, "myActivity", null);
        set(KeywordAutoList.class, "autoKeywords", null);
        set(KeywordAutoList.class, "fptDir", null);
        set(KeywordAutoList.class, "myKeywordListArray", null);
        set(KeywordReader.class, "myActivity", null);
        set(Dialogs.class, "toShowInAlertDialog", null);
        set(Dialogs.class, "mySearchDialog", null);
        // All four secondary-volume strings are reset to empty strings in one chained assignment.
        LormeRix.secondaryPath = LormeRix.sdCardPath = LormeRix.secondaryTreeUri = LormeRix.secondaryUri = "";
        // A thumbnail thread left by an earlier host is interrupted and its reference dropped.
        // interrupt only asks it to stop, and the thread is not joined.
        if (LormeRix.myThumbThread != null) {
            LormeRix.myThumbThread.interrupt();
            LormeRix.myThumbThread = null;
        }
        Utils.clearUnloggedMessages();
    }

    /**
     * Sets a static field by reflection, private ones included; the null receiver works for static
     * fields only. Any failure, such as a renamed field or a value of the wrong type, becomes an
     * IllegalStateException naming Class.field.
     */
    private static void set(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(c.getSimpleName() + "." + field, e);
        }
    }

    /**
     * Starts an activity as the launcher or another app would, and waits until its work is
     * done.
     */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // With no intent the activity gets ACTION_MAIN, as from a launcher. The controller holds
        // the intent but has not created the activity yet.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? new Intent(Intent.ACTION_MAIN) : intent);
        // An activity already open is paused and stopped around the new one's setup, and -1
        // records that no result is wanted.
        push(c, true, -1);
        // settle also follows activities this one starts, so c may no longer be on top on return,
        // but c.get() is still the activity started here.
        settle();
        return c.get();
    }

    /** Starts the main screen as the launcher does, then taps (checks) the files named. */
    public LormeRix start(String... checked) {
        // Each tap ends in settle, so the rows are checked one after the other.
        LormeRix main = start(LormeRix.class, null);
        for (String name : checked) {
            tap(name);
        }
        return main;
    }

    /** The activity on top. */
    public Activity activity() {
        // Null when the stack is empty, for example after the last activity finished and pop
        // removed it.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The activity on top made again from its saved state, as when the screen turns. */
    public void recreate() {
        // Throws IndexOutOfBoundsException when no activity is open. The stack keeps the same
        // controller, whose get() then gives the new instance.
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    /**
     * Follows Android's order when one activity starts another: the old one pauses, setup creates,
     * starts and resumes the new one, and only then does the old one stop. The request goes in at
     * the same index as the controller so pop can hand a result back.
     */
    private void push(ActivityController<? extends Activity> c, boolean pausePrevious, int request) {
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && pausePrevious) {
            previous.pause();
        }
        // Both lists grow before setup runs, so they stay the same length.
        stack.add(c);
        requests.add(request);
        c.setup();
        if (previous != null && pausePrevious) {
            previous.stop();
        }
    }

    /**
     * Closes the activity on top; the one below gets its result (when it asked for one) before
     * it resumes.
     */
    private void pop(boolean resumeBelow) {
        // The top activity is paused, stopped and destroyed in one chain. Its result code and
        // intent are read from its shadow below, after destroy.
        Activity done = stack.remove(stack.size() - 1).pause().stop().destroy().get();
        // Removed in step with the stack, so this is the code the closed activity was started
        // with.
        int request = requests.remove(requests.size() - 1);
        // resumeBelow is false when follow replaces a finishing activity with a new one. The one
        // below then stays stopped under the new one.
        if (resumeBelow && !stack.isEmpty()) {
            // restart runs onRestart and onStart. The result then arrives between start and
            // resume, where Android calls onActivityResult.
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
            // -1 and any other negative code mean no result was asked for.
            if (request >= 0) {
                shadowOf(below.get()).callOnActivityResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            below.resume();
        }
    }

    /**
     * Runs the main looper until no background work is left, following the activities that
     * start or finish.
     */
    public void settle() {
        // Each pass runs the looper until quiet and then handles one start or finish. That
        // activity's own work needs another idle, so the loop goes on until follow finds nothing.
        do {
            idle();
        } while (follow());
    }

    /**
     * Handles at most one event per call and returns whether settle should idle again. A pending
     * start is taken before a finish. A start of a class in the app's package is built and pushed,
     * and any other start is kept in started. With no start, a finishing top activity is popped.
     */
    private boolean follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            // Robolectric keeps the starts with their request codes in a list in step.
            int request = activity() == null ? -1 : shadowOf(activity()).getNextStartedActivityForResult().requestCode;
            ComponentName c = next.getComponent();
            // A null component, as in an implicit intent, counts as another app's start.
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                // An activity that finished and started another in the same step is replaced. It
                // is popped without resuming the one below, and the new one is pushed without
                // pausing anything.
                boolean replace = activity() != null && activity().isFinishing();
                if (replace) {
                    pop(false);
                }
                try {
                    // The class is loaded by the name in the intent; a name with no class ends the
                    // run with IllegalStateException.
                    push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), next), !replace,
                            request);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // Every outside intent is kept in order for the tests to inspect. Nothing else
                // runs for them except the tree picker's answer below.
                started.add(next);
                // Answered only when a card is set up and the app asked for a result; otherwise no
                // result comes back.
                if (cardProvider != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction()) && request >= 0) {
                    // The user picks the card's root in the system's picker.
                    shadowOf(activity()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(
                            DocumentsContract.buildTreeDocumentUri(SdCardProvider.AUTHORITY, cardProvider.rootId())));
                }
            }
            // true makes settle idle again, since the new activity or the delivered result may
            // have queued work.
            return true;
        }
        // Reached only with no start pending, so a finish that came with a start was handled above
        // as a replacement.
        if (activity() != null && activity().isFinishing()) {
            pop(true);
            // false once the stack is empty, which ends settle.
            return !stack.isEmpty();
        }
        return false;
    }

    /**
     * Moves the main looper on in 50 ms steps and counts quiet steps in a row. A step is quiet
     * when the looper has nothing due and busy() finds no worker; a busy step resets the count to
     * zero, and three quiet steps end the wait. The 10 ms real sleep lets background threads get
     * on between steps. TIMEOUT_MS caps the whole wait, which then just returns.
     */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            looper.idleFor(Duration.ofMillis(50));
            quiet = looper.isIdle() && !busy() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and settle goes on to follow.
                return;
            }
        }
    }

    /** The viewers' image threads (plain Threads, named in their run). */
    private static final List<String> VIEWER_THREADS = List.of("PhotoViewerAdapter", "MetadataViewerAdapter",
            "SlideshowAdapter", "SlideshowAdapterGif", "FastTaggerAdapter");

    /**
     * AsyncTasks, file operations or the app's own threads at work (not waiting).
     */
    private static boolean busy() {
        // The cast holds for AsyncTask's shared pool. A running or queued task counts as busy.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return true;
        }
        // Checks a snapshot of all live threads. A thread counts when it is an Engine, has a class
        // in the app's package or bears a viewer thread's name, and is alive and not WAITING. A
        // sleeping (TIMED_WAITING) or BLOCKED thread still counts, so idle keeps waiting for it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ((t instanceof Engine || t.getClass().getName().startsWith("net.sourceforge.lormerix")
                    || VIEWER_THREADS.contains(t.getName())) && t.isAlive() && t.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }

    /**
     * ShadowPopupMenu keeps only the latest popup, and a dismissed one counts as none.
     */
    private static PopupMenu popup() {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        return p != null && shadowOf(p).isShowing() ? p : null;
    }

    /** The dialogs shown over the activity on top (an activity started over one covers its dialogs). */
    private List<Dialog> dialogs() {
        // ShadowDialog lists the dialogs shown in the run in showing order, so the last one kept
        // here is the top one.
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // Unwraps layers such as theme wrappers until an Activity or the innermost context is
            // reached. The Activity test is needed because an Activity is itself a ContextWrapper.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // A dialog whose context leads to no activity is kept whatever is on top; one of an
            // activity is kept only while that activity is on top.
            if (d.isShowing() && !shown.contains(d) // shown twice by its fragment
                    && (!(c instanceof Activity) || c == activity())) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** The dialog on top, or null. */
    public Dialog dialog() {
        List<Dialog> d = dialogs();
        return d.isEmpty() ? null : d.get(d.size() - 1);
    }

    /** The view tree on top: the top dialog's, or the activity's. */
    public View window() {
        Dialog d = dialog();
        // The top dialog covers the activity, so lookups, taps and typing go to its views first.
        return d != null ? d.getWindow().getDecorView() : activity() != null ? activity().getWindow().getDecorView() : null;
    }

    /**
     * Taps the menu item, or the view on top, that shows text (a list row by its first line).
     */
    public void tap(String text) {
        click(text, false);
    }

    /** A File menu entry whose dialog takes a name. */
    public void fileMenu(String entry, String name) {
        // Each tap and the typing settle before the next step, so the entry's dialog is already
        // shown when type looks for its field.
        tap("File");
        tap(entry);
        type(name);
        tap("OK");
    }

    /** Long-taps what tap would tap. */
    public void longTap(String text) {
        click(text, true);
    }

    /**
     * Looks first in an open popup menu, by item title. Otherwise it looks in the view tree on top
     * for a clickable text or description, then for any view with the text, then for rows reached
     * by scrolling lists. A text field gets a real touch, a list row goes to the list's item
     * listeners, and anything else goes to its nearest clickable ancestor. Every path ends in
     * settle.
     */
    private void click(String text, boolean longTap) {
        PopupMenu p = popup();
        if (p != null) {
            Menu menu = p.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Titles are compared whole; String.valueOf turns a null title into "null".
                if (text.equals(String.valueOf(item.getTitle()))) {
                    if (!item.isEnabled()) {
                        throw new AssertionError("\"" + text + "\" is disabled in the menu");
                    }
                    // Dismissed before the listener runs, so popup() no longer returns it while
                    // the item's work runs.
                    p.dismiss();
                    shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
                    settle();
                    return;
                }
            }
            // A shown menu ends the search; the views behind it are not tried.
            throw new AssertionError("\"" + text + "\" is not in the menu:\n" + screen());
        }
        View v = window() == null ? null : find(window(), text, true); // a button before a title or a field
        // The looser search takes any visible view with the text, such as a title or a label that
        // is not clickable.
        if (v == null && window() != null) {
            v = find(window(), text, false);
        }
        if (v == null && window() != null) {
            // Scrolling comes last because it moves the lists and settles after each step.
            v = scrollTo(window(), text);
        }
        if (v == null) {
            throw new AssertionError("\"" + text + "\" is not on the screen:\n" + screen());
        }
        // A field goes through touch, not performClick, and touch settles by itself.
        if (v instanceof EditText) {
            touch(v, longTap); // a field may read its own touches
            return;
        }
        // Walks up from the view to learn whether it lies in a list row, stopping at the window's
        // root.
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            // Some lists make their rows clickable, so a view whose parent is the AdapterView
            // never ends the walk here.
            if (c.isClickable() && !(c.getParent() instanceof AdapterView)) {
                break; // a button inside a list row
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                // The position comes from the list, so it counts the rows scrolled off above c.
                int pos = list.getPositionForView(c);
                // With no listener for this kind of tap, the row gets a real touch instead.
                if (longTap ? list.getOnItemLongClickListener() == null : list.getOnItemClickListener() == null) {
                    touch(c, longTap); // a grid that reads its own touches
                    return;
                }
                if (longTap) {
                    // The long-click listener is called directly, with the position and id a press
                    // on the row would give.
                    list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                } else {
                    list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                }
                settle();
                return;
            }
        }
        // A label inside a clickable container passes the click to its nearest clickable ancestor.
        // With none, the window's topmost view is clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        if (longTap) {
            v.performLongClick();
        } else {
            v.performClick();
        }
        settle();
    }

    /**
     * A finger on the middle of the view, through the window it is in (a long one stays down a
     * second), for views that read their own touches.
     */
    public void touch(View v, boolean longTap) {
        // The middle point is taken in window coordinates because the events go in at the window's
        // root. A 100 x 40 view at (20, 300) is touched at (70, 320).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Down and up share this down time, as the events of one gesture do.
        long down = SystemClock.uptimeMillis();
        View root = v.getRootView();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Moving the looper's clock a second between down and up lets the long-press timers
            // fire.
            if (action == MotionEvent.ACTION_UP && longTap) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            // Touches on the activity's own window pass through Activity.dispatchTouchEvent, so
            // the activity's handling sees them; a dialog's go straight to its root view.
            if (activity() != null && root == activity().getWindow().getDecorView()) {
                activity().dispatchTouchEvent(e);
            } else {
                root.dispatchTouchEvent(e);
            }
            // Dispatch is synchronous, so the event can go back to the pool at once.
            e.recycle();
        }
        // A finger's next tap comes later than a double tap would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        // settle also follows any activity the touch started.
        settle();
    }

    /**
     * A row further down a list: the first list in v is scrolled, as a finger would, until
     * text shows.
     */
    private View scrollTo(View v, String text) {
        // Lists are tried depth-first in child order. A list without the text returns null and the
        // search goes on with the next sibling.
        if (v instanceof AbsListView) {
            AbsListView list = (AbsListView) v;
            // Selects every third position and settles after each, bringing rows into view step by
            // step. A list of 10 is selected at 0, 3, 6 and 9.
            for (int i = 0; i < list.getCount(); i += 3) {
                list.setSelection(i);
                settle();
                // The whole list is searched after each step, and only rows that are laid out can
                // be found.
                View found = find(v, text, false);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scrollTo(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view in v that shows text (or has it as its description), or null. */
    public static View find(View v, String text) {
        return find(v, text, false);
    }

    /**
     * Depth-first in child order, returning the first match; an invisible view hides all its
     * children. With clickable true, only clickable TextViews that are not fields and clickable
     * views with the description match, so a button wins over a title with the same text.
     */
    private static View find(View v, String text, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && (v.isClickable() && !(v instanceof EditText) || !clickable)) {
            String t = ((TextView) v).getText().toString();
            // A multi-line row matches by its first line: "a.jpg\nsea" matches "a.jpg" but not
            // "a.j".
            if (t.equals(text) || t.startsWith(text + "\n")) {
                return v;
            }
        }
        // String.valueOf turns a missing description into "null", which is compared like any other
        // text.
        if ((v.isClickable() || !clickable) && text.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Types text into the focused field on top, or else its first field.
     */
    public void type(String text) {
        // Focus is looked up in the top window only, so a field focused in a covered activity is
        // ignored.
        View focus = window() == null ? null : window().findFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : window() == null ? null : firstField(window());
        if (field == null) {
            throw new AssertionError("no field to type into:\n" + screen());
        }
        // setText replaces all the text and fires the field's text watchers; no key events are
        // sent.
        field.setText(text);
        settle();
    }

    /**
     * Depth-first like find, with invisible views skipped with their children; the first EditText
     * in child order wins.
     */
    private static EditText firstField(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = firstField(((ViewGroup) v).getChildAt(i));
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The value field of the row named prompt in the window on top (metadata panel, dialogs). */
    public EditText field(String prompt) {
        return field(window(), prompt);
    }

    /** The value field of the row named prompt in the view tree (a viewer's page). */
    public EditText field(View in, String prompt) {
        EditText f = fieldIn(in, prompt);
        if (f == null) {
            throw new AssertionError(prompt + " is not on the screen:\n" + screen());
        }
        return f;
    }

    private static EditText fieldIn(View v, String prompt) {
        // The prompt must equal the text exactly, and the view with the md_prompt id is cast to a
        // TextView.
        if (v.getId() == R.id.md_prompt && ((TextView) v).getText().toString().equals(prompt)) {
            // Climbs from the prompt to its nearest ancestor that contains an md_value view, the
            // row holding both, so the field returned is the one on the prompt's row.
            while (v.findViewById(R.id.md_value) == null) {
                v = (View) v.getParent();
            }
            return (EditText) v.findViewById(R.id.md_value);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = fieldIn(((ViewGroup) v).getChildAt(i), prompt);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Focuses the field of the row named prompt and types text into it. */
    public void edit(String prompt, String text) {
        // The field takes the focus, so type writes into it rather than into the window's first
        // field.
        field(prompt).requestFocus();
        type(text);
    }

    /** A long press on the text of the field named prompt, then the entry of its text menu. */
    public void textMenu(String prompt, String entry) {
        EditText f = field(prompt);
        // The field's own selection callback is used, so the menu holds the entries the app adds.
        // The action mode starts without a long press.
        ActionMode.Callback callback = f.getCustomSelectionActionModeCallback();
        ActionMode mode = f.startActionMode(callback, ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // The callback's click handler is called directly with the mode and the matching
                // item.
                callback.onActionItemClicked(mode, menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the text menu");
    }

    /**
     * Types text at the end of the field as a keyboard does, its window having the focus as on
     * a phone (completion needs it); the looper is not run.
     */
    public void typeAtEnd(EditText f, String text) {
        // Gives the field's window the focus before the field takes it.
        f.getViewRootImpl().windowFocusChanged(true);
        f.requestFocus();
        // The cursor goes to the end, and the insert into the Editable fires the text watchers as
        // typing would.
        f.setSelection(f.length());
        f.getText().insert(f.length(), text);
    }

    /**
     * Runs the looper until the condition holds or the time is up, for work on threads settle
     * does not wait for (timers, a completion's filtering).
     */
    public static boolean waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once
        // without running the looper. Each round sleeps 50 ms of real time and moves the looper on
        // 10 ms. The final check gives the answer, also when the time ran out.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }

    /** The text of the view id in the activity on top. */
    public String text(int id) {
        // A view that is not a TextView throws ClassCastException, and an id not in the activity
        // gives a NullPointerException.
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /** The names in the file panel of the main screen on top (the checked ones only). */
    public List<String> rows(boolean checkedOnly) {
        // The cast requires the main screen to be on top.
        Panels panels = ((LormeRix) activity()).panels;
        CommanderAdapter files = panels.getFilePanelAdapter();
        List<String> names = new ArrayList<String>();
        // The adapter is cast to ListAdapter for its count. getMultiple is read at the same
        // position i as the name.
        for (int i = 0; i < ((ListAdapter) files).getCount(); i++) {
            if (!checkedOnly || panels.getMultiple().get(i)) {
                names.add(files.getItemName(i, false));
            }
        }
        return names;
    }

    /**
     * The back key, for the menu, dialog or activity on top.
     */
    public void back() {
        // Only the topmost of menu, dialog and activity gets the back key, in that order.
        if (popup() != null) {
            popup().dismiss();
        } else if (dialog() != null) {
            // A dialog's onBackPressed cancels it when it is cancelable.
            dialog().onBackPressed();
        } else if (activity() != null) {
            // Both down and up are sent, since an activity can act on either.
            activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /**
     * The texts shown, window by window: the activity, its dialogs, a menu, the last toast.
     */
    public String screen() {
        // Used in failure messages, so it works whatever is open: a missing activity, dialog, menu
        // or toast only leaves out its section.
        StringBuilder sb = new StringBuilder();
        if (!stack.isEmpty()) {
            sb.append("== ").append(activity().getClass().getSimpleName()).append('\n');
            texts(activity().getWindow().getDecorView(), sb);
        }
        for (Dialog d : dialogs()) {
            sb.append("== dialog\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        PopupMenu p = popup();
        if (p != null) {
            sb.append("== menu\n");
            for (int i = 0; i < p.getMenu().size(); i++) {
                sb.append(p.getMenu().getItem(i).getTitle()).append('\n');
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            // The latest toast of the run shows here even after a phone would have hidden it.
            sb.append("== toast\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Skips hidden and unlaid views; an invisible group leaves out all its children, and a
        // height of 1 pixel is dropped as well as 0.
        if (v.getVisibility() != View.VISIBLE || v.getWidth() <= 0 || v.getHeight() <= 1) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            if (v instanceof CompoundButton) {
                sb.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
            }
            // Line breaks become " | " so each view stays on one line; a checkable view shows its
            // state first, as in "[x] Sea".
            sb.append(((TextView) v).getText().toString().replace("\n", " | ")).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * A PNG of the window, with the dialogs and a menu over it, drawn by Android (the build
     * runs Robolectric's native graphics).
     */
    public void shot(File png) throws IOException {
        // No file is written when no activity is open.
        if (activity() == null) {
            return;
        }
        View root = activity().getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        // The bitmap has the size the decor view was laid out to; a width or height of zero makes
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            // Each dialog dims what lies under it with half-transparent black and is drawn
            // centred. A 900 x 600 dialog in a 1080 x 1920 window goes at (90, 660).
            canvas.drawColor(0x80000000);
            // save and restore keep one dialog's translation from moving the next.
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        PopupMenu p = popup();
        if (p != null) {
            Paint paint = new Paint();
            // A menu row is 48 dp in pixels. The grey box spans the right half from one row down
            // to size + 1 rows, and each title's baseline sits 0.6 of a row below that row's top.
            // At density 2 with three items, the box runs from 96 to 384.
            float line = 48 * root.getResources().getDisplayMetrics().density;
            paint.setColor(0xFF404040);
            canvas.drawRect(w / 2f, line, w, line * (p.getMenu().size() + 1), paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(line / 3);
            for (int i = 0; i < p.getMenu().size(); i++) {
                canvas.drawText(String.valueOf(p.getMenu().getItem(i).getTitle()), w / 2f + line / 4, line * (i + 1.6f), paint);
            }
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 makes no difference.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A 64 x 48 picture of one colour (a JPEG, or the format its extension names), with
     * metadata put in by exiftool (arguments such as "-Iptc:Keywords=sea").
     */
    public static File photo(File dir, String name, String... tags) throws Exception {
        File f = new File(dir, name);
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour(name)));
        g.fillRect(0, 0, 64, 48);
        // The format is the text after the last dot; a name with no dot passes the whole name as
        // the format. write returns false when no writer takes it.
        if (!ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), f)) {
            throw new IOException("no writer for " + name);
        }
        if (tags.length > 0) {
            // -q silences exiftool and -overwrite_original leaves no backup copy. Each tag is a
            // separate argument placed before the file, with no shell in between.
            List<String> cmd = new ArrayList<String>(List.of("/usr/bin/exiftool", "-q", "-overwrite_original"));
            cmd.addAll(List.of(tags));
            cmd.add(f.getPath());
            // inheritIO sends exiftool's output to the test's console; a non-zero exit code fails
            // the photo.
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
                throw new IOException("exiftool " + cmd);
            }
        }
        return f;
    }

    /** The RGB colour photo gives the picture named name. */
    public static int colour(String name) {
        // Keeps the low 24 bits of the name's hash as 0xRRGGBB, so the same name always gives the
        // same colour. Color reads the value as opaque.
        return name.hashCode() & 0xFFFFFF;
    }

    /**
     * What exiftool reads of the tag from the photo named name, or at that absolute path (a list
     * joined by "; ").
     */
    public String exif(String name, String tag) throws Exception {
        // A name starting with "/" is an absolute path; any other is looked up in this host's
        // photo folder.
        File f = name.startsWith("/") ? new File(name) : new File(photos, name);
        // -s3 prints values only, -sep joins list items with "; ", and the tag becomes an option
        // such as -Keywords.
        Process p = new ProcessBuilder("/usr/bin/exiftool", "-s3", "-sep", "; ", "-" + tag, f.getPath())
                .redirectErrorStream(true).start();
        // stderr is merged in, so an exiftool warning comes back in the answer. The output is read
        // to its end before waitFor, so the process never blocks on a full pipe, and trim drops
        // the final newline.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }
}
