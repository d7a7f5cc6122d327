/*
 * Turns Base64 text into a Bitmap, returning null instead of throwing when the input cannot be
 * decoded.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Работа с изображениями.
 */
public class ImageHelper {

    /** Изображение из строки Base64; null, если строку не удалось разобрать. */
    public static Bitmap Base64ToBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray itself returns null for bytes that are not a supported image, so
            // null covers that failure as well as bad Base64.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
