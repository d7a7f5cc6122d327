/*
 * A single ticket message as received. Its getters feed the message list, and getBitmap decodes
 * the base64 image on demand and caches the result. getDateTimeHelperNoTimeZone is a static helper
 * that wraps a time string in a DateTimeHelper.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

/**
 * One message of a support ticket's dialog (problem_information, get_feedback_message).
 */
public class MessageDialog {
    /**
     * Id сообщения
     */
    public long messageId;
    /**
     * Текст сообщения
     */
    public String message;
    /**
     * Дата сообщения (UTC)
     */
    public String dateTime;
    /**
     * 1 - текст, 2 - изображение
     */
    public int contentType;
    /**
     * 1 - клиника, 2 - пользователь
     */
    public int source;
    /**
     * Прочитано
     */
    public boolean readed;
    /**
     * Изображение в base64, приходит только с get_feedback_message
     */
    public String image;

    /**
     * transient keeps the cached image out of serialization. Only getBitmap fills it.
     */
    private transient Bitmap bitmap;

    public long getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public String getDateTime() {
        return dateTime;
    }

    public int getContentType() {
        return contentType;
    }

    public int getSource() {
        return source;
    }

    /**
     * The decoded image, or null while it has not been loaded (the list gives messages without it).
     */
    public Bitmap getBitmap(Context context) {
        // Decodes at most once after a success; later calls return the cached bitmap. If the
        // base64 is malformed (IllegalArgumentException) or the bytes are not an image
        // (decodeByteArray returns null), the field stays null and the next call tries again. A
        // null or empty image always yields null.
        if (bitmap == null && image != null && !image.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(image, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return bitmap;
    }

    /**
     * Parses the time as it is written, with no time zone conversion.
     */
    public static DateTimeHelper getDateTimeHelperNoTimeZone(String dateTime) {
        // Static, so it works on any time string, not only this message's.
        DateTimeHelper helper = new DateTimeHelper();
        helper.Parce(dateTime);
        return helper;
    }
}
