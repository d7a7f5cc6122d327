/*
 * Computes the MD5 digest of a string and returns it as lowercase hexadecimal text for server
 * requests.
 */
package ru.jalnezo.simedpatientcommon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Хеширование строк для запросов к серверу.
 */
public class Decode {

    /** MD5 строки (UTF-8) в виде шестнадцатеричной строки в нижнем регистре. */
    public static String MD5(String text) {
        try {
            // The text is encoded as UTF-8 first, so the same string gives the same bytes whatever
            // the device's default charset is.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and treats a negative byte as unsigned, so each of the
                // 16 bytes gives two characters: 0x0a gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it is
            // rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
