/*
 * Builds exiftool command lines from a tree of prompt/value rows and runs them on a set of images.
 * The dialog shows one row per Lego node, laid out depth-first by showLego. Touching a row's value
 * runs that node's click actions, which open the command menu, a single-tag popup, a multi-tag
 * picker or a file chooser. Each pick rebuilds the command from the build actions of the node in
 * row 0 and writes it into an editable options field. The row views, the input fields and the node
 * list are parallel lists, so any reset has to clear all three together. The run button starts a
 * background task that holds a partial wake lock, calls exiftool once per image, and shows the
 * collected output when it finishes.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.sourceforge.lormerix.utils.MultiSpinner;
import net.sourceforge.lormerix.utils.SimpleFileDialog;
import net.sourceforge.lormerix.utils.Utils;

public class AdvancedDialog {

    private final static String TAG = "AdvancedDialog";
    /**
     * Also cast to LormeRix for its panels and showInfoDialog, so this class only works when
     * created from that activity.
     */
    private final Activity myActivity;
    private final SharedPreferences myPrefs;
    private final SharedPreferences.Editor myPrefsEditor;
    private Dialog myDialog = null;
    /**
     * Restored from preferences in prepareAdvancedDialog; both tag pickers build their lists from
     * it.
     */
    private final MetadataList myMetadataArray = new MetadataList();
    /**
     * Entry i is the value field of row i and lines up with myLegoList entry i; the build actions
     * read fields by these fixed positions.
     */
    private final ArrayList<EditText> myInputFields = new ArrayList<>();
    private final LayoutInflater myInflater;
    /**
     * Container for the rows, found in the dialog layout once the constructor has set the content
     * view.
     */
    private LinearLayout myRowList = null;
    /**
     * Counts rows added since the last ADeleteAllRows; showLego uses myRowCount - 1 as the index
     * of the row it just added.
     */
    private int myRowCount = 0;

    /* Legos are the building blocks for complex commands. Each Lego displays a prompt followed by a value. */
    private final ArrayList<Lego> myLegoList = new ArrayList<>();
    /**
     * Shown in the files row and written into the result header; zero makes the task run exiftool
     * once with no file list.
     */
    private int myFileCount = 0;     // may be zero if no files selected
    /**
     * Prefix shared by every built command; the trailing space lets each build action append its
     * own options directly.
     */
    private final String myDefaultExiftoolOptions = "-a -G0:1 -overwrite_original_in_place -s ";
    private EditText myExiftoolOptions = null;
    /**
     * Filled in prepareAdvancedDialog; the task walks it only when myFileCount is nonzero.
     */
    private ArrayList<Uri> myImageUris;

    /**
     * LFiles is one shared instance that appears under several commands, so the file count set on
     * it shows in whichever command is picked.
     */
    private Lego  LInfoDelete;
    private Lego  LFiles;
    private Lego  LCopyTagToTag;
    private Lego  LSourceTag;
    private Lego  LDestTag;
    private Lego  LCopyFromRef;
    private Lego  LCopyAllFromRef;
    private Lego  LSourceFile;
    private Lego  LSourceManyTags;
    private Lego  LDeleteMetadata;
    private Lego  LValidate;
    private Lego  LRepair;
    private Lego  LOther;
    private Lego  LMainMenu;

    /* List of actions that can be performed when a command is built. */
    private enum Action {
        /**
         * AMainMenu, AAddRow and ADeleteAllRows manage the rows, ABuild values write the command
         * field, and ASelect values open pickers for the touched field.
         */
        AMainMenu,
        ABuildCopyTagToTag,
        ABuildCopyReference,
        ABuildCopyAllReference,
        ABuildDeleteMetadata,
        ABuildValidate,
        ABuildRepair,
        ABuildOther,
        AAddRow,
        ADeleteAllRows,
        ASelectFile,
        ASelectOneTag,
        ASelectManyTags
    }

    /* Constructor. */
    public AdvancedDialog(Activity activity) {
        myActivity = activity;
        myPrefs = Utils.getDefaultSharedPreferences(myActivity);
        myPrefsEditor = myPrefs.edit();
        myInflater = LayoutInflater.from(myActivity);

        // setContentView must run before the findViewById calls below, or they would find no
        // views.
        myDialog = new Dialog(myActivity);
        myDialog.setTitle(myActivity.getString(R.string.ad_advanced));
        myDialog.setContentView(R.layout.advanced_view);
        myRowList = myDialog.findViewById(R.id.tagList);
        myExiftoolOptions = myDialog.findViewById(R.id.command);

        // Runs after myActivity is set, because every prompt and value is read from string
        // resources.
        defineLegos();
    }  // constructor

    /* Helper class to store data fields in a tree. */
    private class Lego {
        String prompt = "";
        String value = "";
        /**
         * Shown as the rows directly after this node, in list order and depth-first, which fixes
         * the row index of each field.
         */
        ArrayList<Lego> subLegos = new ArrayList<>();
        /**
         * Run with the touched field when its value is pressed; a node with none ignores touches.
         */
        ArrayList<Action> onClickActions = new ArrayList<>();
        /**
         * Run by buildCommand only while this node sits in row 0, so sub-nodes never build a
         * command.
         */
        ArrayList<Action> buildActions = new ArrayList<>();
    }

    /* Define the interface elements */
    private void defineLegos() {
        LInfoDelete = new Lego();
        LInfoDelete.prompt      = myActivity.getString(R.string.info);
        LInfoDelete.value       = myActivity.getString(R.string.ad_rawwarning);

        LFiles = new Lego();
        LFiles.prompt           = myActivity.getString(R.string.for_files);
        LFiles.value            = "";

        LSourceTag = new Lego();
        LSourceTag.prompt       = myActivity.getString(R.string.ad_srctag);
        LSourceTag.value        = "";
        LSourceTag.onClickActions = new ArrayList<>(Arrays.asList(Action.ASelectOneTag));

        LSourceFile = new Lego();
        LSourceFile.prompt      = myActivity.getString(R.string.ad_srcfile);
        LSourceFile.value       = "";
        LSourceFile.onClickActions = new ArrayList<>(Arrays.asList(Action.ASelectFile));

        LSourceManyTags = new Lego();
        LSourceManyTags.prompt  = myActivity.getString(R.string.ad_srctags);
        LSourceManyTags.value   = "";
        LSourceManyTags.onClickActions = new ArrayList<>(Arrays.asList(Action.ASelectManyTags));

        LDestTag = new Lego();
        LDestTag.prompt         = myActivity.getString(R.string.ad_dsttag);
        LDestTag.value          = "";
        LDestTag.onClickActions = new ArrayList<>(Arrays.asList(Action.ASelectOneTag));

        LMainMenu = new Lego();
        LMainMenu.prompt        = myActivity.getString(R.string.ad_command);
        LMainMenu.value         = myActivity.getString(R.string.ad_selecthelp);
        LMainMenu.onClickActions = new ArrayList<>(Arrays.asList(Action.AMainMenu));

        // Each command node keeps AMainMenu as its click action, so pressing the command row again
        // reopens the menu to switch commands.
        LCopyTagToTag = new Lego();
        LCopyTagToTag.prompt    = myActivity.getString(R.string.ad_command);
        LCopyTagToTag.value     = myActivity.getString(R.string.ad_copytagtotag);
        // Gives rows 0 command, 1 files, 2 source tag, 3 destination tag, the positions that
        // ABuildCopyTagToTag reads.
        LCopyTagToTag.subLegos = new ArrayList<>(Arrays.asList(LFiles, LSourceTag, LDestTag));
        LCopyTagToTag.onClickActions =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LCopyTagToTag.buildActions = new ArrayList<>(Arrays.asList(Action.ABuildCopyTagToTag));

        LCopyFromRef = new Lego();
        LCopyFromRef.prompt     = myActivity.getString(R.string.ad_command);
        LCopyFromRef.value      = myActivity.getString(R.string.ad_copyfromref);
        // Row 2 holds the chosen tags and row 3 the reference file, which is the order
        // ABuildCopyReference reads.
        LCopyFromRef.subLegos   = new ArrayList<>(Arrays.asList(LFiles, LSourceManyTags, LSourceFile));
        LCopyFromRef.onClickActions =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LCopyFromRef.buildActions = new ArrayList<>(Arrays.asList(Action.ABuildCopyReference));

        LCopyAllFromRef = new Lego();
        LCopyAllFromRef.prompt  = myActivity.getString(R.string.ad_command);
        LCopyAllFromRef.value   = myActivity.getString(R.string.ad_copyallfromref);
        // With only files below the command, the reference file lands in row 2, where
        // ABuildCopyAllReference reads it.
        LCopyAllFromRef.subLegos    = new ArrayList<>(Arrays.asList(LFiles, LSourceFile));
        LCopyAllFromRef.onClickActions =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LCopyAllFromRef.buildActions = new ArrayList<>(Arrays.asList(Action.ABuildCopyAllReference));

        LValidate = new Lego();
        LValidate.prompt        = myActivity.getString(R.string.ad_command);
        LValidate.value         = myActivity.getString(R.string.ad_validate);
        LValidate.subLegos      = new ArrayList<>(Arrays.asList(LFiles));
        LValidate.onClickActions =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LValidate.buildActions  = new ArrayList<>(Arrays.asList(Action.ABuildValidate));

        LRepair = new Lego();
        LRepair.prompt          = myActivity.getString(R.string.ad_command);
        LRepair.value           = myActivity.getString(R.string.ad_repair);
        LRepair.subLegos        = new ArrayList<>(Arrays.asList(LFiles));
        LRepair.onClickActions =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LRepair.buildActions    = new ArrayList<>(Arrays.asList(Action.ABuildRepair));

        LDeleteMetadata = new Lego();
        LDeleteMetadata.prompt  = myActivity.getString(R.string.ad_command);
        LDeleteMetadata.value   = myActivity.getString(R.string.ad_delete);
        // The info row only carries a warning text and has no click or build actions.
        LDeleteMetadata.subLegos    = new ArrayList<>(Arrays.asList(LFiles, LInfoDelete));
        LDeleteMetadata.onClickActions =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LDeleteMetadata.buildActions = new ArrayList<>(Arrays.asList(Action.ABuildDeleteMetadata));

        LOther = new Lego();
        LOther.prompt           = myActivity.getString(R.string.ad_command);
        LOther.value            = myActivity.getString(R.string.ad_other);
        LOther.subLegos         = new ArrayList<>(Arrays.asList(LFiles));
        LOther.onClickActions   =  new ArrayList<>(Arrays.asList(Action.AMainMenu));
        LOther.buildActions    = new ArrayList<>(Arrays.asList(Action.ABuildOther));
    }

    /* Set up user interface here. */
    public void prepareAdvancedDialog() {

        // Set up help button
        Button helpbutton = myDialog.findViewById(R.id.helpbutton);
        // Opens the help page in whatever app handles an ACTION_VIEW intent for that address.
        helpbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://docs.example/a/exiftool.html");
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                myActivity.startActivity(myIntent);
            }
        });

        // Set up the cancel button
        Button cancelbutton = myDialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LormeRix) myActivity).panels.refreshLists(null);
                ((LormeRix) myActivity).panels.onFilesListChanged();
                // Closes the dialog after the panels have refreshed their lists and been told the
                // file list changed.
                myDialog.dismiss();
            }
        });

        // Set up the "run" button
        Button runbutton = myDialog.findViewById(R.id.runbutton);
        runbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press creates a new task, since an AsyncTask instance can be executed only
                // once.
                new RunExifToolTask().execute();  /* Calls onPreExecute, doInBackground, onProgressUpdate, onPostExecute */
            }
        });

        // Set up tag list
        myMetadataArray.restore(myPrefs, "Metadata", myActivity);

        // Set up images that the metadata will be changed for
        try {
            // Any failure while collecting the images leaves an empty list and a count of zero, so
            // the dialog still opens.
            myImageUris = Utils.getFolderImages(((LormeRix) myActivity).panels.AdvancedCommandsIntent());
            myFileCount = myImageUris.size();
        } catch (Exception e) {
            myImageUris = new ArrayList<>();    // zero length
            myFileCount = 0;
        }

        // Clears rows from any earlier use, so this method can be called again on the same dialog.
        performAction(Action.ADeleteAllRows);
        // Starts with the single command row; its build list is empty, so the options field stays
        // blank until a command is picked.
        showLego(LMainMenu);

    }  //prepareAdvancedDialog

    /* Add a row for the lego and rows for its sub-legos to the dialog window. */
    private void showLego(Lego lego) {
        // Adds the row before the node so the row index and the node index stay equal.
        performAction(Action.AAddRow);
        myLegoList.add(lego);

        // Taken before the recursion below, which adds more rows and raises myRowCount; the
        // captured index still points at this node's row.
        int row = myRowCount - 1;
        TextView promptfield = myRowList.getChildAt(row).findViewById(R.id.md_prompt);
        promptfield.setText(lego.prompt);
        // Copies the value once, so later edits to the node's value do not reach a row already on
        // screen.
        myInputFields.get(row).setText(lego.value);

        for (Lego sublego : lego.subLegos) {
            showLego(sublego);
        }

        // The listener finds its row by searching for the touched view instead of capturing the
        // index, which keeps working while the lists are cleared and refilled.
        myInputFields.get(row).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts only on the first touch; returning true for every event consumes it, so the
                // field's own touch handling does not run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    for (int field = 0; field < myInputFields.size(); field++) {
                        if (view == myInputFields.get(field)) {
                            // For example, touching row 2 under copy-tag-to-tag runs ASelectOneTag
                            // with that field as the anchor and target.
                            for (Action action : myLegoList.get(field).onClickActions) {
                                performAction(action, (EditText) view);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            }
        });

    } // showLego

    /* Build a command line from the lego tree */
    private void buildCommand() {
        // Guards the case where rows were cleared and no node has been shown yet.
        if (myLegoList == null || myLegoList.isEmpty()) {
            return;
        }
        // Only row 0 holds a command node, so its build actions alone decide the text of the
        // options field.
        for (Action action : myLegoList.get(0).buildActions) {
            performAction(action);
        }
    }  // buildCommand

    /* The PerformAction event */
    private void performAction (Action action) {
        performAction (action, null);
    }

    /* This routine performs one of the actions. The ABuild actions scan the lego
    interface to build a command. */
    private void performAction (Action action, EditText srcView) {
        // The ASelect cases rely on srcView being the touched field; the other cases ignore it.
        switch (action) {

            /*************** build commands ***************/
            case AMainMenu:     /* Main menu for command selections */ {
                showMenu();
                break;
            }
            case AAddRow: {
                // Inflating with a null parent means the layout's own params are not applied until
                // addView attaches the row.
                LinearLayout newRow = (LinearLayout) myInflater.inflate(R.layout.advanced_row, null);
                myRowList.addView(newRow);
                myRowCount++;

                /* Copy text size of lego labels to value fields to ensure height of rows is consistent */
                TextView promptfield = newRow.findViewById(R.id.md_prompt);
                // getTextSize returns pixels, so the value field is set with COMPLEX_UNIT_PX; any
                // other unit would scale the size a second time.
                int textsize = (int) promptfield.getTextSize();
                MultiAutoCompleteTextView valuefield = newRow.findViewById(R.id.md_value);
                valuefield.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
                // Appended at the same moment the row view is added, which keeps field i matched
                // to row i.
                myInputFields.add(valuefield);      // add to myInputFields as we create them
                break;
            }
            case ADeleteAllRows: {
                // All four lists and the counter reset together; leaving any of them behind would
                // shift the row indexes that the build actions use.
                myRowList.removeAllViews();
                myInputFields.clear();
                myLegoList.clear();
                myRowCount = 0;
                myExiftoolOptions.setText("");
                break;
            }
            case ABuildCopyTagToTag: {
                // Row 2 is the source tag and row 3 the destination, following the order of
                // LCopyTagToTag's sub-nodes.
                String source = myInputFields.get(2).getText().toString();
                String dest = myInputFields.get(3).getText().toString();
                // An empty field is written as ????? so the unfinished part of the command stays
                // visible.
                if (source.isEmpty()) source = "?????";
                if (dest.isEmpty())  dest = "?????";
                // For source EXIF:DateTimeOriginal and destination XMP:CreateDate this gives the
                // prefix plus -XMP:CreateDate<EXIF:DateTimeOriginal.
                myExiftoolOptions.setText(myDefaultExiftoolOptions + "-" + dest + "<" + source);
                break;
            }
            case ABuildCopyReference: {
                // Row 2 is the space-separated tag list from the multi-tag picker and row 3 the
                // reference file.
                String tagname = myInputFields.get(2).getText().toString();
                String filename = myInputFields.get(3).getText().toString();
                if (tagname.isEmpty()) tagname = "?????";
                if (filename.isEmpty())  filename = "?????";
                String commandToSet = myDefaultExiftoolOptions + "-tagsFromFile " + filename + " ";
                // String.split drops trailing empty strings, so the picker's trailing space adds
                // no extra option: EXIF:Make EXIF:Model with a trailing space becomes -EXIF:Make
                // -EXIF:Model.
                for (String tag : tagname.split(" ")) {
                    commandToSet = commandToSet + "-" + tag + " ";
                }
                myExiftoolOptions.setText(commandToSet);
                break;
            }
            case ABuildCopyAllReference: {
                // Under this command the reference file is in row 2, because no tag row comes
                // before it.
                String filename = myInputFields.get(2).getText().toString();
                if (filename.isEmpty())  filename = "?????";
                String commandToSet = myDefaultExiftoolOptions + "-tagsFromFile " + filename + " -all:all";
                myExiftoolOptions.setText(commandToSet);
                break;
            }
            case ABuildDeleteMetadata: {
                // Needs no field input, so the command is complete as soon as it is picked.
                myExiftoolOptions.setText(myDefaultExiftoolOptions + "-all=");
                break;
            }
            case ABuildValidate: {
                myExiftoolOptions.setText(myDefaultExiftoolOptions + "-validate -warning -error");
                break;
            }
            case ABuildRepair: {
                // Runs the whole set of options as one fixed string and reads no fields.
                myExiftoolOptions.setText(myDefaultExiftoolOptions + "-all= -tagsfromfile @ -all:all -unsafe -icc_profile -thumbnailimage -F");
                break;
            }
            case ABuildOther: {
                // Sets only the shared prefix so the user can type the remaining options in the
                // command field.
                myExiftoolOptions.setText(myDefaultExiftoolOptions);
                break;
            }

            /*************** Choose source or target tag(s) ***************/
            case ASelectOneTag: {
                // Presents Popup menu to select a single tag

                final EditText editView = srcView;

                // Anchored to the touched field so the menu opens next to the row being filled.
                PopupMenu popupMenu = new PopupMenu(myActivity, editView);
                Menu menu = popupMenu.getMenu();

                // Set up the options
                for (int xx = 0; xx < myMetadataArray.size(); xx++) {
                    // Entries with an empty first tag are skipped, but each item id stays the
                    // index into myMetadataArray, so ids can have gaps.
                    String exiftag = myMetadataArray.get(xx).getFirstExifTag();
                    if (!exiftag.isEmpty()) {
                        menu.add(Menu.NONE, xx, Menu.NONE, exiftag);
                    }
                }

                //registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item id maps straight back to the metadata record, even when empty
                        // entries were skipped.
                        MetadataRecord metaRecord = myMetadataArray.get(item.getItemId());
                        String exiftag = metaRecord.getFirstExifTag();
                        editView.setText(exiftag);
                        buildCommand();
                        return true;
                    }
                });
                popupMenu.show();
                break;  // ASelectOneTag
            }

            /*************** Choose source or target tag(s) ***************/
            case ASelectManyTags:  {
                // Present MultiSpinner dialog to select one or more tags
                final EditText editView = srcView;
                // theTags holds only the non-empty tags, and the picker's checked array is read by
                // position against it.
                final ArrayList < String > theTags = new ArrayList<>();
                for (int xx = 0; xx < myMetadataArray.size(); xx++) {
                    String exiftag = myMetadataArray.get(xx).getFirstExifTag();
                    if (!exiftag.isEmpty()) {
                        theTags.add(exiftag);
                    }
                }

                MultiSpinner dropDown = new MultiSpinner("", myActivity);
                dropDown.setItems(theTags, "", new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] checkedItems) {     // User clicked Done button
                        String tags = "";
                        // Builds a space-separated list with a trailing space, for example
                        // EXIF:Make plus a space, which ABuildCopyReference splits back into tags.
                        for (int i=0; i<checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                tags = tags + theTags.get(i) + " ";
                            }
                        }
                        // Replaces the field's text with the new selection and rebuilds the
                        // command right away.
                        editView.setText(tags);
                        buildCommand();
                    }
                });

                // Align MultiSpinner dialog to editView and show it
                int[] location = Utils.getScreenLocation(editView);
                // The decor view padding is subtracted because the field's screen position
                // includes the dialog window's padding.
                int heightOffset = myDialog.getWindow().getDecorView().getPaddingTop();
                int widthOffset = myDialog.getWindow().getDecorView().getPaddingLeft();
                // Despite their names these are the x and y of the point below the field; for
                // screen position (40, 300), field height 60, top padding 20 and left padding 10,
                // the picker opens at (30, 340).
                int width = location[0] - widthOffset;
                int height = location[1] + editView.getHeight() - heightOffset;

                dropDown.performClick(width, height);
                break;  // ASelectManyTags
            }

            /*************** Choose source file ***************/
            case ASelectFile: {
                // Captured as final so the chooser callback can write the result into the field
                // that was touched.
                final EditText editView = srcView;
                SimpleFileDialog FileOpenDialog = new SimpleFileDialog(myActivity, "FileOpen",
                        new SimpleFileDialog.SimpleFileDialogListener()
                        {
                            @Override
                            public void onChosenFile(String chosenFile) {
                                // The code in this function will be executed when the dialog OK button is pushed
                                if (editView != null) {
                                    // Rebuilds the command with the chosen file before saving its
                                    // folder.
                                    editView.setText(chosenFile);
                                    buildCommand();
                                    // The parent folder is saved under advancedfolder so the next
                                    // chooser opens where the last file was picked.
                                    File destination = new File(chosenFile);
                                    myPrefsEditor.putString("advancedfolder", destination.getParent());
                                    // commit writes synchronously, so the folder is stored before
                                    // the callback returns.
                                    myPrefsEditor.commit();
                                }
                            }
                        }
                );
                FileOpenDialog.setTitleId(R.string.hk_choose);
                FileOpenDialog.setFontSize(14);
                // Falls back to Const.DEFAULT_LOC when no folder has been saved yet.
                String folder = myPrefs.getString("advancedfolder", Const.DEFAULT_LOC);
                FileOpenDialog.chooseFile(folder);
                break;  // ASelectFile
            }
        }   // switch
    }  // performAction

    /* Build and show a popup menu for the first text field */
    private void showMenu() {
        // Menu item ids are positions in this list, which the click handler uses to pick the node
        // to show.
        final ArrayList<Lego> legoList = new ArrayList<>(Arrays.asList(
                LCopyTagToTag,
                LCopyFromRef,
                LCopyAllFromRef,
                LDeleteMetadata,
                LValidate,
                LRepair,
                LOther
        ));

        // Set before any command is shown, so the files row of the chosen command shows the
        // current count.
        LFiles.value = "" + myFileCount;

        // Show command options as a popup menu
        PopupMenu popupMenu = new PopupMenu(myActivity, myInputFields.get(0));
        Menu menu = popupMenu.getMenu();

        // Set up the options
        for (int xx = 0; xx < legoList.size(); xx++) {
            // Each item is labeled with the node's value, the text that then appears in the
            // command row.
            menu.add(Menu.NONE, xx, Menu.NONE, legoList.get(xx).value);
        }

        //registering popup with OnMenuItemClickListener
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Clears the old rows first, then shows the chosen command and its rows and builds
                // the first version of its command.
                performAction(Action.ADeleteAllRows);
                showLego(legoList.get(item.getItemId()));
                buildCommand();
                return true;
            }
        });
        popupMenu.show();
    }

    /* Return dialog handle */
    public Dialog getDialog() {
        // Callers show the dialog through this handle; prepareAdvancedDialog fills it first.
        return myDialog;
    }

    //**************************************************************************************************
    // RunExifToolTask
    //**************************************************************************************************

    public class RunExifToolTask extends AsyncTask<Integer, String, Boolean> {

        // Members of task to display Progress Dialog
        private ProgressDialog  waitDialog = null;
        /**
         * Acquired in onPreExecute and released in onPostExecute, so the CPU keeps running while
         * exiftool works on many files.
         */
        private PowerManager.WakeLock wakeLock = null;

        /**
         * Both strings are written only in the task's callbacks; myResult collects the header and
         * every file's output.
         */
        String myCommand = "";
        String myResult = "";

        /* This method is called when the task object is loaded, and initializes the Progress Dialog. */
        @Override
        protected void onPreExecute() {

            // Indeterminate and not cancelable, so the user waits until onPostExecute closes it.
            if (waitDialog == null)
                waitDialog = ProgressDialog.show(myActivity, "", myActivity.getString(R.string.wait), true, false);

            PowerManager powerManager = (PowerManager) myActivity.getSystemService(Activity.POWER_SERVICE);
            // A partial lock keeps the CPU awake while letting the screen turn off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AdvancedDialog:1");
            wakeLock.acquire();
            // Read here on the UI thread, because the background method must not touch views;
            // edits made after this point do not affect the run.
            myCommand = myExiftoolOptions.getText().toString();
            // Opens the report with the command and the file count, for example exiftool -a ...
            // -validate -warning -error <3 file(s)>.
            myResult = "exiftool " + myCommand + " <" + myFileCount + " file(s)>\n";
        }

        /* Show the current item in the progress dialog. */
        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the name of the file being processed in place of the wait text.
            if (waitDialog != null) {
                waitDialog.setMessage(values[0]);
            }
        }

        /* Run exiftool once per selected file, or once without files if none are selected. */
        @Override
        protected Boolean doInBackground(Integer... integers) {
            // With no images exiftool runs once on an empty file list, so commands that need no
            // files still produce output.
            if (myFileCount == 0) {
                String result = Exiftool.executeCommand(myCommand, new ArrayList<File>());
                myResult = myResult + "\n" + result;
            } else {
                for (Uri uri : myImageUris) {
                    try {
                        ArrayList<File> onefile = new ArrayList<>();
                        // Each image is passed as its own one-element list, so one file failing
                        // does not stop the others.
                        String path = Utils.getRealPath(uri);
                        File Ptr = new File(path);
                        String thisFileName = Ptr.getName();
                        onefile.add(Ptr);
                        // Posts the file name to onProgressUpdate on the UI thread before exiftool
                        // runs on it.
                        publishProgress(thisFileName);      // call onProgressUpdate
                        // Each file's output starts with its full path on its own line, so the
                        // report shows which output belongs to which file.
                        String result = "\n" + path + "\n" + Exiftool.executeCommand(myCommand, onefile);
                        myResult = myResult + result;
                    } catch (Exception e) {
                        // A failing file is logged with its URI and left out of the report; the
                        // loop goes on to the next image.
                        Utils.logE(TAG, "RunExifTool: " + uri.toString(), e);
                    }
                }
            }
            // The outcome is never false; the result text carries what happened.
            return true;
        }

        /* Restore state when task finishes. */
        @Override
        protected void onPostExecute(Boolean result_) {
            // Closes the wait dialog and clears the reference, so a repeated callback on this task
            // does nothing more to it.
            if (waitDialog != null) {
                waitDialog.cancel();
                waitDialog = null;
            }
            // Balances the acquire in onPreExecute; the report is shown only after the lock is
            // released.
            wakeLock.release();

            // Show results in Info Dialog
            ((LormeRix) myActivity).showInfoDialog(myResult);
        }
    }  // class RunExifToolTask
}  // public class AdvancedDialog
