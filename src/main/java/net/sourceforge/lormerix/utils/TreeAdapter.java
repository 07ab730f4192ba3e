/*
 * Feeds a list of tree nodes to a list view, delegating row creation and recycling to
 * TreeNodeUtils. getCount and getView read myNodeList, so after setNodeList both follow the new
 * list. The list given to the ArrayAdapter constructor stays the one passed at construction.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TreeAdapter extends ArrayAdapter<TreeNode> {

    protected final Activity myActivity;
    protected TreeNodeUtils myTreeNodeUtils;
    protected ArrayList<TreeNode> myNodeList;

    public TreeAdapter(Activity act, TreeNodeUtils utils, ArrayList<TreeNode> objects) {
        super(act, android.R.layout.simple_list_item_1, objects); // Provide dummy view
        myActivity = act;
        myTreeNodeUtils = utils;
        myNodeList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions outside the current list get an empty TextView instead of an
        // IndexOutOfBoundsException.
        if ((position >= 0) && (position < myNodeList.size())) {
            TreeNode node = myNodeList.get(position);
            View view;
            // A null convertView means no recycled row is available, so a fresh row is built;
            // otherwise the old row is refilled for this node.
            if (convertView == null) {
                view = myTreeNodeUtils.createNodeView(node, this);
            } else {
                view = myTreeNodeUtils.reuseNodeView(convertView, node, this);
            }
            return view;
        } else {
            return new TextView(myActivity);
        }
    }

    @Override
    public int getCount() {
        return myNodeList.size();
    }

    public void setNodeList(ArrayList<TreeNode> nodeList) {
        myNodeList = nodeList;
    }
}
