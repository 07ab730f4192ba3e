package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.sourceforge.lormerix.utils.SlideshowOptions;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Adapter for Slides of a SlideShow. It uses {@link AnimatedImageDrawable} for
 * efficient display of animated Gifs. It works on an Android9 and higher platform.
 * 
 */
public class SlideshowAdapterGif extends SlideshowAdapter
{
    /** Standard logging tag. */
    private static final String TAG = "SlideshowAdapterGif";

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
    public SlideshowAdapterGif(final ArrayList<Uri> the_image_uris, final ArrayList<Bitmap> the_image_bitmaps,
        final ArrayList<ArrayList<Bitmap>> the_zoomed_bitmaps, final ArrayList<String> the_captions,
        final int a_max_preview_size, final SlideshowOptions the_options, final Activity the_activity)
    {
        super(the_image_uris, the_image_bitmaps, the_zoomed_bitmaps, the_captions, a_max_preview_size, the_options,
            the_activity);
    }

    @Override
    public void startBitmapThread()
    {
        // The generator thread is created on the first call only, and it is started only while it
        // is not running.
        if (myBitmapThread == null)
            myBitmapThread = new Thread(new SlideBitmapGenerator());

        if (myBitmapThread != null && !myBitmapThread.isAlive())
            myBitmapThread.start();
    }

    /**
     * Background task to generate slide bitmaps.
     */
    @SuppressWarnings("synthetic-access")
    protected class SlideBitmapGenerator extends SlideshowAdapter.SlideBitmapGenerator implements Runnable
    {
        /**
         * Constructor.
         */
        protected SlideBitmapGenerator()
        {
            super();
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("SlideshowAdapterGif");

            try
            {
                for (;;)
                {
                    // This blocks until a slide is queued. An interrupt during the wait ends the
                    // loop through InterruptedException.
                    final PhotoViewerAdapter.BitmapData bitmapData = myBitmapQueue.take();
                    final int position = bitmapData.thePosition;
                    final ImageView theImageView = bitmapData.theView;

                    /*
                     * Skip slide positions whose ImageView has been removed.
                     */
                    if (myImageViews.get(position) == null)
                        continue;

                    /*
                     * Generate a still image, put a ref to it in the cache array, and add the image and its
                     * caption to the view.
                     */
                    final Bitmap stillBitmap = getBitmapAndCaption(position, myOptions, bitmapData.theImageWidth,
                        bitmapData.theImageHeight, bitmapData.theCaption);
                    // The slide can be removed while its still image is being built. Its bitmap is
                    // then recycled and the cache slot cleared, so a removed slide holds no
                    // bitmap.
                    if (theImageView == null || myImageViews.get(position) == null)
                    {
                        if (stillBitmap != null)
                            stillBitmap.recycle();
                        myImageBitmaps.set(position, null);
                        continue;
                    }

                    // The still bitmap is cached even when the decoded drawable is what gets
                    // shown. It is the fallback if decoding fails.
                    myImageBitmaps.set(position, stillBitmap);
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                theImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                Uri imageUri = Utils.adjustUri(myImageUris.get(position));
                                // Local schemes are read straight from the file path; any other
                                // URI is opened through the content resolver.
                                ImageDecoder.Source source = CA.isLocal(imageUri.getScheme()) ?
                                    ImageDecoder.createSource(new File(imageUri.getPath())) :
                                    ImageDecoder.createSource(myActivity.getContentResolver(), imageUri);
                                Drawable drawable = ImageDecoder.decodeDrawable(source);
                                theImageView.setImageDrawable(drawable);
                                // An animated GIF only plays after start(). Still images decode to
                                // a plain drawable and are shown as they are.
                                if (drawable instanceof AnimatedImageDrawable)
                                    ((AnimatedImageDrawable)drawable).start();
                            }
                            catch (IOException e)
                            {
                                Utils.logW(TAG, "Decode: " + myImageUris.get(position), e);
                                // If the full image cannot be decoded, the still bitmap built on
                                // the generator thread is shown instead.
                                theImageView.setImageBitmap(stillBitmap);
                            }

                            // Only the first caption entry is shown. An empty caption hides the
                            // caption view but keeps its space, since INVISIBLE is used rather
                            // than GONE.
                            final String caption = bitmapData.theCaption.get(0);
                            if (0 < caption.length())
                                bitmapData.theCaptionView.setText(caption);
                            else
                                bitmapData.theCaptionView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
            catch (final InterruptedException e)
            {
                // An interrupt is the normal way to stop this generator, so it just ends run().
                ;
            }
        }
    }
}
