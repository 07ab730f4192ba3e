/*
 * Builds, refreshes and handles one Android dialog per instance for the LormeRix activity, keyed
 * by an id that is either one of the numeric constants below or a menu resource id (about, delete,
 * rename, create_file, create_folder). showDialog asks the owner to show the id, createDialog
 * builds dialogObj, prepareDialog refreshes its contents, and onClick turns button presses into
 * calls on owner.panels or on the owner's engine controls. The message for alert, file-exist and
 * info dialogs lives in one static field shared by all instances and is saved and restored through
 * a Bundle. Progress state (task id, speed sample count and speed sum) belongs to each instance
 * and is reset by cancelDialog. The inner DatePickerButton turns a button into a date field backed
 * by a date picker.
 */
package net.sourceforge.lormerix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.sourceforge.lormerix.adapters.Engine;
import net.sourceforge.lormerix.utils.Utils;

public class Dialogs implements DialogInterface.OnClickListener {

  private final static String TAG = "Dialogs";

  // Dialogs
  public final static int ADVANCED_DIALOG = 1;
  public final static int ALERT_DIALOG = 2;
  public final static int CONFIRM_DIALOG = 3;
  public final static int FILE_EXIST_DIALOG = 4;
  public final static int INFO_DIALOG = 5;
  public final static int INPUT_DIALOG = 6;
  public final static int PROGRESS_DIALOG = 7;
  public final static int unused_DIALOG = 8;
  public final static int SELECT_DIALOG = 9;
  public final static int UPDATE_DIALOG = 10;
  /**
   * Equals the highest constant above, UPDATE_DIALOG.
   */
  public final static int numDialogTypes = 10;

  /**
   * Shared by every instance: written by setMessageToBeShown and restore, read by prepareDialog
   * for the alert, file-exist and info dialogs, and saved by store under the key "DIALOG".
   */
  private static String toShowInAlertDialog = null;
  /**
   * Static holder only; this class just sets and returns it.
   */
  private static SearchDialog mySearchDialog = null;

  /**
   * Id of the background task behind a progress dialog, 0 when none; it is passed to the owner's
   * stopEngine or addBgNotifId.
   */
  private long taskId = 0;
  /**
   * Number of positive speed samples added into progressAcSpeed; setProgress divides the sum by it
   * to get the average speed.
   */
  private int progressCounter = 0;
  private long progressAcSpeed = 0;

  private final int dialogId;
  private Dialog dialogObj;
  private final LormeRix owner;
  /**
   * Created only by createDialog for ADVANCED_DIALOG, so prepareDialog relies on createDialog
   * having run first for that id.
   */
  private AdvancedDialog myAdvancedDialog;
  private UpdateCacheDialog myUpdateCacheDialog;

  Dialogs(LormeRix owner, int dialog_id) {
    this.owner = owner;
    this.dialogObj = null;
    dialogId = dialog_id;
  }

  public final int getId() {
    return dialogId;
  }

  public final long getTaskId() {
    return taskId;
  }

  public final void setTaskId(long id) {
    taskId = id;
  }

  public final Dialog getDialog() {
    return dialogObj;
  }

  /**
   * Does nothing while the dialog is already on screen, so repeated calls do not stack copies.
   */
  public final void showDialog() {
    if (dialogObj == null || !dialogObj.isShowing()) {
      owner.showDialog(dialogId);
      switch (dialogId) {
      case ADVANCED_DIALOG:
      case UPDATE_DIALOG:
        // Stretches these two dialogs to full screen. This dereferences dialogObj, so
        // owner.showDialog must already have led to createDialog setting it.
        dialogObj.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        break;
      }
    }
  }

  public final void cancelDialog() {
    if (dialogObj != null && dialogObj.isShowing()) {
      dialogObj.cancel();
    }
    // The progress averages and task id are cleared even when no dialog was showing, so the next
    // progress run starts from zero.
    progressCounter = 0;
    progressAcSpeed = 0;
    taskId = 0;
  }

  /**
   * O N _ C R E A T E _ D I A L O G
   */
  protected final Dialog createDialog(final int id) {
    try {
      // The language is applied before any string resource is resolved, so titles and button
      // labels use the chosen language.
      Utils.changeLanguage(owner);
      switch (id) {
      case SELECT_DIALOG: {
        LayoutInflater li = LayoutInflater.from(owner);
        View selectView = li.inflate(R.layout.select, null);
        // A blank title is set here so the dialog already has a title that prepareDialog replaces
        // with the select and filter title.
        dialogObj = new AlertDialog.Builder(owner).setView(selectView).setTitle(" ")
            .setPositiveButton(R.string.dialog_ok, this).setNegativeButton(R.string.dialog_cancel, this).create();
        break;
      }
      case UPDATE_DIALOG:
        myUpdateCacheDialog = new UpdateCacheDialog(owner);
        dialogObj = myUpdateCacheDialog.getDialog();
        break;
      // The about box uses the same text-view layout as the info dialog; prepareDialog fills in
      // the HTML text.
      case R.id.about:
      case INFO_DIALOG: {
        AlertDialog.Builder infoBuilder = new AlertDialog.Builder(owner);
        infoBuilder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info).setPositiveButton(R.string.dialog_ok, this);
        LayoutInflater li = LayoutInflater.from(owner);
        View infoView = li.inflate(R.layout.textvw, null);
        // Without a view, an empty message is set so that prepareDialog can later put the text in
        // with setMessage.
        if (infoView != null) {
          infoBuilder.setView(infoView);
        } else {
          infoBuilder.setMessage("");
        }
        dialogObj = infoBuilder.create();
        break;
      }
      // The confirm dialog and the delete dialog share one builder; the empty message is filled in
      // by prepareDialog.
      case CONFIRM_DIALOG: // if cancel is pressed nothing will happen
      case R.id.delete:
        dialogObj = new AlertDialog.Builder(owner).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm)
            .setMessage("").setPositiveButton(R.string.dialog_ok, this).setNegativeButton(R.string.dialog_cancel, this).create();
        break;
      case FILE_EXIST_DIALOG:
        // The three buttons map in onClick to the replace-all, skip-all and cancel resolutions
        // passed to the owner.
        dialogObj = new AlertDialog.Builder(owner).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
            .setMessage(R.string.error).setPositiveButton(R.string.dialog_replace_all, this)
            .setNeutralButton(R.string.dialog_skip_all, this).setNegativeButton(R.string.dialog_cancel, this).create();
        break;
      case ALERT_DIALOG:
        dialogObj = new AlertDialog.Builder(owner).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert).setMessage("")
            .setPositiveButton(R.string.dialog_ok, this).create();
        break;
      // The three file operations share the input layout; prepareDialog sets the title, prompt and
      // starting text for each.
      case R.id.rename:
      case R.id.create_file:
      case R.id.create_folder: {
        LayoutInflater li = LayoutInflater.from(owner);
        View inputView = li.inflate(R.layout.input, null);
        dialogObj = new AlertDialog.Builder(owner).setView(inputView).setTitle(" ").setPositiveButton(R.string.dialog_ok, this)
            .setNegativeButton(R.string.dialog_cancel, this).create();
        break;
      }
      // Same layout as above, but neither prepareDialog nor onClick acts on this id, so its OK
      // button only closes the dialog.
      case INPUT_DIALOG: {
        LayoutInflater li = LayoutInflater.from(owner);
        View inputView = li.inflate(R.layout.input, null);
        dialogObj = new AlertDialog.Builder(owner).setView(inputView).setTitle(" ").setPositiveButton(R.string.dialog_ok, this)
            .setNegativeButton(R.string.dialog_cancel, this).create();
        break;
      }
      case PROGRESS_DIALOG: {
        LayoutInflater li = LayoutInflater.from(owner);
        View input_view = li.inflate(R.layout.progress, null);
        // Not cancelable, so it cannot be dismissed without a button: Close hands the task over to
        // a background notification and Cancel stops the engine.
        dialogObj = new AlertDialog.Builder(owner).setView(input_view).setTitle(R.string.progress)
            .setPositiveButton(R.string.dialog_close, this).setNegativeButton(R.string.dialog_cancel, this).setCancelable(false)
            .create();
        break;
      }
      case ADVANCED_DIALOG:
        myAdvancedDialog = new AdvancedDialog(owner);
        dialogObj = myAdvancedDialog.getDialog();
        break;
      default:
        return null;
      }
    } catch (Exception e) {
      Utils.logE(TAG, "id=" + id, e);
      return null;
    } finally {
      if (dialogObj == null) {
        Utils.logE(TAG, "Failed. id=" + id);
      }
    }
    return dialogObj;
  } // createDialog

  /**
   * O N _ P R E P A R E _ D I A L O G
   */
  protected void prepareDialog(int id, Dialog dialog) {
    // Refreshes only the dialog this instance built; any other dialog is logged and left
    // unchanged.
    if (dialog != dialogObj) {
      Utils.logE(TAG, "Dialogs corrupted!");
      return;
    }

    Utils.changeLanguage(owner);

    TextView promptTV;
    EditText editText;
    try {
      // Looked up once for all cases; layouts without these views give null, which is why each
      // case checks before use.
      promptTV = (TextView) dialog.findViewById(R.id.prompt);
      editText = (EditText) dialog.findViewById(R.id.edit_field);

      switch (id) {
      case SELECT_DIALOG: {
        dialog.setTitle(owner.getText(R.string.dialog_select) + " / " + owner.getText(R.string.cm_filter));
        // "*" is filled in only when the field is empty, so the pattern typed last time is kept
        // between showings.
        if (editText != null && editText.getText().length() == 0) {
          editText.setText("*");
        }
        CheckBox selectRange = (CheckBox) dialog.findViewById(R.id.selectRange);
        // The range option is unchecked each time and hidden when the panels report no checked
        // range.
        selectRange.setChecked(false);
        String range = owner.panels.getCheckedRangeString();
        if (range.isEmpty()) {
          selectRange.setVisibility(View.GONE);
        } else {
          selectRange.setText(range);
          selectRange.setVisibility(View.VISIBLE);
        }
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.selectFilter);
        final RelativeLayout srl = (RelativeLayout) dialog.findViewById(R.id.selectoptions);
        final RelativeLayout frl = (RelativeLayout) dialog.findViewById(R.id.filteroptions);
        // Switches which option block is visible: the select options for the forSelect button, the
        // filter options for any other choice.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.forSelect) {
              srl.setVisibility(View.VISIBLE);
              frl.setVisibility(View.GONE);
            } else {
              srl.setVisibility(View.GONE);
              frl.setVisibility(View.VISIBLE);
            }
          }
        });
        group.setFocusableInTouchMode(true);
        group.requestFocus();

        break;
      }
      case UPDATE_DIALOG:
        myUpdateCacheDialog.prepareUpdateCacheDialog();
        break;
      case ADVANCED_DIALOG:
        myAdvancedDialog.prepareAdvancedDialog();
        break;
      case ALERT_DIALOG:
      case FILE_EXIST_DIALOG:
        // With no stored message the previous message stays on the dialog.
        if (toShowInAlertDialog != null)
          ((AlertDialog) dialog).setMessage(toShowInAlertDialog);
        break;
      case INFO_DIALOG:
        if (toShowInAlertDialog != null) {
          TextView tv = (TextView) dialog.findViewById(R.id.text_view);
          if (tv != null) { // cool text used
            SharedPreferences prefs = Utils.getDefaultSharedPreferences(owner);
            // The font size is stored as a string. A value that is not a number throws, which
            // skips to the catch below and leaves the text unset.
            int fontSize = (prefs != null) ? Integer.parseInt(prefs.getString("font_size", "12")) : 12;
            // The text counts as long if it is over 128 characters or if any single line is over
            // 31 characters.
            boolean manyLines = toShowInAlertDialog.length() > 128;
            if (!manyLines) { // check length of the lines
              String[] lines = toShowInAlertDialog.split("\n");
              for (String line : lines) {
                if (line.length() > 31) {
                  manyLines = true;
                  break;
                }
              }
            }
            // Adds 3 for long text or 6 for short text to the user's size. With a size of 12,
            // short text becomes 18 and long text 15; with a size of 8, long text gives 11, which
            // the next line raises to 12.
            fontSize += (manyLines ? 15 : 18) - 12;
            tv.setTextSize((fontSize > 12) ? fontSize : 12);
            tv.setText(toShowInAlertDialog);
          } else { // Alert dialog used as info
            ((AlertDialog) dialog).setMessage(toShowInAlertDialog);
          }
        }
        break;
      case INPUT_DIALOG:
        break;
      case R.id.create_file:
        dialog.setTitle(R.string.newf_title);
        if (promptTV != null) {
          promptTV.setText(R.string.newf_prompt);
        }
        if (editText != null) {
          // The field width is the owner's width minus a margin: 80 here and for rename, 90 for
          // the folder dialog.
          editText.setWidth(owner.getWidth() - 80);
          editText.setText("");
        }
        break;
      case R.id.create_folder:
        dialog.setTitle(R.string.mkdir_title);
        if (promptTV != null) {
          promptTV.setText(R.string.mkdir_prompt);
        }
        if (editText != null) {
          editText.setWidth(owner.getWidth() - 90);
          editText.setText("");
        }
        break;
      case R.id.delete: {
        AlertDialog ad = (AlertDialog) dialog;
        ad.setTitle(R.string.delete_title);
        String fromToSrcS = owner.panels.getActiveItemsSummary();
        // A null summary means nothing is selected, so the dialog is cancelled at once and its
        // message reports that there are no items.
        if (fromToSrcS == null) {
          fromToSrcS = owner.getString(R.string.no_items);
          dialog.cancel();
        } else {
          fromToSrcS = owner.getString(R.string.delete_q, fromToSrcS);
        }
        ad.setMessage(fromToSrcS);
        break;
      }
      case R.id.rename: {
        String title = owner.getString(R.string.rename_title);
        String prompt = owner.getString(R.string.to_rename);
        // If the prompt string is empty, the title is used as the prompt.
        if (prompt == null || prompt.length() == 0) prompt = title;
        dialog.setTitle(title);
        // The current name is filled in so the user edits it rather than typing a new name; a null
        // name becomes empty text.
        String itemName = owner.panels.getSelectedItemName(false);
        if (itemName == null) {
          itemName = "";
        }
        if (promptTV != null) {
          promptTV.setText(owner.getString(R.string.oper_item_to, prompt, itemName));
        }
        if (editText != null) {
          editText.setWidth(owner.getWidth() - 80);
          editText.setText(itemName);
        }
        break;
      }
      case R.id.about: {
        // The version name is placed into the about text, which is shown as HTML;
        // LinkMovementMethod makes its links clickable.
        String text = owner.getString(R.string.about_text, BuildConfig.VERSION_NAME);
        TextView textView = (TextView) dialog.findViewById(R.id.text_view);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(text));
        break;
      }
      case PROGRESS_DIALOG:
        // Clears any message left from the previous task; dialogObj here is the same object as
        // dialog, as checked at the top.
        TextView text = (TextView) dialogObj.findViewById(R.id.text);
        if (text != null) text.setText("");
        break;
      case unused_DIALOG:
        break;
      }
    } catch (Exception e) {
      // Any failure is only logged, so the dialog still shows with whatever was set before the
      // error.
      Utils.logE(TAG, " Prepare dialog ", e);
    }
  } // prepareDialog

  /**
   * S E T _ P R O G R E S S
   */
  public void setProgress(String mess, int initial, int shownValue, int acSpeed) {
    if (dialogObj == null)
      return;
    try {
      if (mess != null) {
        TextView text = (TextView) dialogObj.findViewById(R.id.text);
        if (text != null) {
          text.setText(mess);
        }
      }
      final ProgressBar bar = (ProgressBar) dialogObj.findViewById(R.id.progress_bar);
      final TextView percent = (TextView) dialogObj.findViewById(R.id.percent);
      if (initial >= 0) bar.setProgress(initial);
      if (shownValue >= 0) bar.setSecondaryProgress(shownValue);
      if (percent != null) {
        percent.setTextSize(14);
        percent.setText(((shownValue > 0) ? "" + shownValue : "" + initial) + "%");
      }
      final TextView speed = (TextView) dialogObj.findViewById(R.id.speed);
      if (acSpeed > 0) {
        long averageAacSpeed;
        progressCounter++;
        // progressAcSpeed keeps the running sum while the local copy is divided by the sample
        // count. Speeds of 100 and then 300 give an average of 400/2 = 200 on the second call.
        averageAacSpeed = progressAcSpeed = progressAcSpeed + acSpeed;
        averageAacSpeed /= progressCounter;
        speed.setText(Utils.getHumanSize(acSpeed) + "/" + owner.getString(R.string.second) + " (" + Utils.getHumanSize(averageAacSpeed) + "/"
            + owner.getString(R.string.second) + ")");
      } else {
        // A zero speed with non-zero progress returns early and keeps the last speed text; a
        // negative speed or zero progress clears the text and resets the average.
        if (acSpeed >= 0 && initial != 0) return;
        speed.setText("");
        progressCounter = 0;
        progressAcSpeed = 0;
      }

    } catch (Exception e) {
      Utils.logE(TAG, " Set progress ", e);
    }
  } // set progress

  public static void setSearchDialog(SearchDialog dialog) {
    mySearchDialog = dialog;
  }

  public static SearchDialog getSearchDialog() {
    return mySearchDialog;
  }

  /**
   * Sets the shared static message, so it affects every instance that shows a message.
   */
  public void setMessageToBeShown(String mess) {
    toShowInAlertDialog = mess;
  }

  /**
   * icicle must not be null; a missing key gives null, which makes prepareDialog keep the dialogs'
   * current messages.
   */
  public static void restore(Bundle icicle) {
    toShowInAlertDialog = icicle.getString("DIALOG");
  }

  public static void store(Bundle icicle) {
    icicle.putString("DIALOG", toShowInAlertDialog);
  }

  /**
   * O N _ C L I C K
   */
  public void onClick(DialogInterface dialog, int which) {
    // Handles the button presses of the dialog built by this instance, choosing the action by the
    // button and by dialogId.
    if (dialogObj == null)
      return;
    try {
      if (which == DialogInterface.BUTTON_POSITIVE) { // check id
        switch (dialogId) {
        case FILE_EXIST_DIALOG:
          owner.setResolution(Engine.RES_REPLACE_ALL); // replace all
          break;
        case PROGRESS_DIALOG:
          // Close on a progress dialog hands the running task to the owner as a background
          // notification before the id is cleared and the dialog cancelled.
          owner.addBgNotifId(taskId);
          taskId = 0;
          cancelDialog();
          break;
        case R.id.delete:
          owner.panels.deleteItems();
          break;
        case SELECT_DIALOG:
        case R.id.move:
        case R.id.rename:
        case R.id.copy:
        case R.id.create_file:
        case R.id.create_folder: {
          EditText editText = (EditText) dialogObj.findViewById(R.id.edit_field);
          if (editText != null) {
            String text = editText.getText().toString();
            // Stops without any action when Utils.str rejects the entered text.
            if (!Utils.str(text)) {
              break;
            }
            switch (dialogId) {
            case R.id.create_file:
              owner.panels.createNewFile(text);
              break;
            case R.id.create_folder:
              owner.panels.createFolder(text);
              break;
            case R.id.rename:
              owner.panels.renameItem(text);
              break;
            case SELECT_DIALOG: {
              RadioGroup group = (RadioGroup) dialogObj.findViewById(R.id.selectFilter);
              // The checked radio button decides between selecting items by the pattern and
              // filtering them by media type.
              if (group.getCheckedRadioButtonId() == R.id.forSelect) {
                CheckBox forDirs = (CheckBox) dialogObj.findViewById(R.id.forDirs);
                CheckBox forFiles = (CheckBox) dialogObj.findViewById(R.id.forFiles);
                CheckBox selectRange = (CheckBox) dialogObj.findViewById(R.id.selectRange);
                // The typed pattern is applied to directories, files and the checked range
                // according to the three checkboxes.
                owner.panels.selectItems(true, text, forDirs.isChecked(), forFiles.isChecked(), selectRange.isChecked());
              } else {
                CheckBox filterImages = (CheckBox) dialogObj.findViewById(R.id.filterimages);
                CheckBox filterVideos = (CheckBox) dialogObj.findViewById(R.id.filtervideos);
                CheckBox filterAudio = (CheckBox) dialogObj.findViewById(R.id.filteraudio);
                CheckBox filterOther = (CheckBox) dialogObj.findViewById(R.id.filterother);
                owner.panels.filterItems(filterImages.isChecked(), filterVideos.isChecked(), filterAudio.isChecked(), filterOther.isChecked());
              }
              break;
            }
            }
          }
          break;
        }
        default:
        }
      } else if (which == DialogInterface.BUTTON_NEGATIVE) {
        // Cancel on a progress dialog stops that task's engine; on the file-exist dialog it sets
        // the cancel resolution.
        if (dialogId == PROGRESS_DIALOG) {
          owner.stopEngine(taskId);
        } else if (dialogId == FILE_EXIST_DIALOG)
          owner.setResolution(Engine.RES_CANCEL); // cancel
      } else if (which == DialogInterface.BUTTON_NEUTRAL) {
        // Only the file-exist dialog has a neutral button, which means skip all.
        if (dialogId == FILE_EXIST_DIALOG)
          owner.setResolution(Engine.RES_SKIP_ALL); // skip all
      }
    } catch (Exception e) {
      Utils.logE(TAG, e.getMessage(), e);
    }
  }// ........................................................ onClick
//----------------------------------------------------------------------------------------------------

  class DatePickerButton implements View.OnClickListener {
    /**
     * Date format for the device's locale; it is used both to show the date on the button and to
     * parse it back.
     */
    DateFormat df;
    Button button;
    /**
     * Reused on each click to hold the date the picker opens on.
     */
    Calendar cal = Calendar.getInstance();

    /**
     * An empty button is set to today's date at construction, and the button's clicks are routed
     * to this object.
     */
    public DatePickerButton(Context context, Button button) {
      this.df = android.text.format.DateFormat.getDateFormat(context);
      this.button = button;
      CharSequence text = button.getText();
      if (text == null || text.length() == 0) {
        this.button.setText(df.format(cal.getTime()));
      }
      this.button.setOnClickListener(this);
    }

    public void onClick(View v) {
      Date date = null;
      try {
        // Text that does not parse is logged, and the picker then opens on the current date.
        date = df.parse(button.getText().toString());
      } catch (Exception e) {
        Utils.logE(TAG, "parse date", e);
      }
      date = (date == null) ? new Date() : date;
      cal.setTime(date);
      new DatePickerDialog(owner, new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int monthDay) {
          // The picker's month is zero-based, as GregorianCalendar expects, so it is passed
          // through unchanged.
          Calendar c = new GregorianCalendar(year, month, monthDay);
          button.setText(df.format(c.getTime()));
        }
      }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }
  }

}// ............................................................................... Dialogs
