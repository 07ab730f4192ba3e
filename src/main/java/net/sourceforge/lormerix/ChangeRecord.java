/*
 * Holds one pending metadata change as four strings: a name, a file path, an EXIF tag and the new
 * value. Every field starts as an empty string, so a record built with the no-argument constructor
 * returns empty strings rather than null.
 */
package net.sourceforge.lormerix;

public class ChangeRecord {
    private String myName = "";
    private String myPath = "";
    private String myExifTag = "";
    private String myValue = "";

    /**
     * Stores the arguments as given, so passing null replaces an empty-string default with null.
     */
    public ChangeRecord(String name, String path, String exifTag, String value) {
        myName = name;
        myPath = path;
        myExifTag = exifTag;
        myValue = value;
    }

    public ChangeRecord() {
    }

    public String getName() {
        return myName;
    }

    public String getValue() {
        return myValue;
    }

    public void setValue(String value) {
        myValue = value;
    }

    public String getExifTag() {
        return myExifTag;
    }

    public void setExifTag(String exiftag) {
        myExifTag = exiftag;
    }

    public String getPath() {
        return myPath;
    }

    public void setPath(String path) {
        myPath = path;
    }
}
