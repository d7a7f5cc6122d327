/*
 * Stores and queries patient action rows in the ACTION table of the SQLite database reached
 * through DBHelper. The read queries open a database from the helper and run a parameterized
 * query, or raw SQL with the codes spliced in. They hand the cursor to the private
 * readAllActions(Cursor) mapper, which builds ActionEntity objects by column position and closes
 * the cursor, and then they close the database. One GUID can carry several rows of different
 * action types, and the unfinished-action queries treat a GUID that has a finishing row as
 * complete. Every public method except deleteActionsAtActionType(PatientActionType) is
 * synchronized on the instance, and that one delegates to a synchronized overload.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;

public class ActionsDBHelper {

    /**
     * Source of every SQLiteDatabase handle used here; methods that obtain a handle from it close
     * that handle once their statement is done.
     */
    private final DBHelper _db;

    public ActionsDBHelper(Context context) {
        this._db = new DBHelper(context);
    }

    public ActionsDBHelper(DBHelper db) {
        this._db = db;
    }

    public synchronized List<ActionEntity> readAllActions() {
        String[] projection = DBContract.ACTION.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        // No filter and no ordering, so the list order is whatever SQLite yields; an empty table
        // gives an empty list.
        List<ActionEntity> actionEntities = readAllActions(db.query(
                "ACTION",
                projection,
                null,
                null,
                null,
                null,
                null
        ));

        db.close();

        return actionEntities;
    }

    public synchronized List<ActionEntity> readActionsAt(String clinicCode, int patientId) {
        // Resolves the clinic and patient pair to its link row first, because actions reference
        // that row's Id through clinic_patient_id, not the patient id itself.
        Clinic_PatientDataModel entity = _db.ReadClinic_Patient(patientId, clinicCode);

        // An unknown pair returns an empty list without opening the database.
        if( entity == null )
            return new ArrayList<>();

        String[] projection = DBContract.ACTION.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        List<ActionEntity> actionEntities = readAllActions(db.query(
                "ACTION",
                projection,
                "clinic_patient_id=?",
                new String[] { "" + entity.Id },
                null,
                null,
                null
        ));

        db.close();

        return actionEntities;
    }

    /**
     * One GUID may hold several rows of different action types, so this returns all of them;
     * readActionAt narrows them down by type.
     */
    public synchronized List<ActionEntity> readActionsAt(String guid) {
        String[] projection = DBContract.ACTION.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        List<ActionEntity> actionEntities = readAllActions(db.query(
                "ACTION",
                projection,
                "action_guid=?",
                new String[] { guid },
                null,
                null,
                null
        ));

        db.close();

        if( actionEntities.size() == 0 )
            return new ArrayList<>();

        return actionEntities;
    }


    public synchronized List<ActionEntity> readActionsAt(PatientActionType actionType) {
        String[] projection = DBContract.ACTION.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        // Returns every action of this type across all patients and clinics.
        List<ActionEntity> actionEntities = readAllActions(db.query(
                "ACTION",
                projection,
                "action_type=?",
                new String[] { "" + actionType.getPatientActionTypeCode() },
                null,
                null,
                null
        ));

        db.close();

        if( actionEntities.size() == 0 )
            return new ArrayList<>();

        return actionEntities;
    }

    public synchronized ActionEntity readActionAt(String guid, PatientActionType actionType) {
        // Returns the first row for the GUID whose type code matches, or null. The nested
        // synchronized call cannot deadlock because Java monitors are reentrant.
        List<ActionEntity> actionEntities = readActionsAt(guid);
        for( ActionEntity actionEntity : actionEntities )
            if( actionEntity.actionType == actionType.getPatientActionTypeCode() )
                return actionEntity;

        return null;
    }

    public synchronized List<ActionEntity> readActionsAtObjectId(String actionObjectId, PatientActionType actionType) {
        String[] projection = DBContract.ACTION.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        // Both the object id and the type code must match.
        List<ActionEntity> actionEntities = readAllActions(db.query(
                "ACTION",
                projection,
                "action_object_id=? AND action_type=?",
                new String[] { actionObjectId, "" + actionType.getPatientActionTypeCode() },
                null,
                null,
                null
        ));

        db.close();

        if( actionEntities.size() == 0 )
            return new ArrayList<>();

        return actionEntities;
    }

    public synchronized ActionEntity writeAction(ActionEntity actionEntity) {
        SQLiteDatabase db = _db.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("action_data", actionEntity.data);
        values.put("action_date", actionEntity.date);
        values.put("action_guid", actionEntity.guid);
        // The 1 or 0 stored here is what readAllActions turns back into a boolean by comparing
        // with 1.
        values.put("action_pushed", actionEntity.pushed ? 1 : 0);
        values.put("simple_action_type", actionEntity.simpleActionType);
        values.put("action_source_type", actionEntity.sourceType);
        values.put("action_type", actionEntity.actionType);
        values.put("clinic_patient_id", actionEntity.clinicPatientId);
        values.put("action_object_id", actionEntity.objectID);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("ACTION", null, values);

        // insert returns -1 on failure, and then the entity's id is left as it was; the same
        // object is returned either way.
        if( newRowId != -1 )
            actionEntity.id = (int)newRowId;

        db.close();

        return actionEntity;
    }

    // Columns are read by position, in the order of DBContract.ACTION.allColumns
    private synchronized List<ActionEntity> readAllActions(Cursor cursor) {
        // The ten positional reads below also depend on the explicit SELECT lists in
        // readUnfinishedActions and readAllUnfinishedActions, which must keep this column order.
        List<ActionEntity> itemIds = new ArrayList<>();
        while(cursor.moveToNext()) {

            int id = cursor.getInt(0);
            int clinicPatientId = cursor.getInt(1);
            int actionType = cursor.getInt(2);
            int simpleActionType = cursor.getInt(3);
            String guid = cursor.getString(4);
            String data = cursor.getString(5);
            String date = cursor.getString(6);
            String sourceType = cursor.getString(7);
            // Any stored value other than 1 becomes false.
            boolean pushed = cursor.getInt(8) == 1;
            String objectId = cursor.getString(9);

            ActionEntity itemId = new ActionEntity(
                    id,
                    clinicPatientId,
                    actionType,
                    simpleActionType,
                    guid,
                    data,
                    date,
                    sourceType,
                    pushed,
                    objectId
            );
            itemIds.add(itemId);
        }
        // The cursor is closed here, so callers only close the database.
        cursor.close();
        return itemIds;
    }

    public synchronized void deleteActionsAtGUID(String actionGUID) {

        try {
            SQLiteDatabase db = _db.getWritableDatabase();
            // Removes every row sharing the GUID, whatever its type. Failures are printed and
            // swallowed, so the caller gets no signal.
            int deletedItems = db.delete(
                    "ACTION",
                    "action_guid = ?",
                    new String[]{"" + actionGUID});

            db.close();

            SLogger.i("DB", "DeleteActionAtGUID(guid = " + actionGUID + "). Deleted: " + deletedItems);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteActionsAtActionType(PatientActionType actionType) {

        try {
            // Opens its own writable handle and closes it after the shared overload runs.
            SQLiteDatabase db = _db.getWritableDatabase();
            deleteActionsAtActionType(db, actionType);
            db.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the caller's handle and leaves it open, so the caller owns closing it. Matches on the
     * type's numeric code, the value writeAction stores in action_type.
     */
    public synchronized void deleteActionsAtActionType(SQLiteDatabase db, PatientActionType actionType) {

        try {
            int deletedItems = db.delete(
                    "ACTION",
                    "action_type = ?",
                    new String[]{"" + actionType.getPatientActionTypeCode()});

            SLogger.i("DB", "deleteActionsAtActionType(PatientActionType = " + actionType + "). Deleted: " + deletedItems);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized List<ActionEntity> readUnfinishedActions(PatientActionType startActionType, PatientActionType finishActionType) {


        SQLiteDatabase db = _db.getReadableDatabase();

        // Returns start-type rows whose GUID has no finish-type row anywhere in the table,
        // regardless of patient. For example, with start code 1 and finish code 2, GUID A with
        // rows of types 1 and 2 is left out, while GUID B with only a type-1 row is returned.
        String query = "SELECT \"_id\", clinic_patient_id, action_type, simple_action_type, action_guid, action_data, action_date, action_source_type, action_pushed, action_object_id FROM \"ACTION\" a "+
                "WHERE  a.action_type = {START_TYPE} AND  a.action_guid NOT IN " +
                "(SELECT act.action_guid FROM \"ACTION\" act WHERE act.action_type = {FINISH_TYPE});";
        // The codes are spliced into the SQL text as integers, so the query has no placeholders
        // and rawQuery gets an empty argument array.
        query = query.replace("{START_TYPE}", "" + startActionType.getPatientActionTypeCode());
        query = query.replace("{FINISH_TYPE}", "" + finishActionType.getPatientActionTypeCode());

        Cursor cursor = db.rawQuery( query, new String[0] );

        List<ActionEntity> actionEntities = readAllActions(cursor);

        db.close();

        return actionEntities;
    }

    public synchronized List<ActionEntity> readAllUnfinishedActions(int clinicPatientId) {

        // Comma-joined codes of the three response types that mark a GUID as finished; for
        // example, codes 7, 8 and 9 become the text 7,8,9 inside IN (...).
        String FINISH_ACTION_TYPES = PatientActionType.cancel_record_response.getPatientActionTypeCode() + "," +
                PatientActionType.authorization_response.getPatientActionTypeCode() + "," +
                PatientActionType.custom_action_response.getPatientActionTypeCode();

        SQLiteDatabase db = _db.getReadableDatabase();

        // Returns every row of this clinic patient, of any type, whose GUID has no response row
        // for the same patient. Once a GUID is answered, all of its rows drop out, the response
        // row included.
        String query = "SELECT \"_id\", clinic_patient_id, action_type, simple_action_type, action_guid, action_data, action_date, action_source_type, action_pushed, action_object_id FROM \"ACTION\" a "+
                "WHERE  a.clinic_patient_id = {CLINIC_PATIENT_ID} AND " +
                "a.action_guid NOT IN " +
                "(SELECT act.action_guid FROM \"ACTION\" act WHERE act.clinic_patient_id = {CLINIC_PATIENT_ID} AND act.action_type IN ({FINISH_TYPE_LIST}));";
        query = query.replace("{FINISH_TYPE_LIST}", "" + FINISH_ACTION_TYPES);
        // replace substitutes every occurrence, so the outer filter and the subquery both get the
        // same id.
        query = query.replace("{CLINIC_PATIENT_ID}", "" + clinicPatientId);

        Cursor cursor = db.rawQuery(query, new String[0]);

        List<ActionEntity> actionEntities = readAllActions(cursor);

        db.close();

        return actionEntities;
    }
}
