/*
 * Static helpers shared across the app: classifying files by extension or leading bytes, building
 * display-sized bitmaps and thumbnails, translating between file paths, content URIs and
 * storage-access document URIs for the secondary card, copying streams and files, unzipping, and
 * small UI and logging aids. Extension lookups go first through the sorted mimes table, then the
 * moreRawTypes list that checkForRaw fills, then the platform MimeTypeMap, so checkForRaw has to
 * run before extra raw extensions are recognised. Bitmap creation picks a decoder from that
 * category, keeps the result under a byte budget with getSampleSize or repeated halving, and
 * applies EXIF rotation. Work on card files follows getTempPathnames, copyFilesToTemp, the edit,
 * copyTempToFiles and deleteTempPathnames, all keyed by list index, while adjustUri and
 * getRealPath read the secondary storage fields held in LormeRix. Each log call writes to logcat
 * and appends a line to a log file, keeping lines it can't write in memory.
 */
package net.sourceforge.lormerix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Size;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sourceforge.lormerix.ChangeRecord;
import net.sourceforge.lormerix.ColorsKeeper;
import net.sourceforge.lormerix.Const;
import net.sourceforge.lormerix.DCRaw;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.ImageDecode;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.Tiff;
import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.FSAdapter;
import net.sourceforge.lormerix.adapters.SAFAdapter;
import net.sourceforge.lormerix.adapters.ThumbnailsThread;

/**
 * Has only static members and one nested handler class; the mutable static state is moreRawTypes
 * and myUnloggedMessages, while storage locations come from Const and the LormeRix fields.
 */
public final class Utils
{
    /**
     * One-letter category codes; each mimes row carries one of these as its third column, and
     * getCategoryByExt returns them, falling back to C_UNKNOWN when no source knows the extension.
     */
    public static final String C_IMAGE   = "i";
    public static final String C_VIDEO   = "v";
    public static final String C_AUDIO   = "a";
    public static final String C_TEXT    = "t";
    public static final String C_MARKUP  = "m";
    public static final String C_OFFICE  = "o";
    public static final String C_PDF     = "p";
    public static final String C_BOOK    = "b";
    public static final String C_APP     = "x";
    public static final String C_ZIP     = "z";
    public static final String C_RAWIMAGE= "q";
    public static final String C_DROID   = "d";
    public static final String C_UNKNOWN = "u";
    
    /**
     * Modes for getEncodingDescr: NUMB returns the index of the matching value, FULL the whole
     * description, and any other value only the first line of it.
     */
    public static final int ENC_DESC_MODE_NUMB = 0;
    private static final int ENC_DESC_MODE_FULL = 2;
    /**
     * Chunk size in bytes for the copy loops in downloadToTemp and quickCopyToTemp.
     */
    private static final int BUF_SIZE = 32768;

    /**
     * Projection for MediaStore queries that only need the row id, which is then read with
     * cursor.getLong(0).
     */
    public static final String[] IDProjection = {"_id"};

    /**
     * Rows of extension (lower case, with its dot), MIME type and category code. getTypeDescrByExt
     * returns a row itself, so callers index it as [1] for the type and [2] for the category; a
     * row added out of order can make lookups of neighbouring extensions return null.
     */
    private static final String[][] mimes=
    {
        // Sorted by extension, required by the binary search in getTypeDescrByExt()
        {".3fr","image/x-3fr",   C_RAWIMAGE}, {".3gpp","audio/3gpp", C_AUDIO},{".7z","application/x-7z-compressed", C_ZIP}, {".acr","image/x-acr",   C_RAWIMAGE},
        {".aif","audio/x-aiff",  C_AUDIO},
        {".apk","application/vnd.android.package-archive",C_DROID},           {".arj","application/x-arj", C_ZIP}, {".arw", "image/x-sony-arw",C_RAWIMAGE},
        {".au","audio/basic",    C_AUDIO},{".avi","video/x-msvideo", C_VIDEO},{".b1","application/x-b1",C_APP}, {".bmp","image/bmp", C_IMAGE},
        {".btf","image/x-btf",   C_RAWIMAGE},
        {".bz","application/x-bzip2", C_ZIP},{".bz2","application/x-bzip2", C_ZIP},  {".cab","application/x-compressed", C_ZIP}, {".chm", "application/vnd.ms-htmlhelp", C_OFFICE},
        {".ciff","image/x-cif",  C_RAWIMAGE}, {".conf","application/x-conf",C_APP},   {".cr2", "image/x-canon-cr2",C_RAWIMAGE},{".crw", "image/x-canon-crw",C_RAWIMAGE},
        {".csv","text/csv",      C_TEXT},     {".db","application/x-sqlite3",C_APP},   {".dc3","image/x-dc3",   C_RAWIMAGE}, {".dcm", "image/x-dcm",   C_RAWIMAGE},
        {".dcp","image/x-dcp",   C_RAWIMAGE}, {".dcr","image/x-dcr",   C_RAWIMAGE},     {".dex", "application/octet-stream",C_DROID}, {".dib", "image/x-dib",   C_RAWIMAGE},
        {".dic","image/x-dic",   C_RAWIMAGE}, {".dicm", "image/x-dicm", C_RAWIMAGE},    {".djv", "image/vnd.djvu", C_RAWIMAGE},    {".djvu","image/vnd.djvu", C_RAWIMAGE},
        {".dng","image/x-adobe-dng",C_RAWIMAGE},{".doc","application/msword",C_OFFICE}, {".docx","application/msword",C_OFFICE},{".dpx","image/x-dpx",C_RAWIMAGE},
        {".epub","application/epub",C_BOOK}, {".erf", "image/x-erf", C_RAWIMAGE},       {".exif","image/x-exif", C_RAWIMAGE}, {".fb2","application/fb2",C_BOOK},
        {".flac","audio/flac",   C_AUDIO},    {".flv","video/x-flv", C_VIDEO},          {".gif","image/gif",   C_IMAGE},      {".gtar","application/x-gtar",C_ZIP},
        {".gz","application/x-gzip", C_ZIP},  {".heic","image/heic",C_RAWIMAGE},        {".htm","text/html",   C_MARKUP},     {".html","text/html",  C_MARKUP},
        {".img","application/x-compressed", C_ZIP},
        {".jar","application/java-archive", C_ZIP},             {".java","text/java", C_TEXT},              {".jp2","image/x-jp2",         C_RAWIMAGE}, {".jpeg", "image/jpeg",C_IMAGE},
        {".jpg", "image/jpeg",C_IMAGE},                        {".jpx","image/x-jpx",C_RAWIMAGE},            {".js","text/javascript",     C_TEXT},     {".lzh", "application/x-lzh",C_ZIP},
        {".m3u", "audio/x-mpegurl", C_AUDIO},                  {".md5","application/x-md5",C_APP},           {".mid","audio/midi",         C_AUDIO},    {".midi","audio/midi",C_AUDIO},
        {".mkv", "video/x-matroska", C_VIDEO},                 {".mobi","application/x-mobipocket", C_BOOK}, {".mov","video/quicktime",    C_VIDEO},    {".mp2",  "video/mpeg",C_VIDEO},
        {".mp3", "audio/mp3", C_AUDIO},                        {".mp4","video/mp4",  C_VIDEO},                   {".mpeg","video/mpeg",           C_VIDEO},    {".mpg", "video/mpeg", C_VIDEO},
        {".mrw", "image/x-mrw", C_RAWIMAGE},                   {".nef","image/x-nikon-nef", C_RAWIMAGE},     {".nrw","image/x-nrw",          C_RAWIMAGE}, {".odex","application/octet-stream",C_DROID},
        {".ods", "application/vnd.oasis.opendocument.spreadsheet", C_OFFICE},
        {".odt", "application/vnd.oasis.opendocument.text", C_OFFICE},
        {".oga",  "audio/ogg", C_AUDIO},                        {".ogg", "audio/ogg", C_AUDIO},         {".ogv","video/ogg", C_VIDEO},             {".opml",  "text/xml", C_MARKUP},
        {".orf", "image/x-orf", C_RAWIMAGE},                   {".pdf","application/pdf", C_PDF},      {".pef","image/x-pef",C_RAWIMAGE},         {".php", "text/php",   C_MARKUP},
        {".pmd", "application/x-pmd", C_OFFICE},               {".png", "image/png", C_IMAGE},         {".ppt","application/vnd.ms-powerpoint",C_OFFICE},{".pptx", "application/vnd.ms-powerpoint",C_OFFICE},
        {".prd", "application/x-prd", C_OFFICE},               {".psd", "image/vnd.adobe.photoshop", C_RAWIMAGE},{".ra","audio/x-pn-realaudio",C_AUDIO},{".raf", "image/x-fujifilm-raf", C_RAWIMAGE},
        {".ram", "audio/x-pn-realaudio", C_AUDIO},             {".rar", "application/x-rar-compressed", C_ZIP}, {".raw", "image/x-raw", C_RAWIMAGE}, {".rtf", "application/rtf", C_OFFICE},
        {".rw2", "image/x-panasonic-rw2", C_RAWIMAGE},         {".rwl", "image/x-rwl", C_RAWIMAGE},             {".sh", "application/x-sh", C_APP}, {".so","application/octet-stream",C_APP},
        {".sqlite","application/x-sqlite3",C_APP},             {".sr2","image/x-sr2",C_RAWIMAGE},                {".srf","image/x-srf",C_RAWIMAGE},  {".srw", "image/x-samsung-srw",C_RAWIMAGE},
        {".svg", "image/svg+xml", C_RAWIMAGE},                 {".swf","application/x-shockwave-flash",C_VIDEO}, {".sxw","application/vnd.sun.xml.writer",C_OFFICE},{".tar", "application/x-tar",C_ZIP},
        {".tcl","application/x-tcl",C_APP},                    {".tgz","application/x-gzip",C_ZIP},              {".tif", "image/tiff", C_RAWIMAGE}, {".tiff","image/tiff", C_RAWIMAGE},
        {".tmd","application/x-tmd",C_OFFICE},                 {".txt", "text/plain", C_TEXT},                   {".vcf", "text/x-vcard", C_OFFICE}, {".wav", "audio/wav",C_AUDIO},
        {".webm","video/webm",C_VIDEO},                        {".webp", "image/webp", C_IMAGE},                 {".wma", "audio/x-ms-wma",C_AUDIO}, {".wmv","video/x-ms-wmv",C_VIDEO},
        {".x3f","image/x3f",C_RAWIMAGE},                       {".xls","application/vnd.ms-excel",C_OFFICE},     {".xlsx","application/vnd.ms-excel",C_OFFICE},
        {".xml", "text/xml",C_MARKUP},                         {".xsl", "text/xml",    C_MARKUP},                {".zip","application/zip",C_ZIP},
    };

    // File signatures (magic numbers)
    private static final List<List<Serializable>> magicNumbers = Arrays.asList(
            Arrays.asList("jpg", new byte[] {(byte)0xff,(byte)0xd8,(byte)0xff,(byte)0xe0}),
            Arrays.asList("jpg", new byte[] {(byte)0xff,(byte)0xd8,(byte)0xff,(byte)0xe1}),
            Arrays.asList("gif", new byte[] {0x47,0x49,0x46,0x38}),
            Arrays.asList("png", new byte[] {(byte)0x89,0x50,0x4e,0x47}),
            Arrays.asList("bmp", new byte[] {0x42,0x4d}),
            Arrays.asList("zip", new byte[] {0x50,0x4b}),
            Arrays.asList("pdf", new byte[] {0x25,0x50,0x44,0x46}),
            Arrays.asList("rar", new byte[] {0x52,0x61,0x72,0x21}),
            Arrays.asList("tif", new byte[] {0x49,0x20}),
            Arrays.asList("tif", new byte[] {0x49,0x49}),
            Arrays.asList("tif", new byte[] {0x4d,0x4d}),
            Arrays.asList("webp", new byte[] {0x52,0x49,0x46,0x46})
        );
    
    /**
     * Same content as the .jpg table row, returned without searching; it must stay equal to that
     * row so both paths give the same answer.
     */
    private static final String[] jpgMime = {".jpg", "image/jpeg", C_IMAGE};

    /**
     * Returns the mimes row for an extension such as ".PNG", or null. Comparison skips index 0
     * because table keys and expected inputs start with the dot; a null ext throws, so callers
     * check it with str() first.
     */
    public static final String[] getTypeDescrByExt(String ext) // returns type and description using extension
    {
        int i, x;
        String s;
        // Search window: i1 is the lowest index still possible and i2 an upper bound; each miss
        // moves one of them onto the probed index.
        int i1 = 0, i2 = mimes.length;
        char c1, c2;
        // Table keys are lower case, so ".JPG" becomes ".jpg" and takes the shortcut below.
        ext = ext.toLowerCase();

        if (ext.equals(jpgMime[0])) // shortcut for the most common type
            return jpgMime;

// The probe count is capped at the table length, which ends the search even when the window stops
// shrinking, as it does once i1 and i2 are adjacent and the midpoint lands on i1 again.
loop1:
        for (i = 0; i < mimes.length; i++) // binary search over the sorted table
        {
            // Midpoint written as an offset from i1. Example, ext ".png" probing ".pdf": index 1
            // is 'p' in both, index 2 has 'n' after 'd', so i1 moves up to the probe.
            int i0 = (i2 - i1) / 2 + i1;
            s = mimes[i0][0];
            if (s.compareTo(ext) == 0)
                return mimes[i0];

            // Walks ext one character at a time after the dot and picks the half at the first
            // difference.
            for (x = 1; x < ext.length(); x++)
            {
                // The probe ran out first, as with ".bz" against ".bz2", so the probe sorts lower
                // and the search moves up.
                if (x >= s.length()) // s is a prefix of ext
                {
                    i1 = i0;
                    continue loop1;
                }
                c1 = ext.charAt(x);
                c2 = s.charAt(x);
                if (c1 < c2)
                {
                    i2 = i0;
                    continue loop1;
                }
                if (c1 > c2)
                {
                    i1 = i0;
                    continue loop1;
                }
            }

            // All of ext matched and the probe is longer, as with ".tif" against ".tiff", so ext
            // sorts lower and the upper bound comes down.
            i2 = i0; // ext is a prefix of s
        }
        // Reached when the capped number of probes finds no equal key.
        return null;
    }

    public static final String getMimeByExt(String ext) // returns mimetype using extension
    {
        String x;
        
        if (str(ext))
        {
            String[] typeDescr = getTypeDescrByExt(ext);
            if (typeDescr != null)
                return typeDescr[1];
            
            MimeTypeMap mt = MimeTypeMap.getSingleton();
            if (mt != null)
            {
                // MimeTypeMap expects the extension without its dot, so ".heif" is passed as
                // "heif".
                x = mt.getMimeTypeFromExtension(ext.substring(1));
                if (str(x))
                    return x;
            }
        }
        return "*/*";
    }

    /**
     * Returns everything from the last dot on, dot included and case kept, e.g. "IMG_1.JPG" gives
     * ".JPG"; a name with no dot or a null path gives "".
     */
    public static final String getFileExt(String path)
    {
        if (path == null)
            return "";
        int lastDot = path.lastIndexOf(".");
        return (lastDot >= 0) ? path.substring(lastDot) : "";
    }
    
    /**
     * Compares the leading bytes against each signature in list order and returns the label of the
     * first full match, or "" when none matches; list order decides the label if two ever match.
     */
    public static String getExtFromStream(byte[] buf) // detect filetype using magic numbers
    {
        for (int i = 0; i < magicNumbers.size(); i++)
        {
            Object[] e = magicNumbers.get(i).toArray();
            byte[] mask = (byte[])e[1];
            boolean found = true;

            for (int k = 0; k < mask.length; k++)
            {
                // buf must hold at least as many bytes as the signature being tested, four for the
                // longest, or this index throws.
                if (buf[k] != mask[k])
                {
                    found = false;
                    break;
                }
            }
            if (found)
                return (String)e[0];
        }
        return "";
    }

    /**
     * True for URIs whose path has an image, raw, video or audio extension, and for every content
     * URI whatever its path; null gives false.
     */
    public static boolean isValidImageUri(Uri u) // paths and URIs
    {
        if (u == null)
            return false;
        
        String path;

        // For zip URIs the entry name sits in the fragment, and its extension is the one that
        // counts.
        if ("zip".equals(u.getScheme()))
            path = u.getFragment();
        else
            path = u.getPath();

        return (isTaggableType(path) || "content".equals(u.getScheme()));
    }
    
    public static boolean isVideoType(String path)
    {
        return (Utils.C_VIDEO.equals(Utils.getCategoryByExt(Utils.getFileExt(path))));
    }

    public static boolean isAudioType(String path)
    {
        return (Utils.C_AUDIO.equals(Utils.getCategoryByExt(Utils.getFileExt(path))));
    }

    /**
     * The four media categories; text, archives, office files and unknown types give false.
     */
    public static boolean isTaggableType(String path)
    {
        String category = Utils.getCategoryByExt(Utils.getFileExt(path));
        return (Utils.C_IMAGE.equals(category) || Utils.C_RAWIMAGE.equals(category) || Utils.C_VIDEO.equals(category) || Utils.C_AUDIO.equals(category));
    }

    public static boolean isTiffImageType(String path)
    {
        String ext = getFileExt(path).toLowerCase();
        return (ext.equals(".tiff") || ext.equals(".tif"));
    }
    
    public static boolean isHeicImageType(String path)
    {
        return (getFileExt(path).toLowerCase().equals(".heic"));
    }

    public static boolean isAnimatedImageType(String path)
    {
        String ext = getFileExt(path).toLowerCase();
        return (ext.equals(".heic") || ext.equals(".gif") || ext.equals(".webp"));
    }
    
    /**
     * Covers raw rows of the table, extensions added by checkForRaw and image types known only to
     * MimeTypeMap.
     */
    public static boolean isRawImageType(String path)
    {
        return Utils.C_RAWIMAGE.equals(Utils.getCategoryByExt(getFileExt(path)));
    }

    public static boolean isJPEG(String path)
    {
        String mime = getMimeByExt(getFileExt(path));
        return (mime.endsWith("jpeg"));
    }
    
    /**
     * Extensions read with ExifInterface in getOrientation and sent to the thumbnail-first path in
     * createSizedBitmap11; membership is tested with contains() on this single string.
     */
    private static final String eiSupportedTypes = ".jpg.jpeg.dng.heic.cr2.nef.nrw.arw.rw2.orf.pef.raf";

    // Append additional RAW extensions to the list of supported types
    public static void checkForRaw()
    {
        // Optional file in the default storage location listing extra raw extensions, one per line
        // without the dot; when it is absent nothing changes.
        File raw = new File(Const.DEFAULT_LOC + File.separator + "lormerix_raw.txt");
        if (raw.exists())
        {
            FileInputStream fis;
            InputStreamReader isr;
            BufferedReader br;

            try
            {
                String s;

                fis = new FileInputStream(raw);
                isr = new InputStreamReader(fis, "UTF-8");
                br = new BufferedReader(isr);

                while (true)
                {
                    s = br.readLine();
                    // Reading ends at end of file or at the first empty line, so lines after a
                    // blank one are ignored.
                    if (s == null || s.isEmpty()) break;
                    // Stored with a leading dot to match getFileExt output; the lookup in
                    // getCategoryByExt is exact and case-sensitive, and a second call adds the
                    // same entries again.
                    moreRawTypes.add("." + s);
                }
                br.close();
            }
            catch (Exception ex)
            {
                Utils.logW("checkForRaw", " Failed to add raw extensions.", ex);
            }
        }
    }

    /**
     * Filled only by checkForRaw and read by getCategoryByExt after the table, so a table row for
     * the same extension wins.
     */
    private static final ArrayList<String> moreRawTypes = new ArrayList<>();

    /**
     * Resolution order: table row, then the checkForRaw list, then the main part of the
     * MimeTypeMap type. A null or empty ext, or one none of them know, gives C_UNKNOWN.
     */
    public static final String getCategoryByExt(String ext) // returns category using extension
    {
        String x;

        if (str(ext))
        {
            String[] typeDescr = getTypeDescrByExt(ext);
            if (typeDescr != null)
                return typeDescr[2];

            if (moreRawTypes.contains(ext))
                return C_RAWIMAGE;

            MimeTypeMap mt = MimeTypeMap.getSingleton();
            if (mt != null)
            {
                x = mt.getMimeTypeFromExtension(ext.substring(1));
                if (str(x))
                {
                    // Image types missing from the table count as raw, so the raw decoders handle
                    // them.
                    String mainType = x.substring(0, x.indexOf('/'));
                    // Only the part before the slash decides, so "text/x-foo" gives C_TEXT; other
                    // main types such as "model" fall through to C_UNKNOWN.
                    if (mainType.compareTo("text") == 0)
                        return C_TEXT;
                    if (mainType.compareTo("image") == 0)
                        return C_RAWIMAGE;
                    if (mainType.compareTo("audio") == 0)
                        return C_AUDIO;
                    if (mainType.compareTo("video") == 0)
                        return C_VIDEO;
                    if (mainType.compareTo("application") == 0)
                        return C_APP;
                }
            }
        }
        return C_UNKNOWN;
    }
    
    /**
     * Builds the list of media URIs to browse from the starting intent. A cache key in the extras
     * takes priority, and its stored URI strings are kept only when the file behind getRealPath
     * exists. Otherwise the data URI's folder is listed, or for content and other schemes the
     * single URI is returned.
     */
    public static ArrayList<Uri> getFolderImages(Intent startingIntent) throws Exception
    {
        ArrayList<Uri> imagesUris = new ArrayList<>();
        // Content URIs from a file provider whose path is a readable file are turned into a plain
        // path URI before the scheme is tested.
        Uri uri = adjustFileProviderUri(startingIntent.getData());

        Bundle bundle = startingIntent.getExtras();
        if (bundle != null)
        {
            String key = (String)bundle.get("net.sourceforge.lormerix.key");
            if (key != null)
            {
                ArrayList<String> cachedList = (ArrayList<String>)MetadataCache.getObjectFromCache(key);
                // A key whose cache entry is gone ends the call with an empty list instead of
                // falling back to the folder.
                if (cachedList == null)
                {
                    return imagesUris;
                }
                for (String cc : cachedList)
                {
                    Uri u = Uri.parse(cc);
                    File f = new File(Utils.getRealPath(u));
                    if (f.exists())
                        imagesUris.add(u);
                }
            }

            // If the key was absent or none of the cached files still exist, control falls through
            // to the folder listing.
            if (imagesUris.size() > 0)
                return imagesUris;
        }
        
        // Lists siblings of the opened file: regular files with media extensions only, sorted by
        // name. A listing failure throws instead of returning an empty list.
        if (CA.isLocal(uri.getScheme()))
        {
            File[] files = new File(uri.getPath()).getParentFile().listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept (File file)
                    {
                        return (file.isFile() && Utils.isTaggableType(file.getName()));
                    }
                });
            if (files == null)
                throw new Exception("List files failure");
                
            // Collator orders names by the current locale's rules rather than by raw character
            // codes.
            Arrays.sort(files, new Comparator<File>()
                {
                    @Override
                    public int compare(File file, File t1)
                    {
                        return Collator.getInstance().compare(file.getName(), t1.getName());
                    }
                });
                
            for (int i = 0; i < files.length; i++)
            {
                imagesUris.add(Uri.fromFile(files[i]));
            }
        }
        else 
            if ("content".equals(uri.getScheme()))
            {
                // Content and other schemes are not listed here, so the list holds only the opened
                // URI.
                imagesUris.add(uri);
            }
            else 
            {
                imagesUris.add(uri);
            }

        return imagesUris;
    }
    
    /**
     * Splits a filter on '*' after bracketing it with control characters 2 and 3 as start and end
     * markers, so the first and last pieces are anchored. "*.jpg" gives the start marker alone and
     * ".jpg" plus the end marker; "img*" gives the start marker plus "img" and the end marker
     * alone.
     */
    public static final String[] prepareWildcard(String filter)
    {
        return (("\2" + filter.toLowerCase() + "\3").split("\\*"));
    }

    /**
     * Finds the pieces of a prepareWildcard pattern in order, each search starting after the
     * previous match, so pieces never overlap and '*' stands for any run of characters. With
     * "*.jpg", "Photo.JPG" matches, but "a.jpg.txt" fails since ".jpg" followed by the end marker
     * is not found.
     */
    public static final boolean match(String s, String[] pattern)
    {
        int from = 0, len;
        String word;
        // The name gets the same markers as the pattern and is lower-cased like it, which makes
        // the match case-insensitive.
        s = "\2" + s.toLowerCase() + "\3";

        for (int i = 0; i < pattern.length; i++)
        {
            word = pattern[i];
            len = word.length();
            from = s.indexOf(word, from);
            if (from < 0)
                return false;
            from += len;
        }
        return true;
    }

    /**
     * Wraps each path in a File; any null entry makes the whole result null rather than a partial
     * array.
     */
    public static final File[] getListOfFiles(String[] thumbPaths)
    {
        File[] files = new File[thumbPaths.length];
        for (int i = 0; i < thumbPaths.length; ++i)
        {
            if (thumbPaths[i] == null)
                return null;

            files[i] = new File(thumbPaths[i]);
        }
        return files;
    }

    /**
     * Builds a report sentence from string resources. Example sz=3: "3 <items24> <were>
     * <action><verb_plural_sfx>."; sz=1 uses item and was; sz=0 gives "<nothing> <was> <action>.".
     */
    public static final String getOpReport(Context context, int sz, int resFragment)
    {
        String s1 = null;
        if (sz > 1)
        {
            // Counts 2 to 4 use items24 when the translation supplies one; an empty string falls
            // back to items, then to item.
            if (sz < 5)
                s1 = context.getString(R.string.items24);
            if (s1 == null || s1.length() == 0)
                s1 = context.getString(R.string.items);
            if (s1.length() == 0)
                s1 = context.getString(R.string.item);
        }

        String s = context.getString(resFragment);
        return (((sz > 0) ? ("" + sz + " " + ((sz > 1) ? s1 : context.getString(R.string.item))) : context.getString(R.string.nothing)) + " " +
                ((sz > 1) ? context.getString(R.string.were) : context.getString(R.string.was)) + " " + s + ((sz > 1) ? context.getString(R.string.verb_plural_sfx) : "") + ".");
    }

    /**
     * Formats a size with one decimal and a K, M or G suffix in powers of 1024, padded on the left
     * with no-break spaces to eight characters so columns line up. Example 1536: 10*1536/1024 =
     * 15, 15/10.0 = 1.5, giving four pad characters and "1.5K".
     */
    public static final String getHumanSize(long size)
    {
        try
        {
            String ss;

            if (size > 1024l * 1024l * 1024l)
                return new String(spaces, 0, 8 - (ss = "" + Math.round(10l * size / (1024.0 * 1024 * 1024)) / 10.0 + "G").length()) + ss;
            else if (size > 1024 * 1024)
                return new String(spaces, 0, 8 - (ss = "" + Math.round(10l * size / (1024.0 * 1024)) / 10.0 + "M").length()) + ss;
            else if (size > 1024)
                return new String(spaces, 0, 8 - (ss = "" + Math.round(10l * size / 1024.0) / 10.0 + "K").length()) + ss;
            // Plain bytes get a trailing space in place of a suffix; thresholds are strict, so
            // exactly 1024 shows as "1024 " with three pad characters.
            ss = size + " ";
            return new String(spaces, 0, 8 - ss.length()) + ss;
        }
        catch (Exception ex)
        {
            // Text longer than eight characters makes the padding count negative and the String
            // constructor throw, so the unpadded value is returned instead.
            Utils.logE("get human size", "", ex);
            return size + " ";
        }
    }
    
    /**
     * With Const.android6 set, files are shared as content URIs under the app's file provider
     * authority with the path escaped by escapePath; otherwise a file URI is used.
     */
    public static Uri getExternalUri(File file)
    {
        if (Const.android6)
            return Uri.parse("content://net.sourceforge.lormerix.FileProvider" + escapePath(file.getAbsolutePath()));
        return Uri.fromFile(file);
    }

    /**
     * Same choice for a URI: its decoded path is appended as is, and the fallback keeps the path
     * but forces the file scheme with an empty authority.
     */
    public static Uri getExternalUri(Uri uri)
    {
        if (Const.android6)
            return Uri.parse("content://net.sourceforge.lormerix.FileProvider" + uri.getPath());
        
        return uri.buildUpon().scheme("file").authority("").build();
    }

    /**
     * Authority of the platform's external storage documents provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) 
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Ensures a trailing slash; null or empty input gives "/".
     */
    public static final String mbAddSl(String s)
    {
        if (!str(s))
            return "/";
        if (s.charAt(s.length() - 1) != '/')
            return s + "/";
        return s;
    }

    /**
     * Works on the encoded path so escapes are kept; returns the same Uri object when the slash is
     * already there, and uses "/" for a URI with no path.
     */
    public static final Uri addTrailngSlash(Uri u)
    {
        String s = u.getEncodedPath();
        if (s == null)
            s = "/";
        else
        {
            s = Utils.mbAddSl(s);
            if (s == null || s.equals(u.getEncodedPath()))
                return u;
        }
        return u.buildUpon().encodedPath(s).build();
    }

    /**
     * True for non-null, non-empty strings; used throughout as the guard before string work.
     */
    public static final boolean str(String s)
    {
        return (s != null && s.length() > 0);
    }

    /**
     * Joins elements with the separator between them; a null array gives "", a null separator
     * concatenates, and a null element appears as "null".
     */
    public static final String join(String[] a, String separator)
    {
        if (a == null)
            return "";

        StringBuilder sb = new StringBuilder(256);
        boolean first = true;

        for (int i = 0; i < a.length; i++)
        {
            if (first)
                first = false;
            else
                if (separator != null)
                    sb.append(separator);

            sb.append(a[i]);
        }

        return sb.toString();
    }

    /**
     * Applies the "language" preference to the default locale and the app resources. An empty
     * value keeps the current default; "de" becomes Locale("de"); "pt_BR" becomes Locale("pt",
     * "BR"), the character at index 2 being skipped as a separator. Failures are only logged.
     */
    public static final void changeLanguage(Context context) // lang-reg
    {
        try
        {
            SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
            String localeStr = prefs.getString("language", "");
            Locale locale = null;
            String lang, reg = null;

            if (localeStr == null || localeStr.length() == 0)
                locale = Locale.getDefault();
            else
            {
                if (localeStr.length() > 3)
                    reg = localeStr.substring(3);
                if (reg != null)
                {
                    lang = localeStr.substring(0, 2);
                    locale = new Locale(lang, reg);
                }
                else
                    locale = new Locale(localeStr);
            }
            // Both the JVM default and the resource configuration are set, so resource strings and
            // locale-sensitive formatting follow the same choice.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Resources res = context.getResources();
            res.updateConfiguration(config, null);
        }
        catch (Exception ex)
        {
            Utils.logE("change language", "", ex);
        }
    }

    /**
     * Returns a File for any supported URI: content is copied into a temp file, local schemes map
     * straight to their path, anything else is downloaded through an adapter. Temp files are not
     * deleted here, so the caller owns them.
     */
    public static File makeLocalFile(Uri uri, Activity activity) throws Exception
    {
        String scheme = uri.getScheme();
        boolean isLocal = CA.isLocal(scheme);

        if ("content".equals(scheme))
        {
            ContentResolver cr;
            cr = activity.getContentResolver();
            return quickCopyToTemp(cr.openInputStream(uri), Utils.getFileExt(uri.getPath()), activity);
        }
        else 
            return (isLocal) ? (new File(uri.getPath())) : downloadToTemp(uri, activity);
    }

    /**
     * Copies a URI's content into a new temp file through the adapter for its scheme. Returns null
     * when no adapter exists, the adapter gives no stream, or any copy error occurs; only
     * interruption is rethrown.
     */
    public static File downloadToTemp(Uri uri, Activity activity) throws Exception
    {
        CommanderAdapter ad = null;
        String src;
        FileOutputStream fos = null;
        InputStream is = null;

        File temp = null;
        try
        {
            ad = CA.CreateAdapterInstance(uri.getScheme(), activity);
            if (ad == null)
                return null;

            src = uri.getFragment();
            if (src == null)
                src = uri.getLastPathSegment();
            // The extension comes from the fragment; a URI without one yields "", and the temp
            // file then has no extension.
            temp = getTempFile(activity, Utils.getFileExt(uri.getFragment()));

            fos = new FileOutputStream(temp);
            is = ad.getContent(uri);
            if (is == null)
            {
                fos.close();
                return null;
            }

            byte[] bytes = new byte[BUF_SIZE];
            int len = 0;
            // A stream with bytes ready at once is treated as local; for those, reading stops when
            // no more bytes turn up within about 200 ms rather than waiting for end of stream.
            boolean isLocalFs = (is.available() > 0);

            while ((len = is.read(bytes)) != -1)
            {
                // The 1 ms sleep gives an interrupt a place to surface as InterruptedException,
                // which the catch below passes on.
                Thread.sleep(1);
                fos.write(bytes, 0, len);
                if (isLocalFs)
                {
                    for (int i = 0; i < 10; i++)
                    {
                        if (is.available() > 0)
                            break;
                        Thread.sleep(20);
                    }
                    if (is.available() == 0)
                        break;
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Rethrown so a cancelled load stops the caller too; the finally block still releases
            // the adapter and the file.
            throw ie;
        }
        catch (Exception ex)
        {
            Utils.logE("downloadToTemp", ex.toString(), ex);
            return null;
        }
        finally
        {
            // The stream is closed through the adapter that opened it, and the adapter is released
            // whether or not the copy worked.
            if (ad != null)
            {
                if (is != null)
                    ad.closeStream(is);
                ad.prepareToDestroy();
            }

            if (fos != null)
            {
                fos.close();
            }
        }
        return temp;
    }

    public static String getTempFolderPath(Activity activity) {
        return activity.getFilesDir().getAbsolutePath();
    }

    /**
     * Creates a uniquely named file with the given suffix in the fpttemp folder under the app's
     * private files directory, making the folder first if needed.
     */
    public static File getTempFile(Activity activity, String ext) throws Exception
    {
        File tempDir = new File(Utils.getTempFolderPath(activity) + "/fpttemp");
        if (!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile("file", ext, tempDir);
    }
    
    /**
     * Makes a subfolder of fpttemp named from hour, minute and second without zero padding, e.g.
     * hour 9, minute 5, second 7 give "f_957"; a second call in the same second returns the same
     * folder.
     */
    public static String createTempDir(Activity activity)
    {
        File tempDir = new File(Utils.getTempFolderPath(activity) + "/fpttemp");
        
        Calendar cal = Calendar.getInstance();
        File dirPath = new File(tempDir + "/" + "f_" + cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) + "/" );
        dirPath.mkdirs();
        return dirPath.getAbsolutePath();
    }

    /**
     * Copies the whole stream into a new temp file, then closes both streams; an exception during
     * the copy propagates before the closes.
     */
    public static File quickCopyToTemp(InputStream is, String ext, Activity activity) throws Exception
    {
        File temp = getTempFile(activity, ext);
        OutputStream os = new FileOutputStream(temp);

        byte[] bytearray = new byte[BUF_SIZE];
        int bytesRead;

        while ((bytesRead = is.read(bytearray)) > 0)
        {
            os.write(bytearray, 0, bytesRead);
        }
        is.close();
        os.close();
        return temp;
    }
  
    /**
     * Reads a text stream into a buffer, turning each carriage return into a space. Returns null
     * for a null stream or a read error, and throws OutOfMemoryError once the text would reach
     * maxsize characters, so callers can tell the too-large case apart.
     */
    public static final CharSequence readStreamToBuffer(InputStream is, String encoding, int maxsize)
    {
        if (is != null)
        {
            char[] bufCh;
            StringBuffer sb = null;
            InputStreamReader bsr;
            boolean isLocalFs;

            try
            {
                int len;
                // Chunk size: an available() count between 1 KB and 1 MB is used as is; anything
                // else, such as 500, becomes 10240 characters.
                int stsize = is.available();
                if (stsize < 1024 || stsize > 1024 * 1024) // available() counts bytes, the decoded size is unknown
                    stsize = 1024 * 10;

                // Same readiness test as downloadToTemp: a stream with bytes ready at once is read
                // until it stays empty for about 200 ms.
                isLocalFs = (is.available() > 0);

                bufCh = new char[stsize];

                bsr = null;
                if (Utils.str(encoding))
                {
                    try
                    {
                        bsr = new InputStreamReader(is, encoding);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        bsr = null;
                    }
                }
                // A missing or unsupported encoding falls back to the platform default charset.
                if (bsr == null)
                    bsr = new InputStreamReader(is);

                sb = new StringBuffer(stsize);

                while (true)
                {
                    len = bsr.read(bufCh, 0, stsize);
                    if (len < 0)
                        break;
                    // Replacing rather than removing carriage returns keeps the length, so a CR LF
                    // line end becomes a space followed by the line feed.
                    for (int i = 0; i < len; i++)
                        if (bufCh[i] == '\r')
                            bufCh[i] = ' ';
                    // Checked before appending, so the buffer never grows past maxsize; the catch
                    // below rethrows this error.
                    if (sb.length() + len >= maxsize)
                    {
                        bufCh = null;
                        throw new OutOfMemoryError();
                    }
                    sb.append(bufCh, 0, len);

                    if (isLocalFs)
                    {
                        for (int i = 0; i < 10; i++)
                        {
                            if (is.available() > 0)
                                break;
                            Thread.sleep(20);
                        }

                        // The reader may still hold bytes it took from the stream.
                        if (is.available() == 0 && !bsr.ready())
                            break;
                    }
                }
                return sb;
            }
            catch (OutOfMemoryError oom)
            {
                bufCh = null;
                throw oom;
            }
            catch (Throwable e)
            {
                Utils.logE("Utils.readStreamToBuffer()", "Error on reading a stream", e);
                return null;
            }
            finally
            {
                bufCh = null;
            }
        }
        return null;
    }
  
    /**
     * Copies until end of stream in 64 KB chunks and returns false on any error, including an
     * interrupt caught during the sleep. Neither stream is closed here.
     */
    public static final boolean copyBytes(InputStream is, OutputStream os)
    {
        try
        {
            int len;
            byte[] bs = new byte[65536];

            while (true)
            {
                len = is.read(bs);
                if (len == -1)
                    break;
                os.write(bs, 0, len);
                Thread.sleep(1);
            }
            return true;
        }
        catch (Exception e)
        {
            Utils.logE("Utils.copyBytes", "Exception: ", e);
            return false;
        }
    }
  
    /**
     * Copies a file to any output stream with FileChannel.transferTo, in steps of 1 MB or of the
     * file size if smaller; both channels are closed at the end.
     */
    public static final void copyStreams(FileInputStream is, OutputStream os) throws Exception
    {
        long size;
        WritableByteChannel dstCh;
        FileChannel srcCh = is.getChannel();
        dstCh = Channels.newChannel(os);
        size = Math.min(1024 * 1024, srcCh.size());

        long pos = 0;

        while (true)
        {
            // The loop ends when a step moves no bytes; for an empty file the step size is 0, so
            // it ends at once. Example, 2.5 MB file: steps at 0, 1 MB and 2 MB move data, the step
            // at 3 MB moves none.
            if (srcCh.transferTo(pos, size, dstCh) <= 0)
                break;
            pos += size;
        }
        srcCh.close();
        dstCh.close();
    }
    
    /**
     * Counterpart that copies a stream into a file with transferFrom in 1 MB steps, stopping when
     * a step reads nothing from the source.
     */
    public static final void copyStreams(InputStream is, FileOutputStream os) throws Exception
    {
        long size;
        ReadableByteChannel srcCh;
        FileChannel dstCh;
        dstCh = os.getChannel();
        srcCh = Channels.newChannel(is);
        size = 1024 * 1024;

        long pos = 0;

        while (true)
        {
            if (dstCh.transferFrom(srcCh, pos, size) <= 0)
                break;
            pos += size;
        }
        srcCh.close();
        dstCh.close();
    }

    /**
     * Looks up enc in the encoding_vals array and answers from the parallel encoding array at the
     * same index. Returns null when enc is not listed, when resources are missing, or when the
     * arrays don't line up.
     */
    public static final String getEncodingDescr(Context context, String enc, int mode)
    {
        // Null is looked up as the empty string, so an entry with an empty value can describe it.
        if (enc == null)
            enc = "";

        Resources res = context.getResources();
        if (res == null)
            return null;

        String[] encs = res.getStringArray(R.array.encoding);
        String[] vals = res.getStringArray(R.array.encoding_vals);
        String s, short_s;

        try
        {
            for (int i = 0; i < vals.length; i++)
            {
                if (enc.equals(vals[i]))
                {
                    // The index comes back as text, e.g. "3", usable as a list position.
                    if (mode == Utils.ENC_DESC_MODE_NUMB)
                        return "" + i;
                    else
                    {
                        s = encs[i];
                        if (mode == ENC_DESC_MODE_FULL)
                            return s;

                        // Other modes return only the text before the first line break, or all of
                        // it when there is none.
                        int new_line_index = s.indexOf('\n');
                        if (new_line_index < 0)
                            return s;
                        return s.substring(0, new_line_index);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
    
    /**
     * Eight no-break spaces, the most padding getHumanSize ever uses.
     */
    private static final char[] spaces = {'\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0'};

    /**
     * Percent-encodes '%', '#' and ':'. '%' goes first so the escapes added for the others aren't
     * encoded again: "a#b%c" gives "a%23b%25c", whereas the other order would turn "%23" into
     * "%2523".
     */
    private static String escapeRest(String s)
    {
        if (!str(s))
            return s;
        return s.replaceAll("%", "%25").replaceAll("#", "%23").replaceAll(":", "%3A");
    }

    /**
     * escapeRest plus '@'; used to place a file path inside a content URI string. Null or empty
     * input comes back unchanged.
     */
    public static final String escapePath(String path)
    {
        if (!str(path))
            return path;
        return escapeRest(path).replaceAll("@", "%40");
    }

    /**
     * Decodes percent escapes while keeping literal '+' characters, which the sanitizer would turn
     * into spaces; a temporary marker carries them through, so "a+b%20c" gives "a+b c".
     */
    public static final String unEscape(String v)
    {
        UrlQuerySanitizer sa = new UrlQuerySanitizer();
        return sa.unescape(v.replaceAll("\\+", "_pLuS_")).replaceAll("_pLuS_", "+");
    }

    /**
     * Scales the HSV value component, e.g. percent 0.8 darkens by a fifth while hue and saturation
     * stay.
     */
    private static int shiftBrightness(int color, float percent)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= percent;
        return Color.HSVToColor(hsv);
    }
    
    /**
     * Vertical gradient from color at the top to its shifted version at the bottom; null on any
     * failure.
     */
    public static final GradientDrawable getShadingEx(int color, float percent)
    {
        try
        {
            int shDownColor = shiftBrightness(color, percent);
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, shDownColor});
        }
        catch (Throwable e)
        {
            Utils.logE("get shading ex", "", e);
            return null;
        }
    }  
    
    /**
     * Counts only true entries; a SparseBooleanArray can keep keys whose value became false.
     */
    public static final int getCount(SparseBooleanArray sba)
    {
        int checkedCount = 0;
        for (int i = 0; i < sba.size(); i++)
            if (sba.valueAt(i))
                checkedCount++;
            
        return checkedCount;
    }

    /**
     * Returns the key of the index-th true entry in ascending key order, or -1 when there are
     * fewer. Example: {2:true, 5:false, 7:true} with index 1 gives 7.
     */
    public static final int getPosition(SparseBooleanArray sba, int index)
    {
        int checkedCount = 0;
        int position = -1;
        for (int i = 0; i < sba.size(); i++)
        {
            if (sba.valueAt(i))
            {
                if (checkedCount++ == index)
                {
                    position = sba.keyAt(i);
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Opens the file name the platform uses for default preferences, but with MODE_MULTI_PROCESS,
     * which makes the platform recheck the file for changes by other processes when it is fetched
     * again.
     */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context c)
    {
        String name = c.getPackageName() + "_preferences";
        return c.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getSharedPreferences(Context c, String pref_name)
    {
        return c.getSharedPreferences(pref_name, Context.MODE_MULTI_PROCESS);
    }

    /**
     * One preferences file per activity, named by its class name relative to the package.
     */
    public static SharedPreferences getPreferences(Activity a)
    {
        String name = a.getLocalClassName();
        return getSharedPreferences(a, name);
    }

    /**
     * Runs after 100 ms so the grid has been laid out; the smooth scrolls animate toward the item
     * and setSelection then sets it directly.
     */
    public static void scrollToPosition(final GridView grid, final int position)
    {
        grid.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    grid.smoothScrollToPositionFromTop(position, 0, 10);
                    grid.smoothScrollToPosition(position, position);
                    grid.setSelection(position);
                }
            }, 100);
    }

    /**
     * Like scrollToPosition, but first jumps to within 20 items of the target so the animated part
     * is short.
     */
    public static void fastScrollToPosition(final GridView grid, final int position)
    {
        grid.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int current = grid.getFirstVisiblePosition();
                // Target 0 jumps to item 20 or the current first item, whichever is smaller; any
                // other target jumps to 20 before the end or the current first item, whichever is
                // larger. Example: 1000 items, first visible 100, target 999 gives 980.
                int fastPos = (position == 0) ? (Math.min(20, current)) : (Math.max(grid.getCount() - 20, current));
                grid.setSelection(fastPos);
                grid.smoothScrollToPositionFromTop(position, 0, 10);
                grid.smoothScrollToPosition(position, position);
                grid.setSelection(position);
            }
        }, 10);
    }

    public static void setAlpha(View view, float alpha)
    {
        view.setAlpha(alpha);
    }    
    
    /**
     * Scales the existing alpha instead of replacing it: alpha 200 with 0.5 gives 100.
     */
    public static int getColorWithAlpha(int baseColor, float alpha)
    {
        int newAlpha = Math.round(Color.alpha(baseColor) * alpha);
        return Color.argb(newAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }
    
    /**
     * Marks each occurrence of key with a yellow background and black text; earlier highlights are
     * cleared by removing all background spans first.
     */
    public static void highlightString(TextView textView, String key)
    {
        SpannableString sp = new SpannableString(textView.getText());
        if (sp.length() == 0) return;
            
        BackgroundColorSpan[] spans = sp.getSpans(0,sp.length(), BackgroundColorSpan.class);
        
        for (BackgroundColorSpan span : spans )
            sp.removeSpan(span);

        int idx = sp.toString().toLowerCase().indexOf(key); // case-insensitive, key is expected in lower case
        while (idx >= 0)
        {
            sp.setSpan(new BackgroundColorSpan(Color.YELLOW), idx, idx + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(Color.BLACK), idx, idx + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts after the match, so occurrences don't overlap: "aaa" with key
            // "aa" is marked once.
            idx = sp.toString().toLowerCase().indexOf(key, idx + key.length());
        }
        
        textView.setText(sp);
     }
    
    public static Point getDisplaySize(Activity activity)
    {
        Point p = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(p);
        return p;
    }
    
    /**
     * With Const.android7 set the coordinates are relative to the window, otherwise to the screen.
     */
    public static int[] getScreenLocation(View view)
    {
        int[] location = new int[2];
        if (Const.android7)
            view.getLocationInWindow(location);
        else
            view.getLocationOnScreen(location);
        
        return location;
    }

    /**
     * Bitmap path used when Const.android11 is set. EXIF-capable types try a system thumbnail for
     * small targets and then ImageDecode; raw and TIFF go to DCRaw or Tiff with a placeholder on
     * failure; video and audio get a frame or placeholder with a play mark. Returns null on
     * out-of-memory or other errors.
     */
    public static Bitmap createSizedBitmap11(File file, int imageCacheSize, int displayWidth, int displayHeight, Activity activity)
    {
        String name = file.getName();
        String ext = getFileExt(name).toLowerCase();
        
        try
        {
            // A null result here is not final: raw types such as .dng continue to the raw branch,
            // while .jpg falls through to the last ImageDecode call.
            if (eiSupportedTypes.contains(ext))
            {
                // System thumbnails are only tried when the shorter target side is at most 512; a
                // failure moves on to full decoding.
                if (Math.min(displayWidth, displayHeight) <= 512)
                    {
                        try
                        {
                            Bitmap bitmap = ThumbnailUtils.createImageThumbnail(file, new Size(displayWidth, displayHeight), null);
                            if (bitmap != null)
                                return bitmap;
                        }
                        catch(Exception ex) {}
                    }

                Bitmap bitmap = ImageDecode.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
                if (bitmap != null)
                    return bitmap;
            }

            // Raw images and TIFFs
            if (Utils.isRawImageType(name))
            {
                Bitmap bitmap = null;
                if (Utils.isTiffImageType(name))
                {
                    // On this path getTempPathname yields a null entry, so the original file is
                    // decoded; a non-null entry would name a temp copy that is removed afterwards.
                    ArrayList<String> tempPath = getTempPathname(file, activity);
                    if (tempPath.get(0) == null)
                        bitmap = Tiff.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
                    else
                    {
                        bitmap = Tiff.getBitmap(new File(tempPath.get(0)), imageCacheSize, displayWidth, displayHeight, activity);
                        deleteTempPathnames(tempPath);
                    }    
                }
                else
                    {
                        ArrayList<String> tempPath = getTempPathname(file, activity);
                        if (tempPath.get(0) == null)
                            bitmap = DCRaw.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
                        else
                        {
                            bitmap = DCRaw.getBitmap(new File(tempPath.get(0)), imageCacheSize, displayWidth, displayHeight, activity);
                            deleteTempPathnames(tempPath);
                        }    
                    }
                // A raw file that can't be decoded still gets the large image placeholder, so the
                // grid shows a tile.
                if (bitmap == null)
                {
                    return BitmapFactory.decodeResource(activity.getResources(), R.drawable.largeimage);
                }
                else
                {
                    return bitmap;
                }
            }

            // Video files
            if (Utils.isVideoType(name))
            {
                Bitmap bitmap;
                try
                {
                    // An exception from the frame grab switches to the video placeholder.
                    bitmap = ThumbnailUtils.createVideoThumbnail(file, new Size(displayWidth, displayHeight), null);
                }
                catch (Exception ex)
                {
                    bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.largevideo);
                }
                
                try
                {
                    // Scaling up to fill the grid item
                    bitmap = scaleToTarget(bitmap, displayWidth, displayHeight);
                    bitmap = overlayPlayIcon(bitmap, getIconSize(displayWidth, displayHeight), activity);

                    // Halves both sides until width × height × 4 bytes fits imageCacheSize, e.g.
                    // 1080×1920 is 8,294,400 bytes, and a 4,000,000 budget leads to 540×960 at
                    // 2,073,600.
                    while (bitmap.getWidth() * bitmap.getHeight() * 4 > imageCacheSize)
                    {
                        int w = bitmap.getWidth() / 2;
                        int h = bitmap.getHeight() / 2;
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                    }
                    return bitmap;
                }
                catch (OutOfMemoryError oom)
                {
                    ThumbnailsThread.recoverMemory();
                    Utils.logI("CreateSizedBitmap11", file.getAbsolutePath() + " out of memory");
                    return null;
                }
                catch (Exception ex)
                {
                    Utils.logW("CreateSizedBitmap11",  file.getAbsolutePath() + " " + ex.getMessage(), ex);
                    return null;
                }
            }

            if (Utils.isAudioType(name))
            {
                Bitmap original = BitmapFactory.decodeResource(activity.getResources(), R.drawable.largeaudio);
                // Resource bitmaps may be immutable and Canvas needs a mutable one, so the
                // placeholder is copied as ARGB_8888 and the original recycled.
                Bitmap bitmap = original.copy(Bitmap.Config.ARGB_8888, true);
                original.recycle();
                bitmap = scaleToTarget(bitmap, displayWidth, displayHeight);
                bitmap = overlayPlayIcon(bitmap, getIconSize(displayWidth, displayHeight), activity);
                bitmap = overlayText(bitmap, name);

                while (bitmap.getWidth() * bitmap.getHeight() * 4 > imageCacheSize)
                {
                    int w = bitmap.getWidth() / 2;
                    int h = bitmap.getHeight() / 2;
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                }
                return bitmap;
            }
            
            // None of above - unsupported media
            return ImageDecode.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
            
        }
        catch (OutOfMemoryError oom)
        {
            ThumbnailsThread.recoverMemory();
            Utils.logI("CreateSizedBitmap11", file.getAbsolutePath() + " out of memory");
            return null;
        }
        catch (Exception ex)
        {
            Utils.logW("CreateSizedBitmap11",  file.getAbsolutePath() + ": " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Uses the current display size as the target.
     */
    public static Bitmap createSizedBitmap(File file, int imageCacheSize, Activity activity)
    {
        Point displaySize = getDisplaySize(activity);
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;
        return createSizedBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
    }

    /**
     * Target given explicitly; with Const.android11 set it delegates to createSizedBitmap11,
     * otherwise it decodes by category here.
     */
    public static Bitmap createSizedBitmap(File file, int imageCacheSize, int displayWidth, int displayHeight, Activity activity)
    {
        if (Const.android11)
            return createSizedBitmap11(file, imageCacheSize, displayWidth, displayHeight, activity);
        
        Bitmap bitmap = null;
        String name = file.getName();

        if (Utils.isRawImageType(name))
        {
            try
            {
                if (Utils.isTiffImageType(name))
                    bitmap = Tiff.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
                else
                    if (Utils.isHeicImageType(name))
                    {
                        // HEIC is decoded only when Const.android9 is set; otherwise the
                        // placeholder below is used.
                        if (Const.android9)
                            bitmap = ImageDecode.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
                    }
                    else
                    {
                        bitmap = DCRaw.getBitmap(file, imageCacheSize, displayWidth, displayHeight, activity);
                    }
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.largeimage);
                return bitmap;
            }
            catch (OutOfMemoryError oom)
            {
                ThumbnailsThread.recoverMemory();
                Utils.logI("CreateSizedBitmap", file.getAbsolutePath() + " out of memory");
                return null;
            }
            catch (Exception ex)
            {
                Utils.logW("CreateSizedBitmap", file.getAbsolutePath() + ex.getMessage(), ex);
                return null;
            }
        }
        else
            if (Utils.isVideoType(file.getName()))
            {
                try
                {
                    int maxSide = Math.max(displayWidth, displayHeight);
                    // Targets up to 160 pixels on their longer side take the micro thumbnail,
                    // larger ones the mini kind.
                    int kind = (maxSide <= 160) ? MediaStore.Video.Thumbnails.MICRO_KIND : MediaStore.Video.Thumbnails.MINI_KIND;
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), kind);
                    boolean unknownFormat = (bitmap == null);
                    if (unknownFormat)
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.largevideo);
                    // Scaling up to fill the grid item
                    bitmap = scaleToTarget(bitmap, displayWidth, displayHeight);
                    bitmap = overlayPlayIcon(bitmap, getIconSize(displayWidth, displayHeight), activity);

                    while (bitmap.getWidth() * bitmap.getHeight() * 4 > imageCacheSize)
                    {
                        int w = bitmap.getWidth() / 2;
                        int h = bitmap.getHeight() / 2;
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                    }
                    return bitmap;
                }
                catch (OutOfMemoryError oom)
                {
                    ThumbnailsThread.recoverMemory();
                    Utils.logI("CreateSizedBitmap", file.getAbsolutePath() + " out of memory");
                    return null;
                }
                catch (Exception ex)
                {
                    Utils.logW("CreateSizedBitmap", file.getAbsolutePath() + ex.getMessage(), ex);
                    return null;
                }
            }
            else if (Utils.isAudioType(file.getName()))
            {
                try
                {
                    Bitmap original = BitmapFactory.decodeResource(activity.getResources(), R.drawable.largeaudio);
                    bitmap = original.copy(Bitmap.Config.ARGB_8888, true);
                    original.recycle();
                    bitmap = scaleToTarget(bitmap, displayWidth, displayHeight);
                    bitmap = overlayPlayIcon(bitmap, getIconSize(displayWidth, displayHeight), activity);
                    bitmap = overlayText(bitmap, name);

                    while (bitmap.getWidth() * bitmap.getHeight() * 4 > imageCacheSize)
                    {
                        int w = bitmap.getWidth() / 2;
                        int h = bitmap.getHeight() / 2;
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                    }
                    return bitmap;
                }
                catch (OutOfMemoryError oom)
                {
                    ThumbnailsThread.recoverMemory();
                    Utils.logI("CreateSizedBitmap", file.getAbsolutePath() + " out of memory");
                    return null;                
                }
                catch (Exception ex)
                {
                    Utils.logW("CreateSizedBitmap", file.getAbsolutePath() + ex.getMessage(), ex);
                    return null;
                }
            }
            else
            {
                // try to use MediaStore, there may be a small jpg thumbnail
                if (Math.min(displayWidth, displayHeight) <= 512) // 512x384 is the max supported thumbnail size
                {
                    try
                    {
                        // Looks the file up in MediaStore by its DATA path and loads the stored
                        // mini thumbnail; any failure here is ignored and the file is decoded
                        // directly below.
                        ContentResolver resolver = activity.getContentResolver();
                        String path = file.getAbsolutePath();
            
                        BitmapFactory.Options options_thumb = new BitmapFactory.Options();
                        // The path is embedded in the selection as a quoted literal, with quotes
                        // doubled by _S so a name like it's.jpg stays inside the literal.
                        String search = MediaStore.Images.ImageColumns.DATA + " = " + "'" + Utils._S(path) + "'";
                        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IDProjection, search, null, null);
                        if (cursor != null && cursor.getCount() > 0)
                        {
                            cursor.moveToPosition(0);
                            long id = cursor.getLong(0);
                            cursor.close();
                            // Sample size relative to the mini thumbnail's 512×384 size, so it
                            // only shrinks further when the target or the budget is smaller.
                            options_thumb.inSampleSize = getSampleSize(512, 384, displayWidth, displayHeight, imageCacheSize);
                            bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, options_thumb);
                            if (bitmap != null)
                            {
                                // With Const.android10 set the thumbnail is used as is; otherwise
                                // it is rotated by the file's EXIF orientation.
                                int orientation = Const.android10 ? ExifInterface.ORIENTATION_NORMAL : Utils.getOrientation(path);
                               
                                bitmap = Utils.rotateBitmap(bitmap, orientation);

                                return bitmap;
                            }
                        }
                        else if (cursor != null)
                            cursor.close();
                    }
                    catch (Exception e) {}
                }
            
                // First pass reads only the dimensions so the sample size can be chosen before
                // pixels are allocated.
                byte[] tempstorage = new byte[32 * 1024];
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outWidth = 0;
                options.outHeight = 0;
                options.inTempStorage = tempstorage;
                
                int outWidth, outHeight;
                try
                {
                    options.inJustDecodeBounds = true;
                    FileInputStream imageStream = new FileInputStream(file);
                    BitmapFactory.decodeStream(imageStream, null, options);
                    outWidth = options.outWidth;
                    outHeight = options.outHeight;
                    imageStream.close();               
                }
                catch (FileNotFoundException filex)
                {
                    return null;
                }
                catch (Exception ex)
                {
                    Utils.logE("CreateSizedBitmap", ex.getMessage(), ex);
                    return null;
                }
            
                // On out of memory the sample size is doubled and decoding is retried
                options.inSampleSize = getSampleSize(outWidth, outHeight, displayWidth, displayHeight ,imageCacheSize);
                options.inJustDecodeBounds = false;
                // Up to seven tries: after each out-of-memory error the sample size doubles, e.g.
                // 2, 4, 8 up to 128, before giving up with null.
                final int maxTries = 7;
                FileInputStream imageStream = null;

                for (int i = 0; i < maxTries; i++)
                {
                    try
                    {
                        imageStream = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                        if (bitmap != null)
                        {
                            bitmap = rotateBitmap(bitmap, getOrientation(file.getAbsolutePath()));
                            imageStream.close();
                            return bitmap;
                        }
                        else
                        {
                            if (imageStream != null)
                            {
                                try {imageStream.close();} catch (IOException ioex) {}
                            }
                        }
                        // Any attempt that doesn't run out of memory ends the loop here, even when
                        // the decoder returned null.
                        return bitmap;
                    }
                    catch (FileNotFoundException filex)
                    {
                        if (imageStream != null)
                            try {imageStream.close();} catch (IOException ioex) {}
                        return null;
                    }
                    catch (OutOfMemoryError oom)
                    {
                        // Out of memory falls through to the doubling below; the finally block has
                        // already closed the stream.
                        ThumbnailsThread.recoverMemory();
                        Utils.logI("CreateSizedBitmap", "out of memory");
                    }
                    catch (IOException ex)
                    {
                        Utils.logW("CreateSizedBitmap", ex.getMessage(), ex);
                        if (imageStream != null)
                            try {imageStream.close();} catch (IOException ioex) {}
                        return null;
                    }
                    finally
                    {
                        if (imageStream != null)
                            try {imageStream.close();} catch (IOException ioex) {}
                        imageStream = null;
                    }
                    options.inSampleSize = options.inSampleSize * 2;
                }
                return null;
        }
    }
    
    /**
     * Decodes part of an image. Proportions in roiShowProportions (0 to 1) are scaled by
     * displayWidth and displayHeight into pixel bounds, mirrored or swapped to undo the EXIF
     * orientation, decoded at a sample size judged against the real screen, and rotated to match.
     * Returns null on failure.
     */
    public static Bitmap createSizedBitmapRegion(String src, RectF roiShowProportions, int displayWidth, int displayHeight, int imageCacheSize, Activity activity)
    {
        Bitmap bitmap = null;
        byte[] tempstorage;

        try
        {
            tempstorage = new byte[32 * 1024];
            
            Point displaySize = getDisplaySize(activity);
           
            Rect boundsInTest = new Rect();
            
            boundsInTest.left = (int)(roiShowProportions.left * displayWidth);
            boundsInTest.right = (int)(roiShowProportions.right * displayWidth);
            boundsInTest.top = (int)(roiShowProportions.top * displayHeight);
            boundsInTest.bottom = (int)(roiShowProportions.bottom * displayHeight);   

            int orientation = getOrientation(src);

            // The proportions describe the upright view while the decoder reads stored pixels, so
            // each orientation maps them back.
            if (orientation > ExifInterface.ORIENTATION_NORMAL) 
            {
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        boundsInTest.left = displayWidth - (int)(roiShowProportions.right * displayWidth);
                        boundsInTest.right = displayWidth - (int)(roiShowProportions.left * displayWidth);
                        break;
                    // Example, width 4000 with left 0.1 and right 0.3: left = 4000 − 1200 = 2800,
                    // right = 4000 − 400 = 3600.
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        boundsInTest.left = displayWidth - (int)(roiShowProportions.right * displayWidth);
                        boundsInTest.right = displayWidth - (int)(roiShowProportions.left * displayWidth);
                        boundsInTest.top = displayHeight - (int)(roiShowProportions.bottom * displayHeight);
                        boundsInTest.bottom = displayHeight - (int)(roiShowProportions.top * displayHeight);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        boundsInTest.top = displayHeight - (int)(roiShowProportions.bottom * displayHeight);
                        boundsInTest.bottom = displayHeight - (int)(roiShowProportions.top * displayHeight);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        boundsInTest.left = (int)(roiShowProportions.top * displayWidth);
                        boundsInTest.right = (int)(roiShowProportions.bottom * displayWidth);
                        boundsInTest.top = (int)(roiShowProportions.left * displayHeight);
                        boundsInTest.bottom = (int)(roiShowProportions.right * displayHeight);                    
                        break;
                    // Quarter turns swap axes: the view's top and bottom proportions become the
                    // stored left and right.
                    case ExifInterface.ORIENTATION_ROTATE_90:  
                        boundsInTest.left = (int)(roiShowProportions.top * displayWidth);
                        boundsInTest.right = (int)(roiShowProportions.bottom * displayWidth);
                        boundsInTest.bottom = displayHeight - (int)(roiShowProportions.left * displayHeight);
                        boundsInTest.top = displayHeight - (int)(roiShowProportions.right * displayHeight);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        boundsInTest.right = displayWidth - (int)(roiShowProportions.top * displayWidth);
                        boundsInTest.left = displayWidth - (int)(roiShowProportions.bottom * displayWidth);
                        boundsInTest.bottom = displayHeight - (int)(roiShowProportions.left * displayHeight);
                        boundsInTest.top = displayHeight - (int)(roiShowProportions.right * displayHeight);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        boundsInTest.right = displayWidth - (int)(roiShowProportions.top * displayWidth);
                        boundsInTest.left = displayWidth - (int)(roiShowProportions.bottom * displayWidth);
                        boundsInTest.top = (int)(roiShowProportions.left * displayHeight);
                        boundsInTest.bottom = (int)(roiShowProportions.right * displayHeight);
                        break;
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = tempstorage;
            options.inJustDecodeBounds = false;
            // Region size in pixels against the actual screen size from getDisplaySize, not the
            // displayWidth and displayHeight used to scale the proportions.
            options.inSampleSize = getSampleSize(boundsInTest.right - boundsInTest.left, boundsInTest.bottom - boundsInTest.top, displaySize.x, displaySize.y, imageCacheSize);

            InputStream is = openInputStream(activity.getContentResolver(), src);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
            bitmap = decoder.decodeRegion(boundsInTest, options);   
            decoder.recycle();
            is.close();
            
            // Turns the region upright; rotateBitmap recycles the decoded bitmap when it makes a
            // new one.
            bitmap = rotateBitmap(bitmap, orientation);
       }
       catch (OutOfMemoryError oom)
       {
           ThumbnailsThread.recoverMemory();
           Utils.logI("CreateSizedBitmapRegion", "out of memory");
       }
       catch (Exception ex)
       {
           Utils.logE("CreateSizedBitmapRegion", ex.getMessage(), ex);
       }
       finally
       {
           tempstorage = null;
       }
       return bitmap;
    }
    
    /**
     * Finds the MediaStore image id for a path and deletes the thumbnail row whose _ID equals it;
     * errors are only logged.
     */
    public static void deleteSystemThumbnail(Activity activity, String path)
    {
        try
        {
            ContentResolver resolver = activity.getContentResolver();

            String search = MediaStore.Images.ImageColumns.DATA + " = " + "'" + Utils._S(path) + "'";
            Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IDProjection, search, null, null);
            
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToPosition(0);
                long id = cursor.getLong(0);
                cursor.close();
                resolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=?", new String[] {String.valueOf(id)});
            }
            else if (cursor != null)
                cursor.close();
        }
        catch (Exception ex)
        {
            Utils.logW("deleteSystemThumbnail", "", ex);
        }
    }
    
    /**
     * Scales to fit inside newW × newH keeping the aspect ratio, enlarging if needed. Example:
     * 400×300 into 200×200 gives 200×150; 300×400 into the same box gives 150×200.
     */
    public static Bitmap scaleToTarget(Bitmap bitmap, int newW, int newH)
    {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        
        float sw, sh;
        
        if ((bw / bh) >= ((float) newW / newH))
        {
            sw = newW;
            sh = (sw / (bw / bh));
        }
        else
        {
            sh = newH;
            sw = (newH * (bw / bh));
        }
        
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)sw, (int)sh);
        
        return bitmap;
    }
   
    /**
     * Icon side is a tenth of the shorter target side, e.g. 30 for 300×400.
     */
    private static int getIconSize(int newW, int newH)
    {
        return Math.min(newW, newH) / 10;
    }

    /**
     * Draws the play icon at the left edge, 45% of the way down, onto the given bitmap itself,
     * which therefore has to be mutable.
     */
    private static Bitmap overlayPlayIcon(Bitmap bitmap, int iconSize, Activity  activity)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap playicon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icplaycircle);
        playicon = ThumbnailUtils.extractThumbnail(playicon, iconSize, iconSize);

        canvas.drawBitmap(playicon, 0, (int)(bitmap.getHeight() * 0.45), paint);

        return bitmap;
    }
    
    /**
     * Writes the file name in gray onto the bitmap itself: text size a tenth of the height, x
     * offset a fifth of it, baseline at 52%. Example height 200: size 20, x 40, baseline 104.
     */
    private static Bitmap overlayText(Bitmap bitmap, String audiofilename)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextSize(Math.max((bitmap.getHeight() / 10), 1));
        canvas.drawText(audiofilename, bitmap.getHeight() / 5, (int)(bitmap.getHeight() * 0.52), paint);

        return bitmap;
    }

    /**
     * True for a touch in the left 40% of the width and the band from 40% to 60% of the height,
     * around where overlayPlayIcon draws its icon, on a local video or audio file; positions are
     * fractions of the view.
     */
    public static boolean isSpecialTouch(Uri mediaUri, float xPos, float yPos)
    {
        return (xPos <= 0.4 && (yPos >= 0.4 && yPos <= 0.6) && CA.isLocal(mediaUri.getScheme()) && (Utils.isVideoType(mediaUri.getPath()) || Utils.isAudioType(mediaUri.getPath())));
    }
    
    // Escapes single quotes for use in an SQL string literal
    public static String _S(String ss)
    {
        // Example: it's.jpg becomes it''s.jpg, which SQL reads back with one quote.
        return ss.replaceAll("'", "''");
    }
        
    /**
     * Picks a power of two for BitmapFactory: it doubles while both halved sides still exceed the
     * request, then until width × height × 4 / size² fits maxArea4 bytes. Example: 4000×3000 for
     * 1080×1920 stays 1 in the first step since 1500 is not above 1920; 48,000,000 bytes over a
     * 16,000,000 budget gives 2, at 12,000,000.
     */
    public static final int getSampleSize(int width, int height, int reqWidth, int reqHeight, int maxArea4)
    {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) 
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
                

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) 
            {
                inSampleSize *= 2;
            }
        }

        // increase inSampleSize even more
        while (width * height * 4 / (inSampleSize * inSampleSize) > maxArea4) 
        {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Reads the EXIF orientation for the types in eiSupportedTypes; other types, missing files,
     * read errors and a stored 0 give ORIENTATION_NORMAL.
     */
    public static int getOrientation(String path)
    {
        String ext = getFileExt(path).toLowerCase();
        if (!eiSupportedTypes.contains(ext))
            return ExifInterface.ORIENTATION_NORMAL;
    
        try 
        {
            ExifInterface ei = new ExifInterface(path);
            int exOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exOrientation == 0) // some files report 0
                exOrientation = ExifInterface.ORIENTATION_NORMAL;
            return exOrientation;
        }
        catch (OutOfMemoryError oom)
        {
            Utils.logI("Utils", "getOrientation " + path, oom);
        }
        catch (FileNotFoundException fnfx)
        {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        catch (Exception e) 
        {
            Utils.logW("Utils:getOrientation", e.getMessage());
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Applies an EXIF orientation with a matrix. When a new bitmap is built the input is recycled,
     * so callers must use only the returned one; NORMAL or an unknown code returns the input
     * itself, and an error returns null.
     */
    public static final Bitmap rotateBitmap(Bitmap bitmap, int orientation)
    {
        try
        {
            Matrix matrix = new Matrix();
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                    return bitmap;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // Rotating 180 then mirroring horizontally equals a vertical flip; the
                    // transpose and transverse cases combine a quarter turn with a mirror the same
                    // way.
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    return bitmap;
            }
    
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bitmap.recycle();
    
            return rotatedBitmap;
        }
        catch(Exception e)
        {
            Utils.logE("Orientation:", "", e);
            return null;
        }
    }
    
    public static void showKeyboard(AlertDialog dialog)
    {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Without a focused view a fresh View stands in, so the hide call still runs.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
            if (v == null)
                v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * With Const.android5 set the field may raise the keyboard when focused; otherwise the input
     * method manager is asked to show it now.
     */
    public static void enableKeyboard(EditText edit)
    {
        if (Const.android5)
        {
            edit.setShowSoftInputOnFocus(true);
        }
        else
        {
            InputMethodManager imm = (InputMethodManager)edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(edit, 0);
        }
    }

    public static void disableKeyboard(EditText edit)
    {
        try
        {
            edit.setShowSoftInputOnFocus(false);
        }
        catch (Exception ex)
        {
            Utils.logI("disable keyboard", "exception", ex);
        }
    }
    
    /**
     * All three setters are called even if one fails; failures are logged, and an exception leaves
     * the result false.
     */
    public static boolean setPermissions(File f) throws Exception
    {
        boolean success = false;
        try 
        {
            // Read, write and execute are granted to the owner only. The return value reflects
            // only the execute step.
            if (!f.setReadable(true))
            {
                Utils.logE("set readable failed ", f.getAbsolutePath());
            }
            if (!f.setWritable(true))
            {
                Utils.logE("set writable failed ", f.getAbsolutePath());
            }
            
            success = f.setExecutable(true);
            if (!success) Utils.logE("set executable failed ", f.getAbsolutePath());
        }
        catch (Exception ex)
        {
            Utils.logE("SetPermissions", f.getAbsolutePath(), ex);
        }
        return success;
    }

    
    /**
     * Extracts a zip stream into outPath, which is used as a plain prefix for entry names, so it
     * normally ends with a separator. Returns true only if every entry was read without an
     * exception.
     */
    public static boolean unzip(InputStream is, String outPath, boolean overwrite) 
    {
        boolean res = false; 

        try 
        {
            File f;
            FileOutputStream fos;
            BufferedOutputStream bos;
            int BUFFER = 4 * 1024;
    
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // The folder entries must stay inside: the canonical parent of outPath + "x".
            // "/data/lib/" gives "/data/lib"; "/data/pre" gives "/data", since names are then
            // appended straight to "pre".
            String basePath = new File(outPath + "x").getCanonicalFile().getParent();
            while ((ze = zis.getNextEntry()) != null) 
            {
                String zeName = ze.getName();
                f = new File(outPath + zeName);
                // Entries such as "../x" that resolve outside that folder are skipped and logged.
                if (!isInsideFolder(basePath, f))
                {
                    Utils.logE("Unzip", "Skipped entry outside of " + outPath + ": " + zeName);
                    continue;
                }
                // With overwrite an existing file or folder is deleted first, folders recursively;
                // without it an existing path is left untouched.
                if (f.exists() && overwrite)
                {
                    try
                    {
                        if (!Utils.deleteDir(f))
                            Utils.logE("Unzip", "Unzip failed to delete " + outPath + zeName);
                    }
                    catch (Exception ex)
                    {
                        Utils.logE("Unzip", "Unzip failed to delete " + outPath + zeName, ex);
                    }
                }
                f = new File(outPath + zeName);
                if (!f.exists())
                {
                    if (ze.isDirectory()) 
                    {
                        f.mkdirs();
                        setPermissions(f);
                    } 
                    else 
                    {
                        // Parent directories have to exist before the file is written
                        if (!f.getParentFile().exists())
                        {
                            f.getParentFile().mkdirs();
                            setPermissions(f.getParentFile());
                        }
                        byte data[] = new byte[BUFFER];
                        fos = new FileOutputStream(f);
                        bos = new BufferedOutputStream(fos,BUFFER);
                        
                        int n;
                        while ((n = zis.read(data, 0, BUFFER)) != -1) 
                        {
                            bos.write(data, 0, n);
                        }
                        bos.flush();
                        bos.close();
                    }
                }
                // Native libraries get the permission calls even when an existing copy was kept.
                if (f.getName().endsWith(".so")) setPermissions(f);
            }        
            
            zis.close();
            res = true;
        } 
        catch (FileNotFoundException e) 
        {
            Utils.logE("Unzip", "Unzip error, file not found", e);
        }
        catch (Exception ex) 
        {
            Utils.logE("Unzip", "Unzip error: ", ex);
        }

        return res;
    }

    /**
     * Appending the separator keeps a sibling such as "/data/lib2" from passing as inside
     * "/data/lib"; the folder itself also counts as inside.
     */
    private static boolean isInsideFolder(String basePath, File f) throws IOException
    {
        String target = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.equals(basePath) || target.startsWith(prefix);
    }

    /**
     * Deletes children depth first and stops at the first failure, so a partly emptied folder can
     * remain; any exception gives false.
     */
    public static boolean deleteDir(File dir)
    {
        try
        {
            if (dir.isDirectory()) 
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) 
                    { 
                        return false;
                    }
                }
            }
            return dir.delete();
        }
        catch (Exception ex)
        {
            Utils.logE("Delete dir", "Failed to delete " + dir + " : ", ex);
            return false;
        }
    }
    
    /**
     * For content URIs whose text contains ".fileprovider/" and whose path names a readable file,
     * returns that path parsed as a URI with no scheme; everything else, and any error, returns u
     * unchanged.
     */
    public static Uri adjustFileProviderUri(Uri u)
    {
        try
        {
            String scheme = u.getScheme();
            String uri = u.toString().toLowerCase();
            String path = u.getPath();
            
            if ("content".equals(scheme) && uri.contains(".fileprovider/") )
            {
                File f = new File(path);
                if (f.exists() && f.canRead())
                    return Uri.parse(path);
            }
        }
        catch (Exception ex) {}
        
        return u;
    }
    
    public static Uri adjustUri(Uri u)
    {
        String logPath = "";
        String logUri = "";
        try 
        {
            // Replace the missing or wrong Uri on the sd card
            String sdp = LormeRix.secondaryPath;

            // With an empty secondaryPath every URI is returned unchanged.
            if (sdp.isEmpty())
                return u;
            
            String scheme = u.getScheme();
            if (!CA.isFileType(scheme))
            {
                // Content URIs that resolve onto the card stay content URIs; others are replaced
                // by their path.
                if ("content".equals(scheme))
                {
                    String path = Utils.getRealPath(u);
                    if (!sdp.isEmpty() && path.startsWith(sdp))
                        return u;
                    u = Uri.parse(path);
                    return u;
                }

                if ("zip".equals(scheme) && u.toString().startsWith("zip://"))
                {
                    u = Uri.parse("zip:" + Utils.getRealPath(u));
                    return u;
                }

                return u;
            }

            String path = u.getPath();
            
            if (sdp.isEmpty() || !path.startsWith(sdp))
                return u;
 
            String treeUri = LormeRix.secondaryUri;
            logPath = sdp;
            logUri = treeUri;
            // Path relative to the card root without a leading slash, e.g. "/storage/SD/DCIM/a
            // b.jpg" with card "/storage/SD" gives "DCIM/a b.jpg".
            String documentsPath = path.substring(sdp.length());
            
            if (!documentsPath.isEmpty() && documentsPath.startsWith("/"))
                documentsPath = documentsPath.substring(1);
            
            // A card path without a tree URI can't be mapped; the thrown error leads to the
            // default location.
            if (treeUri.isEmpty())
                throw new Exception("Internal error, missing Uri:\nsd path: " + sdp + "\nsd Uri: " + treeUri + "\nfolders:" + documentsPath);
            
            if (!documentsPath.isEmpty()) // not root
            {
                int i = treeUri.indexOf("/document/"); 
                treeUri = treeUri.substring(0, i) + treeUri.substring(i);
                // Joins the card's document id and the relative path with an encoded slash unless
                // the id already ends in an encoded colon. Example: an id ending "%3A" plus
                // "DCIM/a b.jpg" gives "...%3ADCIM%2Fa%20b.jpg".
                String encTreeUri = (treeUri.endsWith("%3A")) ? treeUri : (treeUri + "%2F");
                String[] docs = documentsPath.split("/");
                // Each name is encoded, so a '#', '%' or '?' in it stays part of the document id.
                for (int k = 0; k < docs.length; k++)
                    docs[k] = Uri.encode(docs[k]);
       
                // Inner separators become "%2F" so the whole relative path stays one segment of
                // the document URI.
                for (int k = 0; k < docs.length - 1; k++)
                    docs[k] += "%2F";

                for (int k = 0; k < docs.length; k++)
                    encTreeUri += docs[k];
                u = Uri.parse(encTreeUri);
                
                return u;
            }

            // The card root itself maps to the tree URI.
            u = Uri.parse(treeUri);

            return u;
            
        }
        catch (Exception ex)
        {
            Utils.logE("Adjust Uri", "\nsd path: " + logPath + "\nsd Uri: " + logUri, ex);
            if (u != null)
                Utils.logI("Adjust Uri: Uri = ", u.toString());
            Utils.logI("Adjust Uri", "Using default loc.");
            Utils.logSecondaryStorageInfo();
            // Fallback to the default storage location, after logging the card settings for
            // diagnosis.
            return Uri.parse(Const.DEFAULT_LOC);
        }
    }
    
    public static String getRealPath(Uri u)
    {
        String path = null;
        String scheme = u.getScheme();
        if (CA.isFileType(scheme))
        {
            path = u.getPath();
            return path;
        }
        
        if ("content".equals(scheme) || ("zip".equals(scheme) && u.toString().startsWith("zip://")))
        {
            List<String> pathSegments = u.getPathSegments();
            
            // Pads a two-segment "document/<id>" path so the id sits at index 3, as in URIs of the
            // form tree/<tree id>/document/<id>.
            if (pathSegments.size() == 2 && pathSegments.get(0).equals("document")) // Some content uris have no volume id and raw path
                pathSegments = Arrays.asList("", "", pathSegments.get(0), pathSegments.get(1));

            if (pathSegments.get(3).startsWith("primary:")) // primary
            {
                String folder = pathSegments.get(3).substring("primary:" .length());
                return Const.DEFAULT_LOC + File.separator + folder;
            }

            if (pathSegments.get(3).startsWith("raw:"))
                return pathSegments.get(3).substring("raw:" .length());

            path = u.getPath();
                    
            if (path.startsWith(Const.DEFAULT_LOC))
            {
                return path; // use local storage path
            }
            
            if (!LormeRix.secondaryPath.isEmpty() && path.startsWith(LormeRix.secondaryPath))
            {
                return path; // use correct sdcard path
            }
            
            Uri sdcardInfo = Uri.parse(LormeRix.secondaryUri);
            
            String folders = "";

            try
            {
                List<String> sdSegments = sdcardInfo.getPathSegments();
                // Strips the card's own tree id, also at index 3, from the document id:
                // "SD:DCIM/a" minus "SD:" gives "DCIM/a". If this throws, folders stays empty and
                // the card root is returned.
                folders = pathSegments.get(3).substring(sdSegments.get(3).length());
            }
            catch (Exception ex){}
            
            if (!folders.isEmpty() && folders.startsWith("/"))
                folders = folders.substring(1);
            
            path = LormeRix.secondaryPath;
            
            if (!folders.isEmpty()) 
                path += File.separator + folders;
            
            return path;
        }
    
        // search and selection URIs have no file behind them and map to the default location.
        if ("search".equals(scheme))
        {
            return Const.DEFAULT_LOC;
        }
 
        if ("selection".equals(scheme))
        {
            return Const.DEFAULT_LOC;
        }
        
        // Plain zip: URIs without the double slash keep their path as is.
        if ("zip".equals(scheme))
        {
            path = u.getPath();
            return path;
        }

        // Unknown schemes are logged with the card settings and mapped to the default location.
        Utils.logE("GetRealPath 4", u.toString());
        Utils.logI("GetRealPath 4", "Using default loc.");
        Utils.logSecondaryStorageInfo();
        
        return Const.DEFAULT_LOC;
    }

    public static void logSecondaryStorageInfo()
    {
        Utils.logI("Secondary storage settings", "");
        Utils.logI("secondaryTreeUri", LormeRix.secondaryTreeUri);
        Utils.logI("secondaryUri", LormeRix.secondaryUri);
        Utils.logI("secondaryPath", LormeRix.secondaryPath);
        Utils.logI("sdCardPath", LormeRix.sdCardPath);
    }
    
    /**
     * Single-file form of getTempPathnames; the list has one entry, null when no temp copy is
     * used.
     */
    public static ArrayList<String> getTempPathname(File file, Activity activity)
    {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        return getTempPathnames1(files, activity);
    }

    private static ArrayList<String> getTempPathnames1(ArrayList<File> files, Activity activity)
    {
        // With Const.android11 set no temp copies are made: every entry is null, so callers work
        // on the original files.
        if (Const.android11)
        {
            ArrayList<String> originalPathnames = new ArrayList<>();
            for (int i = 0; i < files.size(); i++)
            {
                originalPathnames.add(null);
            }
            return originalPathnames;
        }
        
        ArrayList<ChangeRecord> filesInfo = new ArrayList<>();
            
        for (File f : files)
        {
           filesInfo.add(new ChangeRecord(f.getName(), f.getAbsolutePath(), "", ""));
        }
            
        return Utils.getTempPathnames(filesInfo, activity);
    }

    /**
     * Deletes each named temp file; null entries, which mark files used in place, are skipped.
     */
    public static void deleteTempPathnames(ArrayList<String> pathnames)
    {
        for (String s : pathnames)
        {
            if (s != null)
            {
                new File(s).delete();
            }
        }
    }
    
    /**
     * Plans temp names for files on the card, one per input in the same order and null for files
     * elsewhere. Only names are produced here; copyFilesToTemp fills them and copyTempToFiles
     * writes them back. Returns null when the temp folder can't be created.
     */
    public static ArrayList<String> getTempPathnames(ArrayList<ChangeRecord> files, Activity activity)
    {
        String tempPath;
        ArrayList<String> tempPathnames = new ArrayList<>();
        String tempDir = Utils.getTempFolderPath(activity) + "/fpttemp";
        boolean directoryCreated = false;

        for (int i = 0; i < files.size(); i++)
        {
            ChangeRecord cr = files.get(i);

            String path = cr.getPath();
            if (!LormeRix.secondaryPath.isEmpty() && path.startsWith(LormeRix.secondaryPath)) // on a sd card
            {
                // Use a temporary file if it comes from the sd card
                String tempName = i + "__" + cr.getName();
                tempPath = tempDir + File.separator + tempName;

                // The index prefix keeps equal names from different entries apart; if a leftover
                // file already has the name, the index is prefixed again: i=2 and a.jpg give
                // 2__a.jpg, then 22__a.jpg, then 222__a.jpg.
                while ((new File(tempPath)).exists())
                {
                    tempName = i + tempName;
                    tempPath = tempDir + File.separator + tempName;
                }
                tempPathnames.add(tempPath);
                directoryCreated = true;
            }
            else
            {
                // Null keeps the index aligned with files for the copy methods.
                tempPathnames.add(null);
            }
        }
    
        // The fpttemp folder is created only when at least one card file needs a temp name.
        if (directoryCreated)
        {
            File tempDirectory = new File(tempDir);
            tempDirectory.mkdir();
            if (!tempDirectory.exists() || !tempDirectory.isDirectory())
            {
                Utils.logE("getTempPathnames", "Temp dir error: " + tempDirectory.exists() + tempDirectory.isDirectory());
                return null;
            }
            return tempPathnames;
        }
        return tempPathnames;
    }    
    
    /**
     * The indices of files and tempPathnames must match. copyStreams closes both streams after
     * a successful copy.
     */
    public static void copyFilesToTemp(ArrayList<ChangeRecord> files, ArrayList<String> tempPathnames, Context c)
    {
        for (int i = 0; i < tempPathnames.size(); i++)
        {
            String pathname = tempPathnames.get(i);
            if (pathname != null)
            {
                File localFile = new File(pathname);
                String peerPath =  files.get(i).getPath();
                if (!peerPath.isEmpty())
                {
                    FileOutputStream fos = null;
                    InputStream is = null;

                    try
                    {
                        ContentResolver resolver = c.getContentResolver();
                        fos = new FileOutputStream(localFile);
                        // adjustUri turns a card path into its document URI, which the content
                        // resolver can open.
                        Uri sourceUri = Utils.adjustUri(Uri.parse(peerPath));
                        is = resolver.openInputStream(sourceUri);
                        Utils.copyStreams(is, fos);
                    }
                    catch (Exception ex)
                    {
                        if (is != null) try{is.close();}catch(Exception ex2){}
                        if (fos != null) try{fos.close();}catch(Exception ex2){}
                        // A partial temp copy is removed, and the loop stops at the first failure,
                        // leaving later entries uncopied.
                        localFile.delete();
                        Utils.logE("copyFilesToTemp", "System copy failure: " + pathname + "\n" + peerPath, ex);
                        return;
                    }
                }
            }
        }    
    }

    /**
     * Writes each existing temp file back to its original location through the content resolver,
     * then deletes it. Indices must match as in copyFilesToTemp; null names, missing temp files
     * and empty paths are skipped.
     */
    public static void copyTempToFiles(ArrayList<ChangeRecord> files, ArrayList<String> tempPathnames, Context c)
    {
        for (int i = 0; i < tempPathnames.size(); i++)
        {
            String pathname = tempPathnames.get(i);
            if (pathname != null)
            {
                File localFile = new File(pathname);
                if (localFile.exists())
                {
                    String newLocation = files.get(i).getPath();
                    if (!newLocation.isEmpty())
                    {
                        FileInputStream fis = null;
                        OutputStream os = null;

                        try
                        {
                            fis = new FileInputStream(localFile);
                            Uri targetUri = Utils.adjustUri(Uri.parse(newLocation));
                            os = c.getContentResolver().openOutputStream(targetUri);
                            Utils.copyStreams(fis, os);
                            
                            localFile.delete();
                        }
                        catch (Exception ex)
                        {
                            if (fis != null) try{fis.close();}catch(Exception ex2){}
                            if (os != null) try{os.close();}catch(Exception ex2){}
                            
                            Utils.logE("copyTempToFiles", "System copy failure. Image file may be damaged.\n"
                                        + "Restore original file from here:\n" + pathname + "\nto:\n" + newLocation + "\n", ex);
                            return; // Keep temp files if there is an error
                        }                  
                    }
                }
            }
        }
    }

    /**
     * Applies the "theme" preference: "l" selects the light device theme, anything else, "d" by
     * default, leaves the theme unchanged. Activity.setTheme only takes effect if called before
     * the activity's views are created.
     */
    public static void setTheme(Activity context)
    {
        SharedPreferences savedPref = Utils.getDefaultSharedPreferences(context);
        if (savedPref != null)
        {
            String theme = savedPref.getString("theme", "d");
            if (theme != null && theme.equals("l"))
                context.setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
            
            // With Const.android5 set the window draws the status bar itself and colors it with
            // the color restored by ColorsKeeper.
            if (Const.android5)
            {
                Window window = context.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                
                ColorsKeeper ck = new ColorsKeeper(context);
                ck.restore();
                
                window.setStatusBarColor(ck.curColor);
            }
        }
    }

    /**
     * Same preference test as setTheme, without changing anything.
     */
    public static boolean isLightTheme(Activity context)
    {
        SharedPreferences savedPref = Utils.getDefaultSharedPreferences(context);
        if (savedPref != null)
        {
            String theme = savedPref.getString("theme", "d");
            if (theme != null)
                if (theme.equals("l"))
                    return true;
        }
        return false;
    }
    
    /**
     * Obtains the application context by reflection on ActivityThread.currentApplication; null if
     * the lookup fails or no application exists yet.
     */
    public static Context getContext()
    {
        Context ctx;
        
        try
        {
            ctx = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[]) null);
            ctx = ctx.getApplicationContext();
        }
        catch (Exception ex)
        {
            ctx = null;
        }
        
        return ctx;
    }

    /**
     * When the adjusted URI has a local scheme, sourceUri itself is opened as a file path;
     * otherwise the adjusted URI, a document URI for card paths, is opened through the resolver.
     */
    public static InputStream openInputStream(ContentResolver resolver, String sourceUri) throws Exception
    {
        Uri uri = Utils.adjustUri(Uri.parse(sourceUri));
        
        if (CA.isLocal(uri.getScheme()))
            return new FileInputStream(sourceUri);
        
        return resolver.openInputStream(uri);
    }

    /**
     * Mirror of openInputStream for writing.
     */
    public static OutputStream openOutputStream(ContentResolver resolver, String targetUri) throws Exception
    {
        Uri uri = Utils.adjustUri(Uri.parse(targetUri));
        
        if (CA.isLocal(uri.getScheme()))
            return new FileOutputStream(targetUri);
        
        return resolver.openOutputStream(uri);
    }
    
    /**
     * Returns the app's own folder, the download-based one when Const.android11 is set, creating
     * it if missing.
     */
    public static File createDotFPT()
    {
        File fptLocalDir;
        if (Const.android11)
            fptLocalDir = Const.FPT_DOWNLOAD_FOLDER;
        else
            fptLocalDir = Const.FPT_FOLDER;
        
        if (!fptLocalDir.exists())
            fptLocalDir.mkdirs();
        return fptLocalDir;
    }    
    
    /**
     * Lists absolute paths of direct subfolders. Folders on the card are listed through the
     * storage access adapter, others with File.listFiles; a missing folder or an error gives an
     * empty list.
     */
    public static ArrayList<String> getSubfolders(String folderPath, Activity activity)
    {
        File[] subfolders = null;
        ArrayList<String> listSubfolders = new ArrayList<>();
        String secondaryPath = LormeRix.secondaryPath;
        
        try
        {
            File folder = new File(folderPath);
            if (!folder.exists() || !folder.isDirectory())
                return listSubfolders;
 
            if (!secondaryPath.isEmpty() && folderPath.startsWith(secondaryPath))
            {
                SAFAdapter adapter = new SAFAdapter(activity);
                ArrayList<?> items = adapter.getChildren(Utils.adjustUri(Uri.parse(folderPath)));
                ArrayList<File> files = new ArrayList<>();
                for (int i = 0; i < items.size(); i++)
                {
                    // Each child item's origin is used as a File here.
                    files.add((File)(((FSAdapter.FileItem) items.get(i)).origin));
                }

                for (Iterator<File> iterator = files.iterator(); iterator.hasNext();)
                {
                    File f = iterator.next();
                    if (!f.isDirectory())
                    {
                        iterator.remove();
                    }
                }
                subfolders = files.toArray(new File[files.size()]);
            }
            else
            {
                subfolders = folder.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept (File file)
                    {
                        return (file.isDirectory());
                    }
                });
            }
        }
        catch (Exception ex)
        {
            Utils.logE("getSubfolders", "", ex);
        }

        if (subfolders != null)
            for (File file : subfolders)
            {
                listSubfolders.add(file.getAbsolutePath());
            }
        return listSubfolders;
    }
    
    /**
     * Logs the thread, the exception, the cause of an InvocationTargetException and the full stack
     * trace, then kills the process. Failures while logging, even out of memory, are swallowed so
     * the kill still happens.
     */
    public static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(final Thread thread, final Throwable ex)
        {
            try
            {
                String s = new String(thread.toString() + ". " + ex.toString() + ". ");
                if (ex instanceof InvocationTargetException)
                {
                    Throwable cause = ((InvocationTargetException)ex).getCause();
                    s += (cause == null) ? "InvocationTargetException. Cause is null. " : ("InvocationTargetException. " + cause.toString());
                }
                Utils.logE("Uncaught exception", s + "\n");
                Utils.logE("Uncaught exception", Log.getStackTraceString(ex));
            }
            catch (OutOfMemoryError | Exception e) {}
            
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Installs the handler for all threads without keeping the previous default one.
     */
    public static void trapExceptions()
    {
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
    }

    /**
     * Each log method writes to logcat and appends the same text to the log file; this one adds
     * e.toString() to the file line.
     */
    public static int logE(String tag, String msg, Throwable e)
    {
        fptLog("E", tag, msg + " " + e.toString());
        return Log.e(tag, msg, e);
    }

    public static int logE(String tag, String msg)
    {
        fptLog("E", tag, msg);
        return Log.e(tag, msg);
    }

    public static int logI(String tag, String msg)
    {
        fptLog("i", tag, msg);
        return Log.i(tag, msg);
    }

    public static int logI(String tag, String msg, Throwable e)
    {
        // The info and warning versions add only e.getMessage(), which appears as "null" in the
        // file when the throwable has no message.
        fptLog("i", tag, msg + " " + e.getMessage());
        return Log.i(tag, msg, e);
    }

    public static int logW(String tag, String msg)
    {
        fptLog("w", tag, msg);
        return Log.w(tag, msg);
    }

    public static int logW(String tag, String msg, Throwable e)
    {
        fptLog("w", tag, msg + " " + e.getMessage());
        return Log.w(tag, msg, e);
    }
    
    /**
     * Lines fptLog could not append to the file, each preceded by a newline, kept until
     * clearUnloggedMessages.
     */
    private static String myUnloggedMessages = "";

    /**
     * Opens the log file in append mode for each line and closes it at once, so every line is
     * written before the call returns.
     */
    private static void fptLog(String severity, String tag, String msg)
    {
        String m = "";
        try
        {
            // Append to the log file; messages that can't be written are kept in memory
            m = timeStamp() + ": " + severity + ": " + tag + ": " + msg;
            // mimes serves only as a shared lock here, so concurrent log calls don't interleave
            // their writes.
            synchronized (mimes)
            {
                String loc = Const.DEFAULT_LOC;
                if (Const.android11)
                    loc = Const.FPT_DOWNLOAD_FOLDER.getAbsolutePath();
                // With Const.android11 set the log goes to the download folder that createDotFPT
                // also uses, otherwise to the default location.
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(loc + File.separator + "lormerix_log.txt", true))); 
                out.println(m);
                out.close();
            }
        }
        catch (Exception ex)
        {
            synchronized (mimes)
            {
                // If even the timestamp failed, m is still "" and only a newline is kept.
                myUnloggedMessages += "\n" + m;
            }
        }
    }
    
    /**
     * Lets a caller show lines that missed the file; clearUnloggedMessages resets the store
     * afterwards.
     */
    public static String getUnloggedMessages()
    {
        return myUnloggedMessages;
    }
    
    public static void clearUnloggedMessages()
    {
        myUnloggedMessages = "";
    }
    
    /**
     * Timestamp.toString() has the form yyyy-mm-dd hh:mm:ss.f with at least one fraction digit, so
     * cutting at 19 characters never fails and drops the fraction.
     */
    private static String timeStamp()
    {
        Date date = new Date();
        Timestamp ts = new Timestamp(date.getTime());
        String s = ts.toString();
        s = s.substring(0, 19); // Year - Seconds
        return s;
    }
}
