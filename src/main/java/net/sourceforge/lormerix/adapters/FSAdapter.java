/*
 * Shows a local folder as list rows and runs file operations on it. readSource lists the folder
 * through listItems, drops entries with passes, sorts them, then stores the result in myFileItems.
 * That array is the state every row-based method reads, always offset by one for the parent row.
 * Copy, move and delete run in background Engine threads that the commander starts. Every write
 * goes through SAFAdapter's static helpers, which choose the path by where the file lies.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.MetadataList;
import net.sourceforge.lormerix.MetadataReader;
import net.sourceforge.lormerix.MetadataRecord;
import net.sourceforge.lormerix.PhotoViewer;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Lists a local folder. Row 0 is the parent link, row i is myFileItems[i-1]. Items are sorted
 * by the "sorting" preference ("n" name, "e" extension, "s" size, "d" date, any other value a
 * metadata tag) and "ascending"; names starting with "." show only with "show_hidden".
 */
public class FSAdapter extends CommanderAdapterBase {

    /**
     * Keeps the File as origin; later methods cast origin back to File to reach the real path.
     */
    public static class FileItem extends CommanderAdapter.Item {
        public FileItem(File f) {
            origin = f;
            name = f.getName();
        }
    }

    /**
     * Null until readSource succeeds and again after prepareToDestroy. Index i holds row i+1.
     */
    protected FileItem[] myFileItems;
    /**
     * Real filesystem path of the folder shown; setUri sets it and readSource builds a File from
     * it.
     */
    protected String myDirName;
    protected SharedPreferences myPrefs;
    /** The categories shown: images, videos, audio, other files; null shows all. */
    private boolean[] filter;
    /**
     * Records whose first EXIF tag value is added as an extra line to each row; readSource reloads
     * them from preferences each time.
     */
    private MetadataList labels;
    /**
     * Created once, lazily; every message it gets just refreshes the list.
     */
    private Handler thumbHandler;
    /**
     * The thumbnail thread this adapter started last; prepareToDestroy interrupts it.
     */
    private ThumbnailsThread thumbThread;

    public FSAdapter(Context ctx) {
        super(ctx, 0);
        myPrefs = Utils.getDefaultSharedPreferences(ctx);
    }

    /**
     * Shows only the files of the ticked categories (folders always show), and re-reads the
     * folder.
     */
    public void setFilter(boolean images, boolean videos, boolean audio, boolean other) {
        // A new array replaces the old one. readSource(null, null) then re-lists the current
        // folder, so the filter applies at once.
        filter = new boolean[] { images, videos, audio, other };
        readSource(null, null);
    }

    private boolean passes(FileItem item) {
        // The hidden check comes first, so a dot-named folder is dropped even when no filter is
        // set.
        if (item.name.startsWith(".") && !myPrefs.getBoolean("show_hidden", false)) {
            return false;
        }
        if (filter == null || item.dir) {
            return true;
        }
        // Raw images count as images. Any category that is not image, video or audio, including
        // none, falls to the "other" flag filter[3].
        String c = Utils.getCategoryByExt(Utils.getFileExt(item.name));
        if (Utils.C_IMAGE.equals(c) || Utils.C_RAWIMAGE.equals(c)) {
            return filter[0];
        } else if (Utils.C_VIDEO.equals(c)) {
            return filter[1];
        } else if (Utils.C_AUDIO.equals(c)) {
            return filter[2];
        }
        return filter[3];
    }

    /**
     * The items the filter lets through, sorted.
     */
    protected FileItem[] filteredItems(ArrayList<FileItem> list) {
        // Builds a new array, so the caller's list is left as it was; only the entries that pass
        // get sorted.
        ArrayList<FileItem> shown = new ArrayList<FileItem>();
        for (FileItem item : list) {
            if (passes(item)) {
                shown.add(item);
            }
        }
        FileItem[] items = shown.toArray(new FileItem[shown.size()]);
        sort(items);
        return items;
    }

    /**
     * Same result as listItems followed by filteredItems, but it starts from files that were
     * already listed.
     */
    protected FileItem[] filteredFilesToItems(File[] files) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        for (File f : files) {
            list.add((FileItem) createFileItem(f));
        }
        return filteredItems(list);
    }

    public CommanderAdapter.Item createFileItem(File f) {
        FileItem item = new FileItem(f);
        item.dir = f.isDirectory();
        // Folders get size 0 instead of whatever File.length reports for a directory.
        item.size = item.dir ? 0 : f.length();
        // File.lastModified gives 0 when the time can't be read, so such items date from the
        // epoch.
        item.date = new Date(f.lastModified());
        item.icon_id = getIconId(item.name, item.dir);
        return item;
    }

    /**
     * The folder's entries, or null when it can't be read.
     */
    protected ArrayList<FileItem> listItems(File dir) {
        // listFiles gives null when dir is not a readable directory. Passing that null on lets
        // readSource tell a failure apart from an empty folder, which gives an empty list.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        for (File f : files) {
            list.add((FileItem) createFileItem(f));
        }
        return list;
    }

    protected void startThumbnailCreation() {
        // Thumbnails need an Activity context and a listing.
        if (!(ctx instanceof Activity) || myFileItems == null) {
            return;
        }
        if (thumbHandler == null) {
            // Bound to the main looper, so notifyDataSetChanged runs on the UI thread whichever
            // thread posts.
            thumbHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    notifyDataSetChanged();
                }
            };
        }
        // The new thread receives the previous global thread, then replaces it in the static
        // field. LormeRix.myThumbThread therefore always points at the latest one.
        thumbThread = new ThumbnailsThread(this, LormeRix.myThumbThread, thumbHandler, myDirName, myFileItems);
        LormeRix.myThumbThread = thumbThread;
        thumbThread.start();
    }

    private void sort(FileItem[] items) {
        String sorting = myPrefs.getString("sorting", "n");
        // Maps the preference to a comparator code: "n" gives 0, "e" 48, "s" 16, "d" 32. Any other
        // value gives 64, which sorts by the metadata tag that the preference names.
        int type = "n".equals(sorting) ? 0 : "e".equals(sorting) ? 48 : "s".equals(sorting) ? 16
                : "d".equals(sorting) ? 32 : 64;
        if (type == 64) {
            // For a tag sort, each item's metaVal is filled before Arrays.sort, so the comparator
            // works on stored values.
            for (FileItem item : items) {
                item.metaVal = item.getTagValue(sorting);
            }
        }
        // Sort order defaults to ascending when the preference is missing.
        Arrays.sort(items, new ItemComparator(type, myPrefs.getBoolean("ascending", true)));
    }

    /**
     * Sorts the list again, e.g. after its metadata was read; the caller refreshes the view.
     */
    public void reSort() {
        // Guards the time before the first listing and after prepareToDestroy.
        if (myFileItems != null) {
            sort(myFileItems);
        }
    }

    /**
     * Absolute paths of the checked files; copyItems passes them to the other adapter's
     * receiveItems.
     */
    protected String[] bitsToNames(SparseBooleanArray cis) {
        ArrayList<String> names = new ArrayList<String>();
        for (File f : checkedFiles(cis)) {
            names.add(f.getAbsolutePath());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The files of the checked rows, without the parent link.
     */
    protected ArrayList<File> checkedFiles(SparseBooleanArray cis) {
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < cis.size(); i++) {
            int pos = cis.keyAt(i);
            // Keys are row positions. pos > 0 skips the parent row, and pos <= length drops checks
            // left over from a longer listing. Example: rows {0, 2} checked over 3 items yields
            // only myFileItems[1].
            if (cis.valueAt(i) && pos > 0 && myFileItems != null && pos <= myFileItems.length) {
                files.add((File) myFileItems[pos - 1].origin);
            }
        }
        return files;
    }

    @Override
    public int getCount() {
        // The +1 is the parent row, so the count is 1 even before any listing.
        return (myFileItems == null ? 0 : myFileItems.length) + 1;
    }

    public Object getItem(int position) {
        return position == 0 ? getUpItem() : myFileItems[position - 1];
    }

    @Override
    protected String getRowText(CommanderAdapter.Item item) {
        StringBuilder sb = new StringBuilder(item.name);
        if (labels != null) {
            for (MetadataRecord r : labels) {
                // A label whose tag has an empty value adds no line.
                String v = item.getTagValue(r.getFirstExifTag());
                if (v.length() > 0) {
                    sb.append('\n').append(v);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getItemName(int position, boolean full) {
        if (position == 0) {
            // With full set, row 0 gives the parent path, which is null at the root; otherwise it
            // gives the parentLink text.
            return full ? new File(myDirName).getParent() : parentLink;
        }
        FileItem item = myFileItems[position - 1];
        return full ? ((File) item.origin).getAbsolutePath() : item.name;
    }

    @Override
    public Uri getItemUri(int position) {
        if (position == 0) {
            File parent = new File(myDirName).getParentFile();
            // At the filesystem root there is no parent, so row 0 has no Uri.
            return parent == null ? null : Uri.fromFile(parent);
        }
        return Uri.fromFile((File) myFileItems[position - 1].origin);
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // Every feature is reported as supported.
        return true;
    }

    public String getScheme() {
        return "file";
    }

    public Uri getUri() {
        return myDirName == null ? null : Uri.fromFile(new File(myDirName));
    }

    public void setUri(Uri uri) {
        // Stores the real path derived from uri, not the uri itself.
        myDirName = Utils.getRealPath(uri);
    }

    @Override
    public String toString() {
        return myDirName == null ? "" : myDirName;
    }

    public String getPrintableName() {
        return toString();
    }

    /**
     * Lists the folder of uri, or the current one again when uri is null.
     */
    public boolean readSource(Uri uri, String posTo) {
        // If listing fails, the previous myFileItems stays and false is returned. Any exception is
        // logged and also yields false; one example is a null myDirName when no uri was ever
        // given.
        try {
            if (uri != null) {
                setUri(uri);
            }
            File dir = new File(myDirName);
            ArrayList<FileItem> list = listItems(dir);
            if (list == null) {
                notify(s(R.string.cant_open_dir) + " " + myDirName, -2);
                return false;
            }
            // Settings and labels are loaded before filtering, so the new rows are built with
            // them.
            applySettings();
            labels = new MetadataList();
            labels.load(myPrefs, MetadataList.labelsPrefKey, ctx);
            myFileItems = filteredItems(list);
            // Runs after myFileItems is replaced, because the thumbnail thread is handed that
            // array.
            startThumbnailCreation();
            notify(posTo);
            super.setCount(myFileItems.length);
            // Metadata is read after the count is set; reSort can reorder the rows once the values
            // arrive.
            MetadataReader.getFolderMetadata(myFileItems, ctx, this);
            return true;
        } catch (Exception e) {
            Utils.logE(TAG, "readSource " + myDirName, e);
            return false;
        }
    }

    /**
     * Row 0 goes up, a folder opens, a zip archive opens as a folder, a photo (or video, audio)
     * opens in the PhotoViewer, any other file in the app Android picks.
     */
    public void openItem(int position) {
        if (position == 0) {
            // Passes the current folder's name along with the parent uri; at the root nothing
            // happens.
            File dir = new File(myDirName);
            if (dir.getParentFile() != null) {
                commander.Navigate(Utils.adjustUri(Uri.fromFile(dir.getParentFile())), dir.getName());
            }
            return;
        }
        FileItem item = myFileItems[position - 1];
        File f = (File) item.origin;
        String path = f.getAbsolutePath();
        String mime = Utils.getMimeByExt(Utils.getFileExt(path));
        // Order of checks: folder, then a ".zip" extension in any case, which opens under the
        // "zip" scheme. Next comes a taggable type, which opens in PhotoViewer with the font size.
        // Anything else goes to an outside viewer.
        if (item.dir) {
            commander.Navigate(Utils.adjustUri(Uri.fromFile(f)), null);
        } else if (".zip".equalsIgnoreCase(Utils.getFileExt(path))) {
            commander.Navigate(new Uri.Builder().scheme("zip").path(path).build(), null);
        } else if (Utils.isTaggableType(path)) {
            Intent intent = new Intent(ctx, PhotoViewer.class);
            intent.setDataAndType(Uri.fromFile(f), mime);
            intent.putExtra("net.sourceforge.lormerix.fontsize", font_size);
            ctx.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Utils.getExternalUri(f), mime);
            // The outside app gets read permission on the uri from Utils.getExternalUri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app for the mime type, a message is shown instead of the exception
                // escaping.
                notify(s(R.string.cant_open) + " " + item.name, -2);
            }
        }
    }

    /**
     * Reports the size of the checked items (folders counted through) as a message.
     */
    public void reqItemsSize(SparseBooleanArray cis) {
        ArrayList<File> files = checkedFiles(cis);
        if (files.isEmpty()) {
            return;
        }
        // Checked folders count themselves in acc[2]. Example: a folder with two files and one
        // empty subfolder ends with acc[1] = 2 and acc[2] = 2.
        long[] acc = new long[3]; // bytes, files, folders
        for (File f : files) {
            addSize(f, acc);
        }
        File first = files.get(0);
        StringBuilder sb = new StringBuilder();
        if (files.size() > 1) {
            sb.append(ctx.getString(R.string.sz_total, files.size()));
        } else if (first.isDirectory() && acc[1] == 0 && acc[2] == 1) {
            notify(ctx.getString(R.string.sz_folder0, first.getName()), 0);
            return;
        } else {
            sb.append(ctx.getString(first.isDirectory() ? R.string.sz_folder : R.string.sz_file, first.getName()));
        }
        // File and folder counts are added only when a folder was involved.
        if (acc[2] > 0) {
            sb.append('\n').append(ctx.getString(R.string.sz_files, acc[1])).append(' ')
                    .append(ctx.getString(R.string.sz_dirnum, acc[2],
                            s(acc[2] > 1 ? R.string.sz_dirsfx_p : R.string.sz_dirsfx_s)));
        }
        // Below 1024 bytes the plain count is shown; from 1024 up, the human-readable size comes
        // with the exact byte count.
        sb.append('\n').append(acc[0] < 1024 ? ctx.getString(R.string.sz_bytes, acc[0])
                : ctx.getString(R.string.sz_Nbytes, Utils.getHumanSize(acc[0]).trim(), acc[0]));
        if (files.size() == 1) {
            sb.append('\n').append(ctx.getString(R.string.sz_lastmod,
                    DateFormat.getDateTimeInstance().format(new Date(first.lastModified()))));
        }
        notify(sb.toString(), 0);
    }

    private static void addSize(File f, long[] acc) {
        // Recursive. A folder that can't be listed still counts as one folder, with nothing
        // inside.
        if (f.isDirectory()) {
            acc[2]++;
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    addSize(c, acc);
                }
            }
        } else {
            acc[0] += f.length();
            acc[1]++;
        }
    }

    public boolean copyItems(SparseBooleanArray cis, CommanderAdapter to, boolean move) {
        // A move is sent as flags 1, which receiveItems turns back into a boolean.
        return to.receiveItems(bitsToNames(cis), move ? 1 : 0);
    }

    /**
     * Copies (flags 0) or moves (flags 1) the files at the given absolute paths into this
     * folder, in the background.
     */
    public boolean receiveItems(String[] uris, int flags) {
        // The strings are plain absolute paths (see bitsToNames), not Uri text.
        File dest = new File(myDirName);
        if (uris.length == 0) {
            return false;
        }
        if (!dest.isDirectory()) {
            notify(s(R.string.inv_dest) + " " + myDirName, -2);
            return false;
        }
        File[] files = new File[uris.length];
        for (int i = 0; i < uris.length; i++) {
            files[i] = new File(uris[i]);
        }
        // true only means the engine was started; the result arrives later in its DONE message.
        commander.startEngine(new CopyEngine(ctx, files, dest, flags == 1));
        return true;
    }

    public boolean createFile(String name) {
        // On success, created re-lists the folder with posTo set to the new name.
        return created(SAFAdapter.makeFile(ctx, new File(myDirName, name)), name);
    }

    public void createFolder(String name) {
        created(SAFAdapter.createFolder(ctx, new File(myDirName, name).getAbsolutePath()), name);
    }

    private boolean created(boolean ok, String name) {
        if (ok) {
            readSource(null, name);
        } else {
            notify(s(R.string.cant_create) + " " + name, -2);
        }
        return ok;
    }

    public boolean deleteItems(SparseBooleanArray cis) {
        ArrayList<File> files = checkedFiles(cis);
        if (files.isEmpty()) {
            return false;
        }
        // Only the checked files are passed; the parent row is never deleted.
        commander.startEngine(new DeleteEngine(ctx, files));
        return true;
    }

    /**
     * Renames the item of row position within its folder, with its cached metadata.
     */
    public boolean renameItem(int position, String newName, boolean c) {
        // position must be at least 1, since row 0 has no item.
        FileItem item = myFileItems[position - 1];
        File old = (File) item.origin;
        File renamed = new File(old.getParentFile(), newName);
        // Checked first, so an existing file is never replaced by the rename.
        if (renamed.exists()) {
            notify(s(R.string.file_exist) + " " + newName, -2);
            return false;
        }
        if (!SAFAdapter.renameFile(ctx, old, renamed)) {
            notify(s(R.string.rename_err) + " " + item.name, -2);
            return false;
        }
        // The cached metadata moves with the file (true means move), and the thumbnail of the old
        // path is dropped.
        MetadataCache.copyMoveCachedMetadata(old, renamed, true);
        if (LormeRix.myThumbThread != null) {
            LormeRix.myThumbThread.deleteThumb(old.getAbsolutePath());
        }
        // Updates the item in place instead of re-listing, then re-sorts because the new name may
        // change the order.
        item.origin = renamed;
        item.name = newName;
        item.icon_id = getIconId(newName, item.dir);
        reSort();
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void prepareToDestroy() {
        if (thumbThread != null) {
            thumbThread.interrupt();
        }
        // After this getCount gives 1, and the row methods that index myFileItems must not be
        // called.
        myFileItems = null;
    }

    /**
     * Copies or moves files and folders into a folder. A name that exists asks Replace all /
     * Skip all / Cancel once; the answer holds for the rest.
     */
    static class CopyEngine extends Engine {
        private final Context ctx;
        private final File[] files;
        private final File dest;
        private final boolean move;
        /**
         * Hold the "all" answer for the rest of the run, so the question is asked at most once per
         * answer.
         */
        private boolean replaceAll, skipAll;
        /**
         * total and done are bytes for the overall percentage; start is the start time used for
         * the speed.
         */
        private long total, done, start;
        /**
         * Collects one line per failed or refused item for the final report.
         */
        private final StringBuilder errors = new StringBuilder();

        CopyEngine(Context ctx, File[] files, File dest, boolean move) {
            this.ctx = ctx;
            this.files = files;
            this.dest = dest;
            this.move = move;
        }

        @Override
        public void run() {
            int count = 0;
            boolean canceled = false;
            start = System.currentTimeMillis();
            long[] acc = new long[3];
            for (File f : files) {
                addSize(f, acc);
            }
            // Sizes are summed first, so the overall percentage has a base. The floor of 1
            // prevents a division by zero when every file is empty.
            total = Math.max(acc[0], 1);
            try {
                for (File f : files) {
                    File target = new File(dest, f.getName());
                    // Refuses copying onto itself and copying a folder into its own subtree. The
                    // added "/" stops a prefix from matching a longer sibling name. Example:
                    // f=/sd/a with dest=/sd/a/b is refused, while dest=/sd/ab passes, because
                    // "/sd/ab/" does not start with "/sd/a/".
                    if (target.equals(f) || (dest.getAbsolutePath() + "/").startsWith(f.getAbsolutePath() + "/")) {
                        errors.append(ctx.getString(R.string.cant_copy_to_itself)).append(' ').append(f.getName()).append('\n');
                    } else if (copy(f, target)) {
                        count++;
                    }
                }
            } catch (InterruptedException e) {
                // Cancel or interrupt stops the loop; items finished so far still count in the
                // report.
                canceled = true;
            }
            String report = Utils.getOpReport(ctx, count, move ? R.string.moved : R.string.copied);
            if (canceled) {
                report += " " + ctx.getString(R.string.canceled);
            }
            // The refresh flag is always true, since partial work may have changed both folders.
            sendDone(report + (errors.length() > 0 ? "\n" + errors.toString().trim() : ""), true);
        }

        /**
         * false when the file (or a file in the folder) was skipped or failed.
         */
        private boolean copy(File src, File dst) throws InterruptedException {
            // Checked on entry to every file and folder, so a stop request takes effect between
            // items.
            if (isInterrupted()) {
                throw new InterruptedException();
            }
            if (src.isDirectory()) {
                // A folder move tries a plain rename first when the target is absent. renameFile
                // refuses cross-folder moves on the card, so those fall through to copy then
                // delete.
                if (move && !dst.exists() && SAFAdapter.renameFile(ctx, src, dst)) {
                    return true;
                }
                // A folder that already exists is merged into instead of recreated.
                if (!dst.isDirectory() && !SAFAdapter.createFolder(ctx, dst.getAbsolutePath())) {
                    errors.append(ctx.getString(R.string.cant_create)).append(' ').append(dst.getName()).append('\n');
                    return false;
                }
                boolean ok = true;
                File[] children = src.listFiles();
                // A folder that can't be listed is treated as empty.
                for (File c : children == null ? new File[0] : children) {
                    // &= does not short-circuit, so every child is still tried after one fails.
                    ok &= copy(c, new File(dst, c.getName()));
                }
                // The source folder is deleted only when every child made it across.
                return ok && (!move || SAFAdapter.deleteFile(ctx, src));
            }
            if (dst.exists()) {
                if (!replaceAll && !skipAll) {
                    int r = askResolution(ctx.getString(R.string.file_exist) + " " + dst.getAbsolutePath());
                    if (r == RES_CANCEL) {
                        throw new InterruptedException();
                    }
                    // An answer other than cancel or the two "all" answers sets both flags false.
                    // The file is then replaced this time and the question comes back at the next
                    // conflict.
                    replaceAll = r == RES_REPLACE_ALL;
                    skipAll = r == RES_SKIP_ALL;
                }
                if (skipAll) {
                    return false;
                }
                // The old target is removed before writing, so the copy never appends to it.
                SAFAdapter.deleteFile(ctx, dst);
            }
            sendProgress(ctx.getString(R.string.copying) + " " + src.getName(), (int) (done * 100 / total), 0, 0);
            if (move && SAFAdapter.renameFile(ctx, src, dst)) {
                // A rename streams no bytes, so done jumps by the whole file size.
                done += src.length();
            } else if (!copyFile(src, dst) || (move && !SAFAdapter.deleteFile(ctx, src))) {
                errors.append(ctx.getString(move ? R.string.cant_move : R.string.failed)).append(' ').append(src.getName()).append('\n');
                return false;
            }
            MetadataCache.copyMoveCachedMetadata(src, dst, move);
            return true;
        }

        private boolean copyFile(File src, File dst) throws InterruptedException {
            // The floor of 1 keeps the per-file percentage from dividing by zero on empty files.
            long size = Math.max(src.length(), 1), copied = 0, last = 0;
            byte[] buf = new byte[65536];
            try (InputStream is = new FileInputStream(src);
                 OutputStream os = SAFAdapter.getOutputStream(ctx, dst.getAbsolutePath())) {
                int n;
                while ((n = is.read(buf)) > 0) {
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    os.write(buf, 0, n);
                    copied += n;
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most every 200 ms. Speed is done × 1000 / elapsed ms.
                    // Example: 5,000,000 bytes after 2,000 ms gives 2,500,000 bytes a second.
                    if (now - last > 200) {
                        last = now;
                        sendProgress(null, (int) (done * 100 / total), (int) (copied * 100 / size),
                                (int) (done * 1000 / Math.max(now - start, 1)));
                    }
                }
            } catch (InterruptedException e) {
                // A partial target is deleted, and the exception is rethrown so that run stops the
                // whole operation.
                SAFAdapter.deleteFile(ctx, dst);
                throw e;
            } catch (Exception e) {
                // Other failures are logged and return false, so copy records the file in errors.
                Utils.logE(TAG, "copy " + src, e);
                return false;
            }
            // The date is copied only after a complete write.
            dst.setLastModified(src.lastModified());
            return true;
        }
    }

    /**
     * Deletes files and folders (with their contents).
     */
    static class DeleteEngine extends Engine {
        private final Context ctx;
        private final ArrayList<File> files;

        DeleteEngine(Context ctx, ArrayList<File> files) {
            this.ctx = ctx;
            this.files = files;
        }

        @Override
        public void run() {
            int count = 0;
            StringBuilder errors = new StringBuilder();
            // Stops between files when interrupted. The percentage is taken before each file, so 4
            // files report 0, 25, 50 and 75.
            for (int i = 0; i < files.size() && !isInterrupted(); i++) {
                File f = files.get(i);
                sendProgress(ctx.getString(R.string.deleting) + " " + f.getName(), i * 100 / files.size(), 0, 0);
                if (SAFAdapter.deleteFile(ctx, f)) {
                    count++;
                    if (LormeRix.myThumbThread != null) {
                        // A thumbnail is dropped only for a path that was actually deleted.
                        LormeRix.myThumbThread.deleteThumb(f.getAbsolutePath());
                    }
                } else {
                    // Each error starts with a newline, so the lines follow the summary directly.
                    errors.append('\n').append(ctx.getString(R.string.cant_del)).append(' ').append(f.getName());
                }
            }
            sendDone(Utils.getOpReport(ctx, count, R.string.deleted) + errors, true);
        }
    }
}
