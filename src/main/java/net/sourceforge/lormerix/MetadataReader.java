/*
 * Reads EXIF metadata for a folder's items and stores each file's tag map in the item's metadata
 * field. getFolderMetadata records a start time on the LormeRix context and fetches the item list
 * from MetadataCache on a worker thread. It then starts a chain of FolderMetadataTask instances
 * that read 20 items each. The last task in the chain updates the caches and auto keywords, then
 * refreshes the adapter and panels, but only if no newer read has replaced its start time.
 * updateFolderMetadata does the same reading synchronously with no UI work, and getFileMetadata
 * turns one file's tags into group/tag/value rows.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.sourceforge.lormerix.adapters.CommanderAdapter.Item;
import net.sourceforge.lormerix.adapters.CommanderAdapterBase;
import net.sourceforge.lormerix.adapters.FSAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataReader
{
    private static final String TAG = "MetadataReader";

    /**
     * Each instance handles at most 20 items. Its onPostExecute starts the next instance with the
     * remainder, so chunks run one after another, while newItems, allItems and startTime pass
     * unchanged down the chain.
     */
    public static class FolderMetadataTask extends AsyncTask<Void, Integer, Boolean>
    {
        private final ArrayList<Item> myCurrentItems;
        private final ArrayList<Item> myFutureItems;
        private final ArrayList<Item> myNewItems;
        private final Item[] myAllItems;
        private final Context myCtx;
        private final CommanderAdapterBase myAdapter;
        /**
         * Identifies the getFolderMetadata call that owns this chain; onPostExecute compares it
         * with the context's current value.
         */
        private final long myStartTime;


        /**
         * items are the ones still to read and allItems is the whole folder. The context must be a
         * LormeRix, and the constructor touches the panels, so tasks are built on the UI
         * thread.
         */
        public FolderMetadataTask(ArrayList<Item> newItems,
                                  ArrayList<Item> items, Item[] allItems, Context ctx,
                                  CommanderAdapterBase adapter, long startTime)
        {
            // break incoming items down into chunks
            if (items.size() <= 20)
            {
                // With 20 or fewer items the list itself becomes the chunk and nothing is left for
                // later, so this task is the last in its chain.
                myCurrentItems = items;
                myFutureItems = new ArrayList<Item>();
            }
            else
            {
                int chunkSize = 20;
                // Example: 45 items give 20 now and 25 later; the next task splits those into 20
                // and 5, and the third takes the final 5 with nothing left.
                myCurrentItems = new ArrayList<Item>(items.subList(0, chunkSize));
                myFutureItems = new ArrayList<Item>(items.subList(chunkSize, items.size()));
            }

            myNewItems = newItems;
            myAllItems = allItems;
            myCtx = ctx;
            myAdapter = adapter;
            myStartTime = startTime;

            int allC = allItems.length;
            int remainingC = myCurrentItems.size() + myFutureItems.size();
            // Example: 100 items in the folder with 45 still to read gives 55 done and the title
            // "(55/100) ". The title is left alone only when no items remain.
            int doneC = allC - remainingC;
            if (doneC < allC)
            {
                ((LormeRix)myCtx).panels.setWorkingTitle("(" + doneC + "/" + allC + ") ");
            }
        }


        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on the worker thread, so only the current chunk's items get their metadata
            // filled here.
            getFolderMetadataBackground(myCurrentItems, myCtx);

            if (myFutureItems.isEmpty())
            {
                // all chunks are done, we are ready to refresh list

                MetadataCache.updateFolderCaches(myNewItems);
                // Cache and keyword updates happen once per chain, on the last chunk, and cover
                // the whole new-item list and the whole folder.
                KeywordAutoList.updateAutoKeywords(myAllItems);
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            // Drop this task if a newer metadata read has been started since
            // (e.g. the user navigated to another folder): its start time
            // no longer matches the current one.
            if (myStartTime == ((LormeRix) myCtx).metadataReaderStartTime)
            {
                // On the last chunk the list is re-sorted and redrawn, since item metadata has
                // changed.
                if (myFutureItems.isEmpty())
                {
                    if (myAdapter instanceof FSAdapter)
                    {
                        ((FSAdapter) myAdapter).reSort();
                    }

                    myAdapter.notifyDataSetChanged();

                    ((LormeRix) myCtx).panels.onFilesListChanged();
                    ((LormeRix) myCtx).panels.refreshPanelTitles();
                }
                else
                {
                    // Scheduled from onPostExecute, which runs on the UI thread as the constructor
                    // needs; a stale chain never reaches this line, so it stops.
                    new FolderMetadataTask (myNewItems, myFutureItems, myAllItems,
                                            myCtx, myAdapter, myStartTime).execute();
                }
            }
        }
    }


    /**
     * A key is split at its last colon. For example, "A:B:C" gives group "A:B" and tag "C". A key
     * with no colon, or with a colon only at the start, keeps an empty group and the whole key as
     * its tag.
     */
    public static void getFileMetadata(File f, ArrayList<ArrayList<String>> list,
                                         Activity activity) throws Exception
    {
        Map<String, String> tags = Exiftool.getAllTagsFromFile(f);
        Iterator<String> i = tags.keySet().iterator();
        while (i.hasNext())
        {
            String groupTag = i.next();
            String group = "";
            String tag = groupTag;

            int dl = groupTag.lastIndexOf(":");
            if (dl > 0)
            {
                group = groupTag.substring(0, dl);
                tag = groupTag.substring(dl + 1);
            }
            addRow(list, group, tag, tags.get(groupTag));
        }
    }

    /**
     * Blocks the calling thread and does no chunking or UI refresh; auto keywords are updated from
     * the read items only, not the whole folder.
     */
    public static void updateFolderMetadata(Item[] allItems, Context ctx)
    {
        if (allItems == null || allItems.length == 0) return;

        ArrayList<Item> items = MetadataCache.retrieveFromCache(allItems);
        if (!items.isEmpty())
        {
            getFolderMetadataBackground(items, ctx);

            MetadataCache.updateFolderCaches(items);

            KeywordAutoList.updateAutoKeywords(items.toArray(new Item[items.size()]));
        }
    }


    public static void getFolderMetadata(final Item[] allItems,
                                         final Context ctx,
                                         final CommanderAdapterBase adapter)
    {
        // An empty or null folder returns before the start time is changed, so a chain already
        // running stays current.
        if (allItems == null || allItems.length == 0) return;

        // break out the new item logic to permit background processing
        final long startTime = System.currentTimeMillis();
        ((LormeRix) ctx).metadataReaderStartTime = startTime;

        new AsyncTask<Integer, String, Boolean>()
        {
            ArrayList<Item> newItems;
            ArrayList<Item> futureItems;

            @Override
            protected Boolean doInBackground(Integer... param)
            {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                newItems = MetadataCache.retrieveFromCache(allItems);
                // A separate copy is chunked, so newItems stays whole for the final cache update.
                futureItems = new ArrayList<Item>(newItems);

                return true;
            }


            @Override
            protected void onPostExecute(Boolean result)
            {
                // Runs on the UI thread, which the FolderMetadataTask constructor requires because
                // it updates the panel title.
                new FolderMetadataTask (newItems, futureItems, allItems,
                                        ctx, adapter, startTime).execute();
            }
        }.execute();
    }


    private static void getFolderMetadataBackground(ArrayList<Item> items, Context ctx)
    {
        ArrayList<File> exifFiles = new ArrayList<File>();
        ArrayList<Item> exifItems = new ArrayList<Item>();

        // construct the tag list
        HashSet<String> exifTagSet = new HashSet<String>();

        SharedPreferences sp = Utils.getDefaultSharedPreferences(ctx);
        MetadataList labels = new MetadataList();

        labels.load(sp, "Labels", ctx);

        // From each label only the first tag is requested, while metadata records add every
        // space-separated tag; upper-casing merges names that differ only in case.
        for (MetadataRecord r: labels)
        { exifTagSet.add(r.getFirstExifTag().toUpperCase()); }

        MetadataList md = new MetadataList();

        md.load(sp, "Metadata", ctx);

        for (MetadataRecord r: md) {
            for (String tagGroup: r.getExifTagList().split(" "))
            { exifTagSet.add(tagGroup.toUpperCase()); }
        }

        // capture counts outside of EXIF pull for multi-threading
        for (Item h: items)
        {
            // Every item's origin must be a File, or this cast throws ClassCastException.
            File f = ((File)h.origin);
            String filename = f.getAbsolutePath();

            // dump the incoming file out if we can't handle it
            if (!(Utils.isTaggableType(filename) && ((File)h.origin).exists())) continue;

            f = new File(filename);
            exifFiles.add(f);
            exifItems.add(h);
        }


        // Returning here leaves every item's metadata unchanged.
        if (exifTagSet.isEmpty() || exifFiles.isEmpty()) return;

        Map<File, Map<String, String>> tagsPerFileMap = null;

        // String literals are interned, so this lock is shared by every block in the process that
        // synchronizes on "".
        synchronized ("")
        {
            tagsPerFileMap = Exiftool.getTagsFromFiles(exifFiles, exifTagSet);

        }

        // exifFiles and exifItems are parallel lists with matching indexes. A file with no result
        // gets an empty map, so each processed item ends with non-null metadata.
        for (int i = 0; i < exifFiles.size(); i++)
        {
            Map<String, String> tags = tagsPerFileMap.get(exifFiles.get(i));

            if (tags == null)
            {
                tags = new HashMap<String, String>();
                exifItems.get(i).metadata = tags;
                continue;
            }

            exifItems.get(i).metadata = tags;

        } // for files
    }


    /**
     * Each row holds exactly three entries, in the order group, tag, value.
     */
    private static void addRow(ArrayList<ArrayList<String>> list, String group,
                                                 String tag, String value)
    {
         ArrayList<String> row = new ArrayList<String>();
         row.add(group);
         row.add(tag);
         row.add(value);
         list.add(row);
    }
}
