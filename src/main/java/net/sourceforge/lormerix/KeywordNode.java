package net.sourceforge.lormerix;

import java.util.ArrayList;

/**
 * This class contains one node of the keyword tree.
 * One node can have children and every node has a type: 
 * - normal keyword, e.g. cat
 * - a category, e.g. animal
 * - a synonym, e.g. grimmalkin 
 * 
 */
public class KeywordNode {
	/**
	 * For categories and synonyms the name keeps its brackets, such as "[animal]" or
	 * "{grimmalkin}", as built by KeywordReader.getKeyword.
	 */
	private final String myKeywordName;
	private final boolean myIsSynonym;
	private final boolean myIsCategory;

	/*
	 * List of children.
	 */
	private final ArrayList<KeywordNode> myChildList;

	/**
	 * Constructor
	 * @param keywordName keyword
	 * @param isCategory category flag
	 * @param isSynonym synonym flag
	 */
	public KeywordNode(String keywordName, boolean isCategory, boolean isSynonym) {
		this.myKeywordName = keywordName;
		this.myIsCategory = isCategory;
		this.myIsSynonym = isSynonym;
		this.myChildList = new ArrayList<KeywordNode>();
	}

	/**
	 * Add child to list of children.
	 * @param child child to add.
	 */
	public void addChild(KeywordNode child) {
		myChildList.add(child);
	}

	/**
	 * Gets list of children.
	 * @return List of children.
	 */
	public ArrayList<KeywordNode> getChildren() {
		// Returns the live list, so adding to it changes the tree.
		return myChildList;
	}

	/**
	 * Gets name/keyword of this node.
	 * @return Name of keyword node.
	 */
	public String getName() {
		return myKeywordName;
	}

	/**
	 * Return whether this node is a synonym
	 * @return Flag determined during keyword reading.
	 */
	public boolean isSynonym() {
		return myIsSynonym;
	}

	/**
	 * Return whether this node is a category
	 * @return Flag determined during keyword reading.
	 */
	public boolean isCategory() {
		return myIsCategory;
	}
}
