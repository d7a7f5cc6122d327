/*
 * Persists reception-record documents in the RECEPTION_DOCUMENT table, holding metadata, an
 * optional file path, the file bytes and an upload status stored as an integer code. Rows are
 * mapped by readAllDocuments(Cursor), which looks columns up by name, so any projection works and
 * absent columns fall back to defaults. readAllDocuments(SQLiteDatabase) loads metadata first and
 * then fetches each document's bytes with a separate query by _id. Methods that take an
 * SQLiteDatabase leave it open for the caller, while the others open one from DBHelper themselves.
 * statusCode and documentStatus convert between ReceptionDocumentStatus and the stored code, with
 * Unknown as the fallback in both directions.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;

public class ReceptionRecordDocumentsDBHelper {

    /**
     * Handle source for every method that has no SQLiteDatabase parameter.
     */
    private final DBHelper _db;

    public ReceptionRecordDocumentsDBHelper(Context context) {
        this._db = new DBHelper(context);
    }

    public ReceptionRecordDocumentsDBHelper(DBHelper db) {
        this._db = db;
    }

    /**
     * Runs one metadata query for the whole table, then one byte query per row on this same
     * handle, and leaves the handle open for the caller.
     */
    public List<ReceptionDocumentEntity> readAllDocuments(SQLiteDatabase db) {

        List<ReceptionDocumentEntity> receptionDocumentEntities = new ArrayList<>();

        String[] projection = DBContract.RECEPTION_DOCUMENT.columns_without_documents;

        try {
            List<ReceptionDocumentEntity> documentEntities = readAllDocuments(db.query(
                    "RECEPTION_DOCUMENT",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    null
            ));

            if (documentEntities == null)
                return new ArrayList<>();

            // Document data is read separately for each row
            for (ReceptionDocumentEntity entity : documentEntities) {

                // A row whose bytes cannot be read is still added, with data null. An empty blob
                // is also turned into null, so no document ends up with a zero-length array.
                entity.data = safeReadingDocumentDataAtTableId(db, entity.id);
                if (entity.data != null && entity.data.length == 0)
                    entity.data = null;

                receptionDocumentEntities.add(entity);
            }

        } catch (Exception e) {

            // An exception keeps the entities already added, so the result may be partial rather
            // than empty.
            SLogger.e("DB", "Ошибка во время чтения сохраненных документов. " + e.getLocalizedMessage());
        }

        return receptionDocumentEntities;
    }

    public List<ReceptionDocumentEntity> readAllDocuments() {

        // Opens a readable handle, delegates, and closes it in finally so a failed read still
        // releases it; errors from close are dropped.
        SQLiteDatabase db = _db.getReadableDatabase();
        List<ReceptionDocumentEntity> receptionDocumentEntities = new ArrayList<>();

        try {
            receptionDocumentEntities = readAllDocuments(db);
        } catch (Exception e) {

            SLogger.e("DB", "Ошибка во время чтения сохраненных документов. " + e.getLocalizedMessage());
        } finally {

            try {
                db.close();
            } catch (Exception ignored) {
            }
        }

        return receptionDocumentEntities;
    }

    public List<ReceptionDocumentEntity> readAllDocumentsAtReceptionRecordGUID(String guid) {
        String[] projection = DBContract.RECEPTION_DOCUMENT.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        // Loads all columns, document bytes included, for every row of the reception record. guid
        // + "" turns a null GUID into the text "null".
        List<ReceptionDocumentEntity> receptionDocumentEntities = readAllDocuments(db.query(
                "RECEPTION_DOCUMENT",
                projection,
                "reception_guid=?",
                new String[] { guid + "" },
                null,
                null,
                null
        ));

        db.close();

        return receptionDocumentEntities;
    }

    public byte[] safeReadingDocumentDataAtTableId(SQLiteDatabase db, int id) {
        try {

            // Asks only for document_data of one _id and reuses the cursor mapper, which leaves
            // every other field at its default. Returns null when no row matches or when the query
            // throws, logging the id in the latter case; the handle stays open.
            List<ReceptionDocumentEntity> receptionDocumentEntities = readAllDocuments(db.query(
                    "RECEPTION_DOCUMENT",
                    new String[] { "document_data" },
                    "_id=?",
                    new String[] { id + "" },
                    null,
                    null,
                    null
            ));

            if(receptionDocumentEntities.size() > 0)
                return receptionDocumentEntities.get(0).data;

        } catch (Exception e) {
            SLogger.i("db", "Не удалось прочитать документ из БД. ID документа в БД: " + id);
        }

        return null;
    }

    public List<ReceptionDocumentEntity> readSavedDocumentsAtReceptionRecordGUID(String guid) {
        // Defaults to returning only documents that have a stored file path.
        return readSavedDocumentsAtReceptionRecordGUID(guid, false );
    }

    public List<ReceptionDocumentEntity> readSavedDocumentsAtReceptionRecordGUID(String guid, Boolean unverifiedDocuments) {

        List<ReceptionDocumentEntity> receptionDocumentEntities = new ArrayList<>();

        String[] projection = DBContract.RECEPTION_DOCUMENT.columns_without_documents;
        SQLiteDatabase db = _db.getReadableDatabase();

        try {

            // Document bytes are not fetched separately here, unlike
            // readAllDocuments(SQLiteDatabase), so data holds only what this projection returns.
            List<ReceptionDocumentEntity> documentEntities = readAllDocuments(db.query(
                    "RECEPTION_DOCUMENT",
                    projection,
                    "reception_guid=?",
                    new String[] { guid + "" },
                    null,
                    null,
                    null
            ));


            if (documentEntities == null)
                return new ArrayList<>();

            for (ReceptionDocumentEntity entity : documentEntities) {

                // With unverifiedDocuments true every row of the record is kept; otherwise rows
                // with a null or empty documentPath are skipped.
                if (!TextUtils.isEmpty(entity.documentPath) || unverifiedDocuments) {
                    receptionDocumentEntities.add(entity);
                }
            }

        } catch (Exception e) {

            SLogger.e("DB", "Ошибка во время чтения сохраненных документов. " + e.getLocalizedMessage());
        } finally {

            try {
                db.close();
            } catch (Exception ignored) {
            }
        }

        return receptionDocumentEntities;
    }

    public List<ReceptionDocumentEntity> readDocumentsAtDocumentGUID(String guid) {
        String[] projection = DBContract.RECEPTION_DOCUMENT.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        // Several rows can carry one document GUID, since setDocumentStatus updates all of them,
        // so a list is returned, bytes included.
        List<ReceptionDocumentEntity> receptionDocumentEntities = readAllDocuments(db.query(
                "RECEPTION_DOCUMENT",
                projection,
                "document_guid=?",
                new String[] { guid + "" },
                null,
                null,
                null
        ));

        db.close();

        return receptionDocumentEntities;
    }

    public ReceptionDocumentEntity writeDocument(ReceptionDocumentEntity document) {

        SLogger.i(getClass().getSimpleName(), "Сохранение документа: " + document.title);

        // A null status is stored as Unknown's code, and on success the new row id is written back
        // into the entity.
        SQLiteDatabase db = _db.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("document_guid", document.documentGUID);
        values.put("reception_guid", document.receptionRecordGUID);
        values.put("document_title", document.title);
        values.put("document_file_name", document.fileName);
        values.put("document_hash", document.hash);
        values.put("document_data", document.data);
        values.put("document_path", document.documentPath);
        values.put(DBContract.RECEPTION_DOCUMENT.DOCUMENT_STATUS, statusCode(document.status));

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("RECEPTION_DOCUMENT", null, values);

        if( newRowId != -1 )
            document.id = (int)newRowId;

        db.close();

        return document;
    }

    public ReceptionDocumentEntity updateDocument(ReceptionDocumentEntity document, String previousDocumentGUID) {
        try {
            // Opens a writable handle for the overload below. Exceptions it rethrows are logged
            // and swallowed here, and the document passed in is returned either way.
            SQLiteDatabase db = _db.getWritableDatabase();
            document = updateDocument(db, document, previousDocumentGUID);
            db.close();
        } catch (Exception e) {
            SLogger.e("DB", "Ошибка при обновлении документа" + e.getMessage());
            e.printStackTrace();
        }

        return document;
    }

    public ReceptionDocumentEntity updateDocument(SQLiteDatabase db, ReceptionDocumentEntity document, String previousDocumentGUID) throws Exception {
        try {

            SLogger.i(getClass().getSimpleName(), "Изменение  документа: " + document.title + " | " + document.fileName + " | " + document.documentPath);

            // Only data, path, GUID, hash and status are written, so title, file name and
            // reception GUID keep their stored values.
            ContentValues values = new ContentValues();
            values.put("document_data", document.data);
            values.put("document_path", document.documentPath);
            values.put("document_guid", document.documentGUID);
            values.put("document_hash", document.hash);
            values.put(DBContract.RECEPTION_DOCUMENT.DOCUMENT_STATUS, statusCode(document.status));

            // Matching on the previous document GUID plus the reception GUID lets the same update
            // replace the document GUID itself. Errors are logged and rethrown, and the handle is
            // left open.
            String where = "document_guid= ? and reception_guid= ?";

            // String.valueOf turns a null previous GUID into the text "null". update returns the
            // number of changed rows, not a row id, so the document keeps its id.
            int updatedRows = db.update("RECEPTION_DOCUMENT", values, where, new String[] { String.valueOf(previousDocumentGUID), String.valueOf(document.receptionRecordGUID)});

            if( updatedRows == 0 )
                SLogger.w("DB", "Документ для изменения не найден: " + previousDocumentGUID);

            return document;
        }
        catch (Exception e) {
            SLogger.e("DB", "Ошибка при обновлении документа" + e.getMessage());
            throw e;
        }
    }

    public List<ReceptionDocumentEntity> readAllDocuments(Cursor cursor) {
            List<ReceptionDocumentEntity> itemIds = new ArrayList<>();
            while(cursor.moveToNext()) {

                // Columns are looked up by name on every row, so the mapper works for full,
                // metadata-only and single-column projections. A missing column yields 0 for the
                // id, an empty string for text fields, and null for data and path.
                int ID_index = cursor.getColumnIndex("_id");
                int fileName_index = cursor.getColumnIndex("document_file_name");
                int data_index = cursor.getColumnIndex("document_data");
                int hash_index = cursor.getColumnIndex("document_hash");
                int reception_GUID_index = cursor.getColumnIndex("reception_guid");
                int document_GUID_index = cursor.getColumnIndex("document_guid");
                int title_index = cursor.getColumnIndex("document_title");
                int path_index = cursor.getColumnIndex("document_path");
                int status_index = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.DOCUMENT_STATUS);

                int ID = ID_index >= 0 ? cursor.getInt(ID_index) : 0;
                String fileName = fileName_index >= 0 ? cursor.getString(fileName_index) : "";
                byte[] data = data_index >= 0 ? cursor.getBlob(data_index) : null;
                String hash = hash_index >= 0 ? cursor.getString(hash_index) : "";
                String receptionGUID = reception_GUID_index >= 0 ? cursor.getString(reception_GUID_index) : "";
                String documentGUID = document_GUID_index >= 0 ? cursor.getString(document_GUID_index) : "";
                String title = title_index >= 0 ? cursor.getString(title_index) : "";
                String path = path_index >= 0 ? cursor.getString(path_index) : null;

                ReceptionDocumentEntity itemId = new ReceptionDocumentEntity(
                        ID,
                        receptionGUID,
                        documentGUID,
                        title,
                        fileName,
                        hash,
                        path
                );
                itemId.data = data;
                // Without the status column the status stays Unknown.
                if (status_index >= 0)
                    itemId.status = documentStatus(cursor.getInt(status_index));


                itemIds.add(itemId);
            }
            // The cursor is closed here, so callers only manage the database handle.
            cursor.close();
            return itemIds;
        }

    /**
     * Документ по его GUID или null. Если строк с этим GUID несколько, берётся первая.
     */
    public ReceptionDocumentEntity getDocumentByGUID(String documentGUID) {
        SQLiteDatabase db = _db.getReadableDatabase();
        // Sorting by _id makes the first element the matching row with the lowest id.
        List<ReceptionDocumentEntity> documents = readAllDocuments(db.query(
                "RECEPTION_DOCUMENT",
                DBContract.RECEPTION_DOCUMENT.columns_without_documents,
                "document_guid=?",
                new String[] { String.valueOf(documentGUID) },
                null,
                null,
                "_id"
        ));
        return documents.isEmpty() ? null : documents.get(0);
    }

    /**
     * Меняет состояние загрузки файла у всех строк документа с этим GUID.
     */
    public void setDocumentStatus(String documentGUID, ReceptionDocumentStatus status) {
        ContentValues values = new ContentValues();
        values.put(DBContract.RECEPTION_DOCUMENT.DOCUMENT_STATUS, statusCode(status));
        // A null status writes Unknown's code. The update count is only logged, so a GUID with no
        // rows passes without an error.
        int updated = _db.getWritableDatabase().update("RECEPTION_DOCUMENT", values, "document_guid=?",
                new String[] { String.valueOf(documentGUID) });
        SLogger.i("DB", "setDocumentStatus(" + documentGUID + ", " + status + "). Updated: " + updated);
    }

    /**
     * Документы, файл которых ещё не загружен: состояние любое, кроме Success.
     */
    public List<ReceptionDocumentEntity> getNotLoadedDocuments() {
        SQLiteDatabase db = _db.getReadableDatabase();
        // SQL <> leaves out rows whose status column is NULL as well as Success rows; results come
        // ordered by _id.
        return readAllDocuments(db.query(
                "RECEPTION_DOCUMENT",
                DBContract.RECEPTION_DOCUMENT.columns_without_documents,
                DBContract.RECEPTION_DOCUMENT.DOCUMENT_STATUS + "<>?",
                new String[] { String.valueOf(ReceptionDocumentStatus.Success.getStatus()) },
                null,
                null,
                "_id"
        ));
    }

    /**
     * Состояние загрузки по коду из БД; неизвестный код - Unknown.
     */
    static ReceptionDocumentStatus documentStatus(int code) {
        // Linear scan over the enum constants; if two constants shared a code, the first one
        // declared would win.
        for (ReceptionDocumentStatus status : ReceptionDocumentStatus.values())
            if (status.getStatus() == code)
                return status;
        return ReceptionDocumentStatus.Unknown;
    }

    private static int statusCode(ReceptionDocumentStatus status) {
        // Inverse of documentStatus for stored values, with null mapped to Unknown, so writing a
        // null status reads back as Unknown.
        return (status == null ? ReceptionDocumentStatus.Unknown : status).getStatus();
    }
}
