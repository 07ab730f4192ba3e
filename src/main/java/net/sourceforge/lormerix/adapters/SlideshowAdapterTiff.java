package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.lormerix.Tiff;
import net.sourceforge.lormerix.utils.SlideshowOptions;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Adapter for Slides of a SlideShow whose bitmaps are decoded from TIFF files.
 * 
 */
public class SlideshowAdapterTiff extends SlideshowAdapter
{
    /** Standard logging tag. */
    private static final String TAG = "SlideshowAdapterTiff";

    /**
     * Constructor.
     * 
     * @param the_image_uris List of pictures to show.
     * @param the_image_bitmaps List of bitmaps that will eventually be created.
     * @param the_captions List of captions to show below pictures.
     * @param a_max_preview_size The biggest size for the preview images.
     * @param the_options The slideshow options active for this slideshow.
     * @param the_activity Parent activity.
     */
    public SlideshowAdapterTiff(final ArrayList<Uri> the_image_uris, final ArrayList<Bitmap> the_image_bitmaps,
            final ArrayList<ArrayList<Bitmap>> the_zoomed_bitmaps, final ArrayList<String> the_captions,
            final int a_max_preview_size, final SlideshowOptions the_options, final Activity the_activity)
    {
        super(the_image_uris, the_image_bitmaps, the_zoomed_bitmaps, the_captions, a_max_preview_size, the_options,
                the_activity);
    }

    @Override
    protected Bitmap getBitmapAndCaption(final int the_position, final SlideshowOptions the_options,
            final int the_view_width, final int the_view_height,
            final ArrayList<String> the_caption) throws InterruptedException
    {
        // A slide whose view has been removed gets no bitmap and no caption work.
        if (myImageViews.get(the_position) == null)
            return null;

        Bitmap slideBitmap = null;
        final Uri imgUri = myImageUris.get(the_position);

        try
        {
            final boolean isLocal = CA.isLocal(imgUri.getScheme());
            final File imageFile = Utils.makeLocalFile(imgUri, myActivity);
            // If no local file can be made for the URI, the slide has no bitmap.
            if (imageFile == null)
                return null;

            /*
             * Fetch the caption only once; afterwards the stored caption is reused.
             */
            if (mySlideCaptions.get(0) != null)
                the_caption.set(0, mySlideCaptions.get(0));
            else
            {
                extractMetadata(imageFile, the_options.mySlideshowMetadata, the_caption);
                // The caption is stored in slot 0, so later calls reuse it instead of reading the
                // metadata again.
                mySlideCaptions.set(0, the_caption.get(0));
            }

            slideBitmap = Tiff.getBitmap(imageFile, myMaxBitmapSize, the_view_width, the_view_height, myActivity, the_position);

            // Only the file made for a non-local URI is deleted after decoding; a local file is
            // left in place.
            if (!isLocal)
                imageFile.delete();
        }
        /*
         * Interruption is passed on to the caller.
         */
        catch (final InterruptedException e)
        {
            // This catch must come before the general Exception handler, which would otherwise
            // swallow the interrupt and keep the generator loop running.
            throw e;
        }
        catch (final Exception e)
        {
            Utils.logE(TAG, e.toString(), e);

            // This only frees a bitmap when the failure comes after Tiff.getBitmap has returned
            // one; the caller then gets null.
            if (slideBitmap != null)
                slideBitmap.recycle();
            return null;
        }

        return slideBitmap;
    }
}
