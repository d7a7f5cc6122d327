/*
 * Holds a null-or-blank test for strings.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

/**
 * Вспомогательные методы для строк.
 */
public class StringHelper {

    /** true, если строка null, пустая или состоит из пробельных символов. */
    public static boolean IsNullOrWhiteSpace(String value) {
        // trim drops only characters at or below U+0020, so a non-breaking space (U+00A0) still
        // counts as content.
        return value == null || value.trim().isEmpty();
    }
}
