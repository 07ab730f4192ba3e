package net.sourceforge.lormerix;

import android.os.Bundle;

/**
 * Label preference activity
 */
public class LabelPrefs extends MetadataPrefs {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate so this value is used, and before onResume reads it.
		this.myMetadataKey = "Labels"; // this class relates to labels
	}
}
