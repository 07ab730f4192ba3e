package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ortiz.touch.ExtendedViewPager;

import java.util.ArrayList;

import net.sourceforge.lormerix.adapters.PhotoViewerAdapter;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Pages through the images of the folder given by the intent. Subclasses set myMaxBitmapFactor and
 * myFitFactor before onStart and may replace createAdapter.
 */
public class PhotoViewer extends Activity implements Exiftool.ExiftoolInstalled
{

    private static final String TAG = "PhotoViewer";
    protected static final String SP_INDEX = "index";


    protected int myIndex = -1;
    protected Activity myActivity = this;
    protected PhotoViewerAdapter myPagerAdapter;
    protected ExtendedViewPager myViewPager;
    protected ArrayList<Uri> myImageUris;
    protected int myMaxBitmapSize = 0;  // max allowed size of a bitmap in bytes
    protected int myMaxBitmapFactor = 1; // factor of the width x height x 4 that describes max allowed bitmap size
    protected int myFitFactor = 1; // factor to constrain room for fitting viewer objects

    protected final ArrayList<Bitmap> myImageBitmaps = new ArrayList<Bitmap>(); // keep a reference!
    protected final ArrayList<ArrayList<Bitmap>> myZoomedBitmaps = new ArrayList<ArrayList<Bitmap>>();   // keep a reference!
    protected int myFontSize = 14; // default
    private ActionMode myActionMode = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.trapExceptions();


        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MetadataCache.init(this);

        if (this instanceof FastTagger)
        {
            Utils.setTheme(this);

            // light theme - restore colors and use a light status bar
            if (Const.android6 && Utils.isLightTheme(this))
            {
                ColorsKeeper ckReset = new ColorsKeeper(this);
                ckReset.restore();

                View decor = getWindow().getDecorView();
                int uiOptions = decor.getSystemUiVisibility();
                    // Adds the light status bar flag while keeping the flags already set.
                    uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decor.setSystemUiVisibility(uiOptions);
                getWindow().setStatusBarColor(ckReset.bgrColor);
            }
        }
        else
        {
            setTheme(R.style.FullScreen);
        }

        // let the metadata viewer draw behind a translucent status bar
        if (this instanceof MetadataViewer && Const.android5)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                             View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Utils.getColorWithAlpha(Color.LTGRAY, 0.5f));
        }


        // The pager position survives recreation through SP_INDEX. A value of -1 means it is
        // looked up from the opened image in onStartCommon.
        if (savedInstanceState == null)
        {
            myIndex = -1;
        }
        else
        {
            myIndex = savedInstanceState.getInt(SP_INDEX);
        }
    }


    protected void onStartCommon() throws Exception
    {
        Intent intent = getIntent();
        Uri selectedImageUri = intent.getData();

        selectedImageUri = Utils.adjustFileProviderUri(selectedImageUri);

        if (!Utils.isValidImageUri(selectedImageUri))
        {
            String uri = getString(R.string.nothing_to_open);

            if (selectedImageUri != null)
            { uri = selectedImageUri.getPath(); }

            String msg1 = getString(R.string.not_supported) + " " + uri;


            showMessage(msg1);
            finish();

            return;
        }

        Exiftool.install(this);

        // set the Max Bitmap Size
        MemoryManager memMgr = new MemoryManager(this);

        // perform a prechecks that determines if the HWA is going to be a problem
        long maxHWABitmapSize = memMgr.getAllocation(MemoryManager.VIEW_MEMORY);   // The maximum bitmap size of an HWA image is allowed on this device

        // get the display size
        Point point = Utils.getDisplaySize(this);
        // Uses 4 bytes per pixel: 1080x1920 gives 8,294,400 bytes with factor 1 and 2,764,800 with
        // factor 3.
        int maxBitmapSizeNow = point.x * point.y * 4 / myMaxBitmapFactor;   // Even if an image is only 1 bit the device renders it as 32 bits

        // constrain the viewer in the typical unlimited case
        long comfortableFit = maxHWABitmapSize / maxBitmapSizeNow / myFitFactor;

        // indicates that if we continue that we will exceed the HWAHeap capacity
        // At this point create the ideal number of bitmaps that will fit in HWA Heap
        // Note: if the device is not using HWA then comfortable margin is 1.
        int comfortableMargin = 1;
        int offscreenPageLimitSize = 1;

        // With a 268,435,456-byte allocation and factors 1 and 1, comfortableFit is 32, giving
        // margin 29 and 14 offscreen pages. With factors 3 and 8 it is 12, giving margin 9 and 4
        // pages. Below 5, one offscreen page is kept and the bitmap limit is a quarter of the
        // allocation.
        if (comfortableFit >= 5)
        {
            myMaxBitmapSize = maxBitmapSizeNow;
            comfortableMargin = (int) (comfortableFit - 3);
            offscreenPageLimitSize = comfortableMargin / 2;
        }
        else
        {
            myMaxBitmapSize = (int) maxHWABitmapSize / 4;   // Use just 1/4 of the HWAHeap
        }

        setContentView(R.layout.viewpager);
        myViewPager = findViewById(R.id.viewPager);
        myViewPager.setOffscreenPageLimit(offscreenPageLimitSize);

        // Get font size from extras.
        Bundle b = intent.getExtras();
        if (b != null)
        {
            myFontSize = b.getInt("net.sourceforge.lormerix.fontsize", myFontSize);
        }

        // Get a list of images from a folder that contains the image tapped in GridView.
        myImageUris = Utils.getFolderImages(intent);

        // Remove everything (if any).
        myImageBitmaps.clear();
        myZoomedBitmaps.clear();

        // Prepare slots for bitmaps and their zoomed replicas.
        for (int i = 0; i < myImageUris.size(); ++i) {
            // One null bitmap and one single-null zoomed list per URI keep both lists
            // index-aligned with myImageUris.
            myImageBitmaps.add(null);

            ArrayList<Bitmap> l = new ArrayList<Bitmap>();
            l.add(null);

            myZoomedBitmaps.add(l);
        }

        // If pager position is defined - use it, else use image position.
        if (myIndex < 0 || myIndex > myImageUris.size() - 1)
        {
            myIndex = -1;
            String fn = selectedImageUri.getPath();
            for (int i = 0; i < myImageUris.size(); ++i)
            {
                if (myImageUris.get(i).getPath().equals(fn))
                {
                    myIndex = i;
                    break;
                }
            }
        }

    }


    protected void createAdapter() throws Exception
    {
        myPagerAdapter = new PhotoViewerAdapter(myImageUris, myImageBitmaps, myZoomedBitmaps,
                                                myMaxBitmapSize, myFontSize, myActivity);
        myViewPager.setAdapter(myPagerAdapter);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            onStartCommon();
            // onStartCommon has already told why and finished when it could not open the image.
            if (isFinishing())
            { return; }

            // Instantiate a ViewPager and a PagerAdapter.
            createAdapter();

            // The listener is attached only after createAdapter has built the adapter.
            myViewPager.setOnPageChangeListener(myPagerAdapter);
        }
        catch (Exception e)
        {
            // Any failure during setup reports the error and closes the viewer.
            Utils.logE(TAG, e.toString(), e);

            String msg = e.getClass().getName() + " onStart " + e.getMessage();

            reportError(msg);

            finish();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        if (myViewPager != null)
        {
            // Saved here so onResume returns to the same page.
            myIndex = myViewPager.getCurrentItem();
        }


        endActionMode();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // The exact class comparison means subclasses such as MetadataViewer keep the system UI.
        if (myActivity.getClass() == PhotoViewer.class || myActivity.getClass() == Slideshow.class)
        {
            hideSystemUI();
        }


        if (myViewPager != null)
        {
            myViewPager.setCurrentItem(myIndex);
        }

        if (myPagerAdapter != null)
        {
            // The adapter gets the restored position and restarts the bitmap thread that onStop
            // stopped.
            myPagerAdapter.setPagerPosition(myIndex);
            myPagerAdapter.startBitmapThread();

            myPagerAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        if (myPagerAdapter != null)
        {
            myPagerAdapter.stopBitmapThread();
        }

        if (myPagerAdapter != null)
        {
            // onDestroy repeats these calls, so stopping and releasing must tolerate a second
            // call.
            myPagerAdapter.releaseResources();
        }

    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (myPagerAdapter != null)
        {
            myPagerAdapter.stopBitmapThread();
            myPagerAdapter.releaseResources();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (outState != null)
        {
            if (myViewPager != null)
            {
                myIndex = myViewPager.getCurrentItem();
            }

            // The current page is read first so the saved index matches what is shown.
            outState.putInt(SP_INDEX, myIndex);
        }

        super.onSaveInstanceState(outState);
    }


    public void hideSystemUI()
    {
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    public void showSystemUI()
    {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }


    private boolean isSystemUIVisible()
    {
        // Only a flag value of 0 counts as visible; any set flag, layout flags included, counts as
        // hidden.
        return (getWindow().getDecorView().getSystemUiVisibility() == 0);
    }


    // the back key closes the photo viewer and the slideshow
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        // Back on key-down closes only PhotoViewer and Slideshow themselves. Other subclasses get
        // the default handling.
        if ((myActivity.getClass() == PhotoViewer.class || myActivity.getClass() == Slideshow.class) &&
            keyCode == KeyEvent.KEYCODE_BACK &&
            action == KeyEvent.ACTION_DOWN)
        {
            finish();

            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Callback of Exiftool.ExiftoolInstalled.
     */
    @Override
    public void onExiftoolInstalled()
    {
        // now let's refresh the metadata
        MetadataList.setDefaultMetadata(this);

        // restart the activity
        finish();
        // Relaunches with the same intent so the viewer is rebuilt with the default metadata list.
        startActivity(getIntent());
    }


    protected void reportError(String msg)
    {
        showMessage("PhotoViewer " + msg);

        finish();
    }


    protected void showMessage(String msg)
    {
        // A null message falls back to the generic error string.
        if (msg == null)
        { msg = myActivity.getString(R.string.error); }

        Toast.makeText(myActivity, msg, Toast.LENGTH_LONG).show();
    }



    @Override
    public void onActionModeStarted(ActionMode mode) {

        super.onActionModeStarted(mode);
        myActionMode = mode;
    }

    private void endActionMode ()
    {
        // A failure to end the action mode is only logged.
        try
        {
            if (myActionMode != null) {
                myActionMode.finish();
            }
        }
        catch (Exception e)
        {
            Utils.logI(TAG, "endActionMode", e);
        }
    }


    @Override
    public void onActionModeFinished(ActionMode mode) {

        super.onActionModeFinished(mode);
        myActionMode = null;
    }

}
