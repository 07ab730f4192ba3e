/*
 * Runs a photo pager in which each image shows editable metadata fields, keeping one MState per
 * field per image so edits survive page changes and adapter rebuilds. createAdapter loads the
 * field list and secondary storage locations from preferences, builds the state grid once and
 * hands it to a FastTaggerAdapter, carrying the previous adapter's view state across. onStart
 * rejects anything but a valid local image URI, then wires the pager to the adapter. The back key
 * sets a termination flag and asks the adapter to write changed metadata, and
 * checkTerminationRequest finishes the activity once that flag is set.
 */
package net.sourceforge.lormerix;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.FastTaggerAdapter;
import net.sourceforge.lormerix.utils.SimpleEditDialog;
import net.sourceforge.lormerix.utils.Utils;

// FastTagger displays photos with metadata for review and editing 
public class FastTagger extends PhotoViewer implements SimpleEditDialog.SimpleEditDialogListener {

    private static final String TAG = "FastTagger";

    // object holds state of a single data input line on a metadata screen
    public class MState {
        public EditText inputField = null;
        public ScrollView scroller = null;
        /**
         * Only entries with modified set are copied into the instance state bundle.
         */
        public boolean modified = false;
        public String newValue = "";
    }

    private final MetadataList myMetadataArray = new MetadataList();
    /**
     * The outer index is the image position in myImageUris and the inner index is the field
     * position in myMetadataArray, e.g. get(2).get(0) is the first field of the third image.
     */
    private ArrayList<ArrayList<MState>> myImageState;

    private SharedPreferences myPrefs;
    /**
     * Set by the back key; once true, later key events are swallowed and checkTerminationRequest
     * finishes the activity.
     */
    private boolean myTerminationRequested = false;

    // load metadata fields and create the pager adapter with per-image input state
    @Override
    protected void createAdapter() throws Exception {

        myPrefs = Utils.getDefaultSharedPreferences(this);
        // The number of fields loaded here sets the length of each per-image state list built
        // below.
        myMetadataArray.load(myPrefs, "Metadata", this); // get fields

        // load secondary storage locations from preferences
        if (myPrefs != null) {
            LormeRix.secondaryTreeUri = myPrefs.getString("secondaryTreeUri", "");
            LormeRix.secondaryUri = myPrefs.getString("secondaryUri", "");
            LormeRix.secondaryPath = myPrefs.getString("secondaryPath", "");
            LormeRix.sdCardPath = myPrefs.getString("sdCardPath", "");
        }

        // preserve state information between screen changes
        if (myImageState == null) {
            // Built only on the first call, so later rebuilt adapters reuse the same MState
            // objects, with sizes taken from the counts at that first call.
            myImageState = new ArrayList<>();
            for (int n = 0; n < myImageUris.size(); n++) {
                ArrayList<MState> fstate = new ArrayList<>();
                myImageState.add(fstate);
                for (int i = 0; i < myMetadataArray.size(); i++) fstate.add(new MState());
            }
        }

        boolean restore = myPagerAdapter != null; // restore state only if an adapter existed before

        // keep view state of the previous adapter
        Bundle state = new Bundle();
        if (restore) { // restore state requested?
            ((FastTaggerAdapter) myPagerAdapter).saveInstanceState(state);
        }

        // Receives the same state grid as any earlier adapter, so values held in MState objects
        // carry over.
        myPagerAdapter = new FastTaggerAdapter(myImageUris, myImageBitmaps, myZoomedBitmaps, myMetadataArray, myImageState, myMaxBitmapSize, myFontSize, myActivity);
        myViewPager.setAdapter(myPagerAdapter);

        // Applies the bundle filled from the old adapter to the new one once it is attached to the
        // pager.
        if (restore) {
            ((FastTaggerAdapter) myPagerAdapter).restoreInstanceState(state);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();

            Uri uri = getIntent().getData();

            // The activity closes when there is no URI, the URI is not a valid image URI or its
            // scheme is not local; the message shows the URI path, or a nothing-to-open text if
            // the URI is null.
            if ((uri == null) || (!Utils.isValidImageUri(uri)) || (!CA.isLocal(uri.getScheme()))) {
                String data = getString(R.string.nothing_to_open);
                if (uri != null) data = uri.getPath();
                showMessage(getString(R.string.not_supported) + " " + data);
                finish();
                return;
            }

            myMaxBitmapFactor = 1;
            // Keeps one page on each side of the current one alive offscreen.
            myViewPager.setOffscreenPageLimit(1);
            myViewPager.setOnPageChangeListener((FastTaggerAdapter) myPagerAdapter);
        } catch (Exception e) {
            // Any failure during start is logged, reported and ends the activity.
            Utils.logE(TAG, e.toString(), e);
            reportError(e.getClass().getName() + " onStart " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The current page becomes myIndex, so the saved values belong to the image on screen.
            if (myViewPager != null) myIndex = myViewPager.getCurrentItem();
            if (myIndex >= 0) {
                // Maps field index to new value, e.g. only field 3 edited to "sunset" gives
                // {3="sunset"}; HashMap is serializable, so it fits in the bundle.
                HashMap<Integer, String> map = new HashMap<>();
                ArrayList<MState> fstate = myImageState.get(myIndex);
                for (int i = 0; i < fstate.size(); i++) {
                    MState sd = fstate.get(i);
                    if (sd.modified) map.put(i, sd.newValue);
                }
                outState.putSerializable("modifieditems", map);
            }
        }
        if (myPagerAdapter != null) ((FastTaggerAdapter) myPagerAdapter).saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        if (inState != null) {
            HashMap<Integer, String> map = (HashMap<Integer, String>) inState.getSerializable("modifieditems");
            if (map != null) {
                // Saved values are applied to the image at myIndex; every saved field index must
                // exist in that image's state list, otherwise get throws.
                ArrayList<MState> fstate = myImageState.get(myIndex);
                for (int key : map.keySet()) {
                    MState sd = fstate.get(key);
                    sd.modified = true;
                    sd.newValue = map.get(key);
                }
            }
            if (myPagerAdapter != null) ((FastTaggerAdapter) myPagerAdapter).restoreInstanceState(inState);
        }
    }

    public void checkTerminationRequest() {
        // Does nothing unless the back key has set the termination flag.
        if (myTerminationRequested) finish();
    }

    // override back keystroke event processing
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While termination is pending, every key event is consumed, so a second back press cannot
        // start another write.
        if (myTerminationRequested) return true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (myPagerAdapter != null)) { // wait for termination
            // The flag is set before the write starts, and the write covers the page currently
            // shown.
            myTerminationRequested = true;
            showMessage(myActivity.getString(R.string.wait));
            ((FastTaggerAdapter) myPagerAdapter).writeChangedMetadata(myPagerAdapter.getPagerPosition());
            return true;
        }

        // Other keys, and back when no adapter exists, go to the base class.
        return super.onKeyDown(keyCode, event); // not processed -> pass to base class
    }

    @Override
    public void onEditComplete(int id, int index, int x, int y, String text) {
        // Dialog results are passed to the adapter unchanged and are dropped when no adapter
        // exists.
        if (myPagerAdapter != null) ((FastTaggerAdapter) myPagerAdapter).onEditComplete(id, index, x, y, text);
    }
}
