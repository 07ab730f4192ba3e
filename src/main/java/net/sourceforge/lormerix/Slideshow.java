/*
 * Runs a slideshow on top of PhotoViewer. It picks the pager adapter from the type of the first
 * image, keeps a caption list with one slot per image, and moves through the pages on two timers
 * while playing. The delay timer checks every 500 ms until the bitmap at the target position is
 * loaded, then starts the view timer. The view timer waits the configured number of seconds, moves
 * to the next page and starts the delay timer again. Both timers post their work to myHandler, and
 * myPlaying is checked there, so pausing breaks the chain. A page change the slideshow did not
 * make itself restarts the cycle from that page.
 */
package net.sourceforge.lormerix;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.SlideshowAdapter;
import net.sourceforge.lormerix.adapters.SlideshowAdapterGif;
import net.sourceforge.lormerix.adapters.SlideshowAdapterTiff;
import net.sourceforge.lormerix.utils.SlideshowOptions;
import net.sourceforge.lormerix.utils.Utils;

public class Slideshow extends PhotoViewer
{
    private static final String TAG = "Slideshow";
    /**
     * Loaded in createAdapter, and read in onStart and by the view timer.
     */
    protected SlideshowOptions mySlideshowOptions;

    /**
     * One caption slot per image; the same list object is passed to the adapter, so it must be
     * changed in place and never replaced.
     */
    protected ArrayList<String> mySlideCaptions = new ArrayList<String>();

    protected boolean myPlaying = false;
    private Timer myViewTimer;
    private TimerTask myViewTimerTask;
    private Timer myDelayTimer;
    private TimerTask myDelayTimerTask;

    /**
     * Created with the activity, so it posts to the thread that built the activity; the timer
     * tasks use it so that page changes run on that thread rather than on a Timer thread.
     */
    final Handler myHandler = new Handler();

    /**
     * Photo viewer adapter
     */
    @Override
    protected void createAdapter() throws Exception
    {
        boolean isTiff = false;
        boolean isAnimated = false;

        // Guess the image type to use the correct adapter.
        Uri uri = myImageUris.get(0);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        // For a zip URI, the entry path is in the fragment, so the file extension is taken from
        // there.
        path = "zip".equals(scheme) ? uri.getFragment() : path;
        String ext = Utils.getFileExt(path);

        // Only a lone TIFF is expanded into its pages; a TIFF among several images goes to the
        // plain adapter.
        if (myImageUris.size() == 1 && Utils.isTiffImageType(ext))
        {
            boolean isLocal = CA.isLocal(scheme);
            File localFile = Utils.makeLocalFile(uri, myActivity);
            int pages = Tiff.getTiffImageCount(localFile);
            // For a non-local URI, the local file made for counting is deleted once the pages are
            // counted.
            if (!isLocal)
                localFile.delete();
            isTiff = true;
            // Example: a TIFF with 4 pages adds 3 more copies of its URI, giving 4 slots, each
            // with a null bitmap and a one-element zoom list, so all the parallel lists keep the
            // same length.
            for (int i = 0; i < pages-1; i++)
            {
                myImageUris.add(uri);
                myImageBitmaps.add(null);
                ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
                bitmapList.add(null);
                myZoomedBitmaps.add(bitmapList);
            }
        }
        else if (Const.android10 && myImageUris.size() == 1 && Utils.isAnimatedImageType(ext))
        {
            // A single animated image uses the GIF adapter, but only when Const.android10 is true.
            isAnimated = true;
        }

        mySlideshowOptions = SlideshowOptions.getPreferences(this);
        if (isTiff)
        {
            myPagerAdapter = new SlideshowAdapterTiff(myImageUris, myImageBitmaps, myZoomedBitmaps, mySlideCaptions, myMaxBitmapSize, mySlideshowOptions, myActivity);
        }
        else if (isAnimated)
        {
            myPagerAdapter = new SlideshowAdapterGif(myImageUris, myImageBitmaps, myZoomedBitmaps, mySlideCaptions, myMaxBitmapSize, mySlideshowOptions, myActivity);
        }
        else
        {
            myPagerAdapter = new SlideshowAdapter(myImageUris, myImageBitmaps, myZoomedBitmaps, mySlideCaptions, myMaxBitmapSize, mySlideshowOptions, myActivity);
        }
        myViewPager.setAdapter(myPagerAdapter);
    }

    /**
     * Start slideshow.
     */
    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
            // PhotoViewer has already told why and finished when it could not open the image.
            if (isFinishing())
            { return; }
            // One null caption per image; for a 4-page TIFF expanded in createAdapter, that is 4
            // slots.
            for (int i = 0; i < myImageUris.size(); i++)
            {
                mySlideCaptions.add(null);
            }
            // Intent extras mark a restart. Captions cached earlier then go into the list, which
            // holds one null per image, in place; the adapter holds this list.
            boolean newInstance = getIntent().getExtras() == null;
            if (!newInstance)
            {
                @SuppressWarnings("unchecked")
                ArrayList<String> captions = (ArrayList<String>)MetadataCache.getObjectFromCache("slideshowcaptions");
                if (captions != null)
                {
                    mySlideCaptions.clear();
                    mySlideCaptions.addAll(captions);
                }
            }
            // The auto-play option sets the starting state; the timers themselves start from
            // onResume.
            myPlaying = mySlideshowOptions.mySlideshowAuto;
            myViewPager.setOnPageChangeListener(new SlideChangeListener());
        }
        catch (Exception ex)
        {
            Utils.logE(TAG, ex.toString(), ex);
            reportError(ex.getClass().getName() + " onStart " + ex.getMessage());
            finish();
        }
    }

    /** Called when the activity is no longer visible to the user. */
    @Override
    protected void onStop()
    {
        // Both timers are cancelled so that no page moves happen while the activity is not
        // visible.
        stopViewTimer();
        stopDelayTimer();
        super.onStop();
    }

    /** Called when the system is about to start resuming a previous activity. */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /** Called when the activity resumes. */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Starts the delay timer at the current index; when not playing, this does nothing.
        startDelayTimer(myIndex);
    }

    /**
     * Get the slideshow state.
     * @return True for running, false for pause.
     */
    public boolean isPlaying()
    {
        return myPlaying;
    }

    /**
     * Pause slideshow.
     */
    public void pausePlaying()
    {
        if (!myPlaying)
        {
            return;
        }

        stopViewTimer();
        stopDelayTimer();
        myPlaying = false;
    }

    /**
     * Start/continue slideshow.
     */
    public void resumePlaying()
    {
        if (myPlaying)
        {
            return;
        }

        myPlaying = true;
        // Resuming moves forward one page at once, then waits for that page's bitmap before timing
        // the view.
        startDelayTimer(moveNext());
    }

    /**
     * Move to next image.
     * @return Next image position.
     */
    public int moveNext()
    {
        int position = myViewPager.getCurrentItem();
        position++;
        // Wraps to the start: with 5 pages and the current page 4, position becomes 5 and then 0.
        if (position >= myPagerAdapter.getCount())
            position = 0;

        // myIndex is set before setCurrentItem, so the page listener sees position equal to
        // myIndex and does not restart the timers.
        myIndex = position;
        myViewPager.setCurrentItem(position);

        return position;
    }

    /**
     * Change the view timer for a new or renewed one.
     */
    public void startViewTimer()
    {
        if (myPlaying)
        {
            // Any earlier view timer is cancelled first, so only one is ever pending.
            stopViewTimer();
            myViewTimer = new Timer();
            myViewTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    myHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            // Playing is checked again on the handler thread, because a pause can
                            // happen between scheduling and running.
                            if (myPlaying)
                            {
                                int position = moveNext();
                                startDelayTimer(position);
                            }
                        }
                    });
                }
            };

            // The option is in seconds: a value of 5 gives a delay of 5000 ms.
            long delay = mySlideshowOptions.mySlideshowTime * 1000;
            myViewTimer.schedule(myViewTimerTask, delay);
        }
    }

    public void stopViewTimer()
    {
        if (myViewTimer != null)
        {
            myViewTimer.cancel();
            myViewTimer = null;
        }
    }

    /**
     * Change the delay timer for a new or renewed one.
     * @param position Position for which to look for image.
     */
    public void startDelayTimer(final int position)
    {
        if (myPlaying)
        {
            // Records the target so that the page listener can tell this move from one the user
            // makes.
            myIndex = position;
            stopDelayTimer();
            myDelayTimer = new Timer();
            myDelayTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    myHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (myPlaying)
                            {
                                // A null bitmap means the page is not loaded yet, so the check
                                // repeats 500 ms later; once it is loaded, the view timer takes
                                // over.
                                if (myImageBitmaps.get(position) != null)
                                {
                                    startViewTimer();
                                }
                                else
                                {
                                    startDelayTimer(position);
                                }
                            }
                        }
                    });
                }
            };

            myDelayTimer.schedule(myDelayTimerTask, 500); // Wait for 500 millisecond for the image to load.
        }
    }

    public void stopDelayTimer()
    {
        if (myDelayTimer != null)
        {
            myDelayTimer.cancel();
            myDelayTimer = null;
        }
    }

    public class SlideChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageSelected(int position)
        {
            // Moves made by moveNext already match myIndex; any other selected page, such as a
            // user swipe, cancels the pending view and waits for that page's bitmap.
            if (myPlaying && position != myIndex)
            {
                stopViewTimer();
                startDelayTimer(position);
            }
        }
    }
}
