package com.quavitec.intelligent.privacy.sentinel.utils.blanket;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, padded; line breaks ignored) for the encrypted payloads.
 */
public class RedMorphBase64 {

    /**
     * Throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
