package net.sourceforge.lormerix.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.sourceforge.lormerix.R;

/**
 * This class utilizes TreeNode and TreeAdapter to handle the interface to data in the selectable_item layout.
 * It helps displaying the tree with keywords and selecting/deselecting them:
 * 1. Sets and configures the selectable_item layout to be suitable for the expandable and selectable tree.
 * 2. Handles expand button click - triggering tree expansion/collapse.
 * 3. Handles keywords selection/unselection by passing it to the calling KeywordDialog.
 * 4. Highlights a given value in the displayed nodes.
 */
public class TreeNodeUtils {
    // the selectable_item layout is reused, use ViewHolder pattern to advantage
    private class ViewHolder {
        TextView textView;
        CheckBox checkBox;
        Button expandButton;
        View topLine, botLine;
        GradientDrawable cShape;
    }
    public TreeNodeUtils(Context context, final TreeNode root, int textColor, int backColor, int textSize, final KeywordDialog caller) {
        myContext = context;
        myTreeRoot = root;
        myTextColor = textColor;
        myCategoryColor = textColor; // ??? change colors to make categories standout
        mySynonymColor = textColor;
        myBackColor = 0; // the backColor argument is ignored
        myTextSize = textSize;
        myCaller = caller;
        // Pixels of indent per tree level, never below 44. For example, xdpi 480 gives 480/200 =
        // 2.4, times 22 = 52.8; xdpi 320 gives 1.6, raised to 2, which gives 44.
        myTabbingFactor = Math.max(context.getResources().getDisplayMetrics().xdpi / 200, 2) * 22;
    }

    /** Create a new View with selectable_item layout, scale it for proper display, ad add listeners for Checkbox and
     * expand button. This function is called only once for each new row in ListView.
     *
     * @param node - to retrieve functions to find parent, children, siblings, etc
     * @param theAdapter - to notify about changed dataset
     * @return View which displays one node (row of ListView)
     */
    public View createNodeView(final TreeNode node, final TreeAdapter theAdapter) {
        View rowView = LayoutInflater.from(myContext).inflate(R.layout.selectable_item, null, false);
        // The parent must not save or restore this row's state, because the checkbox and arrow are
        // always rebuilt from the node that the recycled row shows next.
        rowView.setSaveFromParentEnabled(false);
        ViewHolder vHolder = new ViewHolder();
        vHolder.textView = (TextView) rowView.findViewById(R.id.node_value);
        vHolder.checkBox = (CheckBox) rowView.findViewById(R.id.node_selector);
        vHolder.expandButton = (Button) rowView.findViewById(R.id.expand_button);
        vHolder.topLine = rowView.findViewById(R.id.top_line);
        vHolder.botLine = rowView.findViewById(R.id.bot_line);
        ImageView cImg = (ImageView) rowView.findViewById(R.id.small_circle);

        vHolder.textView.setBackgroundColor(myBackColor);
        vHolder.expandButton.setTextColor(myTextColor);
        vHolder.topLine.setBackgroundColor(myTextColor);
        vHolder.botLine.setBackgroundColor(myTextColor);
        // The small_circle background must be a GradientDrawable, or this cast throws.
        vHolder.cShape = (GradientDrawable)(cImg.getBackground());
        vHolder.cShape.setColor(myTextColor);
        // Sets the size in raw pixels, so textSize is taken as px, not sp.
        vHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, myTextSize);

        // reuseNodeView depends on this tag, so only views made here can be passed to it.
        rowView.setTag(vHolder);

        return createNodeViewCommon(node, theAdapter, rowView, vHolder);
    }

    /** Re-use View: fill and reset it from the node (modify the old view accordingly to new node).
     * If the new node children is expanded, so will the recycled view.
     * Set all appropriate listeners, settings and indents from the new node.
     *
     * @param toReuse - the View object to modify from the old node
     * @param node - this node will be displayed in place of the old one
     * @param theAdapter - to notify about changed dataset
     * @return View which displays one node (row of ListView)
     */
    public View reuseNodeView(final View toReuse, final TreeNode node, final TreeAdapter theAdapter) {
        // toReuse must come from createNodeView, or the tag is not a ViewHolder.
        ViewHolder vHolder = (ViewHolder) toReuse.getTag();
        return createNodeViewCommon(node, theAdapter, toReuse, vHolder);
    }

    /** Common code for createNodeView() and reuseNodeView() to display data on the Node View.
     * Fill the view with node's data, set listeners for expand and select buttons, configure the layout.
     * The indent is set here as padding on the row view, because views are recycled for different nodes.
     *
     * @param node - the node to display on the view
     * @param theAdapter - to notify it on listviews changes
     * @param tmpView - the row view to fill
     * @param vHolder - holder for the row's child views
     * @return the view that displays a node
     */
    private View createNodeViewCommon(final TreeNode node, final TreeAdapter theAdapter, final View tmpView, final ViewHolder vHolder) {
        String name = node.getKeywordNode().getName();
        vHolder.textView.setText(name);

        // A recycled row may have shown a synonym with its checkbox hidden, so this restores it
        // first.
        vHolder.checkBox.setVisibility(View.VISIBLE);
        // The first character of the name decides the row style: "[" marks a category, "{" marks a
        // synonym with no checkbox.
        if (name.startsWith("[")) // category only, not leaf
            vHolder.textView.setTextColor(myCategoryColor);
        else if (name.startsWith("{")) {
            vHolder.textView.setTextColor(mySynonymColor);
            vHolder.checkBox.setVisibility(View.GONE);
        }
        else
            vHolder.textView.setTextColor(myTextColor);

        // set indent according to the level
        int indentLevel = node.getLevel() - 1;
        // The indent is padding on the whole row, and the other paddings are reset to 0. A level 1
        // node gets 35 px; a level 3 node with a factor of 44 gets 44*2+35 = 123 px.
        tmpView.setPadding((int) (myTabbingFactor * indentLevel + 35), 0, 0, 0);
        if (node.isLeaf())
        {
            vHolder.expandButton.setText(" ");
            // The listener is cleared because a recycled row may still hold the listener of an
            // expandable node.
            vHolder.expandButton.setOnClickListener(null);
        }
        else
        {
            String visibility = node.isExpanded() ? "\u25BC" : "\u25B6"; // down arrow : right arrow
            vHolder.expandButton.setText(visibility);
            vHolder.expandButton.setOnClickListener(new View.OnClickListener() { // expand/collapse node. Send notification since the tree changed.
                @Override
                public void onClick(View view) {
                    node.setExpanded(!node.isExpanded());
                    ArrayList<TreeNode> updNodes = new ArrayList<TreeNode>();
                    // The whole visible list is rebuilt from the root, because expanding or
                    // collapsing one node shifts every row below it.
                    TreeUtils.getAllVisibleNodes(myTreeRoot, updNodes);
                    theAdapter.setNodeList(updNodes);
                    theAdapter.notifyDataSetChanged();
                }
            });
        }

        // Setting onCheckedChangeListener to null before changing "checked" state, then attaching it again. When changing "checked" we send a notification to listView
        // that the dataset is changed and this creates a loop, because listeners were not yet removed and they also fire on programmatically change of "checked".
        vHolder.checkBox.setOnCheckedChangeListener(null);
        vHolder.checkBox.setChecked(node.isSelected());
        vHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                myCaller.checkboxListener(node, b);
                // The list is redrawn because one check, such as the select-all node, can change
                // the state of other rows.
                theAdapter.notifyDataSetChanged();
            }
        });

        // Hiding the connector lines ends the tree outline above the first top-level node and
        // below each last child.
        if (node.isFirstChildOfRoot())
            vHolder.topLine.setVisibility(View.INVISIBLE);
        else
            vHolder.topLine.setVisibility(View.VISIBLE);
        if (node.isLastChild())
            vHolder.botLine.setVisibility(View.INVISIBLE);
        else
            vHolder.botLine.setVisibility(View.VISIBLE);

        // setText above removed any earlier highlight, so a row that now has no match shows plain
        // text.
        if (!myHighlightValue.isEmpty())
            Utils.highlightString(vHolder.textView, myHighlightValue);

        return tmpView;
    }

    /** Set the value that must be highlighted in the created views.
     * NOTE: see Utils.highlightString for the function.
     * @param value - to highlight on views
     */
    public void setHighlightValue(String value) {
        myHighlightValue = value;
    }

    /**
     * Must not be set to null, because every bind calls isEmpty on it.
     */
    private String myHighlightValue = "";
    private Context myContext;
    private TreeNode myTreeRoot;
    private final KeywordDialog myCaller;
    private final int myTextColor, myCategoryColor, mySynonymColor, myBackColor;
    private final int myTextSize;
    private final Float myTabbingFactor;
}
