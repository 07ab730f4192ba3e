package net.sourceforge.lormerix.utils;

import android.app.Activity;

import java.util.ArrayList;

import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.Exiftool;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.KeywordNode;

/** It has the following functions:
 * 1. Makes a hierarchical keyword from a file path.
 * 2. Gets all visible nodes so that it could be shown in the ListView.
 * 3. Gets all nodes in the tree (including the invisible ones)
 * 4. Select all nodes in the tree.
 * 5. Expands all parent nodes so we can access target.
 * 6. Collapse all children.
 * 7. Check if all nodes are checked.
 */
public class TreeUtils {
    /**
     * Turns a path into base path + SEP_HKEYWORD + segments joined by SEP_HKEYWORD. For an
     * unlisted location, "/mnt/usb/a" gives base "/mnt" and keyword "usb" SEP "a". "/mnt" alone
     * gives "/mnt" followed by the separator and nothing after it.
     */
    public static String makeKeywordFromPath(String value) {
        String basePath = "";
        String keyword;
        if (value.startsWith(Const.DEFAULT_LOC)) {
            basePath = Const.DEFAULT_LOC;
            keyword = value.substring(Const.DEFAULT_LOC.length());
        }
        else if (!LormeRix.secondaryPath.isEmpty() && value.startsWith(LormeRix.secondaryPath)) {
            basePath = LormeRix.secondaryPath;
            keyword = value.substring(LormeRix.secondaryPath.length());
        }
        else { // other location: the first path segment is the base path
            // The search starts at index 1 so a leading "/" does not end the first segment.
            int level1End = value.indexOf("/", 1);
            if (level1End > 0) {
                basePath = value.substring(0, level1End);
                keyword = value.substring(level1End);
            }
            else {
                basePath = value;
                keyword = "";
            }
        }
        keyword = keyword.startsWith("/") ? keyword.substring(1) : keyword;
        keyword = keyword.replace("/", Exiftool.SEP_HKEYWORD);
        return basePath + Exiftool.SEP_HKEYWORD + keyword;
    }

    /** Get all visible nodes, that is: nodes for which all parents are expanded.
     *
     * @param root - to search inside
     * @param visibleNodes - where to put the result
     */
    public static void getAllVisibleNodes(TreeNode root, ArrayList<TreeNode> visibleNodes) {
        // Walks in display order, parent before children. The root itself is never added, and
        // nothing is added unless the root is expanded. Results are appended, so callers pass a
        // fresh list.
        for (TreeNode x : root.getChildren()) {
            if (root.isExpanded()) {
                visibleNodes.add(x);
                getAllVisibleNodes(x, visibleNodes);
            }
        }
    }

    /** Get all nodes in the tree, including the invisible ones and put them into list.
     *
     * @param root - tree root
     * @param list - place to put all the nodes. IMPORTANT: must be initialized before calling this func.
     */
    public static void getAllNodes(TreeNode root, ArrayList<TreeNode> list) {
        // Pre-order and the root excluded; unlike setAllNodes, which also changes the root.
        for (TreeNode x : root.getChildren()) {
            list.add(x);
            getAllNodes(x, list);
        }
    }

    /** Set or unset all nodes, including invisible ones.
     *
     * @param root - tree root
     * @param state - true: set checkboxes, false: unset
     */
    public static void setAllNodes(TreeNode root, boolean state) {
        root.setSelected(state);
        for (TreeNode x : root.getChildren())
            setAllNodes(x, state);
    }

    /** Expand all parents from the child up to root.
     *
     * @param root - tree root
     * @param child - start from this child and expand all parents up to root. NOTE: child must have the root ancestor.
     */
    public static void expandAllParents(TreeNode root, TreeNode child) {
        // Compares by identity. The child itself is expanded too, but the root is not. If child is
        // not below root, getParent eventually gives null and the loop fails.
        while (child != root) {
            child.setExpanded(true);
            child = child.getParent();
        }
    }

    /** Collapse all children - all their and their children's children and so on (recursive).
     *
     * @param root - collapse all children of this root
     */
    public static void collapseAllChildren(TreeNode root) {
        for (TreeNode x : root.getChildren()) {
            x.setExpanded(false);
            collapseAllChildren(x);
        }
    }

    /** Go over all nodes in the tree and check if all nodes are checked (except nodes without name)
     *
     * @param root - start at this root and walk visit all nodes in the tree.
     * @return true: all nodes are checked, false - at least one node is not
     */
    public static boolean areAllNodesChecked(TreeNode root) {
        for (TreeNode x : root.getChildren()) {
            // An unnamed node is skipped together with its whole subtree. A tree with no named
            // nodes counts as all checked.
            if (x.getKeywordNode().getName().isEmpty())
                continue;
            if (!x.isSelected())
                return false;
            if (!areAllNodesChecked(x))
                return false;
        }
        return true;
    }

    public static class TreeDialog extends KeywordDialog {
        public static TreeDialog newInstance(TreeNode root, int textSize, int textColor, Activity activity) {
            TreeDialog frag = new TreeDialog();
            frag.myTreeRoot = root;
            frag.myTreeNodeUtils = new TreeNodeUtils(activity, root, textColor, 0, textSize, frag);
            return frag;
        }


        public void setSelectAllNode(TreeNode rootNode) {
            mySelectAllNode = rootNode;
        }
        /** Handle the select/deselect of a node; the "select all" node (un)selects the whole tree.
         *
         * @param node - the (un)selected node
         * @param isChecked - true: select, false: unselect
         */
        @Override
        public void checkboxListener(TreeNode node, boolean isChecked) {
            // Blocks nested calls while one change is still being applied to the tree.
            if (myListenerDisabled)
                return;
            myListenerDisabled = true;
            if (node == mySelectAllNode)
                TreeUtils.setAllNodes(myTreeRoot, isChecked);
            else
                node.setSelected(isChecked);
            myListenerDisabled = false;
        }

        @Override
        public void checkTreeKeywords(String keywordsPath) {
            super.checkTreeKeywords(keywordsPath);
        }

        @Override
        public ArrayList<TreeNode> getTreeOneKeyword(TreeNode root, ArrayList<String> keywords) {
            ArrayList<String> remainedKeywords = new ArrayList<String>();
            remainedKeywords.addAll(keywords);
            ArrayList<TreeNode> result = new ArrayList<TreeNode>();
            if (keywords.isEmpty())
                return null;
            String next = keywords.get(0).trim(); // next keyword to check. If found - remove this keyword and check if next were found as children of found keyword.
            if (next.isEmpty())
                return null;
            for (int i = 0; i < root.getChildCount(); i++)
            {
                TreeNode child = root.getChildAt(i);
                if (next.equals(child.getKeywordNode().getName()))
                {
                    result.add(child);
                    remainedKeywords.remove(0);
                    if (remainedKeywords.isEmpty())
                        return result; // this was the last keywords - so we return here that it was found.
                    ArrayList<TreeNode> treeNodes = getTreeOneKeyword(child, remainedKeywords);
                    if (treeNodes != null) {
                        result.addAll(treeNodes);
                        return result;
                    }
                    // not found under this child: a sibling of the same name starts from the whole path again
                    result.remove(child);
                    remainedKeywords.add(0, keywords.get(0));
                }
            }
            return null; // not found - return "null" to allow the previous recursive level to proceed to its next keywords and thus find all.
        }

        @Override
        public ArrayList<String> extractKeywordsFromTree() {
            ArrayList<String> keywords = new ArrayList<String>();
            getAllKeywords(myTreeRoot, keywords);
            return keywords;
        }

        /** Walks through the whole tree and extract all selected keywords in the hierarchical representation into arrayList.
         * Ancestors without a name are skipped in the path.
         * @param root - root of the subtree to process
         * @param kwList - where to put extracted keywords
         */
        private void getAllKeywords(TreeNode root, ArrayList<String> kwList) {
            // A selected named node yields its path joined by "/", with unnamed ancestors left
            // out. Children are visited even when the parent is not selected.
            for (TreeNode child : root.getChildren()) {
                if (child.isSelected()) {
                    String keyword = child.getKeywordNode().getName();
                    if (!keyword.isEmpty()) {
                        TreeNode curParent = child.getParent();
                        while (curParent != null) {
                            String name = curParent.getKeywordNode().getName();
                            if (!name.isEmpty())
                                keyword = name + "/" + keyword;
                            curParent = curParent.getParent();
                        }
                        kwList.add(keyword);
                    }
                }
                getAllKeywords(child, kwList);
            }
        }

        public TreeNode createNode(String nodeData) {
            return createNode(new KeywordNode(nodeData, false, false));
        }

        private TreeNode mySelectAllNode;
    }
}
