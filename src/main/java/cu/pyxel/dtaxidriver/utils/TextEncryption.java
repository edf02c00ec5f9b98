package cu.pyxel.dtaxidriver.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts texts that are written where a reader shouldn't see them in plain form, such as the
 * log file.
 */
public class TextEncryption {

    /**
     * AES with the given 16-character key; returns the encrypted bytes in Base64, or null when the
     * text can't be encrypted (no text, or a key of another length).
     */
    public static String encryptText(String text, String key) {
        try {
            // ECB uses no IV, so the same text and key always give the same output.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES accepts only 16, 24 or 32-byte keys. The key is counted in UTF-8 bytes, so a
            // non-ASCII character takes more than one.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a null text or key, gives null; callers must check for it.
            return null;
        }
    }
}
