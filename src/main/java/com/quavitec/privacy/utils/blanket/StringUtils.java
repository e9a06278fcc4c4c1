package com.quavitec.privacy.utils.blanket;

import java.util.Arrays;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    /**
     * True when both are null or both are equal ignoring case.
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * The elements of first followed by those of second. A null array counts as empty, so the
     * result is never null.
     */
    public static String[] addArray(String[] first, String[] second) {
        if (first == null) first = new String[0];
        if (second == null) second = new String[0];
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
