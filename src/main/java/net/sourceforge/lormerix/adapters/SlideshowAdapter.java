/*
 * Shows images as swipeable slideshow pages, each with an optional caption below, above, beside or
 * over the image. instantiateItem builds a page, sizes the image and the caption from the display
 * and the options, and then either shows an already decoded bitmap or queues a BitmapData request.
 * The SlideBitmapGenerator thread takes each request, decodes the bitmap and caption through
 * getBitmapAndCaption, and posts them to the UI thread. The lists myImageViews, myImageBitmaps and
 * mySlideCaptions are indexed by page position. A null view slot marks a page whose work is
 * skipped.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.Exiftool;
import net.sourceforge.lormerix.PhotoViewer;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.Slideshow;
import net.sourceforge.lormerix.utils.SlideshowOptions;
import net.sourceforge.lormerix.utils.Utils;

public class SlideshowAdapter extends PhotoViewerAdapter {

    private static final String TAG = "SlideshowAdapter";
    
    /**
     * Captions by page position. A null entry has not been looked up yet; getBitmapAndCaption
     * fills it once, either from the caption given or from file metadata.
     */
    protected final ArrayList<String> mySlideCaptions;
    protected LayoutInflater myInflater;
    protected SlideshowOptions myOptions = new SlideshowOptions();
    /**
     * Caption placement: 0 below, 1 above, 2 left, 3 right, 4 none. The constructor sets it from
     * the options.
     */
    private int myLocationInt = 0;
    /**
     * Non-null while the action mode is open. processActionMode uses it to choose between opening
     * and closing the mode.
     */
    private ActionBarCallback myActionBar = null;
    private ActionMode myActionMode = null;


    /**
     * Constructor.
     * @param imageUris An Arraylist of image Uris.
     * @param imageBitmaps An Arraylist of the real bitmaps.
     * @param zoomedImage An Arraylist of the zoomed preview bitmaps.
     * @param textArray An ArrayList of captions for the Bitmaps.
     * @param maxImagePreviewSize The biggest size for the preview images.
     * @param options A set of options for this kind of slideshow.
     * @param activity The calling Activity.
     */
    public SlideshowAdapter(
            ArrayList<Uri> imageUris, 
            ArrayList<Bitmap> imageBitmaps, 
            ArrayList<ArrayList<Bitmap>> zoomedImage, 
            ArrayList<String> textArray, 
            int maxImagePreviewSize, 
            SlideshowOptions options, 
            Activity activity) {
        super(imageUris, imageBitmaps, zoomedImage, maxImagePreviewSize, 
                14, activity);
        mySlideCaptions = textArray;
        myOptions = options;
        myInflater = LayoutInflater.from(myActivity);
        // A location string that matches none of the five choices leaves the placement at 0, below
        // the image.
        String location = myOptions.mySlideshowLocation;
        if (location.equals(myActivity.getString(R.string.ss_below))) {
            myLocationInt = 0;
        } else if (location.equals(myActivity.getString(R.string.ss_above))) {
            myLocationInt = 1;
        } else if (location.equals(myActivity.getString(R.string.ss_left))) {
            myLocationInt = 2;
        } else if (location.equals(myActivity.getString(R.string.ss_right))) {
            myLocationInt = 3;
        } else if (location.equals(myActivity.getString(R.string.ss_none))) {
            myLocationInt = 4;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout view = (LinearLayout) myInflater.inflate(
                R.layout.slideview, null);
        TouchImageView imageView = view.findViewById(
                R.id.imageViewOne);
        // Storing the page at its position marks it as live. The generator thread and
        // getBitmapAndCaption skip any position whose slot is null.
        myImageViews.set(position, view);
        // The view hands on every touch; only a single tap (not a pan, pinch or double tap) acts.
        final GestureDetector taps = new GestureDetector(myActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    try {
                        float x = event.getX();
                        float y = event.getY();
                        Point disp = Utils.getDisplaySize(myActivity);
                        // Touch coordinates are made relative to the display. For example, x = 540
                        // on a 1080-wide screen gives 0.5.
                        float relX = x / disp.x;
                        float relY = y / disp.y;
                        final Uri imageUri = myImageUris.get(position);
                        // When Utils.isSpecialTouch accepts the relative position, the image's uri
                        // is opened. Any other single tap toggles the action mode.
                        if (Utils.isSpecialTouch(imageUri, relX, relY)) {
                            openUri(imageUri);
                            return true;
                        } else {
                            processActionMode();
                        }
                    } catch (Exception e) {
                        Utils.logE(TAG, e.toString(), e);
                    }
                    return false;
                }
            }
        );
        // Returning false leaves the touch to the view, so zooming and the long click still work.
        imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    taps.onTouchEvent(event);
                    return false;
                }
            }
        );
        // A long click toggles the action mode just as a plain tap does, and it consumes the
        // event.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // handle long-click
                    processActionMode();
                    return true;
                }
            }
        );
        TextView theCaptionView;
        // Placement 0, placement 4 and any other value use the bottom caption view. With placement
        // 4 that view is sized to zero below.
        switch(myLocationInt) {
        case 1:
            theCaptionView = view.findViewById(
                    R.id.topCaption);
            break;
        case 2:
            theCaptionView = view.findViewById(
                    R.id.leftCaption);
            break;
        case 3:
            theCaptionView = view.findViewById(
                    R.id.rightCaption);
            break;
        case 0:
        default:
            theCaptionView = view.findViewById(
                    R.id.bottomCaption);
            break;
        }
        Point disp = Utils.getDisplaySize(myActivity);
        int imageWidth;
        int imageHeight;
        int captionWidth;
        int captionHeight;
        // The display is split by the mySlideshowSize percentage. For a 1080x1920 display and a
        // size of 20, placing the caption below or above gives an image of 1080x1536 and a caption
        // of 1080x384. Placing it left or right gives a caption width of 216 and an image width of
        // 864. Multiplying before dividing keeps the integer result exact to the pixel.
        switch(myLocationInt) {
        case 4:
            imageWidth = disp.x;
            imageHeight = disp.y;
            captionWidth = 0;
            captionHeight = 0;
            break;
        case 2: // left
        case 3: // right
            imageWidth = disp.x - disp.x * myOptions.mySlideshowSize / 100;
            imageHeight = disp.y;
            captionWidth = disp.x * myOptions.mySlideshowSize / 100;
            captionHeight = disp.y;
            break;
        default:
            // top and bottom
            imageWidth = disp.x;
            imageHeight = disp.y - (disp.y * myOptions.mySlideshowSize / 100);
            captionWidth = disp.x;
            captionHeight = disp.y * myOptions.mySlideshowSize / 100;
            break;
        }
        theCaptionView.setWidth(captionWidth);
        theCaptionView.setHeight(captionHeight);
        theCaptionView.setBackgroundColor(backgroundColor);
        // put captions overlaying the image
        int width = imageWidth;
        int height = imageHeight;
        // In overlay mode the image keeps the full display size, and the caption moves into
        // ovCaption. That view is pinned to the chosen edge over the image with a half-transparent
        // background, while the view chosen earlier keeps its size and color.
        if (myOptions.mySlideshowOverlay) {
            width = disp.x;
            height = disp.y;
            theCaptionView = view.findViewById(
                    R.id.ovCaption);
            theCaptionView.setWidth(captionWidth);
            theCaptionView.setHeight(captionHeight);
            int align = RelativeLayout.ALIGN_PARENT_BOTTOM;
            switch(myLocationInt) {
            case 1:
                align = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            case 2:
                align = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 3:
                align = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case 0:
            default:
                align = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            }
            RelativeLayout.LayoutParams params = 
                    (RelativeLayout.LayoutParams) theCaptionView.
                    getLayoutParams();
            // Resolving the layout direction lets the left and right rules follow the view's
            // direction when Const.android4_2 is set.
            if (Const.android4_2) {
                params.resolveLayoutDirection(theCaptionView.getLayoutDirection());
            }
            params.addRule(align);
            theCaptionView.setBackgroundColor(Utils.getColorWithAlpha(
                    backgroundColor, 0.5f));
        }
        imageView.getLayoutParams().width = LinearLayout.LayoutParams.
                MATCH_PARENT;
        imageView.getLayoutParams().height = LinearLayout.LayoutParams.
                MATCH_PARENT;
        // Only the left and right placements give the image a fixed width, and in overlay mode
        // that width is the full display. The caption gets its computed width or height and fills
        // the other side.
        switch(myLocationInt) {
        case 2: // left
        case 3: // right
            imageView.getLayoutParams().width = width;
            theCaptionView.getLayoutParams().width = captionWidth;
            theCaptionView.getLayoutParams().height = LinearLayout.
                    LayoutParams.MATCH_PARENT;
            break;
        case 4:
            break;
        default: // top and bottom
            theCaptionView.getLayoutParams().width = LinearLayout.LayoutParams.
                    MATCH_PARENT;
            theCaptionView.getLayoutParams().height = captionHeight;
            break;
        }
        // The caption starts empty and visible. The generator thread later sets its text, or hides
        // the view when no caption was found.
        theCaptionView.setText("");
        theCaptionView.setTextSize(myOptions.mySlideshowFontSize);
        theCaptionView.setVisibility(View.VISIBLE);
        view.setBackgroundColor(backgroundColor);
        imageView.setBackgroundColor(backgroundColor);
        theCaptionView.setTextColor(textColor);
        // A one-element list used as an out parameter: getBitmapAndCaption writes element 0, and
        // the UI update reads it.
        ArrayList<String> caption = new ArrayList<String>();
        caption.add("");
        Bitmap aBitmap = myImageBitmaps.get(position);
        // A bitmap already decoded for this position is shown at once. Otherwise a loading
        // drawable stands in, and the request is queued with the target size and the caption
        // holders.
        if (aBitmap != null) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(aBitmap);
        } else {
            try {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.image_loading);
                imageView.setBitmapInformation(
                    myImageUris.get(position), 
                    myZoomedBitmaps.get(position),
                    myMaxBitmapSize, myActivity);
                BitmapData data = new BitmapData();
                data.thePosition = position;
                data.theView = imageView;
                data.theImageWidth = width;
                data.theImageHeight = height;
                data.theCaption = caption;
                data.theCaptionView = theCaptionView;
                myBitmapQueue.put(data);
            } catch (InterruptedException e) {
                // If the thread is interrupted while queueing, the image view is returned and the
                // page is not added to the container.
                return imageView;
            }
        }
        container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT);
        return view;
    }

    protected Bitmap getBitmapAndCaption(int pos,
            SlideshowOptions options, 
            final int width, final int height, ArrayList<String> caption) 
            throws InterruptedException {
        Object aView = myImageViews.get(pos);
        // A null slot means the page has been removed, so nothing is decoded.
        if (aView == null) {
            // the page's view is gone; nothing to load
            return null;
        }
        Bitmap result = null;
        final Uri uri = myImageUris.get(pos);
        File file = null;
        boolean localfile = true;
        try {
            // isLocal decides whether the file returned by makeLocalFile is deleted after
            // decoding. localfile starts as true, so a failure before this check deletes nothing.
            localfile = CA.isLocal(uri.getScheme());
            file = Utils.makeLocalFile(uri, myActivity);
            // A caption already stored for the position is used as it is. Otherwise the metadata
            // tag named in the options is read and stored, so each file is read once. The stored
            // value may be an empty string, and an empty string also counts as looked up.
            if (file != null) {
                // check if there is a caption
                if (mySlideCaptions.get(pos) != null) {
                    caption.set(0, mySlideCaptions.get(pos));
                } else {
                    extractMetadata(file, options.mySlideshowMetadata, caption);
                    mySlideCaptions.set(pos, caption.get(0));
                }
                result = Utils.createSizedBitmap(
                    file,
                    myMaxBitmapSize, width, height, myActivity);
                if (!localfile) {
                    file.delete();
                }
            }
        } catch (InterruptedException e) {
            // pass on so the generator thread can exit
            throw e;
        } catch (Exception e) {
            Utils.logE(TAG, e.toString(), e);
            // On any other error, the copy of a non-local file is deleted and a partly made bitmap
            // is recycled, so the method returns null.
            if (!localfile && file != null) {
                file.delete();
            }
            if (result != null) {
                result.recycle();
                result = null;
            }
        }
        return result;
    }

    protected void extractMetadata(File file, String tag, 
            ArrayList<String> caption) 
            throws Exception {
        ArrayList<File> files = new ArrayList<File> ();
        files.add(file);
        HashSet<String> metas = new HashSet<String>();
        metas.add(tag);
        // Exiftool is asked for one tag of one file. The value is looked up under the upper-cased
        // tag name, and a missing file map or missing tag leaves the caption unchanged.
        Map<String, String> aTagMap = Exiftool.
            getTagsFromFiles(files, metas).get(file);
        if (aTagMap != null) {
            String aTag = aTagMap.get(tag.toUpperCase());
            if (aTag != null) {
                caption.set(0, aTag);
            }
        }
    }

    @Override
    public void startBitmapThread() {
        // The generator thread is created only once, and it is started only when it is not already
        // running.
        if (myBitmapThread == null) {
            myBitmapThread = new Thread(new SlideBitmapGenerator());
        }
        if (myBitmapThread != null && (!myBitmapThread.isAlive())) {
            myBitmapThread.start();
        }
    }

    private void processActionMode() {
        // With no action mode open, a tap opens one, shows the system UI, and hooks the
        // framework's close button so that pressing it finishes the activity. With a mode open,
        // the tap hides the system UI and ends the mode, which then runs onDestroyActionMode.
        if (myActionMode == null) {
            myActionBar = new ActionBarCallback(myActivity);
            myActionMode = myActivity.startActionMode(myActionBar);
            ((PhotoViewer) myActivity).showSystemUI();
            int closeButtonId = Resources.getSystem().getIdentifier(
                "action_mode_close_button", "id", "android");        
            View closeButtonView = myActivity.findViewById(
                    closeButtonId);
            closeButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View
                            v) {
                        myActivity.finish();
                    }
            });
        } else {
            ((PhotoViewer) myActivity).hideSystemUI();
            myActionMode.finish();
        }
    }

    /**
     * Consumes myBitmapQueue. take blocks until instantiateItem queues a request, so the loop
     * waits without spinning, and an interrupt ends the thread.
     */
    protected class SlideBitmapGenerator implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName(TAG);
            try {
                while(true) {
                    BitmapData data = myBitmapQueue.take();
                    int aPosition = data.thePosition;
                    final ImageView anImageView = data.theView;
                    final Object 
                            aView = myImageViews.get(aPosition);
                    if (aView == null) {
                        // the page's view is gone; skip it
                        continue;
                    }
                    final Bitmap aBitmap = SlideshowAdapter.this.
                            getBitmapAndCaption(aPosition, myOptions,
                            data.theImageWidth, data.theImageHeight, 
                                data.theCaption);
                    // The slot is checked again after decoding, because the page may have been
                    // removed while the bitmap was being made. In that case the bitmap is recycled
                    // and its slot cleared instead of being shown.
                    if (anImageView != null && myImageViews.get(aPosition) !=
                            null) {
                        myImageBitmaps.set(aPosition, aBitmap);
                        // Views may only be changed on the UI thread, so the bitmap and caption
                        // are posted there. An empty caption hides its view.
                        myActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    anImageView.setScaleType(
                                        ImageView.ScaleType.FIT_CENTER);
                                    anImageView.setImageBitmap(aBitmap);
                                    String caption = data.theCaption.get(0);
                                    if (caption.length() > 0) {
                                        data.theCaptionView.setText(caption);
                                    } else {
                                        data.theCaptionView.setVisibility(
                                            View.INVISIBLE);
                                    }
                                }
                            });
                    } else {
                        if (aBitmap != null) {
                            aBitmap.recycle();
                        }
                        myImageBitmaps.set(aPosition, null);
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                // wake up called
                return;
            }
        }
    }

    /**
     * Callback for the action mode. Its menu offers play or pause depending on the slideshow's
     * state, and each choice closes the mode.
     */
    private class ActionBarCallback implements ActionMode.Callback {

        protected final Activity myActivity;
        private MenuItem myPlayMenuItem;
        private MenuItem myPauseMenuItem;

        public ActionBarCallback(Activity activity) {
            myActivity = activity;
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, 
                Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cabmenuslide, 
                    menu);
            myPlayMenuItem = menu.findItem(R.id.playslide);
            // Only one of play and pause is shown, chosen by isPlaying on the activity, which must
            // be a Slideshow.
            myPlayMenuItem.setVisible(!((Slideshow) myActivity).
                    isPlaying());
            myPauseMenuItem = menu.findItem(R.id.pauseslide);
            myPauseMenuItem.setVisible(((Slideshow) myActivity).
                    isPlaying());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((PhotoViewer) myActivity).hideSystemUI();
            // Clearing the field lets the next tap open a new action mode.
            myActionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                  // Pausing or resuming swaps which menu item is visible, and then closes the
                  // mode.
                  case R.id.pauseslide:
                    ((Slideshow) myActivity).pausePlaying();
                    myPlayMenuItem.setVisible(true);
                    myPauseMenuItem.setVisible(false);
                    mode.finish();
                      return true;
                  case R.id.playslide:
                      ((Slideshow) myActivity).resumePlaying();
                      myPlayMenuItem.setVisible(false);
                      myPauseMenuItem.setVisible(true);
                      mode.finish();
                      return true;
                  default:
                      return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(
                android.view.ActionMode mode, Menu menu) {
            // Returning false reports that nothing in the menu changed.
            return false;
        }


    }
}
