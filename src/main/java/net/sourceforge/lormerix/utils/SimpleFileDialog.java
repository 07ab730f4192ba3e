package net.sourceforge.lormerix.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * A simple file dialog. It lists the files and subfolders of a folder, allows
 * navigating into subfolders and returns the user's choice through a
 * {@link SimpleFileDialogListener}.
 * 
 * The mode is selected by the string given to the constructor:
 * "FileOpen" chooses an existing file (with an optional "Options" button),
 * "FileSave" chooses a file name in a folder (with a button to create new folders),
 * "FolderChoose" chooses a folder (with buttons for recently used folders).
 */

public class SimpleFileDialog {
    private static final String TAG = "SimpleFileDialog";

    private final Context myContext;
    private ListView myListView;
    private EditText myFilename;
    private TextView myFolderView;
    private Dialog myFileDialog;
    private AlertDialog myFolderDialog;
    private AlertDialog myOptionsDialog;
    private final int FileOpen = 0;
    private final int FileSave = 1;
    private final int FolderOpen = 2;
    private int mySelectedType = FileSave;

    private final int defaultOpenTitleId = R.string.open;
    private final int defaultSaveTitleId = R.string.save_as;
    private final int defaultFoldersTitleId = R.string.for_dirs;
    private int mySelectedTitleId = defaultOpenTitleId;
    private String myInternalStorage = "";
    private String myExternalStorage = "";
    private String mySdCardStorage = "";
    /**
     * myDir stays empty until the first chooseFile. After that, chooseFile() reopens at the last
     * folder shown.
     */
    private String myDir = "";
    private List<String> mySubdirs = null;
    private ArrayAdapter<String> myListAdapter = null;
    private String myDefaultFilename = "";
    private String mySelectedFilename = "";
    private SimpleFileDialogListener mySimpleFileDialogListener = null;

    private int openOptionsTitleId = R.string.prefs_label;
    private ArrayList<String> myOpenOptions = new ArrayList<>();
    private ArrayList<Boolean> myOptionValues = new ArrayList<>();

    private int myFontSize = 14;
    private ArrayList<String> myFileExtensions = new ArrayList<>();

    /**
     * SimpleFileDialog C'tor
     *
     * @param context the context to display dialog
     * @param fileSelectionMode {@code FileOpen, FileSave, FolderChoose}
     * @param SimpleFileDialogListener listener interface
     */
    public SimpleFileDialog(Context context, String fileSelectionMode,
                            SimpleFileDialogListener SimpleFileDialogListener) {
        myContext = context;
        mySimpleFileDialogListener = SimpleFileDialogListener;

        // Any unrecognised mode string opens as FileOpen.
        if (fileSelectionMode.equals("FileOpen"))
            mySelectedType = FileOpen;
        else if (fileSelectionMode.equals("FileSave"))
            mySelectedType = FileSave;
        else if (fileSelectionMode.equals("FolderChoose"))
            mySelectedType = FolderOpen;
        else
            mySelectedType = FileOpen;

        // The title follows the mode. setTitleId replaces it, and the change shows when the dialog
        // is next built.
        if (mySelectedType == FileOpen)
            mySelectedTitleId = defaultOpenTitleId;
        if (mySelectedType == FileSave)
            mySelectedTitleId = defaultSaveTitleId;
        if (mySelectedType == FolderOpen)
            mySelectedTitleId = defaultFoldersTitleId;

        myInternalStorage = Const.DEFAULT_LOC;
        // An empty secondary or SD path means that storage is absent. getDirContents and
        // createSubDir check isEmpty before using it.
        myExternalStorage = LormeRix.secondaryPath;
        mySdCardStorage = LormeRix.sdCardPath;
    }

    /**
     * Chooses file or folder
     * 
     */
    public void chooseFile() {
        // initial opening of dialog at default location
        if (myDir.equals(""))  chooseFile(myInternalStorage);
        // we reopen at the same last selected folder
        else chooseFile(myDir);
    }

    /**
     * Opens the dialog in the given folder, or in the internal storage root
     * if the given folder does not exist
     * 
     * @param dir the path to show as the current dir/folder
     */
    public void chooseFile(String dir) {
        // An unusable path falls back to the internal storage root. myDir is kept absolute because
        // ".." navigation cuts it at the last "/".
        File file = new File(dir);

        if (file.exists() && file.isDirectory()) {
            myDir = file.getAbsolutePath();
        } else myDir = (new File(myInternalStorage)).getAbsolutePath();

        // The dialog is built only after the listing succeeds, so a failed listing shows no dialog
        // at all.
        new AsyncTask<Integer,String,Boolean>() {
            private ProgressDialog waitDialog = null;

            @Override
            protected void onPreExecute() {
                if (waitDialog == null) {
                    // wait dialog with a delay of 1000 msec
                    waitDialog = DelayedProgressDialog.show(myContext, "",
                            myContext.getString(R.string.wait), 1000L);
                }
            }
            @Override
            protected Boolean doInBackground(Integer... params) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    // do the long task
                    mySubdirs = getDirContents(myDir);
                } catch (Exception e) {
                    Utils.logE(TAG, "chooseFile exception", e);
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // The wait dialog is closed before the result is checked, so it never outlives a
                // failed listing.
                if (waitDialog != null) {
                    if (waitDialog.isShowing()) waitDialog.dismiss();
                    waitDialog.cancel();
                    waitDialog = null;
                }
                // return if some error occured
                if(!result) return;
                buildAndShowDialog();
            }
        }.execute();
    }

    private void buildAndShowDialog() {
        myFileDialog = buildDialogComponents(myDir, mySubdirs);
        myFileDialog.show();
        myFileDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // make the listView divider black and 1 px high
        if (myListView != null) {
            myListView.setDivider(new ColorDrawable(Color.BLACK));
            myListView.setDividerHeight(1);
        }
        // disable the ok button if filename is empty
        myFileDialog.findViewById(R.id.okbutton).setEnabled(!myFilename.getText().toString().isEmpty());
        // In FileOpen mode the hidden filename field still drives OK. OK starts enabled only with
        // a non-empty default name and changes when a file is tapped.
        if (mySelectedType == FolderOpen)
            // enable immediately: also empty directory must be selectable with button
            myFileDialog.findViewById(R.id.okbutton).setEnabled(true);
    }

    /**
     * Reloads the current folder. The folder is listed in the background; mySubdirs is cleared
     * and refilled in place on the UI thread, not replaced, because it is the list the adapter
     * was built on. notifyDataSetChanged then shows the new entries.
     */
    private void updateDirectory() {
        new AsyncTask<Integer,String,Boolean>() {
            private ProgressDialog waitDialog = null;
            private List<String> dirContents = null;

            @Override
            protected void onPreExecute() {
                if (waitDialog == null) {
                    // wait dialog with a delay of 1000 msec
                    waitDialog = DelayedProgressDialog.show(myContext, "",
                            myContext.getString(R.string.wait), 1000L);
                }
            }
            @Override
            protected Boolean doInBackground(Integer... params) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    // do the long task
                    dirContents = getDirContents(myDir);
                } catch (Exception e) {
                    Utils.logE(TAG, "updateDirectory exception", e);
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (waitDialog != null) {
                    if (waitDialog.isShowing()) waitDialog.dismiss();
                    waitDialog.cancel();
                    waitDialog = null;
                }
                // return if some error occured
                if(!result) return;

                mySubdirs.clear();
                mySubdirs.addAll(dirContents);
                myFolderView.setText(myDir);
                // The scroll is posted to the list view's queue so it runs after this callback,
                // returning the new listing to the top.
                myFileDialog.findViewById(R.id.listview).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                ((ListView) myFileDialog.findViewById(R.id.listview)).smoothScrollToPosition(0);
                            }
                        }
                );
                myListAdapter.notifyDataSetChanged();
                // set the text in the filename box
                if (mySelectedType == FileSave || mySelectedType == FileOpen)
                    myFilename.setText(mySelectedFilename);
            }
        }.execute();
    }

    /**
     * Builds the sorted entries for the current folder. The click handler and the adapter rely on
     * this marking: ".." goes up, a leading space marks a storage root to jump to, a trailing "/"
     * marks a subfolder, and a plain name is a file. The root checks compare myDir, and both
     * callers pass myDir as folderName.
     */
    private List<String> getDirContents(String folderName) {
        List<String> dirContent = new ArrayList<>();

        // Any exception while listing is swallowed. The entries gathered so far are still sorted
        // and returned, so the dialog shows a partial or navigation-only list instead of failing.
        try {
            File dir = new File(folderName);

            //add the ".." entry if not at a storage root (internal, secondary or SD card)
            if (!myDir.equals(myInternalStorage)
                    && (myExternalStorage.isEmpty() || !myDir.equals(myExternalStorage))
                    && (mySdCardStorage.isEmpty() || !myDir.equals(mySdCardStorage)))
                dirContent.add("..");

            // At the internal root, the other storage roots are offered as space-prefixed entries.
            // From either other root, the internal root is offered the same way. An empty root
            // path means that storage is absent.
            if (myDir.equals(myInternalStorage)) {
                if (!myExternalStorage.isEmpty())
                    dirContent.add(" " + myExternalStorage);

                if (!mySdCardStorage.isEmpty())
                    dirContent.add(" " + mySdCardStorage);
            }
            if (!myExternalStorage.isEmpty() && myDir.equals(myExternalStorage)) {
                dirContent.add(" " + myInternalStorage);
            }
            if (!mySdCardStorage.isEmpty() && myDir.equals(mySdCardStorage)) {
                dirContent.add(" " + myInternalStorage);
            }

            // A missing path, or one that is not a folder, yields only the navigation entries.
            if (!(dir.exists() && dir.isDirectory())) {
                return dirContent;
            }

            File[] filesList = null;
            // Paths under the secondary storage are listed through SAFAdapter instead of
            // File.listFiles. Each child's origin is cast to File. Any other type throws
            // ClassCastException, which is caught above and leaves only the navigation entries.
            if (!myExternalStorage.isEmpty() && folderName.startsWith(myExternalStorage)) {
                SAFAdapter safAdapter = new SAFAdapter(myContext);
                ArrayList<FSAdapter.FileItem> children = safAdapter.getChildren(Utils.adjustUri(Uri.parse(folderName)));
                ArrayList<File> files = new ArrayList<>();
                //change all FileItem to File
                for(int i=0; i<children.size(); i++) {
                    File f = (File) children.get(i).origin;
                    files.add(f);
                }

                //filter out files with undesired extensions
                Iterator<File> iter = files.iterator();
                while (iter.hasNext()) {
                    File f = iter.next();
                    String ext = Utils.getFileExt(f.getName());
                    // Same rule as the FileFilter below. Folders always stay, and with an empty
                    // extension list every file stays. Otherwise a file stays only if its
                    // extension is listed.
                    if(!f.isDirectory() && !myFileExtensions.contains(ext)
                            && !myFileExtensions.isEmpty())
                        iter.remove();
                }

                filesList = files.toArray(new File[files.size()]);
            } else {
                filesList = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // An empty extension list turns filtering off. Folders are always accepted
                        // so navigation keeps working. A file without an extension is dropped
                        // whenever a filter is set.
                        if(myFileExtensions.isEmpty())  return true;
                        if(file.isDirectory())          return true;

                        String ext = Utils.getFileExt(file.getName());

                        if ( ext.isEmpty() )  return false;
                        else return myFileExtensions.contains(ext);
                    }
                });
            }
            // listFiles returns null on an I/O error. In that case only the navigation entries are
            // shown.
            if (filesList != null) {
                for (File file : filesList) {
                    // The leading "/" is only used during sorting and is stripped afterwards. The
                    // trailing "/" stays in the adapter item. For example, "DCIM" becomes "/DCIM/"
                    // here and "DCIM/" in the final list.
                    if (file.isDirectory()) {
                        // add "/" to directory names to identify them in the list
                        dirContent.add("/" + file.getName() + "/");
                    } else {
                        // Add file names to the list if we are doing a file save or file open operation
                        if (mySelectedType == FileSave || mySelectedType == FileOpen)
                            dirContent.add(file.getName());
                    }
                }
            }
        } catch (Exception e) {
        }

        //sort with the locale collator
        Collections.sort(dirContent, new Comparator<String>() {
            // A Collator for the default locale is fetched on every comparison, so the order
            // follows the device language rather than raw character codes.
            public int compare(String m1, String m2) {
                Collator myCollator = Collator.getInstance();
                return myCollator.compare(m1, m2);
            }
        });

        //remove the leading "/" from the directory names
        for(int i=0; i< dirContent.size(); i++) {
            // Only the sort-time leading "/" is removed. Root entries keep their leading space,
            // and ".." is unchanged.
            String str = dirContent.get(i);
            if(!str.startsWith("/")) continue;
            dirContent.set(i, str.substring(1));
        }

        return dirContent;
    }

    private Dialog buildDialogComponents(String inDir, List<String> dirContent) {
        //build dialog components
        final Dialog dialog = new Dialog(myContext);
        dialog.setTitle(mySelectedTitleId);

        RelativeLayout dialogLayout = (RelativeLayout)LayoutInflater.from(myContext).inflate(R.layout.folderview,null);

        myListView = (ListView) dialogLayout.findViewById(R.id.listview);
        myListAdapter = createListAdapter(dirContent);
        myListView.setAdapter(myListAdapter);
        myListView.setOnItemClickListener(new ListClickListener());

        if (mySelectedType == FileSave)
            createNewFolderButton(dialogLayout);

        // enable "Options" button if there are options to display
        if (mySelectedType == FileOpen && myOpenOptions.size() > 0)
            createOptionsButton(dialogLayout);

        myFolderView = (TextView) dialogLayout.findViewById(R.id.foldername);
        myFolderView.setText(inDir);
        myFolderView.setTextSize(myFontSize);

        // select the default name of the file for the dialog and display it
        createFilenameField(dialogLayout);

        if (mySelectedType == FolderOpen)
            createRecentsPanel(dialogLayout);

        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelbutton);
        cancelButton.setTextSize(myFontSize);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myFileDialog.dismiss();
            }
        });

        Button okButton = (Button) dialogLayout.findViewById(R.id.okbutton);
        okButton.setTextSize(myFontSize);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mySimpleFileDialogListener != null) {
                    // The result is myDir + "/" + the field text. An empty name sends no callback,
                    // but the dialog still closes. In folder mode the folder is recorded in the
                    // recents list before the callback.
                    if (mySelectedType == FileOpen || mySelectedType == FileSave) {
                        // get the text from the entry widget box at the time the user clicks "ok"
                        mySelectedFilename = myFilename.getText().toString();
                        if (! mySelectedFilename.isEmpty())
                            mySimpleFileDialogListener.onChosenFile(myDir + "/" + mySelectedFilename);
                    } else {
                        addToRecentsList(myDir);
                        mySimpleFileDialogListener.onChosenFile(myDir);
                    }
                }
                myFileDialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        //close out dialog box code
        dialog.setContentView(dialogLayout);
        return dialog;
    }

    private void createOptionsButton(RelativeLayout dialogLayout) {
        Button optionsButton = (Button) dialogLayout.findViewById(R.id.optionsbutton);
        optionsButton.setVisibility(View.VISIBLE);
        optionsButton.setTextSize(myFontSize);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Create a dialog with checkboxes for all the open options
                LinearLayout linearLayout = new LinearLayout(myContext);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Each checkbox writes straight into myOptionValues, the same list given to
                // setOpenOptions, so the caller sees each change at once. OK and Cancel both only
                // close the dialog, and Cancel does not undo a change. myOptionValues needs at
                // least as many entries as myOpenOptions.
                for (int i = 0; i < myOpenOptions.size(); i++) {
                    CheckBox checkBox = new CheckBox(myContext);
                    checkBox.setText(myOpenOptions.get(i));
                    checkBox.setChecked(myOptionValues.get(i));
                    linearLayout.addView(checkBox);
                    final int index = i;
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            myOptionValues.set(index, isChecked);
                        }
                    });
                }
                AlertDialog.Builder setOptionsDialogBuilder = new AlertDialog.Builder(myContext).setView(linearLayout);
                setOptionsDialogBuilder.setTitle(openOptionsTitleId);
                setOptionsDialogBuilder.setPositiveButton(R.string.cf_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myOptionsDialog.dismiss();
                    }
                });
                setOptionsDialogBuilder.setNegativeButton(R.string.cf_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myOptionsDialog.dismiss();
                    }
                });
                setOptionsDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        myOptionsDialog.dismiss();
                    }
                });
                myOptionsDialog = setOptionsDialogBuilder.create();
                myOptionsDialog.show();
            }
        });
    }

    private void createNewFolderButton(RelativeLayout dialogLayout) {
        Button newFolderButton = (Button) dialogLayout.findViewById(R.id.newfolderbutton);
        newFolderButton.setVisibility(View.VISIBLE);
        newFolderButton.setTextSize(myFontSize);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show the "create folder" dialog box and get a name from the user
                final EditText edittext = new EditText(myContext);
                edittext.setTextSize(myFontSize);
                edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                AlertDialog.Builder folderDialogBuilder = new AlertDialog.Builder(myContext)
                        .setView(edittext)
                        .setPositiveButton(R.string.cf_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String folderName = edittext.getText().toString();
                                // Create the new folder
                                if (createSubDir(myDir + "/" + folderName)) {
                                    myDir = myDir + "/" + folderName;
                                    // the file name typed or given stays in the field
                                    mySelectedFilename = myFilename.getText().toString();
                                    // Refresh the list of folders in the "open" dialog box
                                    updateDirectory();
                                } else {
                                    // Directory creation did not work for some reason...!
                                    String message = myContext.getString(R.string.cant_md, folderName);
                                    Toast.makeText(myContext, message, Toast.LENGTH_SHORT).show();
                                }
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
                folderDialogBuilder.setTitle(R.string.mkdir_prompt);
                myFolderDialog = folderDialogBuilder.create();

                edittext.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged(Editable s) {
                        // disable the folder dialog's OK button for an empty folder name
                        myFolderDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                                !s.toString().isEmpty());
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }
                });

                myFolderDialog.show();
                // disable the folder dialog's OK button while the folder name is empty
                myFolderDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        !edittext.getText().toString().isEmpty());
            }
        });
    }

    /**
     * The path prefix picks the storage. Internal and SD card paths use File.mkdir, which creates
     * one level only, and the secondary storage goes through SAFAdapter. A path under none of the
     * roots returns false, as does an internal or SD folder that already exists.
     */
    private boolean createSubDir(String newDir) {
        if (newDir.startsWith(myInternalStorage)) {
            File newDirFile = new File(newDir);
            if (!newDirFile.exists())
                return newDirFile.mkdir();
        } else if (!mySdCardStorage.isEmpty() && newDir.startsWith(mySdCardStorage)) {
            File newDirFile = new File(newDir);
            if (!newDirFile.exists())
                return newDirFile.mkdir();
        } else if (!myExternalStorage.isEmpty() && newDir.startsWith(myExternalStorage))
            return SAFAdapter.createFolder(myContext, newDir);
        return false;
    }

    private void createFilenameField(RelativeLayout dialogLayout) {
        myFilename = (EditText) dialogLayout.findViewById(R.id.filename);
        myFilename.setText(myDefaultFilename);
        myFilename.setTextSize(myFontSize);
        // FileOpen and FolderOpen hide the filename field. In FileOpen it is still filled by
        // tapping a file and still gates OK.
        if (mySelectedType == FileOpen) {
            myFilename.setEnabled(false);
            myFilename.setVisibility(View.GONE);
        } else if (mySelectedType == FolderOpen) {
            myFilename.setEnabled(false);
            myFilename.setVisibility(View.GONE);
        }

        TextWatcher myTextWatcher = new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // disable the OK button if filename is empty
                myFileDialog.findViewById(R.id.okbutton).setEnabled(!s.toString().isEmpty());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        myFilename.addTextChangedListener(myTextWatcher);
    }

    /**
     * Keeps "recentDirs" as a comma-separated list, newest first. A path already present returns
     * with no change, so its position is not refreshed. Otherwise the new path is put in front of
     * at most five older entries, six in all. For example, "a,b,c,d,e,f" plus "g" becomes
     * "g,a,b,c,d,e". With nothing stored, split yields one empty entry, so the first save stores
     * "g,". The empty item is dropped when the list is read back.
     */
    private void addToRecentsList(String path) {
        final SharedPreferences prefs = Utils.getDefaultSharedPreferences(myContext);

        String[] dirs = prefs.getString("recentDirs", "").split(",");
        for (String dir : dirs)
            if (dir.equals(path)) return;

        String recentDirs = path;
        for (int i = 0; i < Math.min(5, dirs.length); i++) {
            recentDirs += ("," + dirs[i]);
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("recentDirs", recentDirs);
        editor.commit();
    }

    /**
     * Buttons are created in the order of fixedRecentDirs and only the tail is cut, so button i
     * always matches fixedRecentDirs.get(i) in the click handler. The Downloads and Pictures
     * folders are appended after the stored entries unless already present. Entries that are no
     * longer folders are dropped before the six-button cap.
     */
    private void createRecentsPanel(RelativeLayout dialogLayout) {
        final SharedPreferences prefs = Utils.getDefaultSharedPreferences(myContext);

        String[] dirs = prefs.getString("recentDirs", "").split(",");
        ArrayList<String> recentDirs = new ArrayList<>();
        for (String dir : dirs) {
            String trimmed = dir.trim();
            if (!trimmed.isEmpty())
                recentDirs.add(trimmed);
        }

        // add download directory into recent list
        String downloadPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        if (!recentDirs.contains(downloadPath))
            recentDirs.add(downloadPath);

        // add pictures directory into recent list
        String picPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();
        if (!recentDirs.contains(picPath))
            recentDirs.add(picPath);

        // Filter out directories that no longer exist/accessible.
        final ArrayList<String> fixedRecentDirs = new ArrayList<>();
        for (String dir : recentDirs) {
            File f = new File(dir);
            if (f.exists() && f.isDirectory())
                fixedRecentDirs.add(dir);
        }

        final ArrayList<Button> recentButtons = new ArrayList<>();
        for (String dir: fixedRecentDirs) {
            // Show maximum six buttons
            if (recentButtons.size() >= 6) break;
            Button button = new Button(myContext);
            // Only the last path component is shown, so two recent folders with the same name get
            // the same label.
            button.setText(new File(dir).getName());
            button.setTextSize(myFontSize);
            recentButtons.add(button);
        }

        // A recent choice is reported directly and closes the dialog. Unlike OK, it does not
        // update the recents list. The dialog closes even with no listener.
        final View.OnClickListener myRecentsAction = new View.OnClickListener() {
            public void onClick(View v) {
                if (mySimpleFileDialogListener != null) {
                    for (int i=0; i<recentButtons.size(); i++) {
                        if (v == recentButtons.get(i)) {
                            mySimpleFileDialogListener.onChosenFile(fixedRecentDirs.get(i));
                            break;
                        }
                    }
                }
                myFileDialog.dismiss();
            }
        };

        ((LinearLayout) dialogLayout.findViewById(R.id.recentgroup))
                .setVisibility(View.VISIBLE);
        TextView textView = (TextView) dialogLayout.findViewById(R.id.recenttitle);
        textView.setText(myContext.getText(R.string.f_recent));
        textView.setTextSize(myFontSize);
        FlowLayout recents = (FlowLayout) dialogLayout.findViewById(R.id.recents);
        recents.setVisibility(View.VISIBLE);

        for (Button button : recentButtons) {
            button.setOnClickListener(myRecentsAction);
            recents.addView(button);
        }
    }

    /**
     * Function for creating adapter for the list view.
     *
     * @param values the list entries
     * @return the adapter showing folder entries with a folder icon
     */
    private ArrayAdapter<String> createListAdapter(List<String> values) {
        return new ArrayAdapter<String>(myContext,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    // Enable list item (directory) text wrapping
                    TextView tv = (TextView) v;
                    // WRAP_CONTENT height with no ellipsizing lets long names wrap onto several
                    // lines instead of being cut.
                    ViewGroup.LayoutParams params=tv.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setEllipsize(null);
                    tv.setTextSize(myFontSize);

                    // Icons and trailing-slash trimming run only when Const.android4_2 is set.
                    // Otherwise folder entries show their trailing "/". Only the shown text
                    // changes, not the adapter item.
                    if (Const.android4_2) {
                        String val = tv.getText().toString();
                        if (val.endsWith("/") || val.equals("..") || val.equals(" " + myInternalStorage)
                                || val.equals(" " + myExternalStorage) || val.equals(" " + mySdCardStorage)) {
                            if(val.endsWith("/"))
                                tv.setText(val.substring(0, val.length()-1));

                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder1, 0, 0, 0);
                            tv.setCompoundDrawablePadding(20);
                        } else
                            tv.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                    }
                }
                return v;
            }
        };
    }

    /**
     * Turns a tapped entry into a new myDir and reloads. With myDir "/storage/emulated/0/DCIM",
     * ".." gives "/storage/emulated/0", "Camera/" gives "/storage/emulated/0/DCIM/Camera", and an
     * entry " /mnt/sd" jumps to the root "/mnt/sd".
     */
    class ListClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String oldDir = myDir;
            // The adapter item keeps its trailing "/" even where the adapter hides it on screen,
            // so the raw item is read here.
            String item = myListView.getAdapter().getItem(position) + "";
            if(item.charAt(item.length()-1) == '/')  //directory? remove /
                item = item.substring(0, item.length()-1);

            // If the user clicks on ".." set myDir to the parent directory
            if (item.equals(".."))
                myDir = myDir.substring(0, myDir.lastIndexOf("/"));
            else if (item.startsWith(" "))  //new root?
                myDir = item.substring(1);
            else
                myDir += "/" + item;

            // Reset selected file since user is traversing the filesystem
            mySelectedFilename = myDefaultFilename;
            // A tapped file is not entered. myDir is restored, and the file name becomes the
            // selection that updateDirectory writes into the filename field.
            File file = new File(myDir);
            if (file.isFile()) {
                // a file was clicked: stay in the directory
                myDir = oldDir;
                // Set the name of the file
                mySelectedFilename = item;
            }
            updateDirectory(); // display the new directory & file name in the dialog box
        }
    }

    public void setTitleId( int titleId ) {
        mySelectedTitleId = titleId;
    }

    public void setOptionsTitleId( int titleId ) {
        openOptionsTitleId = titleId;
    }

    /**
     * @param customDefaultFilename specify the default filename to display
     */
    public void setFilename(String customDefaultFilename) {
        myDefaultFilename = customDefaultFilename;
    }

    /**
     * @param extensions the arrayList of file extensions to show
     */
    public void setFileExtensions(ArrayList<String> extensions) {
        myFileExtensions = extensions;
    }

    /**
     *
     * @param openOptions an ArrayList of Strings which describe all
     *         	openOptions which will be presented to the user
     * @param optionValues
     *            an ArrayList of Booleans which are aligned with the
     *            openOptions list
     */
    public void setOpenOptions(ArrayList<String> openOptions,
                               ArrayList<Boolean> optionValues) {
        // Both lists are kept by reference, not copied, and must line up by index. The options
        // dialog updates optionValues in place.
        myOpenOptions = openOptions;
        myOptionValues = optionValues;
    }

    /**
     * Callback interface for the chosen file or directory
     */
    public interface SimpleFileDialogListener {
        void onChosenFile(String fileChosen);
    }

    /**
     * Setter for font size of the list items, text box above it and buttons.
     *
     * @param fontSize the font size
     */
    public void setFontSize(int fontSize) {
        myFontSize = fontSize;
    }

    /**
     * Each dismiss is guarded on its own, so an exception from one does not stop the others from
     * closing.
     */
    public void dismissDialogs() {
        try {
            if( myFileDialog != null ) myFileDialog.dismiss();
        } catch( Exception e ) {}
        try {
            if( myFolderDialog != null ) myFolderDialog.dismiss();
        } catch( Exception e ) {}
        try {
            if( myOptionsDialog != null ) myOptionsDialog.dismiss();
        } catch( Exception e ) {}
    }
}
