/*
 * Answers questions about metadata tag names and edits semicolon-separated keyword strings. Two
 * static tables of rows (tag name, group, second group, kind marker) back the public isList and
 * isKeywordTag checks. Both delegate to one private matcher, which parses an optional
 * colon-separated group prefix, scans the chosen table in order and stops at the first row that
 * fits. A public map from upper-case MWG: keys to lists of group-prefixed tag names is filled once
 * when the class loads. removeDuplicates and removeKeys work only on strings: each splits into
 * pieces, trims them, drops empty and repeated pieces in first-seen order and rejoins them with ";
 * ". The methods modify neither the tables nor the map, so they may be called in any order.
 */
package net.sourceforge.lormerix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds lookup tables and string helpers; every member is static, so no instance is needed.
 */
public class ExiftoolDB {

    /**
     * Rows consulted by isKeywordTag, read through the column index constants below: lower-case
     * tag name, first group, second group (empty in the mwg rows), and a kind marker that counts
     * as a list only when it is "l". The artist row carries an empty marker, so a lookup that
     * lands on it answers false even though the tag is in this table.
     */
    private final static String keywordMetadata[][] = {
        {"keywords", "iptc", "iptc", "l"},
        {"keywords", "mwg", "", "l"},
        {"subject", "xmp", "xmp-dc", "l"},
        {"artist", "exif", "ifd0", ""},
        {"by-line", "iptc", "iptc", "l"},
        {"creator", "xmp", "xmp-dc", "l"},
        {"creator", "mwg", "", "l"},
        {"hierarchicalsubject", "xmp", "xmp-lr", "l"},
        {"tagslist", "xmp", "xmp-digikam", "l"},
        {"lastkeywordiptc", "xmp", "xmp-microsoft", "l"},
        {"lastkeywordxmp", "xmp", "xmp-microsoft", "l"}};

    /**
     * Larger table consulted by isList, with the same four-column row layout and all entries
     * lower-case to match the lower-cased input. Several tag names appear in more than one row
     * with different groups. Because the matcher stops at the first row whose tag and groups fit,
     * an unprefixed name takes the answer of its earliest row. For example, a bare "history" hits
     * the xmp-photoshop row, whose marker is empty, and yields false. "xmp-xmpmm:history" fails
     * that row's group checks and reaches the list row, yielding true.
     */
    private final static String listMetadata[][] = {
        {"keywords", "iptc", "iptc", "l"},
        {"keywords", "mwg", "", "l"},
        {"subject", "xmp", "xmp-dc", "l"},
        {"artist", "exif", "ifd0", ""},
        {"by-line", "iptc", "iptc", "l"},
        {"creator", "xmp", "xmp-dc", "l"},
        {"creator", "mwg", "", "l"},
        {"aboutcvterm", "xmp", "xmp-iptcext", "l"},
        {"aboutcvtermcvid", "xmp", "xmp-iptcext", "l"},
        {"aboutcvtermid", "xmp", "xmp-iptcext", "l"},
        {"aboutcvtermname", "xmp", "xmp-iptcext", "l"},
        {"aboutcvtermrefinedabout", "xmp", "xmp-iptcext", "l"},
        {"advisory", "xmp", "xmp-xmp", "l"},
        {"applekeywords", "pdf", "pdf", "l"},
        {"artist", "xmp", "xmp-tiff", ""},
        {"artworkcircadatecreated", "xmp", "xmp-iptcext", "l"},
        {"artworkcontributiondescription", "xmp", "xmp-iptcext", "l"},
        {"artworkcopyrightnotice", "xmp", "xmp-iptcext", "l"},
        {"artworkcopyrightownerid", "xmp", "xmp-iptcext", "l"},
        {"artworkcopyrightownername", "xmp", "xmp-iptcext", "l"},
        {"artworkcreator", "xmp", "xmp-iptcext", "l"},
        {"artworkcreatorid", "xmp", "xmp-iptcext", "l"},
        {"artworkdatecreated", "xmp", "xmp-iptcext", "l"},
        {"artworklicensorid", "xmp", "xmp-iptcext", "l"},
        {"artworklicensorname", "xmp", "xmp-iptcext", "l"},
        {"artworkorobject", "xmp", "xmp-iptcext", "l"},
        {"artworkphysicaldescription", "xmp", "xmp-iptcext", "l"},
        {"artworkscontentdescription", "xmp", "xmp-iptcext", "l"},
        {"artworksource", "xmp", "xmp-iptcext", "l"},
        {"artworksourceinventoryno", "xmp", "xmp-iptcext", "l"},
        {"artworksourceinvurl", "xmp", "xmp-iptcext", "l"},
        {"artworkstyleperiod", "xmp", "xmp-iptcext", "l"},
        {"artworktitle", "xmp", "xmp-iptcext", "l"},
        {"bitspersample", "exif", "ifd0", ""},
        {"bitspersample", "xmp", "xmp-tiff", "l"},
        {"by-linetitle", "iptc", "iptc", "l"},
        {"catalogsets", "iptc", "iptc", "l"},
        {"catalogsets", "xmp", "xmp-mediapro", "l"},
        {"cfapatternvalues", "xmp", "xmp-exif", "l"},
        {"childfontfiles", "xmp", "xmp-xmptpg", "l"},
        {"circgradbasedcorrmasks", "xmp", "xmp-crs", "l"},
        {"circulargradientbasedcorrections", "xmp", "xmp-crs", "l"},
        {"collectionname", "xmp", "xmp-mwg-coll", "l"},
        {"collections", "xmp", "xmp-mwg-coll", "l"},
        {"collectionuri", "xmp", "xmp-mwg-coll", "l"},
        {"coloranta", "xmp", "xmp-xmptpg", "l"},
        {"colorantb", "xmp", "xmp-xmptpg", "l"},
        {"colorantblack", "xmp", "xmp-xmptpg", "l"},
        {"colorantblue", "xmp", "xmp-xmptpg", "l"},
        {"colorantcyan", "xmp", "xmp-xmptpg", "l"},
        {"colorantgreen", "xmp", "xmp-xmptpg", "l"},
        {"colorantl", "xmp", "xmp-xmptpg", "l"},
        {"colorantmagenta", "xmp", "xmp-xmptpg", "l"},
        {"colorantmode", "xmp", "xmp-xmptpg", "l"},
        {"colorantred", "xmp", "xmp-xmptpg", "l"},
        {"colorants", "xmp", "xmp-xmptpg", "l"},
        {"colorantswatchname", "xmp", "xmp-xmptpg", "l"},
        {"coloranttint", "xmp", "xmp-xmptpg", "l"},
        {"coloranttype", "xmp", "xmp-xmptpg", "l"},
        {"colorantyellow", "xmp", "xmp-xmptpg", "l"},
        {"componentsconfiguration", "exif", "ifd0", ""},
        {"componentsconfiguration", "xmp", "xmp-exif", "l"},
        {"contact", "iptc", "iptc", "l"},
        {"contentlocationcode", "iptc", "iptc", "l"},
        {"contentlocationname", "iptc", "iptc", "l"},
        {"contributedmedia", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediaduration", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediadurationscale", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediadurationvalue", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediamanaged", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediapath", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediastarttime", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediastarttimescale", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediastarttimevalue", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediatrack", "xmp", "xmp-xmpdm", "l"},
        {"contributedmediawebstatement", "xmp", "xmp-xmpdm", "l"},
        {"contributor", "xmp", "xmp-dc", "l"},
        {"contributors", "mie", "mie-doc", "l"},
        {"controlledvocabularyterm", "xmp", "xmp-iptcext", "l"},
        {"copyrightowner", "xmp", "xmp-plus", "l"},
        {"copyrightownerid", "xmp", "xmp-plus", "l"},
        {"copyrightownername", "xmp", "xmp-plus", "l"},
        {"custom1", "xmp", "xmp-plus", "l"},
        {"custom10", "xmp", "xmp-plus", "l"},
        {"custom2", "xmp", "xmp-plus", "l"},
        {"custom3", "xmp", "xmp-plus", "l"},
        {"custom4", "xmp", "xmp-plus", "l"},
        {"custom5", "xmp", "xmp-plus", "l"},
        {"custom6", "xmp", "xmp-plus", "l"},
        {"custom7", "xmp", "xmp-plus", "l"},
        {"custom8", "xmp", "xmp-plus", "l"},
        {"custom9", "xmp", "xmp-plus", "l"},
        {"date", "xmp", "xmp-dc", "l"},
        {"derivedfromalternatepaths", "xmp", "xmp-xmpmm", "l"},
        {"destination", "iptc", "iptc", "l"},
        {"devicesettingdescriptionsettings", "xmp", "xmp-exif", "l"},
        {"documentancestorid", "xmp", "xmp-photoshop", "l"},
        {"documentancestors", "xmp", "xmp-photoshop", "l"},
        {"embdencrightsexpr", "xmp", "xmp-iptcext", "l"},
        {"embeddedencodedrightsexpr", "xmp", "xmp-iptcext", "l"},
        {"embeddedencodedrightsexprlangid", "xmp", "xmp-iptcext", "l"},
        {"embeddedencodedrightsexprtype", "xmp", "xmp-iptcext", "l"},
        {"enduser", "xmp", "xmp-plus", "l"},
        {"enduserid", "xmp", "xmp-plus", "l"},
        {"endusername", "xmp", "xmp-plus", "l"},
        {"fontcomposite", "xmp", "xmp-xmptpg", "l"},
        {"fontface", "xmp", "xmp-xmptpg", "l"},
        {"fontfamily", "xmp", "xmp-xmptpg", "l"},
        {"fontfilename", "xmp", "xmp-xmptpg", "l"},
        {"fontname", "xmp", "xmp-xmptpg", "l"},
        {"fonts", "xmp", "xmp-xmptpg", "l"},
        {"fonttype", "xmp", "xmp-xmptpg", "l"},
        {"fontversion", "xmp", "xmp-xmptpg", "l"},
        {"gradientbasedcorrections", "xmp", "xmp-crs", "l"},
        {"gradientbasedcorrmasks", "xmp", "xmp-crs", "l"},
        {"hierarchicalkeywords", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords1", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords1applied", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords1children", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords2", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords2applied", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords2children", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords3", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords3applied", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords3children", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords4", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords4applied", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords4children", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords5", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords5applied", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords5children", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords6", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalkeywords6applied", "xmp", "xmp-mwg-kw", "l"},
        {"hierarchicalsubject", "xmp", "xmp-lr", "l"},
        {"history", "xmp", "xmp-photoshop", ""},
        {"history", "xmp", "xmp-xmpmm", "l"},
        {"historyaction", "xmp", "xmp-xmpmm", "l"},
        {"historychanged", "xmp", "xmp-xmpmm", "l"},
        {"historyinstanceid", "xmp", "xmp-xmpmm", "l"},
        {"historyparameters", "xmp", "xmp-xmpmm", "l"},
        {"historysoftwareagent", "xmp", "xmp-xmpmm", "l"},
        {"historywhen", "xmp", "xmp-xmpmm", "l"},
        {"imagealterationconstraints", "xmp", "xmp-plus", "l"},
        {"imagecreator", "xmp", "xmp-plus", "l"},
        {"imagecreatorid", "xmp", "xmp-plus", "l"},
        {"imagecreatorname", "xmp", "xmp-plus", "l"},
        {"imagefileconstraints", "xmp", "xmp-plus", "l"},
        {"imagesupplier", "xmp", "xmp-plus", "l"},
        {"imagesupplierid", "xmp", "xmp-plus", "l"},
        {"imagesuppliername", "xmp", "xmp-plus", "l"},
        {"ingredients", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsalternatepaths", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsdocumentid", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsfilepath", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsfrompart", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsinstanceid", "xmp", "xmp-xmpmm", "l"},
        {"ingredientslastmodifydate", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsmanager", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsmanagervariant", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsmanageto", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsmanageui", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsmaskmarkers", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsoriginaldocumentid", "xmp", "xmp-xmpmm", "l"},
        {"ingredientspartmapping", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsrenditionclass", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsrenditionparams", "xmp", "xmp-xmpmm", "l"},
        {"ingredientstopart", "xmp", "xmp-xmpmm", "l"},
        {"ingredientsversionid", "xmp", "xmp-xmpmm", "l"},
        {"iso", "exif", "ifd0", ""},
        {"iso", "exif", "ifd0", ""},
        {"iso", "xmp", "xmp-exif", "l"},
        {"jobref", "xmp", "xmp-xmpbj", "l"},
        {"jobrefid", "xmp", "xmp-xmpbj", "l"},
        {"jobrefname", "xmp", "xmp-xmpbj", "l"},
        {"jobrefurl", "xmp", "xmp-xmpbj", "l"},
        {"keywords", "mie", "mie-doc", "l"},
        {"keywords", "pdf", "pdf", "l"},
        {"labelname1", "xmp", "xmp-ics", "l"},
        {"labelname2", "xmp", "xmp-ics", "l"},
        {"labelname3", "xmp", "xmp-ics", "l"},
        {"labelname4", "xmp", "xmp-ics", "l"},
        {"labelname5", "xmp", "xmp-ics", "l"},
        {"labelname6", "xmp", "xmp-ics", "l"},
        {"language", "xmp", "xmp-dc", "l"},
        {"lastkeywordiptc", "xmp", "xmp-microsoft", "l"},
        {"lastkeywordxmp", "xmp", "xmp-microsoft", "l"},
        {"lensinfo", "exif", "ifd0", ""},
        {"lensinfo", "xmp", "xmp-exifex", "l"},
        {"licensee", "xmp", "xmp-plus", "l"},
        {"licenseeid", "xmp", "xmp-plus", "l"},
        {"licenseename", "xmp", "xmp-plus", "l"},
        {"licenseeprojectreference", "xmp", "xmp-plus", "l"},
        {"licenseetransactionid", "xmp", "xmp-plus", "l"},
        {"licensor", "xmp", "xmp-plus", "l"},
        {"licensorcity", "xmp", "xmp-plus", "l"},
        {"licensorcountry", "xmp", "xmp-plus", "l"},
        {"licensoremail", "xmp", "xmp-plus", "l"},
        {"licensorextendedaddress", "xmp", "xmp-plus", "l"},
        {"licensorid", "xmp", "xmp-plus", "l"},
        {"licensorname", "xmp", "xmp-plus", "l"},
        {"licensorpostalcode", "xmp", "xmp-plus", "l"},
        {"licensorregion", "xmp", "xmp-plus", "l"},
        {"licensorstreetaddress", "xmp", "xmp-plus", "l"},
        {"licensortelephone1", "xmp", "xmp-plus", "l"},
        {"licensortelephone2", "xmp", "xmp-plus", "l"},
        {"licensortelephonetype1", "xmp", "xmp-plus", "l"},
        {"licensortelephonetype2", "xmp", "xmp-plus", "l"},
        {"licensortransactionid", "xmp", "xmp-plus", "l"},
        {"licensorurl", "xmp", "xmp-plus", "l"},
        {"linkedencodedrightsexpr", "xmp", "xmp-iptcext", "l"},
        {"linkedencodedrightsexprlangid", "xmp", "xmp-iptcext", "l"},
        {"linkedencodedrightsexprtype", "xmp", "xmp-iptcext", "l"},
        {"linkedencrightsexpr", "xmp", "xmp-iptcext", "l"},
        {"locationcreated", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedcity", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedcountrycode", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedcountryname", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedlocationid", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedprovincestate", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedsublocation", "xmp", "xmp-iptcext", "l"},
        {"locationcreatedworldregion", "xmp", "xmp-iptcext", "l"},
        {"locationshown", "xmp", "xmp-iptcext", "l"},
        {"locationshowncity", "xmp", "xmp-iptcext", "l"},
        {"locationshowncountrycode", "xmp", "xmp-iptcext", "l"},
        {"locationshowncountryname", "xmp", "xmp-iptcext", "l"},
        {"locationshownlocationid", "xmp", "xmp-iptcext", "l"},
        {"locationshownprovincestate", "xmp", "xmp-iptcext", "l"},
        {"locationshownsublocation", "xmp", "xmp-iptcext", "l"},
        {"locationshownworldregion", "xmp", "xmp-iptcext", "l"},
        {"managedfromalternatepaths", "xmp", "xmp-xmpmm", "l"},
        {"manifest", "xmp", "xmp-xmpmm", "l"},
        {"manifestlinkform", "xmp", "xmp-xmpmm", "l"},
        {"manifestplacedresolutionunit", "xmp", "xmp-xmpmm", "l"},
        {"manifestplacedxresolution", "xmp", "xmp-xmpmm", "l"},
        {"manifestplacedyresolution", "xmp", "xmp-xmpmm", "l"},
        {"manifestreference", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencealternatepaths", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencedocumentid", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencefilepath", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencefrompart", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferenceinstanceid", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencelastmodifydate", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencemanager", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencemanagervariant", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencemanageto", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencemanageui", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencemaskmarkers", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferenceoriginaldocumentid", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencepartmapping", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencerenditionclass", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencerenditionparams", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferencetopart", "xmp", "xmp-xmpmm", "l"},
        {"manifestreferenceversionid", "xmp", "xmp-xmpmm", "l"},
        {"markers", "xmp", "xmp-xmpdm", "l"},
        {"markerscomment", "xmp", "xmp-xmpdm", "l"},
        {"markerscuepointparams", "xmp", "xmp-xmpdm", "l"},
        {"markerscuepointparamskey", "xmp", "xmp-xmpdm", "l"},
        {"markerscuepointparamsvalue", "xmp", "xmp-xmpdm", "l"},
        {"markerscuepointtype", "xmp", "xmp-xmpdm", "l"},
        {"markersduration", "xmp", "xmp-xmpdm", "l"},
        {"markerslocation", "xmp", "xmp-xmpdm", "l"},
        {"markersname", "xmp", "xmp-xmpdm", "l"},
        {"markersprobability", "xmp", "xmp-xmpdm", "l"},
        {"markersspeaker", "xmp", "xmp-xmpdm", "l"},
        {"markersstarttime", "xmp", "xmp-xmpdm", "l"},
        {"markerstarget", "xmp", "xmp-xmpdm", "l"},
        {"markerstype", "xmp", "xmp-xmpdm", "l"},
        {"modelage", "xmp", "xmp-iptcext", "l"},
        {"modelreleaseid", "xmp", "xmp-plus", "l"},
        {"objectattributereference", "iptc", "iptc", "l"},
        {"oecfnames", "xmp", "xmp-exif", "l"},
        {"oecfvalues", "xmp", "xmp-exif", "l"},
        {"organisationinimagecode", "xmp", "xmp-iptcext", "l"},
        {"organisationinimagename", "xmp", "xmp-iptcext", "l"},
        {"otherlicensedocuments", "xmp", "xmp-plus", "l"},
        {"owner", "xmp", "xmp-xmprights", "l"},
        {"pageimage", "xmp", "xmp-xmp", "l"},
        {"pageimageformat", "xmp", "xmp-xmp", "l"},
        {"pageimageheight", "xmp", "xmp-xmp", "l"},
        {"pageimagepagenumber", "xmp", "xmp-xmp", "l"},
        {"pageimagewidth", "xmp", "xmp-xmp", "l"},
        {"pageinfo", "xmp", "xmp-xmp", "l"},
        {"paintbasedcorrectionmasks", "xmp", "xmp-crs", "l"},
        {"paintbasedcorrections", "xmp", "xmp-crs", "l"},
        {"pantry", "xmp", "xmp-xmpmm", "l"},
        {"parentreference1", "xmp", "xmp-ics", "l"},
        {"parentreference2", "xmp", "xmp-ics", "l"},
        {"parentreference3", "xmp", "xmp-ics", "l"},
        {"parentreference4", "xmp", "xmp-ics", "l"},
        {"parentreference5", "xmp", "xmp-ics", "l"},
        {"parentreference6", "xmp", "xmp-ics", "l"},
        {"people", "xmp", "xmp-mediapro", "l"},
        {"permits", "xmp", "xmp-cc", "l"},
        {"personinimage", "xmp", "xmp-iptcext", "l"},
        {"personinimagecharacteristic", "xmp", "xmp-iptcext", "l"},
        {"personinimagecvtermcvid", "xmp", "xmp-iptcext", "l"},
        {"personinimagecvtermid", "xmp", "xmp-iptcext", "l"},
        {"personinimagecvtermname", "xmp", "xmp-iptcext", "l"},
        {"personinimagecvtermrefinedabout", "xmp", "xmp-iptcext", "l"},
        {"personinimagedescription", "xmp", "xmp-iptcext", "l"},
        {"personinimageid", "xmp", "xmp-iptcext", "l"},
        {"personinimagename", "xmp", "xmp-iptcext", "l"},
        {"personinimagewdetails", "xmp", "xmp-iptcext", "l"},
        {"platenames", "xmp", "xmp-xmptpg", "l"},
        {"primarychromaticities", "exif", "ifd0", ""},
        {"primarychromaticities", "xmp", "xmp-tiff", "l"},
        {"productid", "iptc", "iptc", "l"},
        {"productinimage", "xmp", "xmp-iptcext", "l"},
        {"productinimagedescription", "xmp", "xmp-iptcext", "l"},
        {"productinimagegtin", "xmp", "xmp-iptcext", "l"},
        {"productinimagename", "xmp", "xmp-iptcext", "l"},
        {"prohibits", "xmp", "xmp-cc", "l"},
        {"propertyreleaseid", "xmp", "xmp-plus", "l"},
        {"publisher", "xmp", "xmp-dc", "l"},
        {"redeyeinfo", "xmp", "xmp-crs", "l"},
        {"reference1", "xmp", "xmp-ics", "l"},
        {"reference2", "xmp", "xmp-ics", "l"},
        {"reference3", "xmp", "xmp-ics", "l"},
        {"reference4", "xmp", "xmp-ics", "l"},
        {"reference5", "xmp", "xmp-ics", "l"},
        {"reference6", "xmp", "xmp-ics", "l"},
        {"referenceblackwhite", "exif", "ifd0", ""},
        {"referenceblackwhite", "xmp", "xmp-tiff", "l"},
        {"referencedate", "iptc", "iptc", "l"},
        {"referencenumber", "iptc", "iptc", "l"},
        {"references", "mie", "mie-doc", "l"},
        {"referenceservice", "iptc", "iptc", "l"},
        {"regionarea", "xmp", "xmp-mwg-rs", "l"},
        {"regionaread", "xmp", "xmp-mwg-rs", "l"},
        {"regionareah", "xmp", "xmp-mwg-rs", "l"},
        {"regionareaunit", "xmp", "xmp-mwg-rs", "l"},
        {"regionareaw", "xmp", "xmp-mwg-rs", "l"},
        {"regionareax", "xmp", "xmp-mwg-rs", "l"},
        {"regionareay", "xmp", "xmp-mwg-rs", "l"},
        {"regionbarcodevalue", "xmp", "xmp-mwg-rs", "l"},
        {"regiondescription", "xmp", "xmp-mwg-rs", "l"},
        {"regionextensions", "xmp", "xmp-mwg-rs", "l"},
        {"regionfocususage", "xmp", "xmp-mwg-rs", "l"},
        {"regioninforegions", "xmp", "xmp-mp", "l"},
        {"regionlist", "xmp", "xmp-mwg-rs", "l"},
        {"regionname", "xmp", "xmp-mwg-rs", "l"},
        {"regionpersondisplayname", "xmp", "xmp-mp", "l"},
        {"regionpersonemaildigest", "xmp", "xmp-mp", "l"},
        {"regionpersonliveidcid", "xmp", "xmp-mp", "l"},
        {"regionpersonsourceid", "xmp", "xmp-mp", "l"},
        {"regionrectangle", "xmp", "xmp-mp", "l"},
        {"regionseealso", "xmp", "xmp-mwg-rs", "l"},
        {"regiontype", "xmp", "xmp-mwg-rs", "l"},
        {"registryid", "xmp", "xmp-iptcext", "l"},
        {"registryitemid", "xmp", "xmp-iptcext", "l"},
        {"registryorganisationid", "xmp", "xmp-iptcext", "l"},
        {"relation", "xmp", "xmp-dc", "l"},
        {"renditionofalternatepaths", "xmp", "xmp-xmpmm", "l"},
        {"requires", "xmp", "xmp-cc", "l"},
        {"retouchareamasks", "xmp", "xmp-crs", "l"},
        {"retouchareas", "xmp", "xmp-crs", "l"},
        {"retouchinfo", "xmp", "xmp-crs", "l"},
        {"scene", "xmp", "xmp-iptccore", "l"},
        {"spatialfrequencyresponsenames", "xmp", "xmp-exif", "l"},
        {"spatialfrequencyresponsevalues", "xmp", "xmp-exif", "l"},
        {"subjectarea", "exif", "ifd0", ""},
        {"subjectarea", "xmp", "xmp-exif", "l"},
        {"subjectcode", "xmp", "xmp-iptccore", "l"},
        {"subjectlocation", "exif", "ifd0", ""},
        {"subjectlocation", "xmp", "xmp-exif", "l"},
        {"subjectreference", "iptc", "iptc", "l"},
        {"sublabels4", "xmp", "xmp-ics", "l"},
        {"sublabels5", "xmp", "xmp-ics", "l"},
        {"sublables1", "xmp", "xmp-ics", "l"},
        {"sublables2", "xmp", "xmp-ics", "l"},
        {"sublables3", "xmp", "xmp-ics", "l"},
        {"subversionfilename", "xmp", "xmp-ics", "l"},
        {"subversionreference", "xmp", "xmp-ics", "l"},
        {"subversions", "xmp", "xmp-ics", "l"},
        {"supplementalcategories", "iptc", "iptc", "l"},
        {"supplementalcategories", "xmp", "xmp-photoshop", "l"},
        {"tagslist", "xmp", "xmp-digikam", "l"},
        {"tagstructure", "xmp", "xmp-ics", "l"},
        {"textlayername", "xmp", "xmp-photoshop", "l"},
        {"textlayers", "xmp", "xmp-photoshop", "l"},
        {"textlayertext", "xmp", "xmp-photoshop", "l"},
        {"thumbnailformat", "xmp", "xmp-xmp", "l"},
        {"thumbnailheight", "xmp", "xmp-xmp", "l"},
        {"thumbnails", "xmp", "xmp-xmp", "l"},
        {"thumbnailwidth", "xmp", "xmp-xmp", "l"},
        {"tonecurve", "xmp", "xmp-crs", "l"},
        {"tonecurveblue", "xmp", "xmp-crs", "l"},
        {"tonecurvegreen", "xmp", "xmp-crs", "l"},
        {"tonecurvepv2012", "xmp", "xmp-crs", "l"},
        {"tonecurvepv2012blue", "xmp", "xmp-crs", "l"},
        {"tonecurvepv2012green", "xmp", "xmp-crs", "l"},
        {"tonecurvepv2012red", "xmp", "xmp-crs", "l"},
        {"tonecurvered", "xmp", "xmp-crs", "l"},
        {"tracks", "xmp", "xmp-xmpdm", "l"},
        {"tracksframerate", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkers", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerscomment", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerscuepointparams", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerscuepointparamskey", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerscuepointparamsvalue", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerscuepointtype", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkersduration", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerslocation", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkersname", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkersprobability", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkersspeaker", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkersstarttime", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerstarget", "xmp", "xmp-xmpdm", "l"},
        {"tracksmarkerstype", "xmp", "xmp-xmpdm", "l"},
        {"trackstrackname", "xmp", "xmp-xmpdm", "l"},
        {"trackstracktype", "xmp", "xmp-xmpdm", "l"},
        {"transferfunction", "exif", "ifd0", ""},
        {"transferfunction", "xmp", "xmp-tiff", "l"},
        {"type", "xmp", "xmp-dc", "l"},
        {"userfields", "xmp", "xmp-mediapro", "l"},
        {"versions", "xmp", "xmp-xmpmm", "l"},
        {"versionscomments", "xmp", "xmp-xmpmm", "l"},
        {"versionsevent", "xmp", "xmp-xmpmm", "l"},
        {"versionseventaction", "xmp", "xmp-xmpmm", "l"},
        {"versionseventchanged", "xmp", "xmp-xmpmm", "l"},
        {"versionseventinstanceid", "xmp", "xmp-xmpmm", "l"},
        {"versionseventparameters", "xmp", "xmp-xmpmm", "l"},
        {"versionseventsoftwareagent", "xmp", "xmp-xmpmm", "l"},
        {"versionseventwhen", "xmp", "xmp-xmpmm", "l"},
        {"versionsmodifier", "xmp", "xmp-xmpmm", "l"},
        {"versionsmodifydate", "xmp", "xmp-xmpmm", "l"},
        {"versionsversion", "xmp", "xmp-xmpmm", "l"},
        {"whitepoint", "exif", "ifd0", ""},
        {"whitepoint", "xmp", "xmp-tiff", "l"},
        {"writer-editor", "iptc", "iptc", "l"},
        {"xml", "jpeg2000", "jpeg2000", "l"},
        {"ycbcrcoefficients", "exif", "ifd0", ""},
        {"ycbcrcoefficients", "xmp", "xmp-tiff", "l"},
        {"ycbcrsubsampling", "exif", "ifd0", ""},
        {"ycbcrsubsampling", "xmp", "xmp-tiff", "l"},
        {"adultcontentwarning", "xmp", "xmp-pur", "l"},
        {"aggregationtype", "xmp", "xmp-prism", "l"},
        {"agreement", "xmp", "xmp-pur", "l"},
        {"alternatetitle", "xmp", "xmp-prism", "l"},
        {"catalogsets", "xmp", "xmp-expressionmedia", "l"},
        {"channel", "xmp", "xmp-prism", "l"},
        {"corporateentity", "xmp", "xmp-prism", "l"},
        {"creditline", "xmp", "xmp-pur", "l"},
        {"embargodate", "xmp", "xmp-prism", "l"},
        {"embargodate", "xmp", "xmp-pur", "l"},
        {"event", "xmp", "xmp-expressionmedia", ""},
        {"event", "xmp", "xmp-mediapro", ""},
        {"event", "xmp", "xmp-prism", "l"},
        {"exclusivityenddate", "xmp", "xmp-pur", "l"},
        {"expirationdate", "xmp", "xmp-prism", "l"},
        {"expirationdate", "xmp", "xmp-pur", "l"},
        {"genre", "xmp", "xmp-prism", "l"},
        {"geography", "xmp", "xmp-prl", "l"},
        {"hasalternative", "xmp", "xmp-prism", "l"},
        {"hastranslation", "xmp", "xmp-prism", "l"},
        {"identifier", "xmp", "xmp-xmp", "l"},
        {"industry", "xmp", "xmp-prism", "l"},
        {"industry", "xmp", "xmp-prl", "l"},
        {"iscorrectionof", "xmp", "xmp-prism", "l"},
        {"keyword", "xmp", "xmp-prism", "l"},
        {"keywords", "xmp", "xmp-acdsee", "l"},
        {"keywords", "xmp", "xmp-xmp", ""},
        {"location", "xmp", "xmp-mediapro", ""},
        {"location", "xmp", "xmp-prism", "l"},
        {"object", "xmp", "xmp-prism", "l"},
        {"optionenddate", "xmp", "xmp-pur", "l"},
        {"organization", "xmp", "xmp-prism", "l"},
        {"originplatform", "xmp", "xmp-prism", "l"},
        {"pagerange", "xmp", "xmp-prism", "l"},
        {"people", "xmp", "xmp-expressionmedia", "l"},
        {"permissions", "xmp", "xmp-pur", "l"},
        {"publicationdate", "xmp", "xmp-prism", "l"},
        {"restrictions", "xmp", "xmp-pur", "l"},
        {"subject", "xmp", "xmp-pdf", ""},
        {"subject", "xmp", "xmp-xmpmm", "l"},
        {"teaser", "xmp", "xmp-prism", "l"},
        {"thumbnailimage", "xmp", "xmp-xmp", "l"},
        {"ticker", "xmp", "xmp-prism", "l"},
        {"url", "xmp", "xmp-prism", "l"},
        {"usage", "xmp", "xmp-prl", "l"},
        {"usagefee", "xmp", "xmp-pur", "l"}
    };

    /**
     * Column indexes into a row of either table: the tag name, the first-level group (e.g. "xmp"),
     * the second-level group (e.g. "xmp-dc", empty in the mwg rows) and the kind marker.
     */
    private final static int TAG_NAME = 0;
    private final static int GROUP_ZERO = 1;
    private final static int GROUP_ONE = 2;
    /**
     * Only the exact value "l" in this column makes the matcher report a list; any other value,
     * including the empty string, gives false.
     */
    private final static int STRUCT_KIND = 3;

    /**
     * Tells whether a tag name, with or without group prefixes, fits a list-kind row of
     * listMetadata. Case is ignored on the input side because the matcher lower-cases the name
     * first. A null name throws NullPointerException from toLowerCase.
     */
    public static boolean isList(String tagName){
        return isList(listMetadata, tagName);
    }



    /**
     * Runs the same matcher over the short keywordMetadata table. The result is true only when the
     * first fitting row carries the list marker. "exif:artist" and a bare "artist" both give false
     * because their row's marker is empty.
     */
    public static boolean isKeywordTag(String tagName) {
        return isList(keywordMetadata, tagName);
    }

    /**
     * Parses up to two group prefixes off the tag name and scans the table from the top. A row
     * counts when its tag name equals the parsed name and one of these holds: no group was given,
     * the single group equals the row's first or second group, or both groups equal the row's two
     * groups in order. The first row that counts decides the result; if none counts, the answer is
     * false.
     */
    private static boolean isList(String[][] metadata, String tagName) {
        boolean areTagsEqual;
        boolean groupName0Matches;
        boolean groupName1Matches;
        String[] tagNameParts;

        // Lower-casing lets callers pass names such as "XMP:XMP-dc:Subject" in any case, since
        // every table entry is lower-case.
        tagName = tagName.toLowerCase();
        // String.split drops trailing empty pieces, so "iptc:keywords:" parses as the two parts
        // iptc and keywords. An empty input yields one empty part, which matches no row and gives
        // false.
        tagNameParts = tagName.split(":");
        String tName = "", groupName0 = "", groupName1 = "";
        // The part count picks the layout: three parts are group, second group and tag; two are
        // group and tag; one is the bare tag. Four or more parts fit no layout and are rejected at
        // once.
        switch (tagNameParts.length) {
            case 3:
                groupName0 = tagNameParts[0];
                groupName1 = tagNameParts[1];
                tName = tagNameParts[2];
                break;
            case 2:
                groupName0 = tagNameParts[0];
                tName = tagNameParts[1];
                break;
            case 1:
                tName = tagNameParts[0];
                break;
            default:
                return false;
        }
        // Rows are checked in table order. A row whose tag name matches but whose groups do not
        // fit falls through to later rows instead of ending the search.
        for (int i = 0; i < metadata.length; i++) {
            // Tag names compare exactly after lower-casing, so "keyword" and "keywords" are
            // different rows.
            areTagsEqual = tName.equals(metadata[i][TAG_NAME]);
            if (areTagsEqual) {
                // Covers a bare name, and also one whose prefixes parse as empty, such as
                // ":subject".
                if (groupName0.isEmpty() && groupName1.isEmpty()) {
                    // The first row with the tag name decides on its marker alone, whatever its
                    // groups. A bare "iso" lands on its first, exif row, whose marker is empty,
                    // and returns false even though a later xmp row is a list.
                    return metadata[i][STRUCT_KIND].equals("l");
                }
                // A single prefix equal to the row's first group decides here; e.g.
                // "iptc:keywords" fits the first keywordMetadata row and returns true.
                groupName0Matches = groupName0.equals(metadata[i][GROUP_ZERO]);
                if (groupName0Matches && groupName1.isEmpty()) {
                    return metadata[i][STRUCT_KIND].equals("l");
                }
                // a single group prefix may also name the family 1 group
                groupName0Matches = groupName0.equals(metadata[i][GROUP_ONE]);
                // For example, "xmp-dc:subject" misses GROUP_ZERO "xmp" above but matches
                // GROUP_ONE here and returns true. The mwg rows have an empty second group, and a
                // non-empty lone prefix never equals it.
                if (groupName0Matches && groupName1.isEmpty()) {
                    return metadata[i][STRUCT_KIND].equals("l");
                }
                // The flag is recomputed against GROUP_ZERO because the previous check overwrote
                // it with the GROUP_ONE comparison. Both prefixes must match in order, as in
                // "xmp:xmp-dc:subject". A three-part name with an empty middle, such as
                // "xmp::subject", has already returned through the one-prefix checks.
                groupName0Matches = groupName0.equals(metadata[i][GROUP_ZERO]);
                groupName1Matches = groupName1.equals(metadata[i][GROUP_ONE]);
                if (groupName0Matches && groupName1Matches) {
                    // Any other combination, such as the right groups in swapped order, leaves
                    // this row and the scan continues.
                    return metadata[i][STRUCT_KIND].equals("l");
                }
            }
        }
        // Reached when the name is absent from the table or no row with that name has fitting
        // groups. For example, "exif:subject" in listMetadata ends here, since every subject row
        // is in the xmp group.
        return false;
    }

    /**
     * Maps each upper-case MWG: key to a list of group-prefixed tag names in mixed case. The
     * double-brace initializer creates an anonymous HashMap subclass that is filled once when the
     * class loads. Lookups must use the exact upper-case key, since HashMap compares keys
     * case-sensitively. Each value comes from Arrays.asList, so it is fixed-size and add or remove
     * on it throws UnsupportedOperationException.
     */
    public final static Map<String, List<String>> mwgTagMap = new HashMap<String, List<String>>() {
        {
            put("MWG:CITY", Arrays.asList("IPTC:City", "XMP:XMP-photoshop:City", "XMP:XMP-iptcExt:LocationShownCity"));
            put("MWG:COPYRIGHT", Arrays.asList("EXIF:Copyright", "IPTC:CopyrightNotice", "XMP:XMP-dc:Rights"));
            put("MWG:COUNTRY", Arrays.asList("IPTC:Country-PrimaryLocationName", "XMP:XMP-photoshop:Country", "XMP:XMP-iptcExt:LocationShownCountryName"));
            // IPTC contributes two entries to each date key, one for the date and one for the
            // time, alongside a single composite, EXIF and XMP entry.
            put("MWG:CREATEDATE", Arrays.asList("Composite:SubSecCreateDate", "EXIF:CreateDate", "IPTC:DigitalCreationDate", "IPTC:DigitalCreationTime", "XMP:XMP-xmp:CreateDate"));
            put("MWG:CREATOR", Arrays.asList("EXIF:Artist", "IPTC:By-line", "XMP:XMP-dc:Creator"));
            put("MWG:DATETIMEORIGINAL", Arrays.asList("Composite:SubSecDateTimeOriginal", "EXIF:DateTimeOriginal", "IPTC:DateCreated", "IPTC:TimeCreated", "XMP:XMP-photoshop:DateCreated"));
            put("MWG:DESCRIPTION", Arrays.asList("EXIF:ImageDescription", "IPTC:Caption-Abstract", "XMP:XMP-dc:Description"));
            put("MWG:KEYWORDS", Arrays.asList("IPTC:Keywords", "XMP:XMP-dc:Subject"));
            put("MWG:LOCATION", Arrays.asList("IPTC:Sub-location", "XMP:XMP-iptcCore:Location", "XMP:XMP-iptcExt:LocationShownSublocation"));
            put("MWG:MODIFYDATE", Arrays.asList("Composite:SubSecModifyDate", "EXIF:ModifyDate", "XMP:XMP-xmp:ModifyDate"));
            // Orientation and rating each map to a single tag, so their lists have one element.
            put("MWG:ORIENTATION", Arrays.asList("EXIF:Orientation"));
            put("MWG:RATING", Arrays.asList("XMP:XMP-xmp:Rating"));
            put("MWG:STATE", Arrays.asList("IPTC:Province-State", "XMP:XMP-photoshop:State", "XMP:XMP-iptcExt:LocationShownProvinceState"));
        }
    };

    /**
     * Normalizes a keyword string. Commas and semicolons both act as separators, and each piece is
     * trimmed. Exact repeats after trimming are dropped, keeping the first occurrence. Empty
     * pieces are skipped and the rest are joined with "; ". Matching is case-sensitive, so "Cat"
     * and "cat" both survive. Example: "a, b;;a ;c  d" becomes "a; b; c d". A null input throws
     * NullPointerException.
     */
    public static String removeDuplicates(String keys) {
        String[] tmp;
        ArrayList<String> keyList;
        int i;
        String result = "";
        String neoKey;

        keyList   = new ArrayList<String>();
        // Turning commas into semicolons first lets the single split below handle both separators.
        // removeKeys does not do this, so in its inputs a comma stays part of a keyword.
        keys = keys.replace(",", ";");
        // collapse runs of spaces into a single space
        while (keys.contains("  ")) {
            // Each pass shortens every run of spaces, so the loop ends once no two spaces are
            // adjacent. Tabs and other whitespace are not collapsed; they are only trimmed at the
            // ends of pieces.
            keys = keys.replace("  ", " ");
        }
        // Input made only of separators, such as ";;", splits into an empty array because trailing
        // empty pieces are dropped, so the result is an empty string.
        tmp   = keys.split(";");

        for (i=0; i < tmp.length; i++) {
            // Trimming after the space collapse means " a " and "a" count as the same key.
            neoKey = tmp[i].trim();
            // List.contains compares with equals, so detection is exact and scans the list once
            // per piece. An empty piece may be stored once here, but the join loop filters it out.
            if (!keyList.contains(neoKey)) {
                keyList.add(neoKey);
            }
        }

        for (String key: keyList) {
            // Empty pieces left by consecutive or edge separators, as in "a;;b", are dropped here
            // so the output never has an empty entry.
            if (key.isEmpty())
                continue;
            // The separator goes before every key except the first, so the output has no leading
            // or trailing "; ".
            if (!result.isEmpty()) {
                result = result + "; ";
            }
            result = result + key;
        }

        return result;
    }


    /**
     * Returns the keywords string with every piece that also appears in keysToRemove taken out.
     * Pieces are trimmed, de-duplicated and stripped of empties as in removeDuplicates, then
     * joined with "; ". Only semicolons separate pieces in both arguments, and comparison is exact
     * and case-sensitive. Example: removeKeys("b; x", "a;b; a ;c") gives "a; c". Either argument
     * being null throws NullPointerException.
     */
    public static String removeKeys(String keysToRemove, String keywords) {
        String[] tmp;
        ArrayList<String> keyList;
        ArrayList<String> oldKeys;
        int i;
        String result = "";

        // make sure no duplicate keywords exist
        keyList   = new ArrayList<String>();
        // Pieces of keywords are trimmed and stored once each, in first-seen order.
        tmp       = keywords.split(";");
        // An empty keywords string yields one empty piece, which is stored but never written out,
        // so the result is an empty string.
        for (i=0; i < tmp.length; i++) {
            String neoKey = tmp[i].trim();
            if (!keyList.contains(neoKey)) {
                keyList.add(neoKey);
            }
        }

        // Pieces of keysToRemove are trimmed but kept with duplicates, because this list is only
        // used for contains() checks.
        oldKeys   = new ArrayList<String>();
        // An empty keysToRemove splits into one empty piece. It can only match the empty keyword,
        // which the output loop skips anyway, so nothing is removed.
        tmp       = keysToRemove.split(";");
        for (i=0; i < tmp.length; i++) {
            oldKeys.add(tmp[i].trim());
        }


        // Entries to remove that do not occur in keywords, like x in the example, have no effect.
        // Output order follows first appearance in keywords.
        for (String key: keyList) {
            if (key.isEmpty())
                continue;
            if (oldKeys.contains(key))
                continue;
            if (!result.isEmpty()) {
                result = result + "; ";
            }
            result = result + key;
        }

        // Empty when every keyword was removed or the input had no non-empty pieces.
        return result;
    }
}
