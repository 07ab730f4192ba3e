/*
 * Holds the editable list of metadata fields, each a MetadataRecord pairing a display name with an
 * exiftool tag, and saves it to SharedPreferences as one comma-separated string of alternating
 * names and tags. store writes only the records whose isVisible is true, and load parses them back
 * with the "v" flag. restore loads and then appends every catalogue tag not already present with
 * an empty flag, plus blank rows. Commas inside names or tags are escaped on write and restored on
 * read, and the static helpers extract just the names or just the tags from a saved string.
 */
package net.sourceforge.lormerix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import net.sourceforge.lormerix.utils.Utils;

@SuppressWarnings("serial")
public class MetadataList extends ArrayList<MetadataRecord> {
	public static final String TAG = "MetadataList";

	public static final String keywordsPrefKey = "Keywords";
	public static final String keywordsLastKey = "KeywordsFolder";
	public static final String hierKeysPrefKey = "HierKeywords";
	public static final String labelsPrefKey = "Labels";
	public static final String metadataPrefKey = "Metadata";

	/**
	 * Field separator of the saved string; sCode replaces any comma inside a name or tag so that
	 * splitting stays aligned.
	 */
	protected static final String sChar = ",";
	protected static final String sCode = ";cMa;";

	/**
	 * Rows are display name, tag and flag; loadDefaults reads only the first two and always passes
	 * "v".
	 */
	private final static String[][] defaultMetadata = {
		{ "Keywords (; separated)", "Iptc:Keywords", "v" },
		{ "Caption-Abstract", "Iptc:Caption-Abstract", "v" },
		{ "Copyright", "Iptc:CopyrightNotice", "v" },
		
		{ "Image Size", "Composite:ImageSize", "v" },
		{ "DateTimeOriginal", "MWG:DateTimeOriginal", "v" },
	};
	
	/**
	 * Catalogue used by restore; a tag here is added only when no loaded record has exactly the
	 * same tag string.
	 */
	private final static String[][] allMetadata = {
		{ "Caption-Abstract", "Iptc:Caption-Abstract", "" },
		{ "Caption", "Xmp:Caption", "" },
		{ "City", "Xmp:City", "" },
		{ "Comment", "Exif:UserComment", "" },
		{ "CopyrightNotice", "Iptc:CopyrightNotice", "" },
		{ "Country", "Xmp:Country", "" },
		{ "Creator", "Xmp:Xmp-dc:Creator", "" },
		{ "DateTimeOriginal", "Exif:DateTimeOriginal", "" },
		{ "Description", "Xmp:Xmp-dc:Description", "" },
		{ "FileModifyDate", "FileModifyDate", "" },
		{ "GPSAltitude", "Exif:GPSAltitude", "" },
		{ "GPSAltitudeRef", "Exif:GPSAltitudeRef", "" },
		{ "GPSLatitude", "Exif:GPSLatitude", "" },
		{ "GPSLatitudeRef", "Exif:GPSLatitudeRef", "" },
		{ "GPSLongitude", "Exif:GPSLongitude", "" },
		{ "GPSLongitudeRef", "Exif:GPSLongitudeRef", "" },
		{ "GPSPosition", "Composite:GPSPosition", "" },
		{ "Headline", "Iptc:Headline", "" },
		{ "Hierarchical Keywords", "Xmp:Xmp-LR:HierarchicalSubject", "" },
		{ "ImageHeight", "ImageHeight", "" },
		{ "ImageSize", "ImageSize", "" },
		{ "ImageWidth", "ImageWidth", "" },
		{ "Keywords", "Iptc:Keywords", "" },
		{ "Make", "Exif:Make", "" },
		{ "Model", "Exif:Model", "" },
		{ "ModifyDate", "Exif:ModifyDate", "" },
		{ "Orientation", "Exif:Orientation", "" },
		{ "State", "Xmp:State", "" },
		{ "Subject", "Xmp:Xmp-dc:Subject", "" },
		{ "Title", "Xmp:Xmp-dc:Title", "" },
		
		{ "MWG City", "MWG:City", "" },
		{ "MWG Copyright", "MWG:Copyright", "" },
		{ "MWG Country", "MWG:Country", "" },
		{ "MWG CreateDate", "MWG:CreateDate", "" },
		{ "MWG Creator", "MWG:Creator", "" },
		{ "MWG DateTimeOriginal", "MWG:DateTimeOriginal", "" },
		{ "MWG Description", "MWG:Description", "" },
		{ "MWG Keywords", "MWG:Keywords", "" },
		{ "MWG Location", "MWG:Location", "" },
		{ "MWG ModifyDate", "MWG:ModifyDate", "" },
		{ "MWG Orientation", "MWG:Orientation", "" },
		{ "MWG Rating", "MWG:Rating", "" },
		{ "MWG State", "MWG:State", "" },
		
	};
	

	/**
	 * Replaces the saved field list with the defaults and commits immediately.
	 */
	static public void setDefaultMetadata( Context context ) {
		MetadataList list = new MetadataList();
		list.loadDefaults();
		SharedPreferences.Editor editor = Utils.getDefaultSharedPreferences( context ).edit();
		list.store( editor, MetadataList.metadataPrefKey );
		editor.commit();
	}
	
	private void loadDefaults() {
		clear();
		
		for( int i = 0; i < defaultMetadata.length; i++ ) {
			String name = defaultMetadata[i][0];
			String exifTag = defaultMetadata[i][1];
			add( new MetadataRecord( name, exifTag, "v" ) );
		}
	}
	
	// converts the readable list back into a list of exifTags
	public void load( SharedPreferences prefs, String key, Context context ) {
		clear();

		// format: "name, exifTag, name, exifTag, ..."
		String string  = prefs.getString( key, null );
		if( string != null && string.length() > 0 ) {
			// Splits on every comma, so the value must hold name/tag pairs; "Title ,Xmp:Title ,"
			// gives ["Title ", "Xmp:Title "] because split drops trailing empty strings.
			String[] strings = string.split( sChar );

			for( int i = 0 ; i < strings.length; i += 2 ) {
				// Escaped commas are restored after splitting, and the space store writes before
				// each comma is trimmed.
				String name = strings[i].replaceAll( sCode, sChar ).trim();
				String exifTag = strings[i+1].replaceAll( sCode, sChar ).trim();
				add( new MetadataRecord( name, exifTag, "v" ) );
			}
		}
	}

	// add all exiftag only if not present
	public void restore( SharedPreferences prefs, String key, Context context ) {
		load( prefs, key, context );
		
		ArrayList<String> tags = new ArrayList<String>();
		for( int i = 0; i < size(); i++ ) {
			// The whole tag string of each loaded record is collected for exact matching below.
			tags.add( get( i ).getExifTagList() );
		}
		
		for( int j = 0; j < allMetadata.length; j++ ) {
			String exifTag = allMetadata[j][1];
			// If the saved list holds Iptc:Keywords, both catalogue rows with that tag are
			// skipped, while Xmp:Caption is still appended.
			if( !tags.contains( exifTag ) ) {
				String name = allMetadata[j][0];
				add( new MetadataRecord( name, exifTag, "" ) );
			}
		}

		// add some empty at end and one empty at beginning
		for( int i = 0 ; i < 6 ; i++ ) {
			// Six blank records at the end and one at index 0; MetadataPrefs keeps the first row
			// fixed while dragging.
			add( new MetadataRecord() );
		}
		add( 0, new MetadataRecord() );
	}
	
	// converts internal list with exifTags to a readable list
	public void store( SharedPreferences.Editor editor, String key ) {
		// format: "name, exifTag, name, exifTag, ..."
		StringBuilder str = new StringBuilder();
		for( int i = 0; i < size(); i++ ) {
			MetadataRecord rec = get( i );
			// Records that are not visible are left out of the saved string.
			if( !rec.isVisible() ) {
				continue;
			}
			// Commas are escaped first, so a name "A,B" with tag "X" appends "A;cMa;B ,X ,".
			str.append( rec.getName().replaceAll( sChar, sCode ) + " " + sChar );
			str.append( rec.getExifTagList().replaceAll( sChar, sCode ) + " " + sChar );
		}
		
		// Only stages the value; the caller must commit the editor.
		editor.putString( key, str.toString() );
	}
	
	/**
	 * Returns the tags, taken from odd positions of a saved string; empty for null or empty input.
	 */
	public static ArrayList<String> getMetadataList( String string ) {
		ArrayList<String> list = new ArrayList<String>();
	
		if( string != null && string.length() > 0 ) {
			String[] strings = string.split( sChar );

			for( int i = 0 ; i < strings.length; i += 2 ) {
				String exifTag = strings[i+1].replaceAll( sCode, sChar ).trim();
				list.add( exifTag );
			}
		}

		return list;
	}
	
	/**
	 * Returns the display names, taken from even positions of a saved string; empty for null or
	 * empty input.
	 */
	public static ArrayList<String> getMetadataNameList( String string ) {
		ArrayList<String> list = new ArrayList<String>();
	
		if( string != null && string.length() > 0 ) {
			String[] strings = string.split( sChar );

			for( int i = 0 ; i < strings.length; i += 2 ) {
				String exifTag = strings[i].replaceAll( sCode, sChar ).trim();
				list.add( exifTag );
			}
		}

		return list;
	}

}
