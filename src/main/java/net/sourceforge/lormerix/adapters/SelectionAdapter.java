/*
 * Shows the paths cached under "selectionlist" as a read-only panel of files. readSource drops
 * paths whose files are gone, builds the items in list order, then starts thumbnails and metadata
 * reading. Of the features listed in hasFeature, only SIZE is on, position 0 does nothing, and
 * items dropped onto the panel are refused. Checked items can still be handed to another adapter
 * through copyItems.
 */
package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.MetadataReader;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

public class SelectionAdapter extends FSAdapter {

    public static final String TAG = "SelectionAdapter";
    private final Context myContext;
    /**
     * The location the panel was opened with. A reload with a null uri keeps it, and getUri and
     * toString report it.
     */
    private Uri sUri;

    public SelectionAdapter(Context ctx) {
        super(ctx);
        parentLink = "..";
        myContext = ctx;
    }

    /**
     * Only SIZE is on among the listed features, so the panel acts as a view of the list. Unlisted
     * features are left to FSAdapter.
     */
    @Override
    public boolean hasFeature(Feature feature) {
        switch (feature) {
            case SIZE:
                return true;
            case SEND:
            case LOCAL:
            case RENAME:
            case COPY:
            case MOVE:
            case DELETE:
            case CREATE:
                return false;
            default:
                return super.hasFeature(feature);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean readSource(Uri uri, String pathToReload) {
        try {
            // A null uri means a reload of the same panel, so the earlier uri stays.
            if (uri != null) {
                sUri = uri;
            }
            ArrayList<String> aSelectionList = (ArrayList<String>) 
                    MetadataCache.getObjectFromCache("selectionlist");
            // When nothing is cached yet, an empty list is stored under the key, so the panel
            // shows only its parent link.
            if (aSelectionList == null) {
                aSelectionList = new ArrayList<String>();
                setSelections(aSelectionList);
            }
            ArrayList<File> selectedFiles = new ArrayList<File>();
            Iterator<String> itr = aSelectionList.iterator();
            // Paths whose file no longer exists are removed through the iterator, which prunes the
            // list read from the cache while it is walked.
            while (itr.hasNext()) {
                String aFileName = itr.next();
                File aFile = new File(aFileName);
                if (aFile.exists()) {
                    selectedFiles.add(aFile);
                } else {
                    itr.remove();
                }
            }
            File[] files = selectedFiles.toArray(
                    new File[selectedFiles.size()]);
            // The items are built first, because thumbnail creation, setCount and the metadata
            // reader all read myFileItems.
            myFileItems = filteredFilesToItems(files);
            startThumbnailCreation();
            notify(pathToReload);
            super.setCount(myFileItems.length);
            myDirName = "selectionfolder";
            MetadataReader.getFolderMetadata(myFileItems, this.ctx, this);
            return true;
        } catch (Exception e) {
            Utils.logE(TAG, "SelectionAdapter readSource ", e);
            return false;
        }
    }

    @Override
    public void openItem(int position) {
        // the parent link does nothing here
        if (position == 0) {
        } else {
            super.openItem(position);
        }
    }

    @Override
    public void prepareToDestroy() {
        // Releases the item array when the panel goes away. A later readSource builds it again
        // from the cached list.
        myFileItems = null;
    }

    @Override
    public boolean copyItems(SparseBooleanArray checked,
            CommanderAdapter thatAdapter, boolean move) {
        // bitsToNames turns the checked positions into file names, and the target adapter does the
        // work. A move passes 1 and a copy passes 0 to its receiveItems, and the result is
        // whatever the target reports.
        String[] filenames = bitsToNames(checked);
        return thatAdapter.receiveItems(filenames, move ? 1 : 0);
    }

    @Override
    public boolean createFile(String name) {
        commander.showError(ctx.getString(R.string.not_supported));
        return false;
    }

    @Override
    public void createFolder(String name) {
        commander.showError(ctx.getString(R.string.not_supported));
    }

    @Override
    public Uri getUri() {
        return sUri;
    }

    @Override
    public String toString() {
        String s = "";
        if (sUri != null) {
            s = Uri.decode(sUri.toString());
        }
        return s;
    }

    @Override
    public boolean receiveItems(String[] filelist, int move) {
        notify(ctx.getString(R.string.not_supported), -2);
        return false;
    }

    /**
     * Replaces the cached list of paths that readSource shows.
     */
    public static void setSelections(ArrayList<String> selections) {
        MetadataCache.putObjectInCache(selections, "selectionlist");
    }

    @Override
    public String getPrintableName() {
        return "selection:";
    }

    @Override
    public String getScheme() {
        return "selection";
    }
}
