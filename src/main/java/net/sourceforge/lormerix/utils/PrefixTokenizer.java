/*
 * Narrows where an autocomplete token starts: besides space, the characters + - > < = { and " also
 * stop the backward search. For example, in a+bc with the cursor at 4 the token starts at 2. Token
 * end and termination come from SpaceTokenizer.
 */
package net.sourceforge.lormerix.utils;

import android.widget.MultiAutoCompleteTextView;

public class PrefixTokenizer extends SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        while (i > 0 && (text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '+' && text.charAt(i - 1) != '-'
                && text.charAt(i - 1) != '>' && text.charAt(i - 1) != '<' && text.charAt(i - 1) != '=' && 
                text.charAt(i - 1) != '{' && text.charAt(i - 1) != '"'))
            i--;
        while (i < cursor && text.charAt(i) == ' ')
            i++;

        return i;
    }

}
