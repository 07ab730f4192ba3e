/*
 * Supplies an action mode with two commands, keywords and edit, for one text field and its prompt.
 * Choosing either ends the mode and opens a dialog, a SimpleEditDialog for edit or a KeywordDialog
 * for keywords. The dialog gets the stored text colour, the background colour with the
 * transparency applied as alpha, both locators, the owner and the matching type constant. When the
 * mode is destroyed the field's keyboard is enabled again.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import net.sourceforge.lormerix.R;

public class MenuCallback implements ActionMode.Callback {
	
	/**
	 * The type constants tell the dialogs which kind of edit they were opened for.
	 */
	public static final int typeKeyword = 0;
	public static final int typeEdit = 1;
	
	public static final int ownerNA = 0;
	public static final int ownerMetaPanel = 1;
	public static final int ownerSearch = 2;
	

	protected final int myBackgroundColor;
	protected final int myTextColor;
	protected final float myTransparency;
	protected final int myLocator1;
	protected final int myLocator2;
	protected final int myOwner;
	protected final Activity myActivity;
	protected TextView myPrompt;
	protected final EditText myField;

	public MenuCallback(TextView prompt, EditText field, int textColor, int backcolor,
			float transparency, int locator1, int locator2, int owner, Activity activity){
		myPrompt = prompt;
		myField = field;
		myTextColor = textColor;
		myBackgroundColor = backcolor;
		myTransparency = transparency;
		// locator1 and locator2 are kept as myLocator1 and myLocator2 and passed to the dialogs
		// in that order.
		myLocator1 = locator1;
		myLocator2 = locator2;
		myOwner = owner;
		myActivity = activity;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		menu.add(0, R.id.keywords, 0, R.string.hk_keywords).setIcon(R.drawable.notificon); /* first param is the group ID, third is used for ordering */
		menu.add(0, R.id.edit, 0, R.string.sp_edit).setIcon(R.drawable.notificon);
		// Returning true lets the action mode start with the two items just added.
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.keywords || id == R.id.edit) {
			// Finishing the mode leads to onDestroyActionMode re-enabling the field's keyboard,
			// and in the keywords branch hideKeyboard then runs after that.
			mode.finish();
			if (id == R.id.edit){
				SimpleEditDialog ded = SimpleEditDialog.newInstance(myPrompt, myField, myTextColor,
						Utils.getColorWithAlpha(myBackgroundColor,myTransparency), myLocator1, myLocator2, myOwner,
						typeEdit);
				ded.edit(myActivity);
			}else if (id == R.id.keywords){
				Utils.hideKeyboard(myActivity);
				KeywordDialog ded = KeywordDialog.newInstance(myPrompt, myField, myTextColor,
						Utils.getColorWithAlpha(myBackgroundColor, myTransparency), myLocator1, myLocator2, myOwner,
						typeKeyword, true);
				ded.edit(myActivity);
			}
			return true;
		}
		// Any other item id is left unhandled and the mode stays open.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Utils.enableKeyboard(myField);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu built in onCreateActionMode was not changed.
		return false;
	}
}
