package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.LruCache;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.MemoryManager;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.adapters.CommanderAdapter.Item;
import net.sourceforge.lormerix.utils.MnfUtils;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Creates thumbnails for File items in the background.
 * 
 */
public class ThumbnailsThread extends Thread
{
    /** Standard logging tag. */
    private static final String TAG = "ThumbnailsThread";

    /** The Handler message id to get the UI-thread to process this thumbnail image. */
    private static final int NOTIFY_THUMBNAIL_CHANGED = 653;

    /** Thumbnails should be smaller than this many bytes. */
    private static final int maxBitmapSize = 1024 * 1024;

    /** Maximum number of thumbnails held in the cache. */
    private int maxThumbs = 0;

    /** Holder of all thumbnails for this thread. */
    private LruCache<String, ThumbData> thumbCache = null;

    /** Synchronize access to the Thumbnail cache. */
    private final Object thumbSync = new Object();

    /** Needed to decode resources. */
    private final Resources myRes;

    /** Owner of this thread. */
    private final CommanderAdapterBase myOwner;

    /** Target for thread messages that runs on the UI thread. */
    private final Handler myThreadHandler;

    /** Base path of the listed items. */
    private final String myBasePath;

    /** List of adapter items to create thumbnails for. */
    private final Item[] myList;

    /** Width of thumbnail in pixels. */
    private int thumbWidth = 0;

    /** Height of thumbnail in pixels. */
    private int thumbHeight = 0;

    /** Number of bytes a thumbnail needs. */
    private int thumbBytes = 0;

    /** Memory in bytes given to thumbnails. */
    private int thumbMemory = 0;

    /**
     * Constructor.
     * 
     * @param the_owner Parent of this thread.
     * @param the_thumb_thread A previous thumbnail thread whose cache is reused and which gets interrupted, or
     *            null.
     * @param a_handler Parent's handler to which we post changed items for the UI thread.
     * @param a_base_path Base path of the listed items.
     * @param item_list List of adapter items to create thumbnails for.
     */
    ThumbnailsThread(final CommanderAdapterBase the_owner, final ThumbnailsThread the_thumb_thread, final Handler a_handler,
            final String a_base_path, final Item[] item_list)
    {
        myOwner = the_owner;
        setName("ThumbnailsThread");
        myThreadHandler = a_handler;
        myBasePath = a_base_path;
        myList = item_list;
        myRes = myOwner.ctx.getResources();

        thumbWidth = myOwner.getThumbnailWidth();
        thumbHeight = myOwner.getThumbnailHeight();
        // Four bytes per ARGB_8888 pixel on a square of thumbWidth. For example, a 96-pixel side
        // gives 96*96*4 = 36,864 bytes.
        thumbBytes = thumbWidth * thumbWidth * 4;
        final MemoryManager memory = new MemoryManager((Activity)myOwner.ctx);
        thumbMemory = memory.getAllocation(MemoryManager.THUMB_MEMORY);
        // At least one thumbnail is allowed, even when the allocation is smaller than one
        // thumbnail. For example, 8,388,608 / 36,864 gives 227.
        maxThumbs = Math.max(thumbMemory / thumbBytes, 1);

        /* Reuse the cache of a previous thread, if any, and stop that thread. */
        if (the_thumb_thread == null)
            createThumbCache();
        else
        {
            // Sharing the cache keeps thumbnails across listings. The old thread is interrupted,
            // so it stops at its next interrupt check or wait.
            thumbCache = the_thumb_thread.thumbCache;
            the_thumb_thread.interrupt();
        }
    }

    /**
     * Creates thumbnails and sends a message to the handler for each item that was marked as needing one.
     */
    @Override
    public void run()
    {
        boolean finished;
        int at;

        try
        {
            if (myList == null)
                return;

            // Thumbnails are background work and should not compete with the UI thread.
            setPriority(MIN_PRIORITY);

            at = 0;
            for (;;)
            {
                /* Look at adapter-entries, get their thumbNails */
                finished = true;
                for (int i = 0; i < myList.length; i++)
                {
                    /* Stop when interrupted. */
                    if (this.isInterrupted())
                        return;

                    /*
                     * Only get thumbnails for items which are marked as needing one.
                     */
                    if (myList[i].need_thumb)
                    {
                        processItem(i);
                        // The flag is cleared even when no thumbnail was made, so a failing item
                        // is not retried on every pass. One message per item lets the UI refresh
                        // as thumbnails arrive.
                        myList[i].need_thumb = false;
                        myThreadHandler.obtainMessage(NOTIFY_THUMBNAIL_CHANGED).sendToTarget();
                        finished = false;
                        at = i;
                    }
                }

                if (finished)
                {
                    /*
                     * Get thumbnails for nearby items that don't have them yet, looking alternately ahead of
                     * and behind the last processed item. If all have their thumbnails, wait to be notified.
                     */
                    int back = Math.max(at - maxThumbs / 2, 0);
                    int range = Math.max(Math.min(at + maxThumbs / 2, myList.length - 1) - at, at - back);
                    int offset = 0;
                    while (offset < range)
                    {
                        int j = at + offset;
                        if (j >= 0 && j < myList.length)
                        {
                            Item item = myList[j];
                            if (!item.hasThumbNail())
                            {
                                if (!item.no_thumb)
                                {
                                    processItem(j);
                                    finished = false;
                                    // Only one nearby item is done per pass, so newly flagged
                                    // items are picked up by the first loop before the scan
                                    // continues.
                                    break;
                                }
                            }
                        }
                        // Offsets run 0, 1, -1, 2, -2, … and stop when the positive offset reaches
                        // range. For range 4 that is at, at+1, at-1 … at+3, at-3.
                        offset = offset > 0 ? -offset : -offset + 1;
                    }

                    if (finished)
                    {
                        // The wait is on the owner's monitor, so only a notify on the same owner
                        // object resumes scanning. An interrupt ends the thread through
                        // InterruptedException.
                        synchronized (myOwner)
                        {
                            myOwner.wait();
                        }
                    }
                }
            }
        }
        catch (final InterruptedException e)
        {
            return;
        }
        catch (final Exception e)
        {
            Utils.logE(TAG, "ThumbnailsThread.run()", e);
            return;
        }
    }

    /**
     * Makes a single thumbnail for this adapter item.
     * 
     * @param the_position Position of the item in the list.
     */
    private void processItem(final int the_position)
    {
        // One try, plus one retry after a garbage collection.
        int attempts = 2;

        try
        {
            final Item item = myList[the_position];
            if (item.hasThumbNail())
                return; /* another thread has already got it, so we will just return */

            String path = getPathOfItem(item);

            /*
             * Search cache for an existing Thumbnail.
             */
            ThumbData aThumbData;
            // The cache is also cleared and changed from other threads, so every access holds
            // thumbSync.
            synchronized (thumbSync)
            {
                aThumbData = thumbCache.get(path);
            }
            if (aThumbData != null)
            {
                item.setThumbNail(aThumbData.aThumbnail);
                return;
            }

            /*
             * If not in the cache, we need to create it. Anything which is not in a recognizable image format
             * or a folder or an Android app-package, is not eligible to have an icon.
             */
            boolean android_folder = false;
            boolean isImage = Utils.isTaggableType(path);
            // Folders get a thumbnail only on Android 6 and later.
            if (Const.android6 && (new File(path)).isDirectory())
                android_folder = true;
            String exten = Utils.getFileExt(path);
            if (!isImage && !exten.equals(".apk") && !android_folder)
            {
                // no_thumb keeps the nearby-item scan from picking this item again.
                item.no_thumb = true;
                item.setThumbNail(null);
                return;
            }

            /*
             * Try to create a thumbnail, retrying once after a garbage collection.
             */
            Drawable[] result_drawable = new Drawable[1];
            result_drawable[0] = null;
            while (attempts > 0)
            {
                /*
                 * If file has disappeared, then we just return; no_thumb keeps the nearby-item scan
                 * from picking it again.
                 */
                if (!(new File(path)).exists())
                {
                    item.no_thumb = true;
                    return;
                }

                /*
                 * If we get a thumbnail, then lock the cache and update it, and update this adapter item.
                 */
                if (createThumbnail(path, item, exten, result_drawable))
                {
                    synchronized (thumbSync)
                    {
                        aThumbData = new ThumbData();
                        aThumbData.aThumbnail = result_drawable[0];
                        thumbCache.put(path, aThumbData);
                    }
                    item.setThumbNail(result_drawable[0]);
                    return;
                }

                /*
                 * Otherwise, check if there is some more memory we could clear & retry.
                 */
                attempts--;
                System.gc();
            }

            /*
             * Thumbnail could not be located or created. Log an error.
             */
            Utils.logE(TAG, memoryReport(path));
            // After both attempts fail, no_thumb stops the nearby-item scan from retrying this
            // item.
            item.no_thumb = true;
        }
        catch (final Exception e)
        {
            Utils.logE(TAG, "processItem", e);
        }
    }

    /**
     * Obtain thumbnail and put into a Drawable.
     * @param path Canonical file path.
     * @param item Thumbnail container.
     * @param the_ext File extension.
     * @param drawables Array to add Drawable to.
     * @return True when Drawable created successfully.
     */
    private boolean createThumbnail(final String path, final Item item, final String the_ext, final Drawable[] drawables)
    {
        try
        {
            drawables[0] = null;

            /* if it's a folder, try to create icon from folder contents */
            if ((new File(path)).isDirectory())
                return getFolderIcon(path, item, drawables);

            /* if it's an apk, try to create icon from the apk */
            if (the_ext.equals(".apk"))
            {
                boolean ok = getApkIcon(path, item, drawables);
                if (ok)
                {
                    Drawable drawable = drawables[0];
                    // APK icons come in several drawable types. Bitmap icons are used directly,
                    // and adaptive icons (Android 8+) and vector icons (Android 5+) are rendered
                    // into a bitmap. Anything else is replaced by the default activity icon.
                    Bitmap bitmap = (drawable instanceof BitmapDrawable) ?
                            ((BitmapDrawable)drawable).getBitmap() :
                            (Const.android8 && drawable instanceof AdaptiveIconDrawable) ?
                                    getBitmapFromVDrawable((AdaptiveIconDrawable)drawable) :
                                    (Const.android5 && drawable instanceof VectorDrawable) ?
                                            getBitmapFromVDrawable((VectorDrawable)drawable) :
                                            ((BitmapDrawable)myOwner.ctx.getPackageManager()
                                                    .getDefaultActivityIcon()).getBitmap();
                    drawables[0] = createDrawable(bitmap);
                }
                return ok;
            }

            /* otherwise, try to create icon from the file */
            Bitmap bitmap = Utils.createSizedBitmap(new File(path), maxBitmapSize, thumbWidth, thumbHeight, (Activity)myOwner.ctx);
            if (bitmap != null)
            {
                drawables[0] = createDrawable(bitmap);
                // createDrawable draws into a new bitmap, so the decoded file bitmap is no longer
                // needed.
                bitmap.recycle();
                return true;
            }
        }
        catch (final Exception e)
        {
            Utils.logE(TAG, "createThumbnail() " + path, e);
        }
        catch (final OutOfMemoryError e)
        {
            // Freeing the caches and returning false lets processItem retry once after a garbage
            // collection.
            freeCacheMemory();
        }
        return false;
    }

    /**
     * @param a_bitmap Source bitmap.
     * @return A drawable encapsulating a BitmapDrawable.
     */
    private BitmapDrawable createDrawable(final Bitmap a_bitmap)
    {
        int outWidth = thumbWidth;
        int outHeight = thumbHeight;
        float wantRatio = (float)outWidth / (float)outHeight;
        float haveRatio = (float)a_bitmap.getWidth() / (float)a_bitmap.getHeight();

        // The source is fitted inside the thumbnail at its own aspect ratio. For example, a 96x96
        // thumbnail and a 400x300 image give outHeight 96/1.333 = 72 and dest (0,12,96,84).
        if (haveRatio < wantRatio)
            outWidth = (int)(outHeight * haveRatio);
        else
            outHeight = (int)(outWidth / haveRatio);

        Bitmap displayBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(displayBitmap);
        final Rect dest = new Rect((thumbWidth - outWidth) / 2, (thumbHeight - outHeight) / 2,
                (thumbWidth - outWidth) / 2 + outWidth,
                (thumbHeight - outHeight) / 2 + outHeight);
        // The bands outside the fitted image stay transparent.
        drawCanvas.drawARGB(0, 0, 0, 0);
        drawCanvas.drawBitmap(a_bitmap, new Rect(0, 0, a_bitmap.getWidth(), a_bitmap.getHeight()), dest,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return new BitmapDrawable(myRes, displayBitmap);
    }

    /**
     * @param item Adapter Item.
     * @return File absolute path or empty string if not a file Item.
     */
    public static String getPathOfItem(final Item item)
    {
        String path = "";
        // Items that are not Files get an empty path.
        if (item.origin instanceof File)
            path = ((File)item.origin).getAbsolutePath();
        return path;
    }

    /**
     * Create a folder bitmap with a picture from the folder overlaying the folder Icon.
     * 
     * @param path Canonical file path.
     * @param item Thumbnail container.
     * @param drawables Array to add Drawables to.
     * @return True if folder Icon was created successfully.
     */
    private boolean getFolderIcon(final String path, final Item item, final Drawable[] drawables)
    {
        Bitmap bitmap;
        File picFile = null;

        try
        {
            /*
             * Read the large folder icon and scale to the thumbnail size.
             */
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A Canvas later draws the picture onto this bitmap, and a Canvas needs a mutable
            // bitmap.
            options.inMutable = true;
            bitmap = BitmapFactory.decodeResource(myRes, R.drawable.largefolder, options);
            if (bitmap == null)
                return false;
            bitmap = Utils.scaleToTarget(bitmap, thumbWidth, thumbHeight);

            /*
             * Look through the first few files for one that we can scale down and overlay the folder.
             */
            if (!Const.android8)
            {
                final File imageFolder = new File(path);
                File[] files = imageFolder.listFiles();
                if (files != null)
                {
                    // Only the first 10 entries are looked at. A JPEG is taken at once; otherwise
                    // the last taggable file seen is used.
                    for (int i = 0; i < Math.min(files.length, 10); i++)
                    {
                        File f = files[i];

                        if (Utils.isJPEG(f.getAbsolutePath()))
                        {
                            picFile = f;
                            break;
                        }
                        else if (Utils.isTaggableType(f.getAbsolutePath()))
                            picFile = f;
                    }
                }
            }
            else
            {
                /*
                 * On Android 8 and later the folder is read through an NIO directory stream. A folder that
                 * cannot be read just gets the plain folder icon.
                 */
                Path picPath = Paths.get(path);
                try
                {
                    File found = null;
                    // The same 10-entry limit applies here, and try-with-resources closes the
                    // stream on every exit.
                    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(picPath))
                    {
                        int count = 0;
                        for (Path pathNio : directoryStream)
                        {
                            if (++count > 10)
                                break;
                            File f  = pathNio.toFile();
                            if (Utils.isJPEG(f.getAbsolutePath()))
                            {
                                found = f;
                                break;
                            }
                            else if (Utils.isTaggableType(f.getAbsolutePath()))
                                found = f;
                        }
                    }
                    picFile = found;
                }
                catch (final Exception e)
                {
                    // An unreadable folder keeps the plain folder icon.
                    ;
                }
            }

            if (picFile != null)
            {
                // The picture fits a box of 80% by 60% of the icon. For example, a 96x96 icon
                // gives 76x57.
                int w = (int)(bitmap.getWidth() * 0.8);
                int h = (int)(bitmap.getHeight() * 0.6);
                Bitmap scaledBitmap = Utils.createSizedBitmap(picFile, maxBitmapSize, w, h, (Activity)myOwner.ctx);
                if (scaledBitmap != null)
                {
                    Bitmap scaledSourceBitmap = Utils.scaleToTarget(scaledBitmap, w, h);
                    Canvas bitmapCanvas = new Canvas(bitmap);
                    // The picture is centred across, then moved left by 5% of the width. Its
                    // bottom edge sits 10% of the height above the icon's bottom.
                    float sx = (bitmap.getWidth() - scaledSourceBitmap.getWidth()) / 2 - (int)(bitmap.getWidth() * 0.05);
                    float sy = (bitmap.getHeight() - scaledSourceBitmap.getHeight()) - (int)(bitmap.getHeight() * 0.10);
                    bitmapCanvas.drawBitmap(scaledSourceBitmap, sx, sy, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
            }

            drawables[0] = createDrawable(bitmap);
            // createDrawable copies the icon into its own bitmap, so this one can be recycled.
            bitmap.recycle();
            return true;
        }
        catch (final Exception e)
        {
            Utils.logE(TAG, "getFoldericon", e);
        }

        return false;
    }

    /**
     * Use MnfUtils to get icon resource from an apk, or use PackageManager to construct it. If all is lost,
     * use default icon.
     * 
     * @param path Canonical file path.
     * @param item Thumbnail container.
     * @param drawables Array to add Drawable to.
     * @return True if thumbnail was returned successfully.
     */
    private boolean getApkIcon(final String path, final Item item, final Drawable[] drawables)
    {
        try
        {
            Drawable ic;
            
            // Lookup order: the icon read from the APK, then the icon of an installed package with
            // the same name, then the archive's own resources, and last the default activity icon.
            MnfUtils mnfUtil = new MnfUtils(path);
            ic = mnfUtil.extractIcon();
            if (ic != null)
            {
                drawables[0] = ic;
                return true;
            }
            else
            {
                PackageManager pManager = myOwner.ctx.getPackageManager();
                PackageInfo pInfo = pManager.getPackageArchiveInfo(path, 0);
                if (pInfo != null)
                {
                    try
                    {
                        ic = pManager.getApplicationIcon(pInfo.packageName);
                    }
                    catch (Exception e)
                    {
                        ;
                    }
                    if (ic != null)
                    {
                        drawables[0] = ic;
                        return true;
                    }
                }
                
                /* if pManager doesn't get us an icon, then try another pathway */
                try
                {
                    pInfo = pManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                    if (pInfo != null)
                    {
                        ApplicationInfo appInfo = pInfo.applicationInfo;
                        // Pointing the source paths at the APK file makes loadIcon read resources
                        // from that file.
                        appInfo.sourceDir = path;
                        appInfo.publicSourceDir = path;
                        ic = appInfo.loadIcon(myOwner.ctx.getPackageManager());
                    }
                }
                catch (Exception e)
                {
                    Utils.logE(TAG, "File: " + path, e);
                }
                if (ic != null)
                {
                    drawables[0] = ic;
                    return true;
                }
            }
            
            /* else just use the default activity icon */
            PackageManager pm = myOwner.ctx.getPackageManager();
            drawables[0] = pm.getDefaultActivityIcon();
            return true;
        }
        catch (Exception e)
        {
            Utils.logE(TAG, "getAPKicon", e);
            return false;
        }
    }

    /** Create a bitmap from a Drawable */
    private Bitmap getBitmapFromVDrawable(final Drawable a_drawable)
    {
        // A drawable with no intrinsic size gives a non-positive size, which createBitmap rejects
        // with an exception; createThumbnail catches it.
        Bitmap bitmap = Bitmap.createBitmap(a_drawable.getIntrinsicWidth(), a_drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); 
        a_drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
        a_drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * Create initial caches of Thumbnails.
     */
    private void createThumbCache()
    {
        if (thumbCache != null)
            return;
        // The LRU limit counts entries, not bytes. An evicted entry drops its drawable reference.
        thumbCache = new LruCache<String, ThumbData>(maxThumbs) {
            @Override
            protected void entryRemoved(boolean evicted, String key, ThumbData oldValue, ThumbData newValue)
            {
                if (evicted)
                    oldValue.aThumbnail = null;
           }
        };
    }

    /**
     * @return The set of pathnames representing thumbnail bitmaps stored in the cache at that time.
     */
    public Set<String> getThumbCacheKeys()
    {
        // The snapshot is a copy, so callers can remove entries while iterating over it.
        return (thumbCache != null) ? thumbCache.snapshot().keySet() : new HashSet<String>();
    }

    /**
     * Removes all thumbnails from the cache and drops the cache.
     */
    public void clearThumbCache()
    {
        if (thumbCache == null)
            return;

        synchronized (thumbSync)
        {
            Iterator<String> iterator = getThumbCacheKeys().iterator();
            while (iterator.hasNext())
                thumbCache.remove(iterator.next());

            // After this the cache is null, and every method that checks for a null cache does
            // nothing.
            thumbCache = null;
        }
    }

    /**
     * Our best guess when an OutOfMemoryError occurs. Free off some of the memory we are using for Thumbnails.
     */
    public static void recoverMemory()
    {
        // This static entry lets OutOfMemoryError handlers elsewhere free thumbnails from the
        // current thread.
        if (LormeRix.myThumbThread != null)
            LormeRix.myThumbThread.freeCacheMemory();
    }

    /**
     * Frees the bitmap cache memory in response to an OutOfMemory exception.
     */
    private void freeCacheMemory()
    {
        try
        {
            /*
             * Clear out ListView freeing the Bitmaps of their Thumbnails as we go.
             */
            CommanderAdapter filePanel = ((LormeRix)myOwner.ctx).panels.getFilePanelAdapter();
            if (filePanel != null)
            {
                // Only items of an FSAdapter panel have their thumbnails cleared.
                if (filePanel instanceof FSAdapter)
                {
                    FSAdapter fsAdapter = (FSAdapter)filePanel;
                    for (int i = 0; i < fsAdapter.getCount(); i++)
                    {
                        Item nthItem = (Item)fsAdapter.getItem(i);
                        nthItem.setThumbNail(null);
                    }
                }
            }

            System.gc();

            /*
             * Clear the not in use cache also.
             */
            if (thumbCache != null)
                thumbCache.evictAll();

            System.gc();

            Utils.logI(TAG, "Cache memory freed after OutOfMemory error.");
        }
        catch (final Exception e)
        {
            Utils.logI(TAG, "Cache memory recovery failed.", e);
        }
    }

    /**
     * Deletes a thumbnail after one of its tagable files has been deleted. Also deletes any corresponding
     * system thumbnail.
     * 
     * @param thePathName The tagable file to delete.
     */
    public void deleteThumb(final String thePathName)
    {
        if (thumbCache == null)
            return;

        synchronized (thumbSync)
        {
            ThumbData aThumbData = thumbCache.get(thePathName);
            if (aThumbData != null)
                thumbCache.remove(thePathName);
        }

        deleteSystemThumbnail(thePathName);
    }

    /**
     * Asks the media scanner to rescan the file so that the system associated thumbnail gets updated.
     * 
     * @param thePathName The tagable file to delete.
     */
    private void deleteSystemThumbnail(final String thePathName)
    {
        try
        {
            // The media scanner is asked to rescan the path so the system thumbnail matches the
            // file's current state.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            File imageFile = new File(thePathName);
            Uri contentUri = Uri.fromFile(imageFile);
            mediaScanIntent.setData(contentUri);
            ((Activity)myOwner.ctx).sendBroadcast(mediaScanIntent);
        }
        catch (final Exception e)
        {
            ;
        }
    }

    /**
     * Creates the log memory settings line.
     * 
     * @param thePathName The thumbnail path name that had problems.
     * @return Diagnostics line for memory settings.
     */
    private String memoryReport(String thePathName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" Thumbnail creation failure!");
        sb.append("  path:");
        sb.append(thePathName);
        sb.append(" maxThumbs:");
        sb.append(maxThumbs);
        sb.append(" thumbSide:");
        sb.append(thumbWidth);
        sb.append(" thumbMemory:");
        sb.append(thumbMemory);
        sb.append(" thumbBytes:");
        sb.append(thumbBytes);

        return sb.toString();
    }

    /** Holder for a cached thumbnail. */
    private class ThumbData
    {
        /** Thumbnail bitmap, if it exists, or null. */
        Drawable aThumbnail;
    }
}
