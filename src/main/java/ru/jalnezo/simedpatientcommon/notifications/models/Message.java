/*
 * Field names mirror the server's keys, so renaming any field breaks reading. readed and the key
 * with the Cyrillic letter must stay exactly as they are.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * A message (notification or mailing) as the server sends it. type 1 is a notification, any other
 * value a mailing. image is Base64 and comes only with a single-message request.
 */
public class Message {
    public int id;
    public String title;
    public String message;
    /** The key begins with a Cyrillic "с" (U+0441), as the server sends it. */
    public String сreationDate;
    public String expiryDate;
    public int type;
    public boolean readed;
    /**
     * In a list answer imageExists can be true while image is still null; request the single
     * message to get the picture.
     */
    public boolean imageExists;
    public String image;
    public int objectType;
    public String objectId;
    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;
}
