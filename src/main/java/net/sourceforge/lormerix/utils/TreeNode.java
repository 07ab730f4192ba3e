/*
 * Holds a tree of selectable, expandable nodes, each carrying a KeywordNode, and encodes which
 * nodes are expanded or selected as a string. Each parent numbers its children from 1 in insertion
 * order, and a node's path is its id chain up to the root. A saved path therefore names the same
 * node only if the tree is rebuilt in the same order. saveState walks the tree to write expanded
 * and selected paths, and restoreState reapplies them by matching paths on an already-built tree.
 */
package net.sourceforge.lormerix.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.lormerix.KeywordNode;

public class TreeNode {

    private static final String TAG = "TreeNode";
    private static final String NODES_ID_SEPARATOR = ":";
    private static final String NODES_PATH_SEPARATOR = ";";
    private static final String TYPES_PATH_SEPARATOR = "|";
    /**
     * Last id issued to a child of this node. It only grows, so ids are unique among siblings but
     * repeat across different parents.
     */
    private int myLastId;
    private boolean mySelected;
    private boolean mySelectable;
    private boolean myExpanded;
    private TreeNode myParent = null;
    private final List<TreeNode> myChildren;
    private int myId;
    private KeywordNode mKeywordNode = null; // Provided by caller

    public static TreeNode newRootInstance() {
        TreeNode node = new TreeNode();
        node.setSelectable(false);
        node.setExpanded(true); // Root is always expanded
        node.setKeywordNode(new KeywordNode("", false, false));
        return node;
    }

    public TreeNode() {
        myChildren = new ArrayList<TreeNode>();
        mySelected = false;
        mySelectable = true;
        myExpanded = false;
    }

    private int generateId() {
        return ++myLastId;
    }

    /**
     * Sets the child's parent, gives it the next sibling id and appends it. Returns this parent
     * rather than the child, so calls chain to add more siblings.
     */
    public TreeNode addChild(TreeNode child) {
        child.myParent = this;
        child.myId = generateId();
        myChildren.add(child);
        return this;
    }

    public TreeNode addChildren(TreeNode... children) {
        for (TreeNode child : children) {
            addChild(child);
        }
        return this;
    }

    public int getChildCount() {
        return myChildren.size();
    }

    /**
     * A read-only view over the live list: it reflects later additions but cannot be modified, so
     * children are added only through addChild.
     */
    public List<TreeNode> getChildren() {
        return Collections.unmodifiableList(myChildren);
    }

    public TreeNode getChildAt(int index) {
        // An index at or past the end is logged and gives null; a negative index still reaches
        // List.get and throws.
        if (index >= myChildren.size()) {
            Utils.logE(TAG, "Subscript error: " + myChildren.size() + " " + index);
            return null;
        }
        return myChildren.get(index);
    }

    public void setKeywordNode(KeywordNode keywordNode) {
        mKeywordNode = keywordNode;
    }

    public KeywordNode getKeywordNode() {
        return mKeywordNode;
    }

    public TreeNode getParent() {
        return myParent;
    }

    public int getId() {
        return myId;
    }

    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    public boolean isExpanded() {
        return myExpanded;
    }

    public void setExpanded(boolean expanded) {
        myExpanded = expanded;
    }

    public void setSelected(boolean selected) {
        mySelected = selected;
    }

    public boolean isSelected() {
        // An unselectable node, such as the root, never reports selected even if setSelected(true)
        // was called.
        return mySelectable && mySelected;
    }

    public void setSelectable(boolean selectable) {
        mySelectable = selectable;
    }

    public boolean isSelectable() {
        return mySelectable;
    }

    /**
     * Collects ids from this node upward, excluding the root, joined by colons, so the path reads
     * leaf first. With a root, child id 1 and grandchild id 2, the grandchild's path is "2:1"; the
     * root's path is empty.
     */
    public String getPath() {
        StringBuilder path = new StringBuilder();
        TreeNode node = this;
        while (node.myParent != null) {
            path.append(node.getId());
            node = node.myParent;
            if (node.myParent != null) {
                path.append(NODES_ID_SEPARATOR);
            }
        }
        return path.toString();
    }

    public int getLevel() {
        int i = 0;
        TreeNode node = this;
        while ((node = node.myParent) != null) {
            i++;
        }
        return i;
    }

    public boolean isFirstChildOfRoot() {
        // Siblings have distinct ids, so comparing ids identifies the node. The isRoot check comes
        // first because a root has no parent to inspect.
        return (!isRoot()) && (myParent.isRoot()) && (myParent.myChildren.size() > 0)
                && (myParent.myChildren.get(0).myId == myId);
    }

    public boolean isLastChild() {
        if (!isRoot()) {
            int n = myParent.myChildren.size();
            return (n > 0) && (myParent.myChildren.get(n - 1).myId == myId);
        }
        return false;
    }

    private boolean isRoot() {
        return myParent == null;
    }

    /**
     * Save state as expanded paths, then | and selected paths;
     * paths are separated by ; and the ids within a path by :
     */
    @SuppressWarnings("boxing")
    public static String saveState(TreeNode root) {
        StringBuilder nodes = new StringBuilder();
        getExpandedState(root, nodes);
        // Remove trailing ;
        if (nodes.length() > 0) {
            nodes.setLength(nodes.length() - 1);
        }

        StringBuilder types = new StringBuilder();
        getCheckedState(root, types);
        if (types.length() > 0) {
            types.setLength(types.length() - 1);
        }

        // For example, with nodes 1 and 2:1 expanded and 2:1 selected, the result is "1;2:1|2:1".
        // With nothing expanded or selected, it is just "|".
        return nodes.toString() + TYPES_PATH_SEPARATOR + types.toString();
    }

    /**
     * Accumulate the paths of expanded nodes recursively,
     * each followed by a ;
     */
    private static void getExpandedState(TreeNode node, StringBuilder sb) {
        // Only expanded children are recorded and descended into, so nodes under a collapsed
        // ancestor are never saved as expanded.
        for (TreeNode childNode : node.getChildren()) {
            if (childNode.isExpanded()) {
                sb.append(childNode.getPath());
                sb.append(NODES_PATH_SEPARATOR);
                getExpandedState(childNode, sb);
            }
        }
    }

    private static void getCheckedState(TreeNode node, StringBuilder sb) {
        for (TreeNode childNode : node.getChildren()) {
            if (childNode.isSelected()) {
                sb.append(childNode.getPath());
                sb.append(NODES_PATH_SEPARATOR);
            }
            // Unlike the expanded walk, this recurses into every child, so a selected node is
            // saved even inside a collapsed branch.
            getCheckedState(childNode, sb);
        }
    }

    public static void restoreState(TreeNode rootNode, String saveString) {
        if (Utils.str(saveString)) {
            TreeUtils.collapseAllChildren(rootNode);
            TreeUtils.setAllNodes(rootNode, false);
            // split drops trailing empty strings, so "1;2:1|" yields one part and "|" yields none.
            // This is why each part is guarded by a length check.
            String[] typeStrings = saveString.split("\\|");
            if (typeStrings.length > 0) {
                String nodeString = typeStrings[0];
                if (!nodeString.isEmpty()) {
                    String expPath[] = nodeString.split(NODES_PATH_SEPARATOR);
                    HashSet<String> expIds = new HashSet<String>(Arrays.asList(expPath));
                    restoreExpandedState(rootNode, expIds);
                }
            }
            if (typeStrings.length > 1) {
                String typeString = typeStrings[1];
                if (!typeString.isEmpty()) {
                    String typPath[] = typeString.split(NODES_PATH_SEPARATOR);
                    HashSet<String> typIds = new HashSet<String>(Arrays.asList(typPath));
                    restoreCheckedState(rootNode, typIds);
                }
            }
        }
    }

    private static void restoreExpandedState(TreeNode node, Set<String> expandedIds) {
        for (TreeNode childNode : node.getChildren()) {
            // Mirrors getExpandedState: a child is visited only if its parent was restored as
            // expanded.
            if (expandedIds.contains(childNode.getPath())) {
                childNode.setExpanded(true);
                restoreExpandedState(childNode, expandedIds);
            }
        }
    }

    private static void restoreCheckedState(TreeNode node, Set<String> typePaths) {
        for (TreeNode childNode : node.getChildren()) {
            if (typePaths.contains(childNode.getPath())) {
                childNode.setSelected(true);
            }
            restoreCheckedState(childNode, typePaths);
        }
    }
}
