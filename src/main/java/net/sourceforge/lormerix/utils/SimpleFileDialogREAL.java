/*
 * Shows an Android chooser dialog for opening a file, saving a file or picking a folder, and
 * reports the chosen path to a listener. chooseFile lists the start directory on a background task
 * and then builds an AlertDialog around a list adapter, a current-folder label and a filename
 * field, all kept in fields. Tapping a list entry changes myDir, and updateDirectory lists it
 * again and refills the shared mySubdirs list in place. Three storage roots are handled: internal
 * and SD card through java.io.File, and the secondary path through SAFAdapter. The setters must be
 * called before chooseFile, because the dialog reads them when it is built.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.adapters.FSAdapter;
import net.sourceforge.lormerix.adapters.SAFAdapter;

public class SimpleFileDialogREAL {
    /**
     * Mode constants held in mySelectedType. The field defaults to FileSave until the constructor
     * maps the mode string.
     */
    private final int FileOpen = 0;
    private final int FileSave = 1;
    private final int FolderOpen = 2;
    private int mySelectedType = FileSave;
    /**
     * Default title resource for each mode, picked in the constructor. A setTitleId call made
     * after construction replaces it.
     */
    private final int defaultOpenTitleId = R.string.open, defaultSaveTitleId = R.string.save_as, defaultFoldersTitleId
            = R.string.for_dirs;
    private int mySelectedTitleId = R.string.open;
    /**
     * Storage roots. An empty secondary or SD card path means that root is absent, and
     * getDirContents and createSubDir test isEmpty before matching against it.
     */
    private String myInternalStorage = "", myExternalStorage = "", mySdCardStorage = "";

    /**
     * Dialogs are kept in fields so their own button listeners and dismissDialogs can reach them.
     * The folder and options dialogs are created only when their buttons are pressed.
     */
    private AlertDialog myFileDialog, myFolderDialog, myOptionsDialog;
    private final Context myContext;
    /**
     * Absolute path of the directory being shown. It stays empty until the first chooseFile, which
     * is how the no-argument chooseFile knows to start at internal storage.
     */
    private String myDir = "";
    /**
     * Backing list of the dialog's adapter. updateDirectory refills it in place rather than
     * replacing it.
     */
    private List<String> mySubdirs = null;
    private ArrayAdapter<String> myListAdapter = null;
    /**
     * myDefaultFilename is restored into the field whenever a folder is entered.
     * mySelectedFilename is what the field shows after each update and what the OK button reads.
     */
    private String myDefaultFilename = "";
    private String mySelectedFilename = "";
    private int openOptionsTitleId = R.string.prefs_label;
    /**
     * Parallel lists: label i pairs with checked state i, so myOptionValues needs at least as many
     * entries as myOpenOptions.
     */
    private ArrayList<String> myOpenOptions = new ArrayList<String>();
    private ArrayList<Boolean> myOptionValues = new ArrayList<Boolean>();
    private int myFontSize = 14;
    /**
     * An empty list turns filtering off. Entries are compared with the result of Utils.getFileExt.
     */
    private ArrayList<String> myFileExtensions = new ArrayList<String>();
    /**
     * Views of the current dialog. They are recreated by each createFileChooserDialog call and
     * updated by updateDirectory and the OK button.
     */
    private TextView myFolderView;
    private EditText myFilename;

    // callback interface
    public interface SimpleFileDialogListener {
        /**
         * Receives myDir + "/" + filename in the file modes and myDir alone in folder mode.
         */
        public void onChosenFile(String chosenFile);
    }

    private SimpleFileDialogListener mySimpleFileDialogListener = null;

    /**
     * The mode string must match exactly, so any other value such as "folderchoose" falls back to
     * FileOpen. Root paths are copied from static fields once, here, so later changes to them are
     * not seen by this instance.
     */
    public SimpleFileDialogREAL(Context context, String fileSelectionMode, SimpleFileDialogListener simpleFileDialogListener) {
        myContext = context;
        mySimpleFileDialogListener = simpleFileDialogListener;
        if (fileSelectionMode.equals("FileOpen")) {
            mySelectedType = FileOpen;
        } else if (fileSelectionMode.equals("FileSave")) {
            mySelectedType = FileSave;
        } else if (fileSelectionMode.equals("FolderChoose")) {
            mySelectedType = FolderOpen;
        } else
            mySelectedType = FileOpen;
        if (mySelectedType == FileOpen) mySelectedTitleId = defaultOpenTitleId;
        if (mySelectedType == FileSave) mySelectedTitleId = defaultSaveTitleId;
        if (mySelectedType == FolderOpen) mySelectedTitleId = defaultFoldersTitleId;

        myInternalStorage = Const.DEFAULT_LOC;
        myExternalStorage = LormeRix.secondaryPath;
        mySdCardStorage = LormeRix.sdCardPath;
    }

    /**
     * chooseFile() - load the chooser dialog for the last used directory, or the internal storage by default
     */
    public void chooseFile() {
        if (myDir.equals("")) {
            chooseFile(myInternalStorage);
        } else {
            chooseFile(myDir);
        }
    }

    /**
     * A missing path or a non-directory falls back to internal storage without checking that it
     * exists. myDir is set before the task starts because doInBackground and the root checks in
     * getDirContents read it.
     */
    public void chooseFile(String dir) {
        File chooseFile = new File(dir);
        if (!(chooseFile.exists() && chooseFile.isDirectory()))
            dir = myInternalStorage;
        myDir = new File(dir).getAbsolutePath();

        new AsyncTask<Integer, String, Boolean>() {
            private ProgressDialog waitDialog = null;

            @Override
            protected void onPreExecute() {
                // The wait dialog is created on the UI thread before listing starts and is torn
                // down in onPostExecute.
                if (waitDialog == null)
                    waitDialog = DelayedProgressDialog.show(myContext, "", myContext.getString
                            (R.string.wait), 1000);
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // mySubdirs is replaced by a fresh list here. The adapter built next in
                    // buildAndShowDialog wraps this list.
                    mySubdirs = getDirContents(myDir);
                } catch (Exception e) {
                    Utils.logE(TAG, "chooseFile exception", e);
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
                // The dialog is dismissed if still showing, then cancelled and cleared, so a later
                // run starts with a null reference.
                if (waitDialog != null) {
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                    waitDialog.cancel();
                    waitDialog = null;
                }
                // The chooser is only built after a successful listing. On failure nothing is
                // shown and the listener is not called.
                if (result == true) {
                    buildAndShowDialog();
                }
            }
        }.execute();
    }

    /**
     * Must run on the UI thread after mySubdirs has been filled for myDir, since it wraps that
     * list in the adapter and reads the filename field created in createFileChooserDialog.
     */
    private void buildAndShowDialog() {
        AlertDialog.Builder dialogBuilder = createFileChooserDialog(myDir, mySubdirs,
                new SimpleFileDialogOnClickListener());
        dialogBuilder.setPositiveButton(R.string.cf_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Current directory chosen
                // Call registered listener supplied with the chosen directory
                if (mySimpleFileDialogListener != null) {
                    // In the file modes an empty name sends no callback, but the dialog is still
                    // dismissed below. The field text is also saved into mySelectedFilename.
                    if (mySelectedType == FileOpen || mySelectedType == FileSave) {
                        if ((mySelectedFilename = myFilename.getText().toString()).isEmpty() == false)
                            mySimpleFileDialogListener.onChosenFile(myDir + "/" + mySelectedFilename);
                    } else {
                        // Folder mode needs no name and reports the current directory.
                        mySimpleFileDialogListener.onChosenFile(myDir);
                    }
                }
                myFileDialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cf_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                myFileDialog.dismiss();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                myFileDialog.dismiss();
            }
        });
        // The dialog is created before the TextWatcher is attached because the watcher reaches the
        // OK button through myFileDialog.
        myFileDialog = dialogBuilder.create();

        TextWatcher watch = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps OK enabled only while the filename field holds text.
                myFileDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().isEmpty() == false);
            }
        };

        myFilename.addTextChangedListener(watch);

        //actually show the dialog
        myFileDialog.show();
        // The list view is styled after show(), once the dialog is on screen.
        myFileDialog.getListView().setDivider(new ColorDrawable(Color.BLACK));
        myFileDialog.getListView().setDividerHeight(1);
        final View list = myFileDialog.getListView();
        if (list != null) {
            list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // list takes half of the screen height
                    int listHeight = Utils.getDisplaySize((Activity) myContext).y * 5 / 10;
                    list.getLayoutParams().height = listHeight;
                }
            });
        }

        // Initial OK state matches what the watcher would set. Folder mode then forces it on,
        // since no name is required.
        myFileDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(myFilename.getText().toString().isEmpty() == false);

        if (mySelectedType == FolderOpen) {
            myFileDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    private static final String TAG = "SimpleFileDialog";

    /**
     * Creates one folder level, only below a known root: mkdir for internal and SD card,
     * SAFAdapter for the secondary path. The internal prefix is tested first, so such paths never
     * go through SAF. It returns false when the folder already exists or the path lies outside
     * every root, and the caller then shows the failure toast.
     */
    private boolean createSubDir(String newDir) {
        if (newDir.startsWith(myInternalStorage)) {
            File newFolder = new File(newDir);
            if (!newFolder.exists()) {
                // create
                return newFolder.mkdir();
            }
        } else if (mySdCardStorage.isEmpty() == false && newDir.startsWith(mySdCardStorage)) {
            File newFolder = new File(newDir);
            if (!newFolder.exists()) {
                // create
                return newFolder.mkdir();
            }
        } else if (myExternalStorage.isEmpty() == false && newDir.startsWith(myExternalStorage)) {
            return SAFAdapter.createFolder(myContext, newDir);
        }
        return false;
    }

    /**
     * Builds the display list. It holds ".." for going up, root shortcuts prefixed with a space,
     * folders wrapped as "/name/" and, in the file modes, file names. It then sorts the list and
     * strips the leading slash. Root checks use myDir while the listing uses dir, and callers pass
     * myDir.
     */
    private List<String> getDirContents(String dir) {
        List<String> subdirs = new ArrayList<String>();
        try {
            File dirFile = new File(dir);
            // not a storage root (internal, external or sd card): show parent folder
            if (!myDir.equals(myInternalStorage) && (myExternalStorage.isEmpty() || !myDir.equals(myExternalStorage))
                    && (mySdCardStorage.isEmpty() || !myDir.equals(mySdCardStorage)))
                subdirs.add("..");
            // internal root
            if (myDir.equals(myInternalStorage)) {
                if (myExternalStorage.isEmpty() == false)
                    subdirs.add(" " + myExternalStorage);
                if (mySdCardStorage.isEmpty() == false)
                    subdirs.add(" " + mySdCardStorage);
            }
            // external root, internal is possible
            if (myExternalStorage.isEmpty() == false && myDir.equals(myExternalStorage))
                subdirs.add(" " + myInternalStorage);
            // sd card root, internal is possible
            if (mySdCardStorage.isEmpty() == false && myDir.equals(mySdCardStorage))
                subdirs.add(" " + myInternalStorage);
            // if directory is not accessible return the list built so far
            if (dirFile.exists() == false || dirFile.isDirectory() == false)
                return subdirs;
            // Paths under the secondary root are listed through SAFAdapter, and each item's origin
            // is cast to File. The iterator then drops any non-directory whose extension is not
            // listed, unless no extensions were set.
            if (myExternalStorage.isEmpty() == false && dir.startsWith(myExternalStorage)) {
                SAFAdapter saf = new SAFAdapter(myContext);
                ArrayList<FSAdapter.FileItem> items = saf.getChildren(Utils.adjustUri(Uri.parse(dir)));
                ArrayList<File> flist = new ArrayList<>();
                for(int i = 0;i < items.size(); i++)
                {
                    flist.add(((File)items.get(i).origin));
                }
                for (Iterator<File> it = flist.iterator(); it.hasNext(); ) {
                    File file = it.next();
                    String ext = Utils.getFileExt(file.getName());
                    if (file.isDirectory() == false && myFileExtensions.contains(ext) == false
                            && myFileExtensions.isEmpty() == false) {
                        it.remove();
                    }
                }
                File[] fileList = flist.toArray(new File[flist.size()]);

                if (fileList != null) {
                    for (File subdir : fileList) {
                        if (subdir.isDirectory()) {
                            subdirs.add("/" + subdir.getName() + "/");
                        } else if (mySelectedType == FileSave || mySelectedType == FileOpen) {
                            subdirs.add(subdir.getName());
                        }
                    }
                }
            }
            else {
                // Keeps everything when no extensions are set. Otherwise it keeps all directories
                // and only files whose extension is non-empty and in the list.
                File[] fileList = dirFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (myFileExtensions.isEmpty())
                            return true;
                        else if (file.isDirectory()) {
                            return true;
                        }
                        String ext = Utils.getFileExt(file.getName());
                        if (ext.isEmpty() == true)
                            return false;
                        return myFileExtensions.contains(ext);
                    }
                });

                if (fileList != null) {
                    for (File subdir : fileList) {
                        if (subdir.isDirectory()) {
                            subdirs.add("/" + subdir.getName() + "/");
                        } else if (mySelectedType == FileSave || mySelectedType == FileOpen) {
                            subdirs.add(subdir.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Locale-aware ordering that uses the default-locale Collator, fetched again for each
        // comparison.
        Collections.sort(subdirs, new Comparator<String>() {
            public int compare(String o1, String o2) {
                Collator col = Collator.getInstance();
                return col.compare(o1, o2);
            }
        });

        // the leading / only serves to sort folders first
        for (int i = 0; i < subdirs.size(); i++) {
            String subdir = subdirs.get(i);
            if (subdir.startsWith("/")) {
                subdir = subdir.substring(1);
                subdirs.set(i, subdir);
            }
        }
        return subdirs;
    }

    private class SimpleFileDialogOnClickListener implements DialogInterface.OnClickListener {
        /**
         * Turns a tapped entry into a new myDir. A trailing slash is dropped, ".." cuts at the
         * last "/", a leading space means an absolute root, and anything else is appended. For
         * example "/storage/x/Docs" with "Music/" becomes "/storage/x/Docs/Music". If the result
         * is a regular file, myDir reverts and the name becomes the selected filename, and the
         * directory is listed again either way.
         */
        public void onClick(DialogInterface dialog, int item) {
            String curDir = myDir;
            ListView lw = ((AlertDialog) dialog).getListView();
            // The entry is read from the adapter, which shows the same list that mySubdirs holds.
            String sel = "" + (lw.getAdapter().getItem(item));
            if (sel.charAt(sel.length() - 1) == '/') {
                sel = sel.substring(0, sel.length() - 1);
            }
            // Navigate into the sub-directory
            if (sel.equals("..")) {
                myDir = myDir.substring(0, myDir.lastIndexOf("/"));
            } else if (sel.startsWith(" ")) {
                myDir = sel.substring(1);
            } else
                myDir += "/" + sel;
            // Entering a folder resets the field to the default name, replacing anything typed.
            mySelectedFilename = myDefaultFilename;
            if ((new File(myDir).isFile())) // If the selection is a regular file
            {
                myDir = curDir;
                mySelectedFilename = sel;
            }
            updateDirectory();
        }
    }

    /**
     * Assembles the dialog body. It adds a new-folder button in save mode, a preferences button in
     * open mode when options exist, the folder label and the filename field. The list is
     * single-choice with nothing checked. The builder is returned so the caller can add OK and
     * Cancel.
     */
    private AlertDialog.Builder createFileChooserDialog(String dir, List<String> listItems,
                                                        DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myContext);
        dialogBuilder.setTitle(mySelectedTitleId);

        LinearLayout layout = new LinearLayout(myContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        //add a Create Folder button
        if (mySelectedType == FileSave) {
            Button mkdir = new Button(myContext);
            mkdir.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT));
            mkdir.setText(R.string.mkdir_title);
            mkdir.setTextSize(myFontSize);
            mkdir.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final EditText input = new EditText(myContext);
                    input.setTextSize(myFontSize);
                    input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    AlertDialog.Builder folderBuilder = new AlertDialog.Builder(myContext).setView(input)
                            .setPositiveButton(R.string.cf_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String newDir = input.getText().toString();
                                    // The new folder is made inside the current myDir. On success
                                    // the dialog moves into it and keeps the typed filename.
                                    if (createSubDir(myDir + "/" + newDir)) {
                                        myDir += "/" + newDir;
                                        // the file name typed or given stays in the field
                                        mySelectedFilename = myFilename.getText().toString();
                                        updateDirectory();
                                    } else {
                                        // failed to create.
                                        String Msg = myContext.getString(R.string.cant_md, newDir);
                                        Toast.makeText(myContext, Msg, Toast.LENGTH_SHORT).show();
                                    }
                                    // The folder dialog closes whether creation succeeded or not.
                                    myFolderDialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cf_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    myFolderDialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    myFolderDialog.dismiss();
                                }
                            });
                    folderBuilder.setTitle(R.string.mkdir_prompt);
                    myFolderDialog = folderBuilder.create();
                    TextWatcher watch = new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The folder name must be non-empty before OK can be pressed.
                            myFolderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().isEmpty() == false);
                        }
                    };
                    input.addTextChangedListener(watch);
                    myFolderDialog.show();
                    // Initial state is set after show(), once the dialog is on screen.
                    myFolderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.getText().toString().isEmpty() == false);
                }
            });
            layout.addView(mkdir);
        }

        if (mySelectedType == FileOpen) { //add a preferences button
            // The preferences button appears only if at least one option label was set.
            if (myOpenOptions.size() > 0) {
                Button prefs = new Button(myContext);
                prefs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                        .LayoutParams.WRAP_CONTENT));
                prefs.setText(R.string.prefs_label);
                prefs.setTextSize(myFontSize);
                prefs.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LinearLayout layout = new LinearLayout(myContext);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        for (int i = 0; i < myOpenOptions.size(); i++) {
                            CheckBox cb = new CheckBox(myContext);
                            cb.setText(myOpenOptions.get(i));
                            cb.setChecked(myOptionValues.get(i));
                            layout.addView(cb);
                            final int index = i;
                            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Changes are written straight into myOptionValues, the same
                                    // list object passed to setOpenOptions. Cancel therefore does
                                    // not undo them.
                                    myOptionValues.set(index, isChecked);
                                }
                            });
                        }
                        AlertDialog.Builder prefsBuilder = new AlertDialog.Builder(myContext).setView(layout);
                        prefsBuilder.setTitle(openOptionsTitleId);
                        prefsBuilder.setPositiveButton(R.string.cf_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                myOptionsDialog.dismiss();
                            }
                        });
                        prefsBuilder.setNegativeButton(R.string.cf_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                myOptionsDialog.dismiss();
                            }
                        });
                        prefsBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                myOptionsDialog.dismiss();
                            }
                        });
                        myOptionsDialog = prefsBuilder.create();
                        myOptionsDialog.show();
                    }
                });
                layout.addView(prefs);
            }
        }

        {
            //show current location
            myFolderView = new TextView(myContext);
            myFolderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT));
            myFolderView.setGravity(Gravity.CENTER_VERTICAL);
            myFolderView.setText(dir);
            myFolderView.setTextSize(myFontSize);
            layout.addView(myFolderView);
        }

        {
            //filename
            myFilename = new EditText(myContext);
            // The field starts with the default name on every new dialog.
            myFilename.setText(myDefaultFilename);
            myFilename.setTextSize(myFontSize);
            myFilename.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            layout.addView(myFilename);
            // In open mode the field cannot be edited and is filled only by tapping a file. In
            // folder mode it is hidden.
            if (mySelectedType == FileOpen) {
                myFilename.setEnabled(false);
            } else if (mySelectedType == FolderOpen) {
                myFilename.setEnabled(false);
                myFilename.setVisibility(View.GONE);
            }
        }

        dialogBuilder.setView(layout);
        // Checked item -1 means nothing is preselected. The adapter is kept so updateDirectory can
        // call notifyDataSetChanged.
        dialogBuilder.setSingleChoiceItems(myListAdapter = createListAdapter(listItems), -1,
                onClickListener);
        // With cancelable false, back or outside touches do not close the chooser, and only its
        // buttons do.
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }

    /**
     * Lists myDir again in the background. On the UI thread it then copies the result into
     * mySubdirs, refreshes the label, scrolls to the top and resets the filename field.
     */
    private void updateDirectory() {
        new AsyncTask<Integer, String, Boolean>() {
            private ProgressDialog waitDialog = null;
            private List<String> dirContents = null;

            @Override
            protected void onPreExecute() {
                if (waitDialog == null)
                    waitDialog = DelayedProgressDialog.show(myContext, "", myContext.getString
                            (R.string.wait), 1000);
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Listed here; mySubdirs is refilled on the UI thread in onPostExecute.
                    dirContents = getDirContents(myDir);
                } catch (Exception e) {
                    Utils.logE(TAG, "updateDirectory exception", e);
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
                if (waitDialog != null) {
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                    waitDialog.cancel();
                    waitDialog = null;
                }
                if (result == true) {
                    // ArrayAdapter displays the list it was given, so refilling mySubdirs in place
                    // and then notifying updates what is shown.
                    mySubdirs.clear();
                    mySubdirs.addAll(dirContents);
                    myFolderView.setText(myDir);
                    // The scroll is posted so it runs after the list has handled the data change.
                    myFileDialog.getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            myFileDialog.getListView().smoothScrollToPosition(0);
                        }
                    });
                    myListAdapter.notifyDataSetChanged();
                    if (mySelectedType == FileSave || mySelectedType == FileOpen) {
                        // setText triggers the TextWatcher, so the OK button follows the new name.
                        myFilename.setText(mySelectedFilename);
                    }
                }
            }
        }.execute();
    }

    /**
     * Rows use the platform dialog item layout with wrapping text. When Const.android4_2 is set,
     * folder rows get a folder icon and lose their trailing slash; folder rows are ".." and root
     * shortcuts as well as names ending in "/". Other rows have icons cleared, because recycled
     * views may still carry one.
     */
    private ArrayAdapter<String> createListAdapter(List<String> items) {
        return new ArrayAdapter<String>(myContext, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    // Enable list item (directory) text wrapping
                    TextView tv = (TextView) v;
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setEllipsize(null);
                    tv.setTextSize(myFontSize);
                    // folder correction
                    if (Const.android4_2 == true) {
                        String entry = tv.getText().toString();
                        if (entry.endsWith("/") || entry.equals("..") || entry.equals(" " + myInternalStorage) || entry
                                .equals(" " + myExternalStorage) || entry.equals(" " + mySdCardStorage))    // a folder
                        {
                            tv.setText(entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry); // delete trailing /
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder1, 0, 0, 0);
                            tv.setCompoundDrawablePadding(20);
                        } else
                            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }
                return v;
            }
        };
    }

    /**
     * Like the other setters, this only affects dialogs built after the call, so it must come
     * before chooseFile.
     */
    public void setTitleId(int Id) {
        mySelectedTitleId = Id;
    }

    public void setOptionsTitleId(int Id) {
        openOptionsTitleId = Id;
    }

    public void setFilename(String filename) {
        myDefaultFilename = filename;
    }

    /**
     * The list is stored as given, and an empty list turns extension filtering off.
     */
    public void setFileExtensions(ArrayList<String> fileExtensions) {
        myFileExtensions = fileExtensions;
    }

    public void setOpenOptions(ArrayList<String> options, ArrayList<Boolean> values) {
        myOpenOptions = options;
        myOptionValues = values;
    }

    public void setFontSize(int fontSize) {
        myFontSize = fontSize;
    }

    /**
     * Each dismiss has its own try block so a failure on one dialog does not stop the others.
     * Dialogs never created are skipped.
     */
    public void dismissDialogs() {
        try {
            if (myFileDialog != null)
                myFileDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            if (myFolderDialog != null)
                myFolderDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            if (myOptionsDialog != null)
                myOptionsDialog.dismiss();
        } catch (Exception e) {
        }
    }
}
