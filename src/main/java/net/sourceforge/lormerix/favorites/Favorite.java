/*
 * Stores a URI with an optional comment and converts it to and from one comma-separated line of
 * "URI=" and "CMT=" entries. toString writes the line and escapes commas inside values as "%2C".
 * The string constructor parses the line back through fromString, which reverses that escaping.
 * Errors are logged rather than thrown, so a Favorite can end up with a null uri.
 */
package net.sourceforge.lormerix.favorites;

import android.net.Uri;

import java.util.regex.Pattern;

import net.sourceforge.lormerix.utils.Utils;

public class Favorite {

    private static final String TAG = "Favorite";

    private static final String sep = ",";
    private static final Pattern sep_re = Pattern.compile(sep);

    private Uri uri;
    private String comment;

    public Favorite(Uri uri) {
        init(uri);
    }

    /**
     * If parsing throws, the error is logged and both uri and comment stay unset.
     */
    public Favorite(String uriAsString, String comment) {
        try {
            Uri uri = Uri.parse(uriAsString);
            init(uri);
            this.comment = comment;
        } catch (Exception e) {
            Utils.logE(TAG, "Favorite", e);
        }
    }

    public Favorite(String str) {
        fromString(str);
    }

    private void init(Uri uri) {
        this.uri = uri;
    }

    /**
     * Splits on commas, then reads each non-empty entry by its four-character prefix. Unknown
     * entries are skipped, and a later duplicate overwrites an earlier one. Returns true whenever
     * str is non-null, even if an exception was logged.
     */
    private boolean fromString(String str) {
        if (str==null) return false;
        try {
            String []list = sep_re.split(str);
            if (list==null) return false;
            // Reset so that a line without a CMT= entry leaves no comment.
            comment = null;
            for (int i = 0; i< list.length; i++) {
                String entry = list[i];
                if (entry==null || entry.length()==0) continue;
                if (entry.startsWith("URI=")) uri = Uri.parse(unescape(entry.substring(4))); else
                if (entry.startsWith("CMT=")) comment = unescape(entry.substring(4));
            }
        } catch (Exception e) {
            Utils.logE(TAG, "can't restore "+str, e);
        }
        return true;
    }

    @Override
    public String toString() {
        try {
            // With no uri nothing is written, so the comment is dropped too.
            if (uri==null) return "";
            StringBuilder buf = new StringBuilder(128);
            // Example: uri "a,b" with comment "x" gives "URI=a%2Cb,CMT=x".
            buf.append("URI=").append(escape(uri.toString()));
            if (comment!=null) {
                buf.append(sep).append("CMT=").append(escape(comment));
            }
            return buf.toString();
        } catch (Exception e) {
            Utils.logE(TAG, "toString", e);
            return null;
        }
    }

    public Uri getUri() {
        return uri;
    }

    public String getUriString(boolean screenPwd) {
        try {
            if (uri==null) return null;
            return uri.toString();
        } catch (Exception e) {
            Utils.logE(TAG, "getUri", e);
            return null;
        }
    }

    private String unescape(String s) {
        return s.replace("%2C", sep);
    }

    private String escape(String s) {
        return s.replace(sep, "%2C");
    }

    public static final String screenPwd(String s) {
        if (s==null) return null;
        return screenPwd(Uri.parse(s));
    }

    public static final String screenPwd(Uri uri) {
        if (uri==null) return null;
        String uriPath = uri.toString();
        if (!uriPath.isEmpty() && uriPath.charAt(uriPath.length()-1)=='/') return uriPath.substring(0, uriPath.length()-1);
        return uriPath;
    }
}
