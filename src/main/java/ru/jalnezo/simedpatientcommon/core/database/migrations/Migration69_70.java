package ru.jalnezo.simedpatientcommon.core.database.migrations;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper;
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.ReceptionDocumentStorageSaver;

/**
 * Moves document bytes out of RECEPTION_DOCUMENT into files and deletes actions of one type.
 */
public class Migration69_70 {

    /**
     * Миграция бд с 69 на 70 версию
     */
    public boolean migrate(Context context, SQLiteDatabase db){
        // The steps run in this order because the column must exist before documents can store
        // their path. Any exception that reaches here stops the remaining steps and is reported
        // only as false.
        try{
            // Добавление поля document_path в таблицу RECEPTION_DOCUMENT
            createFieldDOCUMENT_PATH(db);
            transferDocuments(context, db);
            removeActions(context, db);
            return true;
        }
        catch (Exception e){
            return false;
        }
    }

    private void removeActions(Context context, SQLiteDatabase db) {
        ActionsDBHelper helper = new ActionsDBHelper(context);
        // Deletes every action of type get_medical_data_request.
        helper.deleteActionsAtActionType(db, PatientActionType.get_medical_data_request);
    }

    private void transferDocuments(final Context context, SQLiteDatabase db) {
        final ReceptionRecordDocumentsDBHelper db_doc = new ReceptionRecordDocumentsDBHelper(context);
        List<ReceptionDocumentEntity> documents = db_doc.readAllDocuments(db);
        // A failure on one document is logged, and the loop moves on to the next one.
        for(final ReceptionDocumentEntity doc: documents){
            try {
                // Documents without bytes skip the file save but are still updated below.
                if(doc.data != null && doc.data.length > 0) {
                    ReceptionDocumentStorageSaver sv = new ReceptionDocumentStorageSaver(doc, new OnSimpleProcessingChangesListener<Uri>(){
                        @Override
                        public void onPostExecute(Uri savedUri) {
                            super.onPostExecute(savedUri);
                            if(savedUri != null) {
                                doc.documentPath = savedUri.getPath(); // записываем путь файла в БД
                                // Through the upgrade's own connection: a second one waits for its lock and fails
                                try {
                                    db_doc.updateDocument(db, doc, doc.documentGUID);
                                } catch (Exception ignored) {
                                    // logged by updateDocument; the update below writes the path too
                                }
                            }
                        }
                    });
                    // сохраняем файл документа в папку приложения
                    sv.save(context, doc.data);
                }
                // The bytes are cleared only once the file's path is set; the path is set only
                // from the callback, when the saved Uri is not null.
                if (doc.documentPath != null)
                    doc.data = null; // обнуляем байты документа в базе данных
                db_doc.updateDocument(db, doc, doc.documentGUID); // обновляем документ в БД
            }
            catch(Exception ex){
                SLogger.e("Migration", "Ошибка во время миграции 69-70. Невозможно перенести документ из БД. ");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Добавить поле DOCUMENT_PATH в таблицу RECEPTION_DOCUMENT
     */
    private void createFieldDOCUMENT_PATH(SQLiteDatabase db) throws SQLException, SQLiteException {
        String sql = "ALTER TABLE RECEPTION_DOCUMENT ADD COLUMN document_path TEXT NULL; ";
        db.execSQL(sql);
    }
}
