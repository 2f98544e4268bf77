package ru.cybenia.commonlib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns an android id into the purchase code that the phone stores under
 * Purchases.PremiumFunctions once the premium purchase is made: a one-way SHA-256 digest, in hex,
 * of the android id and the premium product's name.
 */
public class Encoder {
    public static String Encode(String androidId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((androidId + Purchases.PremiumFunctions).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
