package com.quavitec.privacy.utils.blanket;

/**
 * Word capitalisation for labels.
 */
public class WordUtils {

    /**
     * Lower-cases the text and upper-cases the first letter of every whitespace-separated word:
     * "read your CONTACTS" becomes "Read Your Contacts". Null stays null.
     */
    public static String capitalizeFully(String text) {
        if (text == null) return null;
        char[] chars = text.toLowerCase().toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toTitleCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }
}
