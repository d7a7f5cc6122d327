/*
 * Holds a visit document that is either read from the database or received from the server. The
 * database constructor sets a file path and no bytes and leaves status Unknown, while the server
 * constructors carry content bytes and no path. The Base64 constructor decodes its text and hands
 * off to the byte constructor, which hands off to the full constructor with status Unknown, so
 * every server-built entity is set up in one place.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import android.util.Base64;

/**
 * Строка таблицы RECEPTION_DOCUMENT: электронный документ посещения (договора, справки).
 * receptionRecordGUID - GUID, под которым документ сохранён: посещения или события (action),
 * в ответ на которое документ получен.
 */
public class ReceptionDocumentEntity {
    public int id;
    public String receptionRecordGUID;
    public String documentGUID;
    public String title;
    public String fileName;
    public String hash;
    public byte[] data;
    public String documentPath;
    /**
     * Set here so that entities from the no-argument and database constructors also start as
     * Unknown rather than null.
     */
    public ReceptionDocumentStatus status = ReceptionDocumentStatus.Unknown;

    public ReceptionDocumentEntity() {
    }

    /**
     * Документ, прочитанный из БД.
     */
    public ReceptionDocumentEntity(int id, String receptionGUID, String documentGUID, String title, String fileName, String hash, String path) {
        this.id = id;
        this.receptionRecordGUID = receptionGUID;
        this.documentGUID = documentGUID;
        this.title = title;
        this.fileName = fileName;
        this.hash = hash;
        this.documentPath = path;
    }

    /**
     * Новый документ, полученный от сервера, с данными в виде байтов (или null).
     */
    public ReceptionDocumentEntity(String receptionGUID, String guid, String name, String fileName, String hash, byte[] data) {
        this(receptionGUID, guid, name, fileName, hash, data, ReceptionDocumentStatus.Unknown);
    }

    /**
     * Новый документ, полученный от сервера, с данными в Base64 (или null).
     */
    public ReceptionDocumentEntity(String receptionGUID, String guid, String name, String fileName, String hash, String base64Data) {
        // Null or empty text gives null data rather than an empty array; any other text is decoded
        // with Base64.DEFAULT, which throws IllegalArgumentException on malformed input.
        this(receptionGUID, guid, name, fileName, hash,
                base64Data == null || base64Data.isEmpty() ? null : Base64.decode(base64Data, Base64.DEFAULT));
    }

    /**
     * Новый документ с состоянием загрузки файла.
     */
    public ReceptionDocumentEntity(String receptionGUID, String guid, String name, String fileName, String hash, byte[] data, ReceptionDocumentStatus status) {
        this.receptionRecordGUID = receptionGUID;
        this.documentGUID = guid;
        this.title = name;
        this.fileName = fileName;
        this.hash = hash;
        this.data = data;
        // A null status is replaced with Unknown, so status is never null after this constructor.
        this.status = status == null ? ReceptionDocumentStatus.Unknown : status;
    }
}
