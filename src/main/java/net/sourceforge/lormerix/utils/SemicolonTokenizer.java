/*
 * Splits autocomplete text into tokens separated by semicolons or commas. A completed token is
 * terminated with "; " unless it already ends in a separator.
 */
package net.sourceforge.lormerix.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SemicolonTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    static private final String SEPARATOR = ";";

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Besides ; and , the backward scan also stops at index 3 when the text starts with +++ or
        // ---, so that prefix never joins the first token. For +++foo with the cursor at 6, the
        // start is 3.
        while (i > 0 && (text.charAt(i - 1) != SEPARATOR.charAt(0) && text.charAt(i - 1) != ','
                && (!(i <= 3 && text.toString().startsWith("+++"))) && (!(i <= 3 && text.toString().startsWith("---")))))
            i--;
        while (i < cursor && text.charAt(i) == ' ')
            i++;

        return i;
    }

    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == SEPARATOR.charAt(0) || text.charAt(i) == ',') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        // Trailing spaces are skipped only for this test. For example, tag becomes "tag; ", while
        // "tag;" or "tag; " only gets one more space appended.
        if (i > 0 && (text.charAt(i - 1) == SEPARATOR.charAt(0) || text.charAt(i - 1) == ',')) {
            return text + " ";
        } else {
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + SEPARATOR + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + SEPARATOR + " ";
            }
        }
    }
}
