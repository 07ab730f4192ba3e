/*
 * Keeps a sorted, cached list of keywords seen in image metadata and persists it as one keyword
 * per line in autokeywords.txt. updateAutoKeywords merges the keyword-tag values of the displayed
 * items into the file's contents, rewrites the file and replaces the cache. getKeywords fills the
 * cache from the file on first use. Both are synchronized on the class, so they never run against
 * the shared static fields at the same time.
 */
package net.sourceforge.lormerix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class KeywordAutoList {
    private static final String TAG = "KeywordAuto";
    private static File autoKeywords;
    private static File fptDir;
    private static String[] myKeywordListArray;

    public synchronized static void updateAutoKeywords(CommanderAdapter.Item[] displayList){
        // This call also sets fptDir, which the file path built below depends on.
        SortedSet<String> sorted = readExistingKeywords();

        for(CommanderAdapter.Item item : displayList){
            Map<String, String> metadata = item.metadata;
            for (String exifName : metadata.keySet()) {
                if (ExiftoolDB.isKeywordTag(exifName)) {
                    String value = metadata.get(exifName);
                    // Multi-keyword values are split on semicolons and trimmed, so "cat; dog" adds
                    // "cat" and "dog"; the set drops duplicates.
                    String[] keywords = value.split(";");
                    for(String keyword : keywords){
                        sorted.add(keyword.trim());
                    }
                }
            }
        }
        autoKeywords = new File(fptDir, "autokeywords.txt");
        writeKeywordFile(autoKeywords, sorted);
        myKeywordListArray = sorted.toArray(new String[sorted.size()]);
    }

    public synchronized static String[] getKeywords(){
        // Reads the file only while the cache is empty; later calls return the same array until
        // updateAutoKeywords replaces it.
        if(myKeywordListArray == null){
            SortedSet<String> sorted = readExistingKeywords();
            myKeywordListArray = sorted.toArray(new String[sorted.size()]);
        }
        return myKeywordListArray;
    }

    private static SortedSet<String> readExistingKeywords() {
        // Sorting and duplicate detection follow the default locale's collation rules instead of
        // plain string order.
        SortedSet<String> sorted = new TreeSet<String>(Collator.getInstance());
        fptDir = Utils.createDotFPT();
        autoKeywords = new File(fptDir, "autokeywords.txt");
        if(autoKeywords.exists()) {
            sorted = readKeywordFile(autoKeywords);
        }
        return sorted;
    }

    /**
     * Read list of keywords from file
     */
    private static SortedSet<String> readKeywordFile(File keywordFile) {
        SortedSet<String> keywordsList = new TreeSet<String>(Collator.getInstance());
        try {
            InputStream myInputStream = new FileInputStream(keywordFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(myInputStream));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped, but other lines are added untrimmed.
                if (!line.trim().isEmpty()) {
                    keywordsList.add(line);
                }
            }
            myInputStream.close();
            br.close();
        } catch (Exception e) {
            // On a read error the keywords read so far are still returned.
            Utils.logE(TAG, "Error reading keyword file: " + keywordFile.getAbsolutePath(), e);
        }
        return keywordsList;
    }

    /**
     * Write list of keywords to file
     */
    private static void writeKeywordFile(File keywordFile, SortedSet<String> keywords){
        OutputStream myOutStream = null;
        try {
            myOutStream = new FileOutputStream(keywordFile);
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(myOutStream, "UTF-8"));
            for (final String word : keywords) {
                writer.write(word + "\n");
            }
            writer.flush();
            writer.close();
            myOutStream.close();
        } catch (Exception e) {
            // The output stream is closed here too, so a failed write does not leave the file
            // open.
            Utils.logE(TAG, "Error writing keyword file: " + keywordFile.getAbsolutePath(), e);
            try { if (myOutStream != null) myOutStream.close(); } catch (Exception ignore) { }
        }
    }
}
