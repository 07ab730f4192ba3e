/*
 * Shows a dialog for ticking entries of a keyword tree and typing extra keywords, then passes the
 * result to the host activity's onEditComplete, or null on cancel. onCreateDialog builds and shows
 * the AlertDialog with OK disabled and starts InitTask. In the background, InitTask mirrors the
 * read keyword nodes into a TreeNode tree and ticks those already in the field text; it then fills
 * the list and enables OK. Ticks spread to ancestors through checkboxListener, search steps
 * cyclically through matching names, and OK turns ticked nodes back into hierarchical keyword
 * strings. The tree, adapter and search position stay null until InitTask finishes.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import net.sourceforge.lormerix.Exiftool;
import net.sourceforge.lormerix.KeywordNode;
import net.sourceforge.lormerix.KeywordReader;
import net.sourceforge.lormerix.R;

/**
 * The host activity must implement SimpleEditDialog.SimpleEditDialogListener, because the OK,
 * Cancel and onCancel paths all cast getActivity() to it.
 */
public class KeywordDialog extends DialogFragment {

	private final String TAG = "KeywordDialog";
	private TextView myPlusPrompt;
	private EditText myPlusValue;
	private EditText mySearchValue;
	private ImageButton mySearchButton;
	/**
	 * Re-entry guard for checkboxListener: while it is changing selections, any nested call
	 * returns at once instead of spreading the change again.
	 */
	protected boolean myListenerDisabled = false;
	/**
	 * These four values are only handed back unchanged to onEditComplete, so the caller can tell
	 * which field the result belongs to.
	 */
	private int myId1;
	private int myId2;
	private int myOwner;
	private int myType;
	private int myFieldSize;
	private String myFieldText;
	/**
	 * Holds "+++", "---" or "", cut off the incoming text and put back in front of the OK result.
	 */
	private String myFieldPrefix;
	private int myTextColor;
	private AlertDialog myAlert;
	private CheckBox checkboxCategories;
	private CheckBox checkboxKeywords;
	private CheckBox checkboxSynonyms;
	private boolean myCheckingCategories;
	private boolean myCheckingKeywords;
	private boolean myCheckingSynonyms;
	private boolean myMultipleKeys;
	private ListView myKeywordListView;
	private TreeAdapter myTreeAdapter;
	/**
	 * Kept so InitTask, running later on another thread, can read the saved tree state.
	 */
	private Bundle mySavedInstanceState;
	/**
	 * Shared by InitTask, the checkbox handling, the search and the OK handler; null before
	 * InitTask builds it and again after recoverMemory.
	 */
	protected TreeNode myTreeRoot;
	protected TreeNodeUtils myTreeNodeUtils;
	/**
	 * Last search hit, used as the starting point of the next search; null means start from the
	 * root.
	 */
	private TreeNode mySearchNode;
	private final String APPEND = "+++";
	private final String REMOVE = "---";


	/**
	 * Copies the prompt and field state into the fragment arguments, so the dialog can be rebuilt
	 * from them alone. The prompt size is the prompt's pixel text size plus 2. Colours and ids are
	 * stored as given.
	 */
	public static KeywordDialog newInstance(TextView prompt,
			EditText field, int textColor, int backColor,
			int id1, int id2, int own, int type,
			boolean multiple) {
		Bundle args = new Bundle();
		args.putString("prompt", prompt.getText().toString());
		args.putInt("promptsize", (int)prompt.getTextSize() + 2);
		args.putString("field", field.getText().toString());
		args.putInt("fieldsize", (int)field.getTextSize());
		args.putInt("fieldtype", field.getInputType());
		args.putInt("textcolor", textColor);
		args.putInt("backcolor", backColor);
		args.putInt("id1", id1);
		args.putInt("id2", id2);
		args.putInt("own", own);
		args.putInt("type", type);
		args.putBoolean("multiple", multiple);
		KeywordDialog frag = new KeywordDialog();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		mySavedInstanceState = savedInstanceState;
		final SharedPreferences myPrefs = Utils.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor thePrefsEditor = myPrefs.edit();

		String dialogPrompt = getArguments().getString("prompt");
		int promptSize = getArguments().getInt("promptsize");
		myFieldText = getArguments().getString("field");
		myFieldSize = getArguments().getInt("fieldsize");
		myTextColor = getArguments().getInt("textcolor");
		int backColor = getArguments().getInt("backcolor");
		myId1 = getArguments().getInt("id1");
		myId2 = getArguments().getInt("id2");
		myOwner = getArguments().getInt("own");
		myType = getArguments().getInt("type");
		myMultipleKeys = getArguments().getBoolean("multiple");
		// Example: "+++a; b" gives prefix "+++" and text "a; b". The prefix is kept aside so the
		// tree is matched against plain keywords only.
		if (myFieldText.startsWith(APPEND) || myFieldText.startsWith(REMOVE)) {
			myFieldPrefix = myFieldText.substring(0, 3);
			myFieldText = myFieldText.substring(3);
		} else {
			myFieldPrefix = "";
		}
		// For a search field the terms become the semicolon list that checkTreeKeywords reads.
		// With red "dark blue" sky, the split happens only at spaces followed by an even number of
		// quotes, giving red, "dark blue" and sky. Quotes are then removed, ending as "red; dark
		// blue; sky; ".
		if (myOwner == MenuCallback.ownerSearch) {
			// space separated search terms, quoted terms kept together
			String[] p =  myFieldText.split("[ ]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			String v = "";
			for (int i = 0; i < p.length; i++) {
				String w = p[i];
				if (w == null || w.isEmpty()) {
					continue;
				}
				w = w.replace("\"", "");
				w += "; ";
				v = v + w;
			}
			myFieldText = v;
		}
		// Colours are compared as signed ARGB ints. Opaque white (-1) is above Color.GRAY and gets
		// a dark gray backing, while opaque black is below and gets light gray. The result then
		// passes through Utils.getColorWithAlpha with 0.5f.
		int transColor = Color.LTGRAY;
		if (myTextColor >= Color.GRAY) {
			transColor = Color.DKGRAY;
		}
		transColor = Utils.getColorWithAlpha(transColor, 0.5f);

		TextView prompt = new TextView(getActivity());
		prompt.setText(dialogPrompt);
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		prompt.setTextColor(myTextColor);
		prompt.setBackgroundColor(transColor);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout myLayout = (LinearLayout) inflater.inflate(R.layout.update_view, null);
		myKeywordListView = (ListView) myLayout.findViewById(R.id.folderList);
		myKeywordListView.setDividerHeight(0);
		builder.setView(myLayout);
		builder.setCustomTitle(prompt);
		// OK collects the ticked tree paths, appends the typed extra keywords and reports one
		// string.
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<String> keywords = extractKeywordsFromTree();
				String newText = myPlusValue.getText().toString().trim();
				if (!newText.isEmpty()) {
					// Commas count as semicolons, and blank pieces are dropped. For example, "x,
					// y;;" adds x and y.
					String[] words = newText.replace(",", ";").split(";");
					ArrayList<String> newKeywords = new ArrayList<String>();
					for (int i = 0; i < words.length; i++) {
						String kw = words[i].trim();
						if (!kw.isEmpty()) {
							newKeywords.add(kw);
						}
					}
					keywords.addAll(newKeywords);
				}
				Iterator<String> iterator = keywords.iterator();
				String value = "";
				while (iterator.hasNext()) {
					// Every keyword ends with ";\n". For tree result [A] plus typed x, the value
					// is "A;\nx;\n", with the saved prefix added in front next.
					value += iterator.next() + ";\n";
				}
				value = myFieldPrefix + value;
				((SimpleEditDialog.SimpleEditDialogListener)getActivity()).onEditComplete(myId1, myId2, myOwner, myType, value);
				recoverMemory();
				dialog.dismiss();
			}
		});
		// Cancel reports null so the caller knows nothing changed.
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((SimpleEditDialog.SimpleEditDialogListener)getActivity()).onEditComplete(myId1, myId2, myOwner, myType, null);
				recoverMemory();
				dialog.dismiss();
			}
		});

		// Shared by all three header checkboxes. It rereads every box rather than only the one
		// clicked and saves the states to preferences at once.
		CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton chk, boolean selected) {
				chk.setChecked(selected);
				myCheckingCategories = checkboxCategories.isChecked();
				thePrefsEditor.putBoolean("checkingCategories", myCheckingCategories);
				myCheckingKeywords = checkboxKeywords.isChecked();
				thePrefsEditor.putBoolean("checkingKeywords", myCheckingKeywords);
				// Synonyms only count when multiple keys are allowed. The synonym preference is
				// written only in that mode, so a single-key dialog never overwrites it.
				myCheckingSynonyms =  myMultipleKeys && checkboxSynonyms.isChecked();
				checkboxSynonyms.setSelected(myCheckingSynonyms);
				if (myMultipleKeys) {
					thePrefsEditor.putBoolean("checkingSynonyms", myCheckingSynonyms);
				}
				thePrefsEditor.commit();
			}
		};

		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.keywords_header, null);
		LinearLayout dialogType = (LinearLayout) header.findViewById(R.id.allcheckboxes);
		dialogType.setBackgroundColor(transColor);
		// All three options default to on when no preference exists. Synonyms are forced off when
		// multiple keys are not allowed.
		myCheckingCategories = myPrefs.getBoolean("checkingCategories", true);
		myCheckingKeywords = myPrefs.getBoolean("checkingKeywords", true);
		myCheckingSynonyms = (myMultipleKeys && myPrefs.getBoolean("checkingSynonyms", true ));

		checkboxCategories = (CheckBox) header.findViewById(R.id.chkCats);
		checkboxCategories.setChecked(myCheckingCategories);
		checkboxCategories.setOnCheckedChangeListener(checkboxListener);
		TextView cats = (TextView) header.findViewById(R.id.chkCatsLabel);
		cats.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		cats.setTextColor(myTextColor);

		checkboxKeywords = (CheckBox) header.findViewById(R.id.chkKeys);
		checkboxKeywords.setChecked(myCheckingKeywords);
		checkboxKeywords.setOnCheckedChangeListener(checkboxListener);
		TextView keys = (TextView) header.findViewById(R.id.chkKeysLabel);
		keys.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		keys.setTextColor(myTextColor);

		checkboxSynonyms = (CheckBox) header.findViewById(R.id.withSyns);
		checkboxSynonyms.setChecked(myCheckingSynonyms);
		checkboxSynonyms.setOnCheckedChangeListener(checkboxListener);
		TextView syns = (TextView) header.findViewById(R.id.chkSynLabel);
		syns.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		syns.setTextColor(myTextColor);

		LinearLayout plusUI = (LinearLayout) myLayout.findViewById(R.id.plusui);
		plusUI.setBackgroundColor(transColor);
		myPlusPrompt = (TextView) myLayout.findViewById(R.id.plus);
		myPlusPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		myPlusPrompt.setTextColor(myTextColor);
		myPlusPrompt.setVisibility(View.VISIBLE);
		myPlusValue = (EditText) myLayout.findViewById(R.id.plusinput);
		myPlusValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		myPlusValue.setTextColor(myTextColor);
		myPlusValue.setVisibility(View.VISIBLE);

		LinearLayout searchUI = (LinearLayout) myLayout.findViewById(R.id.searchui);
		searchUI.setBackgroundColor(transColor);
		mySearchValue = (EditText) myLayout.findViewById(R.id.searchinput);
		mySearchValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize);
		mySearchValue.setTextColor(myTextColor);
		mySearchValue.setVisibility(View.VISIBLE);

		mySearchButton = (ImageButton) myLayout.findViewById(R.id.searchbutton);
		mySearchButton.setVisibility(View.VISIBLE);
		mySearchButton.requestFocus();
		// performSearch returns early until InitTask has built the adapter, so the listeners can
		// be attached now.
		initializeSearch();
		// The checkbox row goes in as a list header, so it scrolls with the keywords.
		if (myKeywordListView.getHeaderViewsCount() == 0) {
			myKeywordListView.addHeaderView(header);
		}
		myAlert = builder.create();
		// Shown here because AlertDialog.getButton returns null until the dialog is shown.
		myAlert.show();
		// OK stays disabled, with the wait message visible, until InitTask.onPostExecute has
		// filled the list.
		myAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		myAlert.findViewById(R.id.wait).setVisibility(View.VISIBLE);
		TextView mesage = (TextView) myAlert.findViewById(R.id.wait);
		mesage.setTextColor(myTextColor);
		myAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(myTextColor);
		myAlert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(myTextColor);
		myAlert.getWindow().setBackgroundDrawable(new ColorDrawable(backColor));
		myAlert.getWindow().setDimAmount(0f);

		Point wh = Utils.getDisplaySize(getActivity());
		// In landscape the window is pinned top-left and shifted right by half the smaller side.
		// On a 1920x1080 display, x = min(960, 540) = 540.
		if (wh.x >= wh.y) { //landscape
			WindowManager.LayoutParams layout = myAlert.getWindow().getAttributes();
			layout.gravity = Gravity.TOP | Gravity.LEFT;
			layout.x = Math.min(wh.x/2, wh.y/2);
			layout.y = 0;
			layout.width = WindowManager.LayoutParams.WRAP_CONTENT;
			myAlert.getWindow().setAttributes(layout);
		}

		// Started last, so the dialog, list view and buttons already exist when onPostExecute uses
		// them.
		InitTask initTask = new InitTask(this);
		initTask.execute();
		return myAlert;
	}

	/**
	 * Loads and prepares the keyword tree off the UI thread, then hands the visible nodes to the
	 * list.
	 */
	public class InitTask extends AsyncTask<Void, String, Boolean> {

		ArrayList<TreeNode> myNodeList;
		KeywordDialog myKeywordDialog;

		InitTask(KeywordDialog kwdia) {
			myKeywordDialog = kwdia;
		}

		@Override
		protected Boolean doInBackground( final Void ... args ) {
			ArrayList<KeywordNode> rnodes = KeywordReader.readKeywords(getActivity());
			myTreeRoot = getTreeModel(rnodes);
			rnodes.clear();
			myTreeNodeUtils = new TreeNodeUtils(Utils.getContext(), myTreeRoot, myTextColor, 0, myFieldSize, myKeywordDialog);
			TreeUtils.setAllNodes(myTreeRoot, false);
			checkTreeKeywords(myFieldText);
			TreeUtils.collapseAllChildren(myTreeRoot);
			if (mySavedInstanceState != null) {
				String state = mySavedInstanceState.getString("treeState");
				if (Utils.str(state)) {
					TreeNode.restoreState(myTreeRoot, state);
				}
			}
			myNodeList =  new ArrayList<TreeNode>();
			TreeUtils.getAllVisibleNodes(myTreeRoot, myNodeList);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				myTreeAdapter = new TreeAdapter(getActivity(), myTreeNodeUtils, myNodeList);
				myKeywordListView.setAdapter(myTreeAdapter);
				myAlert.findViewById(R.id.wait).setVisibility(View.GONE);
				myAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			} catch(OutOfMemoryError e) {
				// An OutOfMemoryError here ends the whole process; other exceptions are only
				// logged.
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e) {
				Utils.logW(TAG, "Init OPE", e);
			}
		}
	}

	/**
	 * Mirrors each top-level keyword node, with all its descendants, under a new root, keeping the
	 * reader's order.
	 */
	private TreeNode getTreeModel(ArrayList<KeywordNode> rnodes) {
		TreeNode rootTreeNode = TreeNode.newRootInstance();
		Iterator<KeywordNode> iterator = rnodes.iterator();
		while (iterator.hasNext()) {
			KeywordNode dir = iterator.next();
			expandChildren(dir, rootTreeNode);
		}
		return rootTreeNode;
	}

	private void expandChildren(KeywordNode kwNode, TreeNode parentTreeNode) {
		TreeNode treeNode = createNode(kwNode);
		parentTreeNode.addChildren(treeNode);
		Iterator<KeywordNode> iterator = kwNode.getChildren().iterator();
		while (iterator.hasNext()) {
			KeywordNode chNode = iterator.next();
			expandChildren(chNode, treeNode);
		}
	}

	/**
	 * New nodes start expanded and selected; InitTask clears the selection afterwards.
	 */
	protected TreeNode createNode(KeywordNode kwNode) {
		TreeNode treeNode = new TreeNode();
		treeNode.setKeywordNode(kwNode);
		treeNode.setExpanded(true);
		treeNode.setSelected(true);
		return treeNode;
	}

	/**
	 * Applies one node's new tick state. In single-key mode every node is cleared first, so only
	 * the new path remains ticked. The same state is then copied to each ancestor that is a
	 * category (if categories are checked) or a plain keyword (if keywords are checked). Unticking
	 * a node therefore also unticks those ancestors.
	 */
	public void checkboxListener(TreeNode myModel, boolean isChecked) {
		if (myListenerDisabled) {
			return;
		}
		myListenerDisabled = true;
		if (!myMultipleKeys) {
			TreeUtils.setAllNodes(myTreeRoot, false);
		}
		myModel.setSelected(isChecked);
		if (myCheckingKeywords || myCheckingCategories) {
			TreeNode myParent = myModel.getParent();
			while (myParent != null) {
				KeywordNode kwNode = myParent.getKeywordNode();
				if ((myCheckingCategories && kwNode.isCategory() ||
						(myCheckingKeywords && !kwNode.isCategory()))) {
					myParent.setSelected(isChecked);
				}
				myParent = myParent.getParent();
			}
		}
		myListenerDisabled = false;
	}

	protected ArrayList<String> extractKeywordsFromTree() {
		return extractFromChildren(myTreeRoot, "");
	}

	/**
	 * Builds keyword strings depth-first. A ticked node adds its path, and its descendants use
	 * that path as their prefix. An unticked node adds nothing, and its descendants keep the outer
	 * prefix. So with Places ticked, Europe unticked and Paris ticked, the results are Places and
	 * Places+separator+Paris.
	 */
	private ArrayList<String> extractFromChildren(TreeNode treeNode, String prefix) {
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < treeNode.getChildCount(); i++) {
			TreeNode node = treeNode.getChildAt(i);
			if (node.isSelected()) {
				String v = makeKeyword(prefix, node.getKeywordNode().getName());
				out.add(v);
				out.addAll(extractFromChildren(node, v));
				for (int j = 0; j < node.getChildCount(); j++) {
					TreeNode childNode = node.getChildAt(j);
					KeywordNode kwNode = childNode.getKeywordNode();
					// With synonyms on, each synonym child also yields a path under the same
					// prefix, and the node's children are listed again beneath that synonym path.
					if (myCheckingSynonyms && kwNode.isSynonym()) {
						v = makeKeyword(prefix, kwNode.getName());
						out.add(v);
						out.addAll(extractFromChildren(node, v));
					}
				}
			} else {
				out.addAll(extractFromChildren(node, prefix));
			}
		}
		return out;
	}

	/**
	 * Joins with Exiftool.SEP_HKEYWORD only when a prefix exists. An empty prefix with "[Cars]"
	 * gives "Cars"; prefix "Cars" with "Vans" gives Cars+separator+Vans.
	 */
	private String makeKeyword(String prefix, String name) {
		String v = prefix;
		if (!v.isEmpty()) {
			v += Exiftool.SEP_HKEYWORD;
		}
		v += realName(name);
		return v;
	}

	/**
	 * Strips one pair of square brackets, then one pair of braces. "[{X}]" becomes "X", but
	 * "{[X]}" becomes "[X]".
	 */
	private String realName(String name) {
		if (name.startsWith("[") && name.endsWith("]")) {
			name = name.substring(1, name.length() -1);
		}
		if (name.startsWith("{") && name.endsWith("}")) {
			name = name.substring(1, name.length() -1);
		}
		return name;
	}

	/**
	 * Ticks the nodes named by a field string of comma- or semicolon-separated keywords, each
	 * written as separator-joined levels. Levels missing from the tree are added as new selected
	 * nodes.
	 */
	protected void checkTreeKeywords(String fieldContent) {
		String[] words = fieldContent.replace(",", ";").split(";");
		ArrayList<String> keywords = new ArrayList<String>();
		for (int i = 0; i < words.length; i++) {
			String kw = words[i].trim();
			if (!kw.isEmpty()) {
				keywords.add(kw);
			}
		}
		for (int i = 0; i < keywords.size(); i++) {
			String onekw = keywords.get(i);
			// The backslash escapes the separator character so split does not treat it as a regex
			// operator. Blank levels are dropped next.
			String[] levels = onekw.split("\\" + Exiftool.SEP_HKEYWORD);
			ArrayList<String> levelList = new ArrayList<String>();
			for (int j = 0; j < levels.length; j++) {
				String level = levels[j].trim();
				if (!level.isEmpty()) {
					levelList.add(level);
				}
			}
			ArrayList<TreeNode> tlist = getTreeOneKeyword(myTreeRoot, levelList);
			if (tlist != null) {
				Iterator<TreeNode> iterator = tlist.iterator();
				while (iterator.hasNext()) {
					TreeNode tree = iterator.next();
					// Matched synonyms tick their parent instead of themselves.
					if (!tree.getKeywordNode().isSynonym()) {
						tree.setSelected(true);
					} else {
						TreeNode parent = tree.getParent();
						if (parent != null) {
							parent.setSelected(true);
						}
					}
				}
			} else {
				// remaining levels are new branches in the tree
				TreeNode root = myTreeRoot;
				// No full path exists, so this walks down from the root: matching levels are
				// ticked and entered, and the first unmatched level starts a chain of new nodes.
				int at = 0;
				for (;;) {
					if (at >= levelList.size()) {
						break;
					}
					String level = levelList.get(at);
					boolean found = false;
					for (int i1 = 0; i1 < root.getChildCount(); i1++) {
						TreeNode child = root.getChildAt(i1);
						KeywordNode node = child.getKeywordNode();
						if (level.equals(realName(node.getName()))) {
							found = true;
							child.setSelected(true);
							at++;
							if (at < levelList.size()) {
								level = levelList.get(at);
							} else {
								return;
							}
							root = child;
							// Setting -1 lets the loop increment restart the scan at the first
							// child of the node just entered.
							i1 = -1;
						}
					}
					if (found) {
						continue;
					}
					KeywordNode node = new KeywordNode(level, false, false);
					TreeNode child = createNode(node);
					root.addChild(child);
					child.setSelected(true);
					at++;
					root = child;
				}
			}
		}
	}

	/**
	 * Returns the nodes matching the levels along one path, or null. The first level is sought
	 * among parent's direct children and the rest below a match. If that fails, the whole path is
	 * retried under each child in turn, so the path may start at any depth. For [Europe, France]
	 * with Root>Places>Europe>France, the result is [Europe, France].
	 */
	protected ArrayList<TreeNode> getTreeOneKeyword(TreeNode parent, ArrayList<String> keywords) {
		// Works on a copy so the caller's list is not changed, and so keywords.get(0) can restore
		// the first level after a failed branch.
		ArrayList<String> levels = new ArrayList<String>();
		levels.addAll(keywords);
		ArrayList<TreeNode> out = new ArrayList<TreeNode>();
		if (levels.isEmpty()) {
			return null;
		}
		String level = levels.get(0).trim();
		if (level.isEmpty()) {
			return null;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			TreeNode child = parent.getChildAt(i);
			KeywordNode kwNode = child.getKeywordNode();
			if (!level.equals(realName(kwNode.getName()))) {
				continue;
			}
			out.add(child);
			levels.remove(0);
			if (levels.isEmpty()) {
				return out;
			}

			// After a synonym, the next level is sought among its siblings rather than its
			// children.
			if (kwNode.isSynonym()) {
				ArrayList<TreeNode> sib = getTreeOneKeyword(parent, levels);
				if (sib != null) {
					out.addAll(sib);
					return out;
				}
			} else {
				ArrayList<TreeNode> deep = getTreeOneKeyword(child, levels);
				if (deep != null) {
					out.addAll(deep);
					return out;
				}
			}
			// The rest of the path is not found from this node: the node is dropped and the first
			// level put back, so a later node of the same name starts from the whole path.
			out.remove(child);
			levels.add(0, keywords.get(0));
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			TreeNode child = parent.getChildAt(i);
			ArrayList<TreeNode> deep = getTreeOneKeyword(child, keywords);
			if (deep != null) {
				out.addAll(deep);
				return out;
			}
		}
		return null;
	}

	public TreeNodeUtils getNodeUtils() {
		return this.myTreeNodeUtils;
	}

	/**
	 * Finds the next node whose lowercased real name contains value, scanning the flattened tree
	 * cyclically from just after current. Current itself is never tested, so a repeated search
	 * moves on. If current is the only match, null is returned. The value must already be
	 * lowercase.
	 */
	protected TreeNode searchForKeyword(TreeNode current, String value) {
		if (value.isEmpty()) {
			return null;
		}
		ArrayList<TreeNode> flatTree = new ArrayList<TreeNode>();
		// The root is placed first, so a search starting from the root begins at its first listed
		// node.
		flatTree.add(myTreeRoot);
		TreeUtils.getAllNodes(myTreeRoot, flatTree);
		if (flatTree.size() == 1) {
			return null;
		}
		int currentAt = -1;
		for (int i = 0; i < flatTree.size(); i++) {
			if (flatTree.get(i) == current) {
				currentAt = i;
				break;
			}
		}
		if (currentAt == -1) {
			return null;
		}
		for (int i = currentAt;;) {
			i++;
			if (i == flatTree.size()) {
				i = 0;
			}
			if (i == currentAt) {
				return null; // not found
			}
			TreeNode candidate = flatTree.get(i);
			KeywordNode kwNodeCand = candidate.getKeywordNode();
			String cand = realName(kwNodeCand.getName()).toLowerCase();
			if (cand.contains(value)) {
				return candidate;
			}
		}
	}

	private void initializeSearch() {
		// In the search box, Enter searches, and Escape or Back clears the text and searches
		// again, which removes the highlight. Other key-down codes fall through to false so normal
		// typing works. Non-down actions are consumed.
		mySearchValue.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (view.getId() == R.id.searchinput) {
					switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							performSearch();
							return true;
						case KeyEvent.KEYCODE_ESCAPE:
						case KeyEvent.KEYCODE_BACK:
							mySearchValue.setText("");
							performSearch();
							return true;
						}
						break;
					default:
						return true;
					}
				}
				return false;
			}
		});

		mySearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});
	}

	/**
	 * Highlights the lowercased search text and jumps to its next match. A miss sets mySearchNode
	 * to null, so the following search starts again from the root.
	 */
	public void performSearch() {
		// Until InitTask has built the tree there is nothing to search.
		if (myTreeAdapter == null) {
			return;
		}
		Utils.hideKeyboard(getActivity());
		String keyword = mySearchValue.getText().toString().toLowerCase();
		myTreeNodeUtils.setHighlightValue(keyword);
		if (keyword.isEmpty()) {
			myTreeAdapter.notifyDataSetChanged();
			return;
		}
		if (mySearchNode == null) {
			mySearchNode = myTreeRoot;
		}
		mySearchNode = searchForKeyword(mySearchNode, keyword);
		if (mySearchNode != null) {
			TreeUtils.expandAllParents(myTreeRoot, mySearchNode);
			ArrayList<TreeNode> nodeList = new ArrayList<TreeNode>();
			TreeUtils.getAllVisibleNodes(myTreeRoot, nodeList);
			myTreeAdapter.setNodeList(nodeList);
			myTreeAdapter.notifyDataSetChanged();
			TreeNode path = mySearchNode;
			String v = "";
			// Collects ancestor names from the nearest parent up to the top level, leaving out the
			// root and the match. For Root>Places>Europe>Paris the toast reads "Europe. Places. ",
			// and a top-level match shows no toast.
			for(;;) {
				if (path.getParent() == myTreeRoot) {
					break;
				}
				path = path.getParent();
				KeywordNode kwNode = path.getKeywordNode();
				v = v + kwNode.getName() + ". ";
			}
			if (!v.isEmpty()) {
				Toast toast = Toast.makeText(getActivity(), v, Toast.LENGTH_SHORT);
				Compat.setGravity(toast, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			int position = 0;
			for (int i = 0; i < nodeList.size(); i++) {
				if (nodeList.get(i) == mySearchNode) {
					position = i;
					break;
				}
			}
			final int finalPosition = position;
			// Posted so the selection is applied after the list has taken the new node list.
			myKeywordListView.post(new Runnable() {
				@Override
				public void run() {
					myKeywordListView.setSelection(finalPosition);
			    } 
			 });
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (myTreeRoot != null) {
			outState.putString("treeState", TreeNode.saveState(myTreeRoot));
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		((SimpleEditDialog.SimpleEditDialogListener)getActivity()).onEditComplete(myId1, myId2, myOwner, myType, null);
		recoverMemory();
	}

	/**
	 * Shows the dialog with an empty fragment tag.
	 */
	public void edit(Activity act) {
		show(act.getFragmentManager(), "");
	}

	/**
	 * Drops the tree, adapter contents and dialog once a result has been delivered. If the adapter
	 * was never built, the first call throws, and the catch ends the method without clearing the
	 * other fields.
	 */
	private void recoverMemory(){
		try {
			myTreeAdapter.setNodeList(new ArrayList<TreeNode>());
			myTreeAdapter.notifyDataSetChanged();
			myTreeRoot = null;
			myTreeNodeUtils = null;
			myAlert = null;
		} catch(Exception e) {}
	}
}
