/*
 * Builds a dialog where the user picks folders from a tree and refreshes their cached metadata.
 * prepareUpdateCacheDialog shows a wait marker and runs InitTask, which builds a keyword tree in
 * the background from the panel's selected folders and all their subfolders, then fills the list
 * on the UI thread and enables OK. OK starts UpdateTask, which collects the checked folders, feeds
 * each folder's files to MetadataReader in batches, and unchecks each folder's node as it
 * finishes. The tree root, select-all node, keyword dialog and adapter are shared fields that
 * InitTask sets and UpdateTask reads, so OK stays disabled until InitTask completes.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.FSAdapter;
import net.sourceforge.lormerix.utils.TreeAdapter;
import net.sourceforge.lormerix.utils.TreeNode;
import net.sourceforge.lormerix.utils.TreeNodeUtils;
import net.sourceforge.lormerix.utils.TreeUtils;
import net.sourceforge.lormerix.utils.Utils;

public class UpdateCacheDialog {
    private static final String TAG = "UpdateCache";
    private final Activity myActivity;
    private Dialog myDialog = null;
    /**
     * Both values are replaced in the constructor by the size and colour of the prompt text in a
     * search_row layout, then handed to the tree dialog in InitTask.
     */
    private int myFontSize = 12;
    private int myTextColor = 0;
    private Button myOkButton = null;
    /**
     * Holds the OK, Cancel and Help buttons and the help text; it is inflated once and reused on
     * every showing.
     */
    private ViewGroup myListHeader;


    public UpdateCacheDialog(Activity activity) {
        myActivity = activity;

        // A search_row is inflated only to read its prompt's text size and colour, and the row is
        // then discarded.
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout row = (LinearLayout) inflater
                .inflate(R.layout.search_row, null);
        TextView textView = (TextView) row.findViewById(R.id.md_prompt);
        // getTextSize returns pixels as a float, and the cast truncates it, so 18.6 becomes 18.
        myFontSize = (int) textView.getTextSize();
        myTextColor = textView.getCurrentTextColor();

        myDialog = new Dialog(myActivity);
        myDialog.setTitle(myActivity.getString(R.string.ms_updatecache));
        myDialog.setContentView(R.layout.update_view);

        myListHeader = (ViewGroup) inflater.inflate(R.layout.update_header,
                null);
        myOkButton = (Button) myListHeader.findViewById(R.id.okbutton);
        myOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is made per click because an AsyncTask instance can run only once.
                new UpdateTask().execute();
            }
        });

        Button cancelButton = (Button) myListHeader
                .findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        final TextView helpView = (TextView) myListHeader
                .findViewById(R.id.update_help);
        // LinkMovementMethod makes the links in the HTML help text clickable.
        helpView.setMovementMethod(LinkMovementMethod.getInstance());
        helpView.setText(Html.fromHtml(myActivity
                .getString(R.string.update_help)));
        Button helpButton = (Button) myListHeader.findViewById(R.id.helpbutton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpView.getVisibility() == View.GONE) {
                    helpView.setVisibility(View.VISIBLE);
                } else {
                    helpView.setVisibility(View.GONE);
                }
            }
        });

        ((TextView) myDialog.findViewById(R.id.wait)).setTextColor(myTextColor);
        // Resetting on dismiss means the next prepareUpdateCacheDialog call starts in the wait
        // state, so the list shows no nodes from the previous showing.
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myDialog.findViewById(R.id.wait).setVisibility(View.VISIBLE);
                myOkButton.setEnabled(false);
                // Closed before InitTask has made the adapter, there is no list to empty yet.
                if (myTreeAdapter != null) {
                    myTreeAdapter.setNodeList(new ArrayList<TreeNode>());
                    myTreeAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * These stay null until InitTask first runs: the adapter is set in onPostExecute and the other
     * three in doInBackground.
     */
    private TreeAdapter myTreeAdapter;
    private TreeNode myTreeRoot;
    private TreeNode mySelectAllNode;
    private TreeUtils.TreeDialog myKeywordDialog;

    /**
     * Call this before each showing: it puts the dialog back into its wait state, disables OK and
     * rebuilds the folder tree in the background.
     */
    public void prepareUpdateCacheDialog() {
        myDialog.findViewById(R.id.wait).setVisibility(View.VISIBLE);
        myOkButton.setEnabled(false);
        (new InitTask()).execute();
    }

    /**
     * Depth-first: each subfolder is appended before its own subfolders, so for a with child b and
     * grandchild c the list gets b, then c.
     */
    private void getSubfoldersRecursively(String folder,
                                          ArrayList<String> list) {
        for (String subfolder : Utils.getSubfolders(folder, myActivity)) {
            list.add(subfolder);
            getSubfoldersRecursively(subfolder, list);
        }
    }


    /**
     * Holds a partial wake lock and a modal progress dialog while it reads metadata for every
     * checked folder.
     */
    public class UpdateTask extends AsyncTask<Void, String, Boolean> {
        private ArrayList<String> myFolderList;
        /**
         * The progress dialog's Cancel button sets this on the UI thread, and the loop checks it
         * before each folder, so the folder in progress finishes first.
         */
        private boolean myCancelled;
        private ProgressDialog myWaitDialog;
        private PowerManager.WakeLock myWakeLock;

        protected UpdateTask() {
            myFolderList = new ArrayList<String>();
            myCancelled = false;
            myWaitDialog = null;
            myWakeLock = null;
        }

        @Override
        protected void onPreExecute() {
            PowerManager powerManager = (PowerManager) myActivity
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off; onPostExecute
            // releases it.
            myWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, TAG + ":2");
            myWakeLock.acquire();

            myWaitDialog = new ProgressDialog(myActivity);
            myWaitDialog
                    .setTitle(myActivity.getString(R.string.ms_updatecache));
            myWaitDialog.setMessage(myActivity.getString(R.string.wait));
            // The back key does not close it, so the Cancel button is the only way to stop the
            // run, and only between folders.
            myWaitDialog.setCancelable(false);
            myWaitDialog.setButton(
                    myActivity.getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myCancelled = true;
                            myTreeAdapter.notifyDataSetChanged();
                        }
                    });
            myWaitDialog.show();
            mySelectAllNode.setSelected(false);
            // This runs on the UI thread, so the folder list is fixed before doInBackground starts
            // and later changes to the tree do not affect this run.
            myFolderList = myKeywordDialog.extractKeywordsFromTree();
        }

        /**
         * Each update carries two strings: the message for the progress dialog, and a folder path
         * that stays empty until that folder is done.
         */
        @Override
        protected void onProgressUpdate(String... msgs) {
            myWaitDialog.setMessage(msgs[0]);
            // A non-empty path marks a finished folder: the path becomes a hierarchical keyword,
            // which is split into its parts, and the last node on that path in the tree is
            // unchecked.
            if (!msgs[1].isEmpty()) {
                String keyword = TreeUtils.makeKeywordFromPath(msgs[1]);
                // The backslash makes split, which takes a regex, match the separator literally.
                String[] keywords = keyword.split("\\"
                        + Exiftool.SEP_HKEYWORD);
                ArrayList<String> keywordList = new ArrayList<String>(
                        Arrays.asList(keywords));

                ArrayList<TreeNode> nodes = myKeywordDialog.getTreeOneKeyword(
                        myTreeRoot, keywordList);
                if (nodes.size() > 0) {
                    nodes.get(nodes.size() - 1).setSelected(false);
                    myTreeAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... inp) {
            // With nothing checked it returns at once, and onPostExecute still closes the wait
            // dialog and releases the wake lock.
            if (myFolderList.isEmpty()) {
                return true;
            }
            FSAdapter updateAdapter = new FSAdapter(myActivity);

            // The count runs down to show how many folders remain: with 3 folders the first
            // message reads "3 path", and once that folder is done it reads "2 path".
            int count = myFolderList.size();
            for (String folder : myFolderList) {
                publishProgress("" + count + " " + folder, "");
                // A cancel skips this folder and every later one, and the task still returns true
                // through the normal path.
                if (myCancelled) {
                    break;
                }
                File localFolder = new File(folder);

                // listFiles returns null when the path is not a readable directory; such folders,
                // like empty ones, go straight to the count and the done message.
                File[] files = localFolder.listFiles();
                if (files != null && files.length > 0) {
                    ArrayList<CommanderAdapter.Item> fileList = new ArrayList<CommanderAdapter.Item>();

                    for (File fileObj : files) {
                        CommanderAdapter.Item fileItem = updateAdapter.createFileItem(fileObj);
                        fileList.add(fileItem);
                    }

                    // process the files in chunks of 40
                    while (!fileList.isEmpty()) {
                        ArrayList<CommanderAdapter.Item> itemsSubList;
                        if (fileList.size() <= 40) {
                            itemsSubList = new ArrayList<CommanderAdapter.Item>(fileList.subList(
                                    0, fileList.size()));
                            fileList = new ArrayList<CommanderAdapter.Item>();
                        } else {
                            itemsSubList = new ArrayList<CommanderAdapter.Item>(fileList.subList(
                                    0, 40));
                            fileList = new ArrayList<CommanderAdapter.Item>(fileList.subList(
                                    40, fileList.size()));
                        }

                        CommanderAdapter.Item[] items = itemsSubList.toArray(new CommanderAdapter.Item[itemsSubList
                                .size()]);

                        MetadataReader.updateFolderMetadata(items, myActivity);
                    }
                }
                --count;
                // need publish progress also for folders without files
                // to show them as processed
                publishProgress("" + count + " " + folder, folder);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the wait dialog, releases the wake lock and redraws the tree so the unchecked
            // nodes show.
            myWaitDialog.cancel();
            myWakeLock.release();
            myTreeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs again on each prepareUpdateCacheDialog call, replacing every shared tree field with new
     * objects.
     */
    public class InitTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... inp) {
            // A fresh root on each run drops the nodes from any earlier showing, and the
            // select-all node becomes its first child.
            myTreeRoot = TreeNode.newRootInstance();
            myKeywordDialog = TreeUtils.TreeDialog.newInstance(myTreeRoot, myFontSize,
                    myTextColor, myActivity);
            mySelectAllNode = myKeywordDialog.createNode(myActivity
                    .getString(R.string.select_all));
            myTreeRoot.addChild(mySelectAllNode);
            myKeywordDialog.setSelectAllNode(mySelectAllNode);

            // Requires the activity to be a LormeRix. Any other activity throws
            // ClassCastException here.
            ArrayList<String> topFolderList = ((LormeRix) myActivity).panels
                    .getSelectedFolders();

            ArrayList<String> subFolderList = new ArrayList<String>();
            for (String folder : topFolderList) {
                getSubfoldersRecursively(folder, subFolderList);
            }

            ArrayList<String> allFolderList = topFolderList;
            allFolderList.addAll(subFolderList);

            // A path sorts before any longer path that starts with it, so a parent such as /x
            // reaches the tree before /x/y.
            Collections.sort(allFolderList);

            for (String folder : allFolderList) {
                String keyword = TreeUtils.makeKeywordFromPath(folder);
                myKeywordDialog.checkTreeKeywords(keyword);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ArrayList<TreeNode> nodeList = new ArrayList<TreeNode>();
                // The adapter receives only the currently visible nodes, as a flat list.
                TreeUtils.getAllVisibleNodes(myTreeRoot, nodeList);

                ListView listView = (ListView) myDialog
                        .findViewById(R.id.folderList);
                listView.setDividerHeight(0);

                TreeNodeUtils treeNodeUtils = myKeywordDialog.getNodeUtils();
                myTreeAdapter = new TreeAdapter(myActivity, treeNodeUtils,
                        nodeList);

                // The same ListView and header survive between showings, so the header is added
                // only the first time.
                if (listView.getHeaderViewsCount() == 0) {
                    listView.addHeaderView(myListHeader);
                }
                listView.setAdapter(myTreeAdapter);

                myDialog.findViewById(R.id.wait).setVisibility(View.GONE);
                // OK is enabled only here, after the tree fields and the adapter all exist.
                myOkButton.setEnabled(true);
            } catch (OutOfMemoryError e) {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                Utils.logE(TAG, "UpdateCache, ope", e);
            }
        }
    }

    public Dialog getDialog() {
        return myDialog;
    }
}
