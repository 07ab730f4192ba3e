/*
 * Builds and runs a metadata search dialog: one editable row per configured metadata field,
 * followed by a folder tree that chooses where to search. The constructor builds the header and
 * dialog, then prepareSearchDialog loads the fields, restores the previous search text and starts
 * InitTask. InitTask builds the folder tree in the background, then installs SearchListAdapter and
 * enables OK on the UI thread. Text edits flow into mySearchValues through the row watchers and
 * onEditComplete. OK dismisses the dialog and runs SearchTask, which saves the criteria, scans the
 * cached metadata of the selected folders and offers to open the matches under a "search" URI.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sourceforge.lormerix.adapters.SearchAdapter;
import net.sourceforge.lormerix.utils.HRArrayAdapter;
import net.sourceforge.lormerix.utils.MenuCallback;
import net.sourceforge.lormerix.utils.PrefixTokenizer;
import net.sourceforge.lormerix.utils.TreeAdapter;
import net.sourceforge.lormerix.utils.TreeNode;
import net.sourceforge.lormerix.utils.TreeUtils;
import net.sourceforge.lormerix.utils.Utils;

public class SearchDialog
{
    private static final String TAG = "Search";
    /**
     * Holds the field definitions under "Metadata", the previous search under the "lastsearch" key
     * and the return path under "aftersearch".
     */
    private final SharedPreferences myPrefs;
    private final Activity myActivity;
    private Dialog myDialog = null;
    private SearchListAdapter myAdapter;
    private LayoutInflater myInflater;
    /**
     * Field i here pairs with mySearchValues entry i and with adapter position i.
     */
    private final MetadataList myMetadataArray = new MetadataList();
    /**
     * One entry per field, in the same order as myMetadataArray; an empty string means the field
     * is not part of the search.
     */
    private final ArrayList<String> mySearchValues = new ArrayList<>();
    /**
     * Adapter position of the row that last gained focus, or -1 for none; rows rebuilt after
     * notifyDataSetChanged use it to get focus back.
     */
    private int myFocusedField = -1;
    private final String searchPrefsKey = "lastsearch";
    private ArrayList<String> myFolderList = null;
    /**
     * Pixel size read from a sample row; it is applied with COMPLEX_UNIT_PX so that inputs and
     * tree nodes match the row layout.
     */
    private int myFontSize = 14;

    private int myTextColor;
    private ViewGroup myListHeader;
    private ImageButton myOkButton = null;
    /**
     * The tree fields are assigned only in InitTask.doInBackground; the adapter and SearchTask
     * dereference them, so they must not run before that.
     */
    private TreeUtils.TreeDialog myKeywordDialog;
    private TreeNode myTreeRoot;
    private TreeNode mySelectAllNode;

    SearchDialog(Activity caller)
    {
        myActivity = caller;
        myPrefs = Utils.getDefaultSharedPreferences(caller);

        myInflater = LayoutInflater.from(caller);

        // The sample row is inflated only to read the default text size and colour.
        LinearLayout sampleLayout
                = (LinearLayout) myInflater.inflate(R.layout.search_row, null);
        TextView sampleText = sampleLayout.findViewById(R.id.md_prompt);
        myFontSize = (int) sampleText.getTextSize();
        myTextColor = sampleText.getCurrentTextColor();

        myDialog = new Dialog(caller);
        myDialog.setTitle(caller.getString(R.string.ms_search));
        myDialog.setContentView(R.layout.update_view);
        myInflater = LayoutInflater.from(caller);
        myListHeader = (ViewGroup) myInflater.inflate(R.layout.search_header, null);

        myOkButton = myListHeader.findViewById(R.id.ok_button);
        myOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissing fires the dismiss listener, which clears the registration in Dialogs;
                // the search then runs with its own progress dialog.
                myDialog.dismiss();
                new SearchTask().execute();
            }
        });
        ImageButton clearButton = myListHeader.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Values are blanked rather than removed, so that their indices stay aligned with
                // myMetadataArray.
                for (int i = 0; i < mySearchValues.size(); i++)
                    mySearchValues.set(i, "");
                myFocusedField = -1;
                myAdapter.notifyDataSetChanged();
            }
        });
        final TextView helpView = myListHeader.findViewById(R.id.search_help);
        helpView.setMovementMethod(LinkMovementMethod.getInstance());
        helpView.setText(Html.fromHtml(myActivity.getString(R.string.search_help)));
        ImageButton helpButton = myListHeader.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (helpView.getVisibility() == View.GONE)
                    helpView.setVisibility(View.VISIBLE);
                else
                    helpView.setVisibility(View.GONE);
            }
        });

        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                Dialogs.setSearchDialog(null);
            }
        });

        // Loading continues in prepareSearchDialog, which ends by starting InitTask.
        prepareSearchDialog();
    }

    private void prepareSearchDialog()
    {
        // The wait text stays shown and OK stays disabled until InitTask.onPostExecute has
        // installed the adapter and built the tree that SearchTask reads.
        myDialog.findViewById(R.id.wait).setVisibility(View.VISIBLE);
        ((TextView) myDialog.findViewById(R.id.wait)).setTextColor(myTextColor);
        myOkButton.setEnabled(false);

        // Each configured field starts with an empty search value.
        myMetadataArray.load(myPrefs, "Metadata", myActivity);
        for (int i = 0; i < myMetadataArray.size(); i++)
            mySearchValues.add("");

        // pick up the list of prior search values, but match it to the metadata by the EXIF tag
        MetadataList searchArray = new MetadataList();
        // The saved search holds records whose name is the search text and whose tag list is the
        // field's tag, as written by SearchTask.onPreExecute. Matching by tag, not by position,
        // keeps values attached to their fields when the field list changes. When several saved
        // records share a tag, the last one wins.
        searchArray.load(myPrefs, searchPrefsKey, myActivity);

        for (int i = 0; i < myMetadataArray.size(); i++)
        {
            String exifTag = myMetadataArray.get(i).getFirstExifTag();
            for (int s = 0; s < searchArray.size(); s++)
            {
                MetadataRecord sameData = searchArray.get(s);
                if (exifTag.equalsIgnoreCase(sameData.getFirstExifTag()))
                    mySearchValues.set(i, sameData.getName());
            }
        }

        new InitTask().execute();
    }

    /**
     * Takes a value edited outside the row and writes it back for that row; a null value leaves
     * everything unchanged.
     */
    public void onEditComplete(int row, int sourceType, int sourceIndex, int fileType, String newValue)
    {
        if (newValue != null)
        {
            if (fileType == 0)
            {
                // For fileType 0 the keywords are flattened and rebuilt as space-separated search
                // terms, and terms containing a space are quoted so that the parser keeps them as
                // one token. For example, "sky;big cat;" splits into "sky", "big cat" and "",
                // giving " sky \"big cat\"", which becomes "sky \"big cat\"" after the cleanup
                // below.
                String flat = HierKeysList.flattenKeywords(myMetadataArray.get(row), newValue, myPrefs, myActivity);
                String[] k = flat.split(";");
                newValue = "";
                for (int i = 0; i < k.length; i++)
                {
                    String t = k[i].trim();
                    if (!t.isEmpty())
                    {
                        if (t.contains(" ")) t = "\"" + t + "\"";
                        newValue += " " + t;
                    }
                }
            }
            // Newlines become spaces, runs of spaces collapse to one and the ends are trimmed.
            newValue = newValue.replace("\n", " ").replaceAll("( )+", " ").trim();
            mySearchValues.set(row, newValue);
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Presents one list: metadata rows at positions 0 to myMetadataCount-1, then the tree nodes,
     * which are handed to TreeAdapter with their position shifted.
     */
    public class SearchListAdapter extends TreeAdapter
    {
        /**
         * Captured once at construction, so the number of fields must not change while this
         * adapter is in use.
         */
        int myMetadataCount = 0;

        public SearchListAdapter
                (Activity caller
                 , MetadataList metadata
                 , ArrayList<TreeNode> flatTreeList)
        {
            super(caller
                    , myKeywordDialog.getNodeUtils()
                    , flatTreeList);
            myMetadataCount = metadata.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup root)
        {
            // An out-of-range position yields an empty TextView instead of an exception.
            if (position < 0 || position >= myMetadataCount + myNodeList.size())
                    return new TextView(myActivity);

            if (position < myMetadataCount)
            {
                View view;
                // Because of getItemViewType, a recycled view for a metadata position is always a
                // metadata row carrying a ViewHolder tag.
                if (convertView == null)
                    view = createMetadataView(position);
                else
                    view = reuseMetadataView(position, convertView);
                return view;
            }
            else
            {
                // With 5 fields, list position 7 maps to tree node 2.
                position = position - myMetadataCount;
                return super.getView(position, convertView, root);
            }
        }

        private View createMetadataView(final int position)
        {
            LinearLayout layout
                    = (LinearLayout) myInflater.inflate(R.layout.search_row, null);

            final ViewHolder vh = new ViewHolder();
            vh.prompt = layout.findViewById(R.id.md_prompt);
            vh.input = layout.findViewById(R.id.md_value);

            layout.setTag(vh);

            return createViewCommon(position, layout, vh);
        }

        /**
         * The old watcher and focus listener are detached first. The watcher captured the row's
         * previous position, so leaving it attached would let the setText in createViewCommon
         * overwrite another field's value.
         */
        private View reuseMetadataView(int position, View convertView)
        {
            final ViewHolder vh = (ViewHolder) convertView.getTag();
            if (vh.textWatcher != null)
            {
                vh.input.removeTextChangedListener(vh.textWatcher);
                vh.textWatcher = null;
            }
            if (vh.focusListener !=null)
            {
                vh.input.setOnFocusChangeListener(null);
                vh.focusListener = null;
            }

            return createViewCommon(position, convertView, vh);
        }

        /**
         * Binds the field name and current value to the row, then attaches fresh listeners that
         * write back to this position.
         */
        private View createViewCommon(final int position, View view, final ViewHolder vh)
        {
            MetadataRecord md = myMetadataArray.get(position);
            vh.prompt.setText(md.getName());

            vh.input.setTextSize(TypedValue.COMPLEX_UNIT_PX, myFontSize);
            String curValue = mySearchValues.get(position);
            // The new watcher is attached only after setText, so binding does not itself write
            // into mySearchValues; the cursor is placed at the end of the text.
            vh.input.setText(curValue);
            vh.input.setSelection(curValue.length());
            // The custom selection and insertion menus are installed only when Const.android6 is
            // set.
            if (Const.android6)
            {
                vh.input.setCustomSelectionActionModeCallback(
                        new MenuCallback(vh.prompt, vh.input, Color.WHITE, Color.DKGRAY, 1f, position, 0, MenuCallback.ownerSearch, myActivity));
                vh.input.setCustomInsertionActionModeCallback(
                        new MenuCallback(vh.prompt, vh.input, Color.WHITE, Color.DKGRAY, 1f, position, 0, MenuCallback.ownerSearch, myActivity));
            }

            String exifTag = md.getFirstExifTag();
            // Keyword fields get an autocomplete that starts suggesting after one character of
            // each token, with tokens split by PrefixTokenizer.
            if (ExiftoolDB.isKeywordTag(exifTag))
            {
                // load the dropdown lists:
                // keywords are loaded dynamically, as they can change during the session
                String[] autoList = KeywordAutoList.getKeywords();
                HRArrayAdapter<String> adapter = new HRArrayAdapter<>(myActivity, android.R.layout.simple_dropdown_item_1line, autoList);
                vh.input.setAdapter(adapter);
                vh.input.setThreshold(1);
                vh.input.setTokenizer(new PrefixTokenizer());
            }
            else
            {
                // A recycled keyword row keeps no keyword suggestions for another field.
                vh.input.setAdapter(null);
            }

            // if the user starts editing, handle focus and save the changes to the search structure
            // no need to handle text color - the search value doesn't go into the permanent data
            TextWatcher watcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                }

                @Override
                public void afterTextChanged(Editable e)
                {
                    // The raw text is stored as typed; space collapsing and upper-casing happen
                    // later in SearchTask.
                    mySearchValues.set(position, e.toString());
                }
            };
            vh.input.addTextChangedListener(watcher);
            vh.textWatcher = watcher;

            View.OnFocusChangeListener fl
                    = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean b)
                {
                    // Only gaining focus is recorded; losing it does not reset myFocusedField,
                    // which keeps the last focused row until Clear.
                    if (b)
                        myFocusedField = position;
                }
            };
            vh.input.setOnFocusChangeListener(fl);
            vh.focusListener = fl;

            // Returns focus to the row the user was editing after the list is rebuilt.
            if (myFocusedField == position)
                vh.input.requestFocus();

            vh.input.setOnLongClickListener(null);
            vh.input.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // The listener returns false, so the default long-press handling still runs
                    // after the keyboard is disabled.
                    Utils.disableKeyboard(vh.input);
                    return false;
                }
            });

            return view;
        }

        @Override
        public int getCount()
        {
            return myMetadataCount + myNodeList.size();
        }

        /**
         * Type 0 is a metadata row and type 1 is a tree node, which keeps the two kinds of row
         * from being recycled into each other.
         */
        @Override
        public int getItemViewType(int i)
        {
            if (i < myMetadataCount) return 0;
            else return 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
    }

    /**
     * The listeners are kept here so that reuseMetadataView can remove them before the row is
     * bound to another position.
     */
    private class ViewHolder
    {
        // a container for View of the ListView row
        // if the the user focused on a field and started editing
        // each save of the changes requires pulling out the field's identity out of this container
        TextView prompt = null;
        MultiAutoCompleteTextView input = null;
        TextWatcher textWatcher = null;
        View.OnFocusChangeListener focusListener = null;
    }

    // searches the cached metadata of the selected folders for files matching the criteria
    public class SearchTask extends AsyncTask<Void, String, Boolean>
    {
        // search criteria, prepared in onPreExecute
        private final ArrayList<String> sMetadataList = new ArrayList<>();
        /**
         * This list and the ones above and below it are parallel: entry m describes the m-th field
         * with non-empty search text. The inner sWord lists are in turn parallel per parsed word.
         */
        private final ArrayList<Boolean> sTagIsList = new ArrayList<>();
        private final ArrayList<String> sSearchList = new ArrayList<>();
        private final ArrayList<ArrayList<String>> sWordList = new ArrayList<>();
        private final ArrayList<ArrayList<Boolean>> sWordExact = new ArrayList<>();
        private final ArrayList<ArrayList<Boolean>> sWordMustBe = new ArrayList<>();
        private final ArrayList<ArrayList<Boolean>> sWordMustNot = new ArrayList<>();
        private final ArrayList<ArrayList<Integer>> sWordOperator = new ArrayList<>();
        /**
         * Operator codes stored per word; opNL means no relational operator, so the word is
         * matched as text.
         */
        private final int opNL = 0;
        private final int opLT = 1;
        private final int opLE = 2;
        private final int opGT = 3;
        private final int opGE = 4;
        private ArrayList<String> sFolderList = new ArrayList<>();

        private final ArrayList<String> sDiscoveredFiles
                = new ArrayList<>();

        private ProgressDialog waitDialog = null;

        protected SearchTask()
        {
        }

        /**
         * Runs on the UI thread: it collects the criteria, saves them and reads the selected
         * folders before the background scan starts.
         */
        @Override
        protected void onPreExecute()
        {
            waitDialog = ProgressDialog.show(myActivity, "", myActivity.getString(R.string.wait), true, false);

            // create a temporary list of metadata tags, not empty and trimmed
            // as it may be mixed with empty or blank cells
            MetadataList wipMetadataArray = new MetadataList();
            for (int s = 0; s < myMetadataArray.size(); s++)
            {
                // The replaceAll turns each pair of spaces into one space, so four spaces become
                // two. The search text is upper-cased to match the upper-cased cached values,
                // which makes matching case-insensitive.
                String search = mySearchValues.get(s).replaceAll("  ", " ").trim();
                if (!search.isEmpty())
                {
                    String tag = myMetadataArray.get(s).getFirstExifTag().toUpperCase();
                    sMetadataList.add(tag);
                    sTagIsList.add(ExiftoolDB.isList(tag));
                    sSearchList.add(search.toUpperCase());
                    sWordList.add(new ArrayList<String>());
                    sWordExact.add(new ArrayList<Boolean>());
                    sWordMustBe.add(new ArrayList<Boolean>());
                    sWordMustNot.add(new ArrayList<Boolean>());
                    sWordOperator.add(new ArrayList<Integer>());
                    // The record stores the search text, in its original case, as the name and the
                    // tag as its tag list. This is the format prepareSearchDialog reads back, and
                    // fields left empty are not saved.
                    MetadataRecord md = new MetadataRecord();
                    md.setName(search);
                    md.setExifTagList(tag);
                    md.setVisible(true);
                    wipMetadataArray.add(md);
                }
            }
            SharedPreferences.Editor edit = myPrefs.edit();
            wipMetadataArray.store(edit, searchPrefsKey);
            edit.commit();

            mySelectAllNode.setSelected(false);

            // The selected folders are cached under "searchedfolders" so that InitTask can
            // preselect them the next time the dialog opens.
            sFolderList = myKeywordDialog.extractKeywordsFromTree();
            // save the list of selected folders to the cache
            MetadataCache.putObjectInCache(sFolderList, "searchedfolders");
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            waitDialog.setMessage(progress[0]);
        }

        // called from the search task
        public void reportProgress(String progress)
        {
            publishProgress(progress);
        }

        /**
         * When there are no criteria or no folders, nothing is scanned and the result is zero
         * files; the returned value is always true.
         */
        @Override
        protected Boolean doInBackground(Void... args)
        {
            boolean result = true;
            if (!sSearchList.isEmpty() && !sFolderList.isEmpty())
            {
                // preprocess search data for speed
                for (int s = 0; s < sSearchList.size(); s++)
                {
                    ArrayList<String> words = sWordList.get(s);
                    ArrayList<Boolean> exactPhrase = sWordExact.get(s);
                    ArrayList<Boolean> mustBe = sWordMustBe.get(s);
                    ArrayList<Boolean> mustNot = sWordMustNot.get(s);
                    ArrayList<Integer> operator = sWordOperator.get(s);

                    // Each {...} group is wrapped in double quotes, and carets or quotes next to
                    // the braces are absorbed. The text is then split on runs of spaces that are
                    // followed by an even number of quotes, which means spaces outside quotes. For
                    // example, +CAT {BIG DOG} becomes the tokens +CAT and "{BIG DOG}".
                    String[] quotes
                            = sSearchList.get(s).replace("{\"", "\"{").replace("\"}", "}\"")
                            .replaceAll("[\\^\"]*\\{", "\"{").replaceAll("\\}[\\^\"]*", "}\"")
                            .split("[ ]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

                    for (int t = 0; t < quotes.length; t++)
                    {
                        String token = quotes[t];
                        if (token == null || token.isEmpty()) continue;
                        token = token.replace("\"", "");

                        // Prefixes are removed in a fixed order: + or -, then a relational
                        // operator, then the braces. For example, +>=2010 gives a required word
                        // 2010 with opGE.
                        boolean shouldBePresent = token.startsWith("+");
                        boolean shouldNotBePresent = token.startsWith("-");
                        if (shouldBePresent || shouldNotBePresent)
                        {
                            token = token.substring(1);
                        }

                        int op = opNL;
                        if (token.startsWith("<="))
                        {
                            op = opLE;
                            token = token.substring(2);
                        }
                        else if (token.startsWith(">="))
                        {
                            op = opGE;
                            token = token.substring(2);
                        }
                        else if (token.startsWith("<"))
                        {
                            op = opLT;
                            token = token.substring(1);
                        }
                        else if (token.startsWith(">"))
                        {
                            op = opGT;
                            token = token.substring(1);
                        }

                        boolean isExact = token.startsWith("{") && token.endsWith("}");
                        if (isExact) token = token.substring(1, token.length() - 1);

                        // Tokens left empty after stripping, such as a lone "+" or "{}", are
                        // dropped.
                        if (token.isEmpty()) continue;
                        words.add(token);
                        exactPhrase.add(isExact);
                        mustBe.add(shouldBePresent);
                        mustNot.add(shouldNotBePresent);
                        operator.add(op);
                    }
                }

                // loop through all cached values
                for (String key : sFolderList)
                {
                    reportProgress(key);
                    HashMap<String, MetadataCache.ItemCache> folderCache = MetadataCache.getCachedMetadata(key);
                    if (folderCache == null)
                        continue;
                    // loop through individual files
                    for (String filepath : folderCache.keySet())
                    {
                        // Only taggable files are checked, and entries with no cached metadata are
                        // skipped.
                        if (!Utils.isTaggableType(filepath))
                            continue;
                        MetadataCache.ItemCache itemCache = folderCache.get(filepath);
                        if (itemCache == null) continue;
                        Map<String, String> cachedMeta = itemCache.cachedMeta;
                        if (cachedMeta == null) continue;

                        // remember whether to store this file in discoveries
                        boolean qualified = false;

                        // look up in the cache the values that relates to a metadata tag
                        for (int m = 0; m < sMetadataList.size(); m++)
                        {
                            String tag = sMetadataList.get(m);
                            boolean isList = sTagIsList.get(m);

                            // A missing tag is compared as an empty string.
                            String cv = cachedMeta.get(tag);
                            if (cv == null) cv = "";
                            else cv = cv.toUpperCase();

                            // loop through all search words that relate to this metadata field
                            ArrayList<String> words = sWordList.get(m);
                            ArrayList<Boolean> exactPhrase = sWordExact.get(m);
                            ArrayList<Boolean> mustBe = sWordMustBe.get(m);
                            ArrayList<Boolean> mustNot = sWordMustNot.get(m);
                            ArrayList<Integer> operator = sWordOperator.get(m);

                            // for non-empty search criteria:
                            // at least one word has to match, and a failed '+' or '-' word
                            // stops checking this item
                            if (!words.isEmpty())
                            {
                                // A field qualifies when at least one word without "-" is present,
                                // no "+" word is absent and no "-" word is present. A field
                                // holding only "-" words never sets qualified. For the words CAT
                                // and -DOG, the value "CAT; BIRD" qualifies but "CAT; DOG" does
                                // not.
                                qualified = false;
                                for (int w = 0; w < words.size(); w++)
                                {
                                    String value = words.get(w);
                                    boolean exact = exactPhrase.get(w);
                                    boolean shouldBePresent = mustBe.get(w);
                                    boolean shouldNotBePresent = mustNot.get(w);

                                    int op = operator.get(w);
                                    boolean isPresent
                                            = op != opNL
                                            ? compareRelational(op, cv, value)
                                            : compareSubstring(exact, isList, cv, value);

                                    if (isPresent)
                                    {
                                        if (!shouldNotBePresent)
                                        {
                                            qualified = true;
                                            continue;
                                        }
                                    }
                                    else if (!shouldBePresent)
                                        continue;
                                    qualified = false;
                                    break;
                                }
                                if (!qualified) break;
                            }
                        }

                        if (qualified)
                        {
                            // Files that are cached but no longer on disk are left out of the
                            // results.
                            if (new File(filepath).exists())
                                sDiscoveredFiles.add(filepath);
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Compares numerically when both strings parse as doubles, and otherwise with the
         * default-locale Collator. For example, "2015" against "2010" with opGE gives
         * Double.compare 1, which is true. An empty value becomes a one-character NUL string, so
         * it fails to parse and goes to the Collator.
         */
        private boolean compareRelational(int op, String cv, String value)
        {
            boolean r = false;
            int c = 0;
            if (cv.isEmpty()) cv = Character.toString((char) 0);
            try
            {
                Double d_cv = Double.parseDouble(cv);
                Double d_value = Double.parseDouble(value);
                c = Double.compare(d_cv, d_value);
            }
            catch (Exception e)
            {
                c = Collator.getInstance().compare(cv, value);
            }
            switch (op)
            {
                case opLT: r = c < 0;   break;
                case opLE: r = c <= 0;  break;
                case opGT: r = c > 0;   break;
                case opGE: r = c >= 0; break;
            }
            return r;
        }

        /**
         * For exact list fields, the value must equal a whole "; "-separated element: the middle,
         * the first or the last element, a last element with a trailing ";", or the only element.
         * In "SKY; BIG CAT; TREE", "BIG CAT" matches but "CAT" does not. Exact non-list fields use
         * word boundaries, so "CAT" matches "A CAT SAT" but not "CATS". Non-exact words are plain
         * substrings, so "CAT" also matches "CATS".
         */
        private boolean compareSubstring(boolean exact, boolean isList, String cv, String value)
        {
            boolean r = false;
            if (exact)
            {
                if (isList)
                    r = cv.contains("; " + value + ";")
                            || cv.startsWith(value + ";")
                            || cv.endsWith("; " + value)
                            || cv.endsWith("; " + value + ";")
                            || cv.equals(value);
                else
                    r = cv.matches(".*?\\b" + Pattern.quote(value) + "\\b.*?");
            }
            else
            {
                r = cv.contains(value);
            }

            return r;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            waitDialog.cancel();

            // show how many were found and prompt to continue
            int amount = sDiscoveredFiles.size();
            String numberFound = (amount == 0)
                    ? myActivity.getString(R.string.ms_0found)
                    : (amount == 1)
                        ? myActivity.getString(R.string.ms_1found)
                        : amount + " " + myActivity.getString(R.string.ms_nfound);

            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
            builder.setTitle(myActivity.getString(R.string.ms_resultstitle));
            builder.setMessage(numberFound);
            // The option to open the results is offered only when at least one file was found.
            if (amount > 0)
                builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        Uri curUri = ((LormeRix) myActivity).getPanels().getFilePanelAdapter().getUri();
                        // if the current panel has been showing Search or Zip, then keep the prior 'return path' intact
                        // the user might be repeating the search and shouldn't lose the place he was initially doing searches from
                        String scheme = curUri.getScheme();
                        // The return path is saved only when the panel is not already showing
                        // search or zip results, so repeated searches keep the first starting
                        // place.
                        if (scheme == null || (!scheme.equals("search") && !scheme.equals("zip")))
                        {
                            SharedPreferences.Editor edit = myPrefs.edit();
                            edit.putString("aftersearch", Utils.getRealPath(curUri));
                            edit.commit();
                        }

                        // The results are handed to SearchAdapter before navigating, so the
                        // "search" URI opened in the current file panel lists them.
                        SearchAdapter.setDiscoveries(sDiscoveredFiles);

                        Uri.Builder b = new Uri.Builder();
                        Uri uri = b.scheme("search").path("").encodedQuery("").build();

                        LormeRix fpt = ((LormeRix) myActivity);
                        int panel = fpt.getPanels().getFilePanel();
                        fpt.getPanels().navigate(panel, uri, null);
                    }
                });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    } // end of class SearchTask

    public Dialog getDialog()
    {
        return myDialog;
    }

    /**
     * In the background, builds a tree with a select-all node followed by one path per cached
     * folder that still exists. It then restores the previous folder selection, and on the UI
     * thread it installs the adapter.
     */
    public class InitTask extends AsyncTask<Void, String, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... args)
        {
            myTreeRoot = TreeNode.newRootInstance();
            myKeywordDialog = TreeUtils.TreeDialog.newInstance(myTreeRoot, myFontSize, myTextColor, myActivity);
            mySelectAllNode = myKeywordDialog.createNode(myActivity.getString(R.string.select_all));
            myTreeRoot.addChild(mySelectAllNode);
            myKeywordDialog.setSelectAllNode(mySelectAllNode);

            myFolderList = MetadataCache.getCachedFolderList();
            for (String folder: myFolderList)
            {
                if (!new File(folder).exists()) continue;
                String keyword = TreeUtils.makeKeywordFromPath(folder);
                myKeywordDialog.checkTreeKeywords(keyword);
            }

            // initialise the list of the selected folders to the last cached data
            try
            {
                @SuppressWarnings("unchecked")
                ArrayList<String> discaches = (ArrayList<String>) MetadataCache.getObjectFromCache("searchedfolders");
                if (discaches != null)
                {
                    // When a previous selection exists, everything is cleared and only the last
                    // node of each remembered folder that still exists is selected. A folder
                    // absent from the tree yields an empty path and is skipped.
                    TreeUtils.setAllNodes(myTreeRoot, false);
                    for (String folder: discaches)
                    {
                        if (!new File(folder).exists()) continue;
                        // The separator is escaped with a backslash so that split treats it
                        // literally.
                        String[] base = TreeUtils.makeKeywordFromPath(folder).split(("\\" + Exiftool.SEP_HKEYWORD));
                        ArrayList<String> baseList = new ArrayList<>(Arrays.asList(base));
                        ArrayList<TreeNode> onePath = myKeywordDialog.getTreeOneKeyword(myTreeRoot, baseList);
                        if (onePath.size() > 0)
                        {
                            TreeNode node2 = onePath.get(onePath.size()-1);
                            node2.setSelected(true);
                        }
                    }

                    mySelectAllNode.setSelected(true);
                    // The select-all node ends up checked only if all nodes are checked. If
                    // restoring fails, the error is logged and the tree keeps the selection it had
                    // at that point.
                    boolean areAllSelected = TreeUtils.areAllNodesChecked(myTreeRoot);
                    mySelectAllNode.setSelected(areAllSelected);
                }
            }
            catch (Exception e)
            {
                Utils.logI(TAG, "init previous list", e);
            }

            return true;
        } // doInBackground

        @Override
        protected void onPostExecute(Boolean success)
        {
            try
            {
                ArrayList<TreeNode> flatTreeList = new ArrayList<>();
                // Only visible tree nodes are listed after the metadata rows.
                TreeUtils.getAllVisibleNodes(myTreeRoot, flatTreeList);

                ListView list = (ListView) myDialog.findViewById(R.id.folderList);
                list.setDividerHeight(0);

                myAdapter = new SearchListAdapter(myActivity, myMetadataArray, flatTreeList);

                // The header is added only once and before setAdapter, so a repeated
                // initialisation does not duplicate it.
                if (list.getHeaderViewsCount() == 0)
                    list.addHeaderView(myListHeader);

                list.setAdapter(myAdapter);

                myDialog.findViewById(R.id.wait).setVisibility(View.GONE);
                // OK is enabled only here, after the tree and the adapter exist.
                myOkButton.setEnabled(true);
            }
            catch (OutOfMemoryError om)
            {
                // When memory runs out the whole process is ended; other exceptions are logged and
                // leave OK disabled.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            catch (Exception e)
            {
                Utils.logE(TAG, "Init, ope", e);
            }
        } // post execute
    } // end of init task
}
