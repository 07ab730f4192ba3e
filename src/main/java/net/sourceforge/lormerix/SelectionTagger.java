/*
 * An activity that opens on an image URI and fills the selection list. It rejects any URI that is
 * null, not an image or not local. It then turns every image that Utils.getFolderImages returns
 * for the intent into a real file path and hands the paths to SelectionAdapter. After the base
 * onStart, a fresh instance selects all items and saves them. Back clears any selection first and
 * quits only when nothing is selected.
 */
package net.sourceforge.lormerix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.SelectionAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class SelectionTagger extends LormeRix
{
    private static final String TAG = "SelectionTagger";
    private boolean myNewInstance = true;
    private ArrayList<Uri> myImageUris;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        panels = new SelectionPanels(this, 0);
        // The instance is fresh only when there is no saved state; a restored instance skips the
        // select-all step in onStart.
        myNewInstance = savedInstanceState == null;
    }

    @Override
    protected void onStart()
    {
        boolean started = false;
        try
        {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri == null || !Utils.isValidImageUri(uri) || !CA.isLocal(uri.getScheme()))
            {
                // The message names the rejected URI's path, or the nothing-to-open text when the
                // intent carries no URI.
                String notSupportedUri = uri == null ? getString(R.string.nothing_to_open) : uri.getPath();
                showMessage(getString(R.string.not_supported) + " " + notSupportedUri);
                // super.onStart() still runs before finish() on this early exit.
                super.onStart();
                finish();
                return;
            }

            myImageUris = Utils.getFolderImages(intent);
            ArrayList<String> selectedFiles = new ArrayList<String>();
            for (Uri curUri : myImageUris)
            {
                selectedFiles.add(Utils.getRealPath(curUri));
            }
            // The selections are handed to SelectionAdapter before the base onStart runs.
            SelectionAdapter.setSelections(selectedFiles);
            // Once this flag is set, the catch block does not call super.onStart() a second time.
            started = true;
            super.onStart();
            
            // Fill in the selection list the first time this activity starts
            if (myNewInstance)
            {
                panels.selectAllItems();
                panels.saveSelectedItems();
                // Clearing the flag means later onStart calls, such as after returning from
                // another screen, keep the user's selection instead of selecting everything again.
                myNewInstance = false;
            }
        }
        catch (Exception ex)
        {
            Utils.logE("SelectionTagger", "SelectionTagger onStart", ex);
            // Android requires super.onStart() also when the folder could not be read before it.
            if (!started)
                super.onStart();
            finish();
        }
    }

    /**
     * When back is pressed, remove selections till there are no more and then quit the application.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Example: with 3 items selected, the first back clears them, and the second back
            // finds 0 and finishes.
            if (Utils.getCount(panels.getMultiple()) == 0)
            {
                finish();
            }
            else
            {
                panels.unselectAllItems();
            }
            // The back key is consumed in both cases, so the base class never sees it.
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
