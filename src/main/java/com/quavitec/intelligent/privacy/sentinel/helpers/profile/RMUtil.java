/*
 * Decrypts Base64 text with AES in ECB mode with PKCS5 padding, using a key taken from the first
 * 16 bytes of the SHA-1 digest of the secret field. The key is derived again on every decrypt call
 * and stored in static fields shared by all callers. The class extends AppCompatActivity, but its
 * members are static and are used without an instance.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.profile;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RMUtil extends AppCompatActivity {

    public static String secret = "YOUR_PROFILE_SECRET";
    /**
     * Static key state that every decrypt call overwrites, so concurrent callers write the same
     * shared fields.
     */
    public static SecretKeySpec secretKey;
    public static byte[] key;
    public static String json = "";


    /**
     * Returns the plaintext, decoded with the platform default charset, or null if any exception
     * occurs; the error is printed to standard output.
     */
    public static String decrypt(final String strToDecrypt)
    {
        try
        {
            setKey(secret);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(RedMorphBase64.decode(strToDecrypt)));
        }
        catch (Exception e)
        {
            System.out.println("Error while decrypting: " + e.toString());
        }
        return null;
    }

    // derives a 128-bit AES key from the first 16 bytes of the secret's SHA-1 digest
    public static void setKey(String secret)
    {
        // If hashing fails, secretKey keeps its previous value, which is null before the first
        // success. Cipher.init then throws, and decrypt returns null.
        MessageDigest sha = null;
        try
        {
            key = secret.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
