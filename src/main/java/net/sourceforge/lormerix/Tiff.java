package net.sourceforge.lormerix;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;

import net.sourceforge.lormerix.utils.Utils;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

public class Tiff
{
    private final static String TAG = "TIFF";

    /** Tries to get a bitmap from a TIFF file limiting the size along the way.
    *
    * @param file TIFF file with at least one image
    * @param maxSize Maximum image size in MB.
    * @param maxWidth Maximum image width.
    * @param maxHeight Maximum image height.
    * @param activity Main application activity.
    * @return Returns the wanted image if successful, or null if any issues.
    */
    public static Bitmap getBitmap(File file, int maxSize, int maxWidth, int maxHeight, Activity activity)
    {
        return getBitmap(file, maxSize, maxWidth, maxHeight, activity, 0);
    }

    /** Tries to get a bitmap from a TIFF file of a given image limiting the size along the way.
    *
    * @param file TIFF file with at least one image
    * @param maxSize Maximum image size in MB.
    * @param maxWidth Maximum image width.
    * @param maxHeight Maximum image height.
    * @param activity Main application activity.
    * @param imagePosition Image position in TIFF file (Could be more then one page in file) from 0 to TIFF file size - 1
    * @return Returns the wanted image if successful, or null if any issues.
    */
    public static Bitmap getBitmap(File file, int maxSize, int maxWidth, int maxHeight, Activity activity, int imagePosition)
    {
        Bitmap bitmap = null;
        // Two retries allow up to three decode attempts. On each out-of-memory error the sample
        // size doubles, for example 2, then 4, then 8.
        int retries = 2;
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        try
        {
            // The first pass reads only the dimensions of the chosen page, allocating no pixels.
            options.inJustDecodeBounds = true;
            options.inDirectoryNumber = imagePosition;
            TiffBitmapFactory.decodeFile(file, options);

            int origWidth = options.outWidth;
            int origHeight = options.outHeight;
            options.inAvailableMemory = new MemoryManager(activity).getAllocation(MemoryManager.VIEW_MEMORY);
            // The sample size is computed from the real dimensions and the size and memory limits
            // before the full decode.
            options.inSampleSize = Utils.getSampleSize(origWidth, origHeight, maxWidth, maxHeight, maxSize);

            options.inJustDecodeBounds = false;
            options.inDirectoryNumber = imagePosition;

            while (retries >= 0)
            {
                try
                {
                    bitmap = TiffBitmapFactory.decodeFile(file, options);
                    break;
                }
                catch (OutOfMemoryError ex)
                {
                    if (retries > 0)
                    {
                        options.inSampleSize *= 2;
                        retries--;
                    }
                    else
                    {
                        Utils.logE(TAG, file.getAbsolutePath() + " " + maxSize + " " + maxWidth + " " + maxHeight, ex);
                        break;
                    }
                }
                catch (Exception ex)
                {
                    Utils.logW(TAG, file.getAbsolutePath(), ex);
                    break;
                }
            }

            return bitmap;
        }
        catch (OutOfMemoryError ex)
        {
            Utils.logE(TAG, file.getAbsolutePath() + " " + maxSize + " " + maxWidth + " " + maxHeight, ex);
        }
        catch (Exception ex)
        {
            Utils.logW(TAG, file.getAbsolutePath(), ex);
        }
        return bitmap;
    }

    /**
     * Gets the number of images in a TIFF file.
     * @param file File
     * @return The number of images, or 1 if there is an exception.
     */
    public static int getTiffImageCount(File file)
    {
        try
        {
            TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            // Only the header is read; outDirectoryCount gives the number of pages.
            options.inJustDecodeBounds = true;
            options.inDirectoryNumber = 0;
            TiffBitmapFactory.decodeFile(file, options);
            return options.outDirectoryCount;
        }
        catch (Exception ex)
        {
            Utils.logW(TAG, "Count: " + file.getAbsolutePath(), ex);
        }
        // Returning 1 on failure makes callers treat the file as a single page, so no extra page
        // slots are added.
        return 1;
    }
}
