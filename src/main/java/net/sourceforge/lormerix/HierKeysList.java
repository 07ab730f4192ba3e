package net.sourceforge.lormerix;

import android.content.Context;
import android.content.SharedPreferences;

// list of hierarchical keyword definitions
public class HierKeysList extends MetadataList {

    // read hierarchical keyword definitions from shared preferences and add empty records
    @Override
    public final void restore(SharedPreferences prefs, String prefix, Context context) {
        load(prefs, prefix, context); // read definitions from shared preferences
        // A list with n definitions ends up with n + 7 records, e.g. 3 definitions give 10. One
        // blank is at the top and six are at the end.
        for (int i = 0; i < 6; i++) add(new MetadataRecord()); // 6 empty fields
        add(0, new MetadataRecord()); // empty record at the top of the list
    }

    // return true if tag is hierarchical (use global hierarchical keyword list)
    public static boolean isHierarchical(String name, SharedPreferences prefs, Context context) {
        // Each call reloads the definitions from preferences. The name match ignores case.
        HierKeysList list = new HierKeysList();
        list.load(prefs, "HierKeywords", context);
        for (MetadataRecord item : list)
            if (item.getName().equalsIgnoreCase(name)) return true;
        return false;
    }

    // return list of related flat tags
    public static String getFlatTags(String name, SharedPreferences prefs, Context context) {
        HierKeysList list = new HierKeysList();
        list.load(prefs, "HierKeywords", context);
        for (MetadataRecord item : list)
            if (item.getName().equalsIgnoreCase(name)) return item.getExifTagList();
        // Empty string when no definition matches the name.
        return "";
    }

    // for non-hierarchical tags split hierarchical keywords into a flat keyword list without duplicates
    public static String flattenKeywords(MetadataRecord metadata, String keywords, SharedPreferences prefs, Context context) {
        if (!keywords.isEmpty()) {
            // Keywords for hierarchical tags are returned unchanged. Empty input is also returned
            // as is.
            if (!isHierarchical(metadata.getFirstExifTag(), prefs, context)) { // remove hierarchical structure
                String[] kk = keywords.split(";");
                String cleaned = "";
                for (int i = 0; i < kk.length; i++) {
                    String key = kk[i].trim();
                    if (!key.isEmpty()) {
                        // The backslash makes the separator a literal in the regex. With a
                        // separator of '|', "A|B; C" becomes "A;B;C;" before duplicates are
                        // removed.
                        String[] subkeys = key.split("\\" + Exiftool.SEP_HKEYWORD);
                        for (int j = 0; j < subkeys.length; j++) {
                            String subkey = subkeys[j].trim();
                            // Only non-empty pieces get a trailing ';', so blank levels add
                            // nothing.
                            if (!subkey.isEmpty()) subkey = subkey + ";";
                            cleaned = cleaned + subkey; // remove leading space and concatenate
                        }
                    }
                }
                keywords = ExiftoolDB.removeDuplicates(cleaned);
            }
        }
        return keywords;
    }
}
