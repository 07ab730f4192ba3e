/*
 * Shows a one-field text editor as a DialogFragment and reports the outcome to the hosting
 * activity. newInstance copies into the fragment arguments the prompt and field views' text, pixel
 * sizes and input type, plus colors, three ids and a type. onCreateDialog rebuilds matching views
 * from those arguments. Each button, and cancelling, calls SimpleEditDialogListener.onEditComplete
 * with the ids and either the typed text or null. The host activity must implement that listener,
 * since it is cast without a check.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import net.sourceforge.lormerix.R;

public class SimpleEditDialog extends DialogFragment {

    private String myFieldText;
    private String myPromptText;
    private int myPromptSize;
    private int myFieldSize;
    private int myFieldType;
    private int myTextColor;
    private int myBackColor;
    /**
     * Opaque values from the caller, never read here. They are only returned unchanged through
     * onEditComplete so the caller can tell which edit finished.
     */
    private int myId1;
    private int myId2;
    private int myId3;
    private int myType;
    /**
     * Created in onCreateDialog. onSaveInstanceState and the OK handler both read it, so they rely
     * on the dialog having been built.
     */
    private EditText myInputField;
    private AlertDialog myAlert;

    /**
     * Pack up the title and text into a bundle, so we can recreate
     * on orientation changes, etc.
     */
    static public SimpleEditDialog newInstance(TextView prompt, EditText field, int textColor, int backColor, int id1, int id2, int id3, int type) {
        Bundle bundle = new Bundle();
        bundle.putString("prompt", prompt.getText().toString());
        bundle.putInt("promptsize", (int) prompt.getTextSize());	// getTextSize() returns px
        bundle.putString("field", field.getText().toString());
        bundle.putInt("fieldsize", (int) field.getTextSize());		// getTextSize() returns px
        bundle.putInt("fieldtype", field.getInputType());
        bundle.putInt("textcolor", textColor);
        bundle.putInt("backcolor", backColor);
        bundle.putInt("id1", id1);
        bundle.putInt("id2", id2);
        bundle.putInt("id3", id3);
        bundle.putInt("type", type);
        SimpleEditDialog frag = new SimpleEditDialog();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle frozenState) {
        myPromptText = getArguments().getString("prompt");
        myPromptSize = getArguments().getInt("promptsize");
        // A saved state holds the text as last edited, so after recreation, such as on rotation,
        // it takes precedence over the original field text.
        if (frozenState == null) {
            myFieldText = getArguments().getString("field");
        } else {
            myFieldText = frozenState.getString("field");
        }
        myFieldSize = getArguments().getInt("fieldsize");
        myFieldType = getArguments().getInt("fieldtype");
        myTextColor = getArguments().getInt("textcolor");
        myBackColor = getArguments().getInt("backcolor");
        myId1 = getArguments().getInt("id1");
        myId2 = getArguments().getInt("id2");
        myId3 = getArguments().getInt("id3");
        myType = getArguments().getInt("type");

        // TitleView 
        TextView titleView = new TextView(getActivity());
        titleView.setText(myPromptText);
        // Sizes were stored in pixels, so applying them with COMPLEX_UNIT_PX reproduces the source
        // views' sizes whatever the screen density.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, myPromptSize);
        titleView.setTextColor(myTextColor);
        titleView.setBackgroundColor(Color.TRANSPARENT);

        // EditText
        myInputField = new EditText(getActivity());
        myInputField.setInputType(myFieldType);
        myInputField.setSingleLine(false);
        myInputField.setText(myFieldText);
        myInputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, myFieldSize);
        myInputField.setBackgroundColor(Color.TRANSPARENT);
        myInputField.setTextColor(myTextColor);
        // Places the cursor after the existing text so typing appends to it.
        myInputField.setSelection(myInputField.getText().length());

        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleView);
        builder.setView(myInputField);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                String text = myInputField.getText().toString();
                SimpleEditDialogListener activity = (SimpleEditDialogListener) getActivity();
                // OK with an emptied field reports an empty string, never null, so the caller can
                // tell it apart from a cancel.
                activity.onEditComplete(myId1, myId2, myId3, myType, text);
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                SimpleEditDialogListener activity = (SimpleEditDialogListener) getActivity();
                activity.onEditComplete(myId1, myId2, myId3, myType, null);
                dialogInterface.dismiss();
            }
        });

        myAlert = builder.create();
        // show() comes before getButton because the buttons do not exist until the dialog is
        // created; styling them earlier would find null.
        myAlert.show();
        myAlert.getButton(Dialog.BUTTON_POSITIVE).setTextColor(myTextColor);
        myAlert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(myTextColor);
        myAlert.getWindow().setBackgroundDrawable(new ColorDrawable(myBackColor));
        // Zero dim leaves the screen behind the dialog at full brightness.
        myAlert.getWindow().setDimAmount(0.0f);				

		// In landscape, place the alert at the top, shifted right,
		// so the keyboard doesn't cover the dialog
        Point display = Utils.getDisplaySize(getActivity());
        if (display.x >= display.y) {
            WindowManager.LayoutParams wmlp = myAlert.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            // For example, on a 1920x1080 screen the dialog sits at the top with its left edge at
            // min(960, 540) = 540 px.
            wmlp.x = Math.min(display.x/2,display.y/2);
            wmlp.y = 0;
            wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            myAlert.getWindow().setAttributes(wmlp);
        }
        
        Utils.showKeyboard(myAlert);
       
        return myAlert;
    }

    // Keep the edited text when the dialog is recreated
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("field", myInputField.getText().toString());
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        SimpleEditDialogListener activity = (SimpleEditDialogListener) getActivity();
        // Back presses and outside taps arrive here and report null, like the cancel button, so a
        // null data argument always means no edit was accepted.
        activity.onEditComplete(myId1, myId2, myId3, myType, null);
    }

    public void edit(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        // Shows the dialog through the activity's fragment manager with an empty tag.
        show(fm, "");
    }

    public interface SimpleEditDialogListener {

        void onEditComplete(int mId1, int mId2, int mId3, int mType, String data);
    }
}
