package net.sourceforge.lormerix;

/**
 * Name, EXIF tag list and visibility of one label or metadata entry. The tag list is held
 * space-separated, or with its commas kept when set through the comma variants.
 */
public class MetadataRecord {


    private String myName        = "";
    private String myExifTags = "";

    // this is an overloading of visibility, since Comma-Tags will appear as items
    // using "v" to indicate visible
    private String myVisibility  = "";

    public MetadataRecord() {
    }

    /**
     * Commas become spaces: "A, B,,C" is stored as "A B C".
     */
    public MetadataRecord (String name, String exifTags, String visibility) {
        super();
        myName = name;
        myExifTags = formatTagList(exifTags);
        myVisibility = visibility;
    }


    /**
     * Commas are kept and only spaces collapse: "A,  B" is stored as "A, B".
     */
    public MetadataRecord (String name, String exifTags, String visibility, boolean forcePattern) {
        super();
        myName = name;
        myExifTags = formatCommaTagList(exifTags);
        myVisibility = visibility;
    }



    public String getExifTagList() {
        return myExifTags;
    }

    /**
     * Returns the first space-separated token; for a comma-kept list "A,B C" that is "A,B".
     */
    public String getFirstExifTag()
    {  return myExifTags.split(" ")[0];
    }


    public void setExifTagList(String exifTagList) {
        myExifTags = formatTagList(exifTagList);
    }

    // we need a separate method to deal with comma parsing
    public void setCommaExifTagList(String exifTagList) {
        myExifTags = formatCommaTagList(exifTagList);
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            myVisibility = "v";
        } else {
            myVisibility = "";
        }
    }

    /**
     * Any non-empty visibility string counts as visible, not only "v".
     */
    public boolean isVisible() {
        return !myVisibility.isEmpty();
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    /*
     * converts the label tags by replacing commas with spaces,
     * collapsing repeated spaces and trimming the result
     */
    private String formatTagList (String tagList)
    {
        return tagList.replaceAll(",", " ").replaceAll(" +", " ").trim();
    }

    /*
     * collapses repeated spaces and trims the tag list, keeping commas;
     * used when the tags come from a pattern parse of the EXIF tag import list
     */
    private String formatCommaTagList (String tagList)
    {
        return tagList.replaceAll(" +", " ").trim();
    }
}
