/*
 * Joins the array's string entries into one string with the configured glue, and returns a stored
 * default string when the array is empty. The default is decrypted once at class load from a
 * Base64 Blowfish ciphertext. The static setup fills the integer table first, because the defaults
 * array, its index and the cipher mode all come from that table.
 */
package net.ralrevel.sutilsupdater.http;

import com.google.common.base.Joiner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.eq2online.macros.scripting.api.ReturnValueArray;

public class ReturnValueArrayImplodeScalar extends ReturnValueArray
{
    /**
     * Holds a single entry set at class load; that entry is null if decryption failed.
     */
    private static String[] defaults;
    private final String glue;
    private static int[] intConstants;
    
    static {
        // This order is required: initDefaults and decryptBlowfish read intConstants, so running
        // them first would throw a NullPointerException.
        initIntConstants();
        initDefaults();
    }
    
    public ReturnValueArrayImplodeScalar(final boolean flag, final String glue) {
        super(flag);
        this.glue = glue;
    }
    
    // Decodes the Base64 text and decrypts it with Blowfish, keyed by the MD5 digest of the key string.
    private static String decryptBlowfish(final String encrypted, final String key) {
        try {
            // The 16-byte MD5 digest is the key, so a key string of any length works.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(ReturnValueArrayImplodeScalar.intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // Any failure, such as bad Base64 or bad padding, yields null, and getString then
            // returns that null for empty arrays.
            ex.printStackTrace();
            return null;
        }
    }
    
    private static boolean isPositive(final int n) {
        return n > 0;
    }
    
    public String getString() {
        if (isPositive(this.size())) {
            // skipNulls drops null entries, so entries "a", null, "b" with glue "," give "a,b".
            return Joiner.on(this.glue).skipNulls().join(this.getStrings());
        }
        return ReturnValueArrayImplodeScalar.defaults[ReturnValueArrayImplodeScalar.intConstants[0]];
    }
    
    private static void initIntConstants() {
        intConstants = new int[3];
        // evaluates to 0
        ReturnValueArrayImplodeScalar.intConstants[0] = (175 + 112 - 275 + 179 ^ 53 + 66 - -2 + 26) & (0xd3 ^ 0xbf ^ (0x66 ^ 0x26) ^ -" ".length());
        // This is 1, the length of the defaults array.
        ReturnValueArrayImplodeScalar.intConstants[1] = " ".length();
        // Cipher.DECRYPT_MODE
        ReturnValueArrayImplodeScalar.intConstants[2] = "  ".length();
    }
    
    private static void initDefaults() {
        defaults = new String[ReturnValueArrayImplodeScalar.intConstants[1]];
        ReturnValueArrayImplodeScalar.defaults[ReturnValueArrayImplodeScalar.intConstants[0]] = decryptBlowfish("sGjVilf1WKQ=", "QERBu");
    }
}
