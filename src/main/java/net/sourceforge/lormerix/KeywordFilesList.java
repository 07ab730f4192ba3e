/*
 * Converts a list of keyword-file records to and from one comma-separated preference string. Each
 * record is two fields: a "1" or "0" visibility flag followed by the name, then the file path,
 * with literal commas escaped as ";cMa;". restore adds blank rows for editing, and store writes
 * back only the named rows after the first.
 */
package net.sourceforge.lormerix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is an extension to MetadataList for the keyword files preference.
 */
public class KeywordFilesList extends MetadataList {
	
    @Override
	public final void load(SharedPreferences myPrefs, String myMetadataKey, Context context) {
		this.clear();
		String prefString = myPrefs.getString(myMetadataKey, null);
		if (prefString != null && prefString.length() > 0) {
			String metaStrings[] = prefString.split(",");
			int j;
			// Fields are consumed in pairs. E.g. "1My;cMa; kw ,/sd/k.txt ," gives name "My, kw",
			// visibility "v" and path "/sd/k.txt".
			for (int i = 0; i < metaStrings.length; i = j + 1) { 
				j = i + 1;
				String nameStr = metaStrings[i].replaceAll(";cMa;", ",").trim();
				String showHideChar = nameStr.substring(0, 1);
				nameStr = nameStr.substring(1);
				String showHideStr = showHideChar.equals("1") ? "v" : "";
				String tagStr = metaStrings[j].replaceAll(";cMa;", ",").trim();
				this.add(new MetadataRecord(nameStr, tagStr, showHideStr));
			}
		}
	}

    @Override
	public final void restore(SharedPreferences myPrefs, String myMetadataKey, Context context) {
		load(myPrefs, myMetadataKey, context);
		for (int i = 0; i < 6; i++) {
			this.add(new MetadataRecord()); // add more item(s)
		}
        this.add(0, new MetadataRecord()); // add blank item at the top of the list
	}

    @Override
	public final void store(SharedPreferences.Editor myPrefsEditor, String myMetadataKey) {
		StringBuilder prefString = new StringBuilder();
		MetadataRecord metaRec;
		for (int zz = 1; zz < this.size(); zz++) {
			metaRec = this.get(zz);
			if (!metaRec.getName().isEmpty()) {
				String checkedStr = metaRec.isVisible() ? "1" : "0";
				// Each field gets a space before its comma, so an empty last path still splits
				// into a field; String.split drops trailing empty strings.
				prefString
						.append(checkedStr + metaRec.getName().replaceAll(",", ";cMa;"))
						.append(" ").append(",")
						.append(metaRec.getExifTagList().replaceAll(",", ";cMa;"))
						.append(" ").append(",");
			}
		}
        myPrefsEditor.putString(myMetadataKey, prefString.toString());
    }
}
