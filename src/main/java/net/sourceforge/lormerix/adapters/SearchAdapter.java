/*
 * Shows the file paths cached under the "discoveries" key of MetadataCache as one flat panel of
 * search results. readSource reads that path list, drops entries whose files no longer exist,
 * turns the rest into items, then starts thumbnails and metadata reading and reports the count.
 * Position 0 is the ".." parent link, so every item position is one ahead of its index in
 * myFileItems. renameItem keeps the cached list in step with renamed files. Creating files or
 * folders and receiving dropped items are refused with a not-supported message.
 */
package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.MetadataReader;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

public class SearchAdapter extends SAFAdapter {

    public static final String TAG = "SearchAdapter";
    private final Context myContext;
    /**
     * The location the panel was opened with. A reload that passes a null uri keeps it, getUri
     * returns it, and toString shows it decoded, or an empty string before any uri is set.
     */
    private Uri sUri;

    public SearchAdapter(Context ctx) {
        super(ctx);
        parentLink = "..";
        myContext = ctx;
    }

    /**
     * Rename, delete, copy, move, send and size are switched on. Creating is switched off, which
     * matches createFile and createFolder refusing. Any feature not listed here is left to the SAF
     * adapter.
     */
    @Override
    public boolean hasFeature(Feature feature) {
        switch (feature) {
            case SEND:
            case LOCAL:
            case RENAME:
            case DELETE:
            case COPY:
            case MOVE:
            case SIZE:
                return true;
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
            // A null uri means the same panel is being reloaded, so the earlier uri stays in
            // place.
            if (uri != null) {
                sUri = uri;
            }
            ArrayList<String> aDiscoveries = (ArrayList<String>) 
                    MetadataCache.getObjectFromCache("discoveries");
            // When nothing is cached yet, an empty list is stored under the key, so renameItem and
            // later reloads find a list there.
            if (aDiscoveries == null) {
                aDiscoveries = new ArrayList<String>();
                setDiscoveries(aDiscoveries);
            }
            ArrayList<File> discoveries = new ArrayList<File>();
            Iterator<String> itr = aDiscoveries.iterator();
            // Paths whose file is gone are removed through the iterator, which prunes the list
            // read from the cache as it is walked. An empty list gives a panel that holds only the
            // parent link.
            while (itr.hasNext()) {
                String aFileName = itr.next();
                File aFile = new File(aFileName);
                if (aFile.exists()) {
                    discoveries.add(aFile);
                } else {
                    itr.remove();
                }
            }
            File[] files = discoveries.toArray(
                    new File[discoveries.size()]);
            // The items must exist before thumbnail creation, the count and the metadata reader
            // use them.
            myFileItems = filteredFilesToItems(files);
            startThumbnailCreation();
            notify(pathToReload);
            super.setCount(myFileItems.length);
            myDirName = "search";
            MetadataReader.getFolderMetadata(myFileItems, this.ctx, this);
            return true;
        } catch (Exception e) {
            Utils.logE(TAG, "SearchAdapter readSource ", e);
            return false;
        }
    }

    @Override
    public void openItem(int position) {
        // The parent link leaves the results for the location saved under "aftersearch", or for
        // Const.DEFAULT_LOC when none is saved. It does nothing until a uri has been set.
        if (position == 0) {
            if (sUri != null) {
                String startPath = myPrefs.getString("aftersearch",
                        Const.DEFAULT_LOC);
                Uri uri = Uri.parse(startPath);
                commander.Navigate(uri, null);
            }
        } else {
            super.openItem(position);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean renameItem(int position, String newname,
            boolean ignoreMetadata) {
        boolean result = false;
        // Positions count the parent link, so position 3 maps to myFileItems[2]. Both paths are
        // taken before the rename, while item.origin still names the old file.
        Item item = myFileItems[position - 1];
        String oldAbsolutePathName = ((File) item.origin).getAbsolutePath();
        String parent = ((File) item.origin).getParent();
        File newFile = new File(parent, newname);
        String newAbsolutePathName = newFile.getAbsolutePath();
        result = super.renameItem(position, newname, ignoreMetadata);
        // Only a successful rename changes the list. The old path is removed and the new one is
        // appended, so a renamed file moves to the end of the results, and the list is stored back
        // in the cache.
        if (result) {
            ArrayList<String> discoveries = (ArrayList<String>) 
                MetadataCache.getObjectFromCache("discoveries");
            if (discoveries != null) {
                discoveries.remove(oldAbsolutePathName);
                discoveries.add(newAbsolutePathName);
                setDiscoveries(discoveries);
            }
        }
        return result;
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
        // Items dropped onto the results are refused with the not-supported message, and nothing
        // is copied or moved.
        notify(ctx.getString(R.string.not_supported), -2);
        return false;
    }

    @Override
    public String getPrintableName() {
        return myContext.getString(R.string.panel_search);
    }

    /**
     * Replaces the cached path list that readSource shows and that renameItem updates.
     */
    public static void setDiscoveries(ArrayList<String> discoveries) {
        MetadataCache.putObjectInCache(discoveries, "discoveries");
    }

    @Override
    public String getScheme() {
        return "search";
    }
}
