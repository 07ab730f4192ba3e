package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.sourceforge.lormerix.utils.Compat;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Builds a forest of KeywordNodes from the keyword files listed in preferences. The same static
 * list is cleared and returned on every call.
 */
public class KeywordReader {
	private final static ArrayList<KeywordNode> myKeywordList = new ArrayList<KeywordNode>();
	private static Activity myActivity;
	private final static String TAG = "Keyword Reader";

	public static ArrayList<KeywordNode> readKeywords(Activity activity) {
		// Kept so showMessage can display toasts.
		KeywordReader.myActivity = activity;
		KeywordFilesList myMetadataArray = new KeywordFilesList();
		SharedPreferences myPrefs = Utils.getDefaultSharedPreferences(activity);
		myMetadataArray.load(myPrefs, "Keywords", activity);

		myKeywordList.clear();
		for (int z = 0; z < myMetadataArray.size(); z++) {
			MetadataRecord rec = myMetadataArray.get(z);
			// Only rows marked visible are read. Their second column holds the file path.
			if (rec.isVisible()) {
				String keywordFile = rec.getExifTagList();
				readKeywordFile(new File(keywordFile));
			}
		}
		return myKeywordList;
	}

	/**
	 * Read list of keywords from file
	 */
	private static void readKeywordFile(File keywordFile) {

		try {
			InputStream myInputStream = new FileInputStream(keywordFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(myInputStream));
			String line;
			// Placeholder parent for the first line. If the first non-blank line is indented by
			// one, it becomes a child of this node and is not returned.
			KeywordNode currNode = new KeywordNode("dummy", false, false);
			// Entry k is the latest node at indent k, so the size is the previous indent plus one.
			ArrayList<KeywordNode> nodeHierarchyList = new ArrayList<KeywordNode>();
			int currIndentCount = 0;
			int prevIndentCount = 0;
            int lineno = 0;
			// iterate through lines in keyword file
			while ((line = br.readLine()) != null) {
                lineno++;

				// skip blank lines
				if (line.trim().isEmpty()) {
					continue;
				}

				// get indent level and keyword node of this line
				currIndentCount = getIndentLevel(line);
				KeywordNode prevNode = currNode;
				KeywordNode currKeyword = getKeyword(line);

				// a keyword without indent starts a new hierarchy
				if (currIndentCount == 0) {
					nodeHierarchyList.clear();
					nodeHierarchyList.add(currKeyword);
					myKeywordList.add(currKeyword);
				} else if (currIndentCount == prevIndentCount + 1) {
					// got bigger indent so add new node with a child to the previous node
					// and this node is the new parent
					prevNode.addChild(currKeyword);
					nodeHierarchyList.add(currKeyword);
				} else if (currIndentCount == prevIndentCount) {
					// Have the same level, use parent instead
					nodeHierarchyList.get(currIndentCount - 1).addChild(currKeyword);
					nodeHierarchyList.remove(currIndentCount);
					nodeHierarchyList.add(currKeyword);
				} else if (currIndentCount < prevIndentCount) {
					// It should have a parent from previous hierarchy, so add it to that parent
					for (int zz = currIndentCount; zz < prevIndentCount; zz++) {
						nodeHierarchyList.remove(currIndentCount + 1);
					}
					nodeHierarchyList.get(currIndentCount - 1).addChild(currKeyword);
					nodeHierarchyList.remove(currIndentCount);
					nodeHierarchyList.add(currKeyword);
				} else {
					// An indent more than one level deeper stops reading this file. Nodes read
					// before that are kept.
					String msg = "Keyword file error:\n" + keywordFile.getAbsolutePath() + "\nline " + lineno + ":" + line + "\nindent count: " + currIndentCount
							+ "\nprevious indent count: " + prevIndentCount;
					Utils.logE(TAG, msg);
					showMessage(msg);
					break;
				}
				prevIndentCount = currIndentCount;
				currNode = currKeyword;

			}
			myInputStream.close();
			br.close();
		} catch (FileNotFoundException e) {
			Utils.logE(TAG, "Error reading keyword file: " + keywordFile.getAbsolutePath(), e);
			showMessage(e.getMessage());
		} catch (IOException e) {
			Utils.logE(TAG, "Error reading keyword file: " + keywordFile.getAbsolutePath(), e);
			showMessage(e.getMessage());
		}
	}

	/**
	 * Get KeywordNode from one line of keyword file
	 */
	public static KeywordNode getKeyword(String line) {
		// Every double quote in the line is removed, not only the enclosing ones.
		line = line.trim().replaceAll("\"", "");
		// check if synonym or category
		if (line.startsWith("[") && line.endsWith("]")) {
			// A leading "~" is dropped, so "[~animal]" becomes "[animal]". Whitespace after the
			// "~" is kept.
			line = line.substring(1, line.length() - 1).trim();
			if (line.startsWith("~")) {
				line = line.substring(1);
			}
			line = "[" + line + "]";
			return new KeywordNode(line, true, false);
		} else if (line.startsWith("{") && line.endsWith("}")) {
			line = line.substring(1, line.length() - 1).trim();
			line = "{" + line + "}";
			return new KeywordNode(line, false, true);
		}
		return new KeywordNode(line, false, false);
	}

	/**
	 * Count indent in line of keyword file
	 */
	public static int getIndentLevel(String line) {
		// Counts only leading whitespace. Blank lines never reach here because the reader skips
		// them.
		String letter;
		int index;
		int indentLevel = 0;
		for (index = 0; index < line.length(); index = index + 1) {
			letter = line.substring(index, index + 1);
			if (letter.equals("\t") || letter.equals(" ")) {
				indentLevel++;
			} else {
				break;
			}
		}
		return indentLevel;
	}

	/**
	 * Uses the activity from the most recent readKeywords call.
	 */
	private static void showMessage(final String message) {
		// KeywordDialog reads the files in the background; a toast needs the UI thread.
		myActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast myToast = Toast.makeText(myActivity, message, Toast.LENGTH_LONG);
				Compat.setGravity(myToast, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				myToast.show();
			}
		});
	}

}
