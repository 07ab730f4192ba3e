/*
 * Reads the slideshow settings from the default shared preferences into a fresh snapshot object.
 * Every value is stored as a string and parsed here, with a default for each missing key.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import net.sourceforge.lormerix.R;

public class SlideshowOptions {

	public int mySlideshowSize;
	public int mySlideshowTime;
	public String mySlideshowMetadata;
	public String mySlideshowLocation;
	public boolean mySlideshowOverlay;
	public boolean mySlideshowAuto;
	public int mySlideshowFontSize;

	static public SlideshowOptions getPreferences(Activity act) {
		final SharedPreferences prefs =  Utils.getDefaultSharedPreferences(act);
		SlideshowOptions options=new SlideshowOptions();
		// Integer.parseInt throws NumberFormatException if a stored size, time or font size is not
		// a plain integer, and nothing here catches it.
		options.mySlideshowSize = Integer.parseInt(prefs.getString("Slideshow.size", "30"));
		options.mySlideshowTime = Integer.parseInt(prefs.getString("Slideshow.time", "4"));
		options.mySlideshowMetadata = prefs.getString("Slideshow.metadata", "Iptc:Caption-Abstract");
		options.mySlideshowLocation= prefs.getString("Slideshow.location", act.getString(R.string.ss_below));
		// parseBoolean yields true only for "true" in any letter case; any other stored text reads
		// as false.
		options.mySlideshowOverlay = Boolean.parseBoolean(prefs.getString("Slideshow.overlaid", "false"));
		options.mySlideshowAuto=Boolean.parseBoolean(prefs.getString("Slideshow.auto", "false"));
		options.mySlideshowFontSize=Integer.parseInt(prefs.getString("Slideshow.fontsize", "14"));
		return options;
	}
	
}
