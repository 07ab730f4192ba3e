/*
 * Binds each MetadataRecord in a MetadataList to an editable row of two text fields and a
 * checkbox, and copies every edit straight back into the bound record through text and check
 * listeners. Row 0 is a disabled header that shows the two column titles. In file and hierarchy
 * modes the fields cannot be typed into. A tap opens a file chooser or a key-picker dialog, and
 * its result is written into the fields, so it reaches the record through the same watchers. A
 * long press offers a delete that blanks the row, and dismissDialog closes whichever dialogs are
 * still open.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.MetadataList;
import net.sourceforge.lormerix.MetadataRecord;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.SimpleFileDialog;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataArrayAdapter extends ArrayAdapter<MetadataRecord>
    implements View.OnKeyListener {

  private final String TAG = this.getClass().getName();
  protected final MetadataList myMetadataArray;
  private final Context myContext;
  private SimpleFileDialog myFileOpenDialog;
  private AlertDialog myHKeyAlertDialog;
  private SharedPreferences myPrefs;
  private SharedPreferences.Editor myPrefsEditor;
  /**
   * Defaults kept by the short constructor: the screen and tags titles for the header row, plain
   * text input and an empty folder key.
   */
  private int myCol1Title = R.string.sm_screen;
  private int myCol2Title = R.string.sm_tags;
  private int myInputType = TYPE_TEXT;
  private String myFolderKey = "";

  public static final int TYPE_TEXT = 0;
  public static final int TYPE_FILE = 1;
  public static final int TYPE_HIER = 2;

  /**
   * The short form leaves myPrefs and myPrefsEditor null, which is harmless here because only the
   * file and hierarchy handlers read them and this form always uses TYPE_TEXT.
   */
  public MetadataArrayAdapter(Context aContext, MetadataList aResultArray) {
    super(aContext, R.layout.metadata_row, aResultArray);
    myContext = aContext;
    myMetadataArray = aResultArray;
  }

  /**
   * col1Title and col2Title are string resource ids for the header row, aType is one of the TYPE_
   * constants, and folder is the preference key under which the last chosen folder is stored.
   */
  public MetadataArrayAdapter(Context aContext, MetadataList aResultArray, int col1Title,
                              int col2Title, int aType, String folder) {
    super(aContext, R.layout.metadata_row, aResultArray);
    myContext = aContext;
    myMetadataArray = aResultArray;
    myCol1Title = col1Title;
    myCol2Title = col2Title;
    myInputType = aType;
    myFolderKey = folder;
    myPrefs = Utils.getDefaultSharedPreferences(myContext);
    myPrefsEditor = myPrefs.edit();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    try {
      final MetadataRecord aRecord = myMetadataArray.get(position);
      if (aRecord == null) {
        return null;
      }

      final ViewHolder aHolder;
      View row = convertView;
      // Listeners are wired only when a row is first inflated; they read aHolder.mRecord when an
      // event fires, so a recycled row needs only its holder's record swapped in order to act on
      // the new position.
      if (row == null) {
        LayoutInflater inflater = ((Activity)myContext).getLayoutInflater();
        row = inflater.inflate(R.layout.metadata_row, parent, false);
        aHolder = new ViewHolder();
        aHolder.mRecord = aRecord;
        aHolder.mTag =            (EditText) row.findViewById(R.id.md_tag);
        aHolder.mPrompt =         (EditText) row.findViewById(R.id.md_prompt);
        aHolder.mSelector =       (CheckBox) row.findViewById(R.id.md_selector);

        row.setTag(aHolder);

        // The watchers copy the whole field text into the current record after every change,
        // including text set by the dialogs and by the binding code below.
        aHolder.mPrompt.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
          @Override
          public void afterTextChanged(Editable s) {
            aHolder.mRecord.setName(aHolder.mPrompt.getText().toString());
          }
        });
        aHolder.mTag.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
          @Override
          public void afterTextChanged(Editable s) {
            aHolder.mRecord.setExifTagList(aHolder.mTag.getText().toString());
          }
        });

        // The adapter's onKey swallows D-pad up and down in both fields.
        aHolder.mPrompt.setOnKeyListener(this);
        aHolder.mTag.setOnKeyListener(this);
        // setup a listener on the selector
        aHolder.mSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            aHolder.mRecord.setVisible(isChecked);
          }
        });

        // Removing focusability stops typing, so in these modes input arrives only through the
        // chooser dialogs or the delete menu.
        if (myInputType ==  TYPE_FILE || myInputType == TYPE_HIER) {
          aHolder.mPrompt.setFocusable(false);
          aHolder.mTag.setFocusable(false);
          View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (myInputType ==  TYPE_FILE) {
                addFileEntry(myContext, aHolder);
              }
              if (myInputType == TYPE_HIER) {
                addHKeyEntry(myContext, aHolder);
              }
            }
          };
          aHolder.mPrompt.setOnClickListener(clickListener);
          aHolder.mTag.setOnClickListener(clickListener);

          // A long press shows a one-item popup whose only action blanks the row through
          // deleteEntry.
          View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              PopupMenu popup = new PopupMenu(myContext, v);
              popup.getMenu().add(myContext.getString(R.string.delete_title));
              popup
                  .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                      deleteEntry(aHolder);
                      return true;
                    }
                  });
              popup.show();
              return true;
            }
          };
          aHolder.mPrompt.setOnLongClickListener(longClickListener);
          aHolder.mTag.setOnLongClickListener(longClickListener);
        }
      } else {
        aHolder = (ViewHolder) row.getTag();
        aHolder.mRecord = aRecord;
      }

      // Position 0 is the header: it shows the column titles, and all three controls are disabled.
      if (position == 0) {
        aHolder.mTag.setText(myContext.getString(myCol2Title));
        aHolder.mTag.setEnabled(false);
        aHolder.mPrompt.setText(myContext.getString(myCol1Title));
        aHolder.mPrompt.setEnabled(false);
        aHolder.mSelector.setChecked(false);
        aHolder.mSelector.setEnabled(false);
      } else {
        String taglist = aRecord.getExifTagList();
        aHolder.mTag.setText(taglist);
        // The tag field stays editable only while it is empty, e.g. "" leaves it enabled, while
        // any existing tag list locks it.
        aHolder.mTag.setEnabled(taglist.isEmpty());
        aHolder.mPrompt.setText(aRecord.getName());
        aHolder.mPrompt.setEnabled(true);
        aHolder.mSelector.setChecked(aHolder.mRecord.isVisible());
        aHolder.mSelector.setEnabled(true);
      }

      View handle = row.findViewById(R.id.grabber);
      handle.requestFocus(); // Grab the focus

      return row;
    } catch (Exception e) {
      Utils.logE(TAG, "position " + position, e);
    }
    return null;
  }


  /**
   * Opens a chooser for .txt and .csv files, starting in the folder saved under myFolderKey or
   * Const.DEFAULT_LOC. On a choice, the tag field receives the absolute path and the prompt the
   * file name, the row is checked, and the file's parent folder is committed to preferences for
   * the next chooser.
   */
  private void addFileEntry(Context context, final ViewHolder vh ) {
    myFileOpenDialog =  new SimpleFileDialog(context, "FileOpen",
        new SimpleFileDialog.SimpleFileDialogListener()
        {
          @Override
          public void onChosenFile(String chosenFile)
          {
            File file = new File(chosenFile);
            // The code in this function will be executed when the dialog OK button is pushed
            vh.mTag.setText(file.getAbsolutePath());
            vh.mPrompt.setText(file.getName());
            vh.mSelector.setChecked(true);
            myPrefsEditor.putString(myFolderKey, file.getParent());
            myPrefsEditor.commit();
          }
        });

    myFileOpenDialog.setTitleId(R.string.hk_choose);
    myFileOpenDialog.setFontSize(14);

    // Lower-case and upper-case extensions are added as separate entries.
    ArrayList<String> ext = new ArrayList<>();
    ext.add(".txt");
    ext.add(".TXT");
    ext.add(".csv");
    ext.add(".CSV");
    myFileOpenDialog.setFileExtensions(ext);
    String folder = myPrefs.getString(myFolderKey, Const.DEFAULT_LOC);
    myFileOpenDialog.chooseFile(folder);
  }

  /**
   * Fills both spinners with the same list: a blank entry followed by the first EXIF tag of each
   * record loaded from the "Metadata" preference. On OK, the chosen keys are written into the row.
   */
  private void addHKeyEntry(Context context, final ViewHolder vh ) {

    LayoutInflater li = LayoutInflater.from(context);
    LinearLayout layout = (LinearLayout) li.inflate(R.layout.hierkeyselector, null);

    MetadataList results = new MetadataList();
    results.load(myPrefs, "Metadata", myContext);
    ArrayList<String> items = new ArrayList<>();
    // The leading blank entry lets the user pick nothing; OK with a blank key leaves the row
    // untouched.
    items.add("");
    for (int i=0;i<results.size();i++) {
      MetadataRecord r = results.get(i);
      String name = r.getFirstExifTag();
      items.add(name);
    }

    final Spinner hkeySpinner = (Spinner) layout.findViewById(R.id.hkeyspinner);
    hkeySpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinneritem, items));

    final Spinner flattenedKeySpinner = (Spinner) layout.findViewById(R.id.flatspinner);
    flattenedKeySpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinneritem, items));

    AlertDialog.Builder hKeyBuilder = new AlertDialog.Builder(myContext);
    hKeyBuilder.setTitle(R.string.hk_hierkey);
    hKeyBuilder.setView(layout);

    hKeyBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Null selections become "", and a flattened key equal to the main key is blanked. For
        // example, picking "Keywords" in both spinners sets the prompt to "Keywords" and the tag
        // to "".
        String hkey = (String) hkeySpinner.getSelectedItem();
        String flat = (String) flattenedKeySpinner.getSelectedItem();
        if (hkey == null) {
          hkey = "";
        }
        if (flat == null) {
          flat = "";
        }
        if (hkey.equals(flat)) {
          flat = ""; // default is hkey so blank out the same option
        }
        if (!hkey.isEmpty()) {
          vh.mPrompt.setText(hkey);
          vh.mTag.setText(flat);
          vh.mSelector.setChecked(true);
        }
        dialog.dismiss();
      }});
    hKeyBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    myHKeyAlertDialog = hKeyBuilder.create();
    myHKeyAlertDialog.show();

  }

  /**
   * The row is blanked and unchecked, and through the listeners its record gets an empty name, an
   * empty tag list and visible=false; the record itself stays in the list.
   */
  private void deleteEntry(final ViewHolder vh ) {
      vh.mPrompt.setText("");
      vh.mTag.setText("");
      vh.mSelector.setChecked(false);
  }

  /**
   * Each dismissal is attempted separately and its exceptions are ignored, so a failure in one
   * does not prevent the other.
   */
  public void dismissDialog() {
      try {
          if (myFileOpenDialog != null) {
              myFileOpenDialog.dismissDialogs();
          }
      } catch (Exception e) {
      }
      try {
          if (myHKeyAlertDialog != null ) {
              myHKeyAlertDialog.dismiss();
          }
      } catch (Exception e) {
      }
  }

  /**
   * Holds the row's views and the record it is currently bound to; getView reassigns mRecord on
   * every bind.
   */
  private class ViewHolder {
    protected MetadataRecord mRecord;
    protected EditText mTag;
    protected EditText mPrompt;
    protected CheckBox mSelector;
  }

  /*
  Consumes D-pad up and down key events; all other keys are passed on.
  */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
      return (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
    }
}
