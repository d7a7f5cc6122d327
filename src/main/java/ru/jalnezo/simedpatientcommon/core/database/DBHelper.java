/*
 * Keeps the app's local SQLite store: patients and their clinic cards, clinics and branches,
 * clinic registration records, notifications, workers with their doctors and services, pending
 * server actions and the request rows that wait on them, identity documents, tax certificates and
 * insurance policy numbers. Each public synchronized method gets the database from
 * SQLiteOpenHelper and hands it to private static readers and writers, and multi-table writes run
 * inside one transaction. Readers fill a model from each cursor row, close the cursor, then load
 * child lists (cards, branches, doctors, services, documents) with one follow-up query per parent.
 * A "current" patient (last-selected flag) and a "main" patient (main flag, else the lowest id)
 * decide which clinics count as authorized and who owns a document when no request row matches.
 * Pending actions are tied by action GUID to status rows in several tables, and
 * deleteNotFoundAction uses that link to mark them Lost.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Triple;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.database.migrations.Migration69_70;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument;
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel;
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate;
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

/**
 * Локальная БД приложения: пациенты и их карты в клиниках, клиники и филиалы, регистрация в
 * клиниках, уведомления, работники, врачи и услуги, события (actions), подписание документов,
 * договоры, документы, удостоверяющие личность, справки для налоговой, полисы ДМС.
 * Таблицы описаны в DBContract. Методы этого класса не закрывают БД: её держит открытой
 * SQLiteOpenHelper до вызова close(). Методы synchronized, чтобы многошаговые изменения через один
 * экземпляр не перемешивались.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Log tag shared by every SLogger call in this helper.
     */
    private static final String TAG = "DB";

    /**
     * SQLiteOpenHelper opens or creates the database file under this name in the app's database
     * directory; a different name opens a separate, empty database instead of upgrading this one.
     */
    public static final String DATABASE_NAME = "SiMedPatient.db";
    // 70: RECEPTION_DOCUMENT.document_path (Migration69_70) и остальные таблицы DBContract
    public static final int DATABASE_VERSION = 70;

    /**
     * Held only so onUpgrade can pass it to Migration69_70; no other method here reads it.
     */
    private final Context mContext;

    public DBHelper(Context context) {
        // No CursorFactory is given, so the platform's default cursors are used. The file is
        // opened lazily on the first getReadableDatabase or getWritableDatabase call, and onCreate
        // or onUpgrade runs at that moment.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    //region Создание и обновление БД

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs the statements in SQL_CREATE_ALL in order. onUpgrade also calls this after
        // migrating from 69, when most tables already exist, so every statement in that list has
        // to succeed against an existing schema for the upgrade to finish.
        for (String sql : DBContract.SQL_CREATE_ALL)
            db.execSQL(sql);
    }

    /**
     * С 69 версии данные переносятся (Migration69_70), недостающие таблицы создаются. Устройство
     * более старых версий здесь неизвестно, поэтому их таблицы пересоздаются: данные клиник
     * загрузятся с сервера заново, пациенту придётся снова войти.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SLogger.i(TAG, "Обновление БД с версии " + oldVersion + " на " + newVersion);
        // Any older version takes this branch. For example, 68 to 70 drops every table in
        // ALL_TABLES and recreates them empty. The return keeps the onCreate call at the end from
        // running a second time.
        if (oldVersion < 69) {
            dropAll(db);
            onCreate(db);
            return;
        }
        // Only version 69 is migrated. A newer oldVersion cannot reach onUpgrade while
        // DATABASE_VERSION is 70, so it would fall through to onCreate alone.
        if (oldVersion == 69) {
            // Столбец состояния нужен раньше переноса: перенос обновляет документы
            db.execSQL(DBContract.RECEPTION_DOCUMENT.SQL_ADD_STATUS);
            // A false result is only logged. The upgrade still continues to onCreate, so the
            // database opens at version 70 with whatever the migration managed to write.
            if (!new Migration69_70().migrate(mContext, db))
                SLogger.e(TAG, "Миграция БД 69-70 выполнена с ошибкой");
        }
        // Creates the tables that did not exist at version 69. Tables that already exist are kept
        // as they are.
        onCreate(db);
    }

    /**
     * Удаляет все таблицы. Создать их заново - onCreate.
     */
    public synchronized void onDrop() {
        // Runs outside a transaction, so the tables are dropped one statement at a time. The
        // stored schema version stays at DATABASE_VERSION, so SQLiteOpenHelper will not call
        // onCreate again by itself, and the caller has to do it.
        dropAll(getWritableDatabase());
    }

    private static void dropAll(SQLiteDatabase db) {
        // Quoting each name lets table names that are also SQL keywords work. IF EXISTS turns a
        // table that is missing from an older schema into a no-op instead of an error.
        for (String table : DBContract.ALL_TABLES)
            db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
    }

    //endregion

    //region Пациенты

    /**
     * Все пациенты с их картами в клиниках, в порядке добавления.
     */
    public synchronized List<UserDataModel> ReadPatients() {
        // No filter, so every patient row is returned in PATIENT_ID order. Each patient costs one
        // more query for its cards.
        return readPatients(getReadableDatabase(), null, null);
    }

    /**
     * Пациент с картами в клиниках или null, если такого нет.
     */
    public synchronized UserDataModel ReadPatient(int patientId) {
        return readPatient(getReadableDatabase(), patientId);
    }

    /**
     * Пациенты, у которых есть непустой номер карты в клинике.
     */
    public synchronized List<UserDataModel> ReadPatientsAtClinicId(int clinicId) {
        // The subquery keeps patients with at least one card row in this clinic whose barcode is
        // neither NULL nor empty. IFNULL maps NULL to '' so one comparison covers both cases. A
        // patient whose only card here has barcode '' is not returned.
        String selection = DBContract.PATIENT.PATIENT_ID + " IN (SELECT " + DBContract.CLINIC_PATIENT.PATIENT_ID +
                " FROM " + DBContract.CLINIC_PATIENT.TABLE_NAME +
                " WHERE " + DBContract.CLINIC_PATIENT.CLINIC_ID + "=? AND IFNULL(" + DBContract.CLINIC_PATIENT.BARCODE + ", '')<>'')";
        return readPatients(getReadableDatabase(), selection, new String[] { String.valueOf(clinicId) });
    }

    public synchronized int getUserCount() {
        // queryNumEntries returns a long row count, narrowed to int for callers.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), DBContract.PATIENT.TABLE_NAME);
    }

    /**
     * Добавляет пациента и его карты (Clinics). Пациент с PatientId больше нуля, уже записанный в
     * БД, изменяется; иначе добавляется, а при PatientId не больше нуля получает новый
     * идентификатор. Первый добавленный пациент становится основным пользователем.
     * Идентификатор записывается в переданный объект, он же и возвращается.
     */
    public synchronized UserDataModel AddPatient(UserDataModel patient) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A positive id already stored takes the edit path. A positive id that is not stored
            // is inserted with that id kept. Zero or a negative id is inserted and SQLite assigns
            // the id. For example, PatientId 7 on an empty table inserts row 7, and PatientId 0
            // inserts a row with the next id, say 3, which is written back into the model.
            if (patient.PatientId > 0 && patientExists(db, patient.PatientId)) {
                // The edit path leaves the main and last-selected flags unchanged. patientValues
                // never sets IS_MAIN, and editPatient strips IS_LAST_SELECTED.
                editPatient(db, patient);
            } else {
                ContentValues values = patientValues(patient);
                // findMainPatientId returns null only when the table is empty, so only the very
                // first patient gets IS_MAIN = 1. Later inserts never take the flag.
                values.put(DBContract.PATIENT.IS_MAIN, findMainPatientId(db) == null ? 1 : 0);
                if (patient.PatientId > 0)
                    values.put(DBContract.PATIENT.PATIENT_ID, patient.PatientId);
                // insertOrThrow raises on a constraint failure instead of returning -1. The
                // exception skips setTransactionSuccessful, so endTransaction rolls back the whole
                // add, including any earlier steps.
                long id = db.insertOrThrow(DBContract.PATIENT.TABLE_NAME, null, values);
                patient.PatientId = (int) id;
                // Текущим может быть только один пациент
                if (patient.isLastSelected()) {
                    ContentValues off = new ContentValues();
                    off.put(DBContract.PATIENT.IS_LAST_SELECTED, 0);
                    db.update(DBContract.PATIENT.TABLE_NAME, off, DBContract.PATIENT.PATIENT_ID + "<>?",
                            new String[] { String.valueOf(patient.PatientId) });
                }
                // Cards are written only after PatientId holds the final id, because each card row
                // is keyed by it.
                writeClinicPatients(db, patient);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Logged after endTransaction, so the id shown is the one that was committed. If an
        // exception was thrown, this line is never reached.
        SLogger.i(TAG, "Сохранён пациент " + patient.PatientId);
        return patient;
    }

    /**
     * Изменяет данные пациента. Карты из Clinics добавляются или меняют номер; карты, которых в
     * списке нет, остаются.
     */
    public synchronized void EditPatient(UserDataModel patient) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Runs the patient update and the card writes in one transaction. With an unknown
            // PatientId the patient update matches no row, while the cards listed in Clinics are
            // still inserted under that id.
            editPatient(db, patient);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Удаляет пациента и всё, что относится к нему: карты в клиниках, события, документ,
     * удостоверяющий личность, договоры, подписи документов, справки, полисы ДМС. Сведения о
     * регистрации в клиниках остаются (DeleteAuthenticationInformation).
     */
    public synchronized void DeletePatientData(int patientId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { String.valueOf(patientId) };
        db.beginTransaction();
        try {
            // ACTION rows are found through the patient's card ids, so they have to be deleted
            // before the CLINIC_PATIENT rows. In the other order this subquery would find no cards
            // and the rows would stay.
            db.delete(DBContract.ACTION.TABLE_NAME, "clinic_patient_id IN (SELECT " + DBContract.CLINIC_PATIENT.ID +
                    " FROM " + DBContract.CLINIC_PATIENT.TABLE_NAME + " WHERE " + DBContract.CLINIC_PATIENT.PATIENT_ID + "=?)", args);
            db.delete(DBContract.CLINIC_PATIENT.TABLE_NAME, DBContract.CLINIC_PATIENT.PATIENT_ID + "=?", args);
            db.delete(DBContract.PATIENT_ACTION.TABLE_NAME, DBContract.PATIENT_ACTION.PATIENT_ID + "=?", args);
            db.delete(DBContract.IDENTITY_DOCUMENT.TABLE_NAME, DBContract.IDENTITY_DOCUMENT.PATIENT_ID + "=?", args);
            db.delete(DBContract.USER_CONTRACT.TABLE_NAME, DBContract.USER_CONTRACT.PATIENT_ID + "=?", args);
            db.delete(DBContract.RECEPTION_SIGN.TABLE_NAME, DBContract.RECEPTION_SIGN.PATIENT_ID + "=?", args);
            db.delete(DBContract.TAXATION.TABLE_NAME, DBContract.TAXATION.PATIENT_ID + "=?", args);
            db.delete(DBContract.DMS_POLICY.TABLE_NAME, DBContract.DMS_POLICY.PATIENT_ID + "=?", args);
            // deleted counts only the PATIENT rows, so it is 0 or 1 for a given id. Nothing is
            // committed until endTransaction, and any exception in the steps above rolls all of
            // them back.
            int deleted = db.delete(DBContract.PATIENT.TABLE_NAME, DBContract.PATIENT.PATIENT_ID + "=?", args);
            db.setTransactionSuccessful();
            SLogger.i(TAG, "DeletePatientData(" + patientId + "). Deleted: " + deleted);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Делает пациента текущим (выбранным последним). Возвращает false, если пациента нет: тогда
     * текущий пациент не меняется.
     */
    public synchronized boolean SelectUser(int patientId) {
        // See setExclusiveFlag. The flag is cleared from every other patient in the same
        // transaction, so at most one patient is ever current.
        return setExclusiveFlag(DBContract.PATIENT.IS_LAST_SELECTED, patientId);
    }

    /**
     * Делает пациента основным пользователем. Если пациента нет, основной не меняется.
     */
    public synchronized void setMainUser(int patientId) {
        // Same mechanism as SelectUser on the IS_MAIN column. A missing patient is only logged,
        // and the caller cannot detect it.
        if (!setExclusiveFlag(DBContract.PATIENT.IS_MAIN, patientId))
            SLogger.w(TAG, "setMainUser: нет пациента " + patientId);
    }

    public synchronized void setPatientRole(int patientId, int role) {
        ContentValues values = new ContentValues();
        values.put(DBContract.PATIENT.ROLE, role);
        // There is no existence check, so an unknown patientId updates zero rows silently. The
        // value is stored as given, and readPatients reads it back through getIntOrNull.
        getWritableDatabase().update(DBContract.PATIENT.TABLE_NAME, values,
                DBContract.PATIENT.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) });
    }

    /**
     * Основной пользователь. Если он не отмечен, основным считается первый добавленный пациент.
     * null - пациентов нет.
     */
    public synchronized UserDataModel getMainUser() {
        SQLiteDatabase db = getReadableDatabase();
        // Both lookups use the same database handle. findMainPatientId falls back to the lowest id
        // when no patient has the flag, so this returns null only when there are no patients.
        Integer id = findMainPatientId(db);
        return id == null ? null : readPatient(db, id);
    }

    /**
     * Текущий (выбранный последним) пациент, а если никто не выбран - основной пользователь.
     */
    public synchronized UserDataModel getCurrentUser() {
        SQLiteDatabase db = getReadableDatabase();
        // If more than one row had the flag, the lowest PATIENT_ID wins because readPatients
        // orders by it.
        List<UserDataModel> list = readPatients(db, DBContract.PATIENT.IS_LAST_SELECTED + "=1", null);
        if (!list.isEmpty())
            return list.get(0);
        // Same fallback as getMainUser. A null result means the PATIENT table is empty.
        Integer id = findMainPatientId(db);
        return id == null ? null : readPatient(db, id);
    }

    /**
     * Идентификатор пациента по номеру карты в клинике или null.
     */
    public synchronized Integer getUserIdByBarcode(int medorgId, String barcode) {
        // Calls another synchronized method of this instance. Java monitors are reentrant, so the
        // nested lock does not block.
        Clinic_PatientDataModel model = ReadClinic_Patient(medorgId, barcode);
        return model == null ? null : model.PatientId;
    }

    /**
     * Карта пациента по клинике и номеру карты или null.
     */
    public synchronized Clinic_PatientDataModel ReadClinic_Patient(int medorgId, String barcode) {
        // The barcode is bound as a selection argument below, and SQLiteDatabase rejects null
        // argument values. Returning early turns that case into a plain null.
        if (barcode == null)
            return null;
        // If a clinic holds duplicate barcodes, the card with the smallest ID is returned because
        // readClinicPatients orders by ID.
        List<Clinic_PatientDataModel> list = readClinicPatients(getReadableDatabase(),
                DBContract.CLINIC_PATIENT.CLINIC_ID + "=? AND " + DBContract.CLINIC_PATIENT.BARCODE + "=?",
                new String[] { String.valueOf(medorgId), barcode });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Карта пациента по идентификатору строки CLINIC_PATIENT или null.
     */
    public synchronized Clinic_PatientDataModel ReadClinic_Patient(int id) {
        // Looks up by the card row's own ID, not by patient or clinic.
        List<Clinic_PatientDataModel> list = readClinicPatients(getReadableDatabase(),
                DBContract.CLINIC_PATIENT.ID + "=?", new String[] { String.valueOf(id) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Карты всех пациентов в клинике.
     */
    public synchronized List<Clinic_PatientDataModel> ReadClinic_Patients(int clinicId) {
        return readClinicPatients(getReadableDatabase(),
                DBContract.CLINIC_PATIENT.CLINIC_ID + "=?", new String[] { String.valueOf(clinicId) });
    }

    /**
     * Непустые номера карт пациентов: пары (идентификатор пациента, номер карты), по одной на
     * пациента и клинику.
     */
    public synchronized List<Pair<Integer, String>> getUserBarcodes() {
        List<Pair<Integer, String>> result = new ArrayList<>();
        // The IN subquery drops card rows whose patient row is gone. The result has one pair per
        // card row, so a patient with cards in two clinics gives two pairs, in card ID order.
        for (Clinic_PatientDataModel model : readClinicPatients(getReadableDatabase(),
                "IFNULL(" + DBContract.CLINIC_PATIENT.BARCODE + ", '')<>'' AND " + DBContract.CLINIC_PATIENT.PATIENT_ID +
                        " IN (SELECT " + DBContract.PATIENT.PATIENT_ID + " FROM " + DBContract.PATIENT.TABLE_NAME + ")", null))
            result.add(new Pair<>(model.PatientId, model.Barcode));
        return result;
    }

    private static boolean patientExists(SQLiteDatabase db, int patientId) {
        // True when at least one row has this id.
        return DatabaseUtils.queryNumEntries(db, DBContract.PATIENT.TABLE_NAME,
                DBContract.PATIENT.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) }) > 0;
    }

    private static Integer findMainPatientId(SQLiteDatabase db) {
        // Sorting by IS_MAIN DESC and then PATIENT_ID ASC, with LIMIT 1, returns the flagged
        // patient if there is one, otherwise the lowest id. For example, ids 2 and 5 with no flag
        // give 2, and ids 2 and 5 with 5 flagged give 5.
        try (Cursor c = db.query(DBContract.PATIENT.TABLE_NAME, new String[] { DBContract.PATIENT.PATIENT_ID },
                null, null, null, null,
                DBContract.PATIENT.IS_MAIN + " DESC, " + DBContract.PATIENT.PATIENT_ID + " ASC", "1")) {
            // An empty cursor gives null, and callers read null as "no patients at all".
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    /**
     * Ставит признак одному пациенту и снимает с остальных. false - пациента нет.
     */
    private boolean setExclusiveFlag(String column, int patientId) {
        // Shared by SelectUser and setMainUser. column is always one of the two flag names
        // supplied by this class, never user input, because it is concatenated into the WHERE
        // clause.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
            // back. Nothing has been changed yet at this point.
            if (!patientExists(db, patientId))
                return false;
            ContentValues off = new ContentValues();
            off.put(column, 0);
            // Touches only rows that currently have the flag, the target included. Example:
            // patient 1 is flagged and setExclusiveFlag(col, 2) is called; patient 1 goes to 0
            // here, and the next update sets patient 2 to 1.
            db.update(DBContract.PATIENT.TABLE_NAME, off, column + "<>0", null);
            ContentValues on = new ContentValues();
            on.put(column, 1);
            db.update(DBContract.PATIENT.TABLE_NAME, on, DBContract.PATIENT.PATIENT_ID + "=?",
                    new String[] { String.valueOf(patientId) });
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * PATIENT_ID and IS_MAIN are left out, and callers add them where needed. Booleans are stored
     * as 1 or 0, and getBoolean reads any non-zero value as true.
     */
    private static ContentValues patientValues(UserDataModel patient) {
        ContentValues values = new ContentValues();
        values.put(DBContract.PATIENT.PHONE, patient.Phone);
        values.put(DBContract.PATIENT.NAME, patient.Name);
        values.put(DBContract.PATIENT.SURNAME, patient.Surname);
        values.put(DBContract.PATIENT.PATRONYMIC, patient.Patronymic);
        values.put(DBContract.PATIENT.BIRTHDATE, patient.Birthdate);
        values.put(DBContract.PATIENT.GENDER, patient.Gender);
        values.put(DBContract.PATIENT.MAIN_PATIENT_CODE, patient.MainPatientCode);
        values.put(DBContract.PATIENT.IS_PHONE_CONFIRMED, patient.isPhoneConfirmed() ? 1 : 0);
        values.put(DBContract.PATIENT.IS_LAST_SELECTED, patient.isLastSelected() ? 1 : 0);
        values.put(DBContract.PATIENT.ROLE, patient.Role);
        return values;
    }

    private static void editPatient(SQLiteDatabase db, UserDataModel patient) {
        // The values start from the same column set used on insert, so a field the model holds as
        // null overwrites the stored value with NULL.
        ContentValues values = patientValues(patient);
        // Признак текущего пациента меняет только SelectUser
        values.remove(DBContract.PATIENT.IS_LAST_SELECTED);
        db.update(DBContract.PATIENT.TABLE_NAME, values, DBContract.PATIENT.PATIENT_ID + "=?",
                new String[] { String.valueOf(patient.PatientId) });
        // Cards follow the patient update inside the caller's transaction. A card missing from
        // Clinics is kept, never deleted.
        writeClinicPatients(db, patient);
    }

    private static void writeClinicPatients(SQLiteDatabase db, UserDataModel patient) {
        // A null Clinics list leaves the cards untouched. An empty list does the same, because the
        // loop has nothing to write.
        if (patient.Clinics == null)
            return;
        for (Clinic_PatientDataModel clinic : patient.Clinics) {
            if (clinic == null)
                continue;
            ContentValues values = new ContentValues();
            values.put(DBContract.CLINIC_PATIENT.BARCODE, clinic.Barcode);
            String[] args = { String.valueOf(clinic.ClinicId), String.valueOf(patient.PatientId) };
            // Updates the barcode of the (clinic, patient) row first and inserts only when nothing
            // matched. This keeps one card per patient per clinic as long as writes go through
            // here. Example: patient 4 has a card in clinic 10, and Clinics [{10,'A1'},{12,'B2'}]
            // updates clinic 10 to 'A1' and inserts a new row for clinic 12.
            int updated = db.update(DBContract.CLINIC_PATIENT.TABLE_NAME, values,
                    DBContract.CLINIC_PATIENT.CLINIC_ID + "=? AND " + DBContract.CLINIC_PATIENT.PATIENT_ID + "=?", args);
            if (updated == 0) {
                values.put(DBContract.CLINIC_PATIENT.CLINIC_ID, clinic.ClinicId);
                values.put(DBContract.CLINIC_PATIENT.PATIENT_ID, patient.PatientId);
                // Only newly inserted cards get their Id written back. An updated card keeps
                // whatever Id the model already had.
                clinic.Id = (int) db.insertOrThrow(DBContract.CLINIC_PATIENT.TABLE_NAME, null, values);
            }
            // The card models are linked to the final patient id, which matters for a new patient
            // whose id was only just assigned.
            clinic.PatientId = patient.PatientId;
        }
    }

    private static UserDataModel readPatient(SQLiteDatabase db, int patientId) {
        // Same query path as the list readers, so the patient comes back with its cards loaded.
        List<UserDataModel> list = readPatients(db, DBContract.PATIENT.PATIENT_ID + "=?",
                new String[] { String.valueOf(patientId) });
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<UserDataModel> readPatients(SQLiteDatabase db, String selection, String[] args) {
        List<UserDataModel> list = new ArrayList<>();
        // Ordered by PATIENT_ID, which is the "in order of adding" promised by ReadPatients when
        // ids come from inserts.
        try (Cursor c = db.query(DBContract.PATIENT.TABLE_NAME, DBContract.PATIENT.allColumns, selection, args,
                null, null, DBContract.PATIENT.PATIENT_ID)) {
            while (c.moveToNext()) {
                // ROLE is read with getIntOrNull, so a NULL role stays null instead of becoming 0.
                // The other integer and boolean columns turn NULL into 0 or false.
                UserDataModel user = new UserDataModel(
                        getInt(c, DBContract.PATIENT.PATIENT_ID),
                        getString(c, DBContract.PATIENT.PHONE),
                        getString(c, DBContract.PATIENT.NAME),
                        getString(c, DBContract.PATIENT.SURNAME),
                        getString(c, DBContract.PATIENT.PATRONYMIC),
                        getString(c, DBContract.PATIENT.BIRTHDATE),
                        getString(c, DBContract.PATIENT.GENDER),
                        getBoolean(c, DBContract.PATIENT.IS_PHONE_CONFIRMED),
                        getBoolean(c, DBContract.PATIENT.IS_LAST_SELECTED),
                        getIntOrNull(c, DBContract.PATIENT.ROLE));
                user.MainPatientCode = getString(c, DBContract.PATIENT.MAIN_PATIENT_CODE);
                list.add(user);
            }
        }
        // Cards are loaded after the patient cursor is closed, with one query per patient, so only
        // one cursor is open at a time.
        for (UserDataModel user : list)
            user.setClinics(readClinicPatients(db, DBContract.CLINIC_PATIENT.PATIENT_ID + "=?",
                    new String[] { String.valueOf(user.PatientId) }));
        return list;
    }

    private static List<Clinic_PatientDataModel> readClinicPatients(SQLiteDatabase db, String selection, String[] args) {
        List<Clinic_PatientDataModel> list = new ArrayList<>();
        // Cards come back in ID order. Lookups that take list.get(0) rely on this order to pick
        // the earliest card.
        try (Cursor c = db.query(DBContract.CLINIC_PATIENT.TABLE_NAME, DBContract.CLINIC_PATIENT.allColumns,
                selection, args, null, null, DBContract.CLINIC_PATIENT.ID)) {
            while (c.moveToNext()) {
                list.add(new Clinic_PatientDataModel(
                        getInt(c, DBContract.CLINIC_PATIENT.ID),
                        getInt(c, DBContract.CLINIC_PATIENT.CLINIC_ID),
                        getInt(c, DBContract.CLINIC_PATIENT.PATIENT_ID),
                        getString(c, DBContract.CLINIC_PATIENT.BARCODE)));
            }
        }
        return list;
    }

    //endregion

    //region Клиники и филиалы

    /**
     * Все клиники с филиалами.
     */
    public synchronized List<ClinicDataModel> ReadClinics() {
        // Loads every clinic, its branches and its authorized flag. Each clinic costs one more
        // query for branches, and its logo and card images are decoded on every call.
        return readClinics(getReadableDatabase(), null, null);
    }

    /**
     * Клиника с филиалами или null.
     */
    public synchronized ClinicDataModel ReadClinic(int clinicId) {
        // Same read as ReadClinics, limited to one id, so branches and the authorized flag are
        // filled as well.
        List<ClinicDataModel> list = readClinics(getReadableDatabase(), DBContract.CLINIC.CLINIC_ID + "=?",
                new String[] { String.valueOf(clinicId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Клиника, которой принадлежит филиал, или null.
     */
    public synchronized ClinicDataModel ReadClinicAtBranchId(int branchId) {
        // If the same branch id is stored under several clinics, the clinic with the lowest
        // CLINIC_ID is returned, since readClinicRows orders by it.
        List<ClinicDataModel> list = readClinics(getReadableDatabase(), DBContract.CLINIC.CLINIC_ID + " IN (SELECT " +
                DBContract.BRANCH.MEDORG_ID + " FROM " + DBContract.BRANCH.TABLE_NAME + " WHERE " +
                DBContract.BRANCH.BRANCH_ID + "=?)", new String[] { String.valueOf(branchId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Филиал клиники или null.
     */
    public synchronized BranchDataModel ReadClinicBranch(int clinicId, int branchId) {
        // Matches on both clinic and branch id, so a branch id stored under another clinic does
        // not match here.
        List<BranchDataModel> list = readBranches(getReadableDatabase(),
                DBContract.BRANCH.MEDORG_ID + "=? AND " + DBContract.BRANCH.BRANCH_ID + "=?",
                new String[] { String.valueOf(clinicId), String.valueOf(branchId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Филиалы клиники в том порядке, в каком они были сохранены.
     */
    public synchronized List<BranchDataModel> ReadClinicBranches(int clinicId) {
        // readBranches orders by rowid within the clinic. replaceBranches deletes and reinserts,
        // so this follows the order of the last saved list.
        return readBranches(getReadableDatabase(), DBContract.BRANCH.MEDORG_ID + "=?",
                new String[] { String.valueOf(clinicId) });
    }

    /**
     * Филиалы всех клиник с названием и логотипом клиники и признаком isAuthorized: у текущего
     * пациента есть карта в клинике филиала.
     */
    public synchronized List<BranchDataModel> ReadAllBranches() {
        SQLiteDatabase db = getReadableDatabase();
        // Loads every branch with one query instead of one branch query per clinic.
        List<BranchDataModel> branches = readBranches(db, null, null);
        Map<Integer, ClinicDataModel> clinics = new LinkedHashMap<>();
        // Clinic rows are read without branches and indexed by id. A branch whose clinic row is
        // missing keeps a null clinic name and logo.
        for (ClinicDataModel clinic : readClinicRows(db, null, null))
            clinics.put(clinic.ClinicId, clinic);
        // Computed once for the whole list, not once per branch.
        Set<Integer> authorized = authorizedClinicIds(db);
        for (BranchDataModel branch : branches) {
            ClinicDataModel clinic = clinics.get(branch.medorgId);
            if (clinic != null) {
                branch.clinicName = clinic.Name;
                branch.clinicLogo = clinic.Logo;
            }
            // True only when the current patient, or the main patient if none is current, has a
            // non-empty barcode in the branch's clinic.
            branch.isAuthorized = authorized.contains(branch.medorgId);
        }
        return branches;
    }

    /**
     * Добавляет клинику с филиалами; клиника, уже записанная в БД, изменяется.
     */
    public synchronized void AddClinic(ClinicDataModel clinic) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = clinicValues(clinic);
            // Updating first and inserting only when no row matched leaves columns that
            // clinicValues does not write, such as the MedOrganizationData fields, untouched on
            // existing rows. INSERT OR REPLACE would reset them to their defaults.
            if (!updateClinicRow(db, clinic.ClinicId, values)) {
                values.put(DBContract.CLINIC.CLINIC_ID, clinic.ClinicId);
                db.insertOrThrow(DBContract.CLINIC.TABLE_NAME, null, values);
            }
            // A null Branches list keeps the stored branches. An empty list deletes them all,
            // because replaceBranches always deletes first.
            if (clinic.Branches != null)
                replaceBranches(db, clinic.ClinicId, clinic.Branches);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Изменяет клинику; филиалы заменяются, если список Branches задан.
     */
    public synchronized void EditClinic(ClinicDataModel clinic) {
        // Calls the synchronized AddClinic reentrantly, so adding and editing share one code path
        // and one transaction.
        AddClinic(clinic);
    }

    /**
     * Добавляет организацию с филиалами; организация, уже записанная в БД, изменяется.
     */
    public synchronized void AddClinic(MedOrganizationData clinic) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = clinicValues(clinic);
            // Same update-then-insert as the other overload. Here the columns of the
            // ClinicDataModel overload, such as logo and card, stay untouched on existing rows.
            if (!updateClinicRow(db, clinic.getMedOrgId(), values)) {
                values.put(DBContract.CLINIC.CLINIC_ID, clinic.getMedOrgId());
                db.insertOrThrow(DBContract.CLINIC.TABLE_NAME, null, values);
            }
            // Unlike the ClinicDataModel overload, branches are always replaced. A null list from
            // getBranches leaves the clinic with no branches.
            replaceBranches(db, clinic.getMedOrgId(), clinic.getBranches());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Изменяет организацию и заменяет её филиалы.
     */
    public synchronized void EditClinic(MedOrganizationData clinic) {
        // Same reentrant delegation as the other EditClinic overload.
        AddClinic(clinic);
    }

    /**
     * Организации (данные клиник в виде MedOrganizationData) с филиалами.
     */
    public synchronized List<MedOrganizationData> ReadMedOrganizations() {
        SQLiteDatabase db = getReadableDatabase();
        List<MedOrganizationData> list = new ArrayList<>();
        try (Cursor c = db.query(DBContract.CLINIC.TABLE_NAME, DBContract.CLINIC.allColumns, null, null,
                null, null, DBContract.CLINIC.CLINIC_ID)) {
            while (c.moveToNext()) {
                // A null name becomes "" for the constructor. The other text columns are passed on
                // as stored, null included.
                String name = getString(c, DBContract.CLINIC.NAME);
                list.add(new MedOrganizationData(
                        getBoolean(c, DBContract.CLINIC.ALLOW_ACCESS),
                        getInt(c, DBContract.CLINIC.CLINIC_ID),
                        name == null ? "" : name,
                        getString(c, DBContract.CLINIC.LEGAL_NAME),
                        getString(c, DBContract.CLINIC.LEGAL_ADDRESS),
                        getString(c, DBContract.CLINIC.PHONES),
                        getString(c, DBContract.CLINIC.PAYMENT_RULES_LINK),
                        getString(c, DBContract.CLINIC.PAYMENT_RETURN_RULES_LINK),
                        getString(c, DBContract.CLINIC.PERSON_POLICY_LINK),
                        getString(c, DBContract.CLINIC.PRIVACY_POLICY_LINK),
                        getString(c, DBContract.CLINIC.PERSON_AGREEMENT_LINK),
                        getString(c, DBContract.CLINIC.USER_DOMAIN),
                        getString(c, DBContract.CLINIC.OGRN),
                        getString(c, DBContract.CLINIC.KPP),
                        getString(c, DBContract.CLINIC.WEB_SITE_LINK),
                        getString(c, DBContract.CLINIC.TELEGRAM),
                        new ArrayList<BranchDataModel>()));
            }
        }
        // Branches are loaded after the clinic cursor closes, with one query per clinic, and
        // replace the empty list passed to the constructor.
        for (MedOrganizationData clinic : list)
            clinic.setBranches(readBranches(db, DBContract.BRANCH.MEDORG_ID + "=?",
                    new String[] { String.valueOf(clinic.getMedOrgId()) }));
        return list;
    }

    private static ContentValues clinicValues(ClinicDataModel clinic) {
        ContentValues values = new ContentValues();
        values.put(DBContract.CLINIC.NAME, clinic.Name);
        values.put(DBContract.CLINIC.DESCRIPTION, clinic.ClinicDescription);
        values.put(DBContract.CLINIC.IS_AVAILABLE_INET_RECEPTION, clinic.IsAvailableInetReception ? 1 : 0);
        // The Base64 text is stored, not the Bitmap. readClinicRows decodes it again on every
        // read.
        values.put(DBContract.CLINIC.LOGO, clinic.LogoString);
        values.put(DBContract.CLINIC.CARD, clinic.CardSring);
        return values;
    }

    private static ContentValues clinicValues(MedOrganizationData clinic) {
        ContentValues values = new ContentValues();
        values.put(DBContract.CLINIC.NAME, clinic.getName());
        values.put(DBContract.CLINIC.ALLOW_ACCESS, clinic.getAllowAccess() ? 1 : 0);
        values.put(DBContract.CLINIC.LEGAL_NAME, clinic.getLegalName());
        values.put(DBContract.CLINIC.LEGAL_ADDRESS, clinic.getLegalAddress());
        values.put(DBContract.CLINIC.PHONES, clinic.getPhones());
        values.put(DBContract.CLINIC.PAYMENT_RULES_LINK, clinic.getPaymentRulesLink());
        values.put(DBContract.CLINIC.PAYMENT_RETURN_RULES_LINK, clinic.getPaymentReturnRulesLink());
        values.put(DBContract.CLINIC.PERSON_POLICY_LINK, clinic.getPersonPolicyLink());
        values.put(DBContract.CLINIC.PRIVACY_POLICY_LINK, clinic.getPrivacyPolicyLink());
        values.put(DBContract.CLINIC.PERSON_AGREEMENT_LINK, clinic.getPersonAgreementLink());
        values.put(DBContract.CLINIC.USER_DOMAIN, clinic.getUserDomain());
        values.put(DBContract.CLINIC.OGRN, clinic.getOgrn());
        values.put(DBContract.CLINIC.KPP, clinic.getKpp());
        values.put(DBContract.CLINIC.WEB_SITE_LINK, clinic.getWebSiteLink());
        values.put(DBContract.CLINIC.TELEGRAM, clinic.getTelegram());
        return values;
    }

    private static boolean updateClinicRow(SQLiteDatabase db, int clinicId, ContentValues values) {
        // True when a row with this id existed and was updated. False sends the caller to the
        // insert.
        return db.update(DBContract.CLINIC.TABLE_NAME, values, DBContract.CLINIC.CLINIC_ID + "=?",
                new String[] { String.valueOf(clinicId) }) > 0;
    }

    /**
     * Заменяет филиалы клиники; филиалы сохраняются в порядке списка.
     */
    private static void replaceBranches(SQLiteDatabase db, int clinicId, List<BranchDataModel> branches) {
        // Delete-then-insert makes the stored branches equal the given list. Both callers run
        // inside a transaction, so a failure restores the old branches.
        db.delete(DBContract.BRANCH.TABLE_NAME, DBContract.BRANCH.MEDORG_ID + "=?",
                new String[] { String.valueOf(clinicId) });
        // The delete above has already run, so a null list leaves the clinic with no branches.
        if (branches == null)
            return;
        for (BranchDataModel branch : branches) {
            if (branch == null)
                continue;
            ContentValues values = new ContentValues();
            values.put(DBContract.BRANCH.BRANCH_ID, branch.branchId);
            values.put(DBContract.BRANCH.MEDORG_ID, clinicId);
            values.put(DBContract.BRANCH.NAME, branch.name);
            values.put(DBContract.BRANCH.ADDRESS, branch.address);
            values.put(DBContract.BRANCH.PHONE, branch.phone);
            values.put(DBContract.BRANCH.EMAIL, branch.email);
            values.put(DBContract.BRANCH.TOWN, branch.town);
            values.put(DBContract.BRANCH.WORKING_PERIOD, branch.working_period);
            values.put(DBContract.BRANCH.DESCRIPTION, branch.description);
            values.put(DBContract.BRANCH.LATITUDE, branch.latitude);
            values.put(DBContract.BRANCH.LONGITUDE, branch.longitude);
            values.put(DBContract.BRANCH.YANDEX_MAP_URL, branch.yandexMapUrl);
            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint removes the
            // conflicting row and inserts this one, so a branch listed twice ends up stored once,
            // and the later entry's values win.
            db.insertWithOnConflict(DBContract.BRANCH.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private List<ClinicDataModel> readClinics(SQLiteDatabase db, String selection, String[] args) {
        List<ClinicDataModel> list = readClinicRows(db, selection, args);
        Set<Integer> authorized = authorizedClinicIds(db);
        for (ClinicDataModel clinic : list) {
            clinic.Branches = readBranches(db, DBContract.BRANCH.MEDORG_ID + "=?",
                    new String[] { String.valueOf(clinic.ClinicId) });
            // The authorized set is read once before the loop and reused for every clinic.
            clinic.IsAuthorized = authorized.contains(clinic.ClinicId);
        }
        return list;
    }

    private static List<ClinicDataModel> readClinicRows(SQLiteDatabase db, String selection, String[] args) {
        List<ClinicDataModel> list = new ArrayList<>();
        try (Cursor c = db.query(DBContract.CLINIC.TABLE_NAME, DBContract.CLINIC.allColumns, selection, args,
                null, null, DBContract.CLINIC.CLINIC_ID)) {
            while (c.moveToNext()) {
                ClinicDataModel clinic = new ClinicDataModel();
                clinic.ClinicId = getInt(c, DBContract.CLINIC.CLINIC_ID);
                clinic.Name = getString(c, DBContract.CLINIC.NAME);
                clinic.ClinicDescription = getString(c, DBContract.CLINIC.DESCRIPTION);
                clinic.IsAvailableInetReception = getBoolean(c, DBContract.CLINIC.IS_AVAILABLE_INET_RECEPTION);
                clinic.LogoString = getString(c, DBContract.CLINIC.LOGO);
                // Decoding runs on every read, and a missing or undecodable image gives null.
                clinic.Logo = decodeBitmap(clinic.LogoString);
                clinic.CardSring = getString(c, DBContract.CLINIC.CARD);
                clinic.Card = decodeBitmap(clinic.CardSring);
                // CardIsLoaded means that the card image actually decoded, not just that text was
                // stored.
                clinic.CardIsLoaded = clinic.Card != null;
                list.add(clinic);
            }
        }
        return list;
    }

    private static List<BranchDataModel> readBranches(SQLiteDatabase db, String selection, String[] args) {
        List<BranchDataModel> list = new ArrayList<>();
        try (Cursor c = db.query(DBContract.BRANCH.TABLE_NAME, DBContract.BRANCH.allColumns, selection, args,
                null, null, DBContract.BRANCH.MEDORG_ID + ", rowid")) {
            while (c.moveToNext()) {
                BranchDataModel branch = new BranchDataModel();
                branch.branchId = getInt(c, DBContract.BRANCH.BRANCH_ID);
                branch.medorgId = getInt(c, DBContract.BRANCH.MEDORG_ID);
                branch.name = getString(c, DBContract.BRANCH.NAME);
                branch.address = getString(c, DBContract.BRANCH.ADDRESS);
                branch.phone = getString(c, DBContract.BRANCH.PHONE);
                branch.email = getString(c, DBContract.BRANCH.EMAIL);
                branch.town = getString(c, DBContract.BRANCH.TOWN);
                branch.working_period = getString(c, DBContract.BRANCH.WORKING_PERIOD);
                branch.description = getString(c, DBContract.BRANCH.DESCRIPTION);
                // A NULL coordinate reads as 0.0 through getDouble, so an unset location cannot be
                // told apart from 0.
                branch.latitude = c.getDouble(c.getColumnIndexOrThrow(DBContract.BRANCH.LATITUDE));
                branch.longitude = c.getDouble(c.getColumnIndexOrThrow(DBContract.BRANCH.LONGITUDE));
                branch.yandexMapUrl = getString(c, DBContract.BRANCH.YANDEX_MAP_URL);
                list.add(branch);
            }
        }
        return list;
    }

    /**
     * Клиники, в которых у текущего пациента (или основного, если текущий не выбран) есть карта.
     */
    private static Set<Integer> authorizedClinicIds(SQLiteDatabase db) {
        Set<Integer> ids = new HashSet<>();
        // Same choice of patient as getCurrentUser. The current patient comes first, then the main
        // patient, and null means there are no patients.
        List<UserDataModel> current = readPatients(db, DBContract.PATIENT.IS_LAST_SELECTED + "=1", null);
        Integer patientId = current.isEmpty() ? findMainPatientId(db) : Integer.valueOf(current.get(0).PatientId);
        if (patientId == null)
            return ids;
        // Only cards with a non-empty barcode count, so a card row with barcode '' does not
        // authorize its clinic.
        for (Clinic_PatientDataModel model : readClinicPatients(db, DBContract.CLINIC_PATIENT.PATIENT_ID + "=?",
                new String[] { String.valueOf(patientId) }))
            if (!TextUtils.isEmpty(model.Barcode))
                ids.add(model.ClinicId);
        return ids;
    }

    /**
     * Картинка из Base64 (возможно, в виде data URI) или null.
     */
    private static Bitmap decodeBitmap(String base64) {
        if (TextUtils.isEmpty(base64))
            return null;
        try {
            // Everything up to the first comma is dropped. So "data:image/png;base64,AAAA" becomes
            // "AAAA", and plain Base64 with no comma passes through unchanged.
            String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below. BitmapFactory.decodeByteArray returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            SLogger.w(TAG, "Не удалось декодировать изображение: " + e.getMessage());
            return null;
        }
    }

    //endregion

    //region Регистрация в клиниках

    /**
     * Записывает сведения о регистрации пациента в клинике. Возвращает идентификатор строки.
     */
    public synchronized long AddAuthenticationInformation(String source, int patientId, int clinicId, String phone,
                                                          boolean isFinished, boolean isSuccess, String actionGUID,
                                                          String message) {
        ContentValues values = new ContentValues();
        // The timestamp is in device local time with no zone offset, see now().
        values.put(DBContract.AUTHENTICATION.DATETIME, now());
        values.put(DBContract.AUTHENTICATION.SOURCE, source);
        values.put(DBContract.AUTHENTICATION.PATIENT_ID, patientId);
        values.put(DBContract.AUTHENTICATION.CLINIC_ID, clinicId);
        values.put(DBContract.AUTHENTICATION.PHONE, phone);
        values.put(DBContract.AUTHENTICATION.IS_FINISHED, isFinished ? 1 : 0);
        values.put(DBContract.AUTHENTICATION.IS_SUCCESS, isSuccess ? 1 : 0);
        values.put(DBContract.AUTHENTICATION.ACTION_GUID, actionGUID);
        values.put(DBContract.AUTHENTICATION.MESSAGE, message);
        // insert, not insertOrThrow, so a failed write returns -1 instead of throwing.
        return getWritableDatabase().insert(DBContract.AUTHENTICATION.TABLE_NAME, null, values);
    }

    public synchronized List<AuthenticationDataModel> ReadAuthenticationInformationAt(int clinicId, int patientId) {
        // Rows come back in ID order, oldest attempt first.
        return readAuthentication(DBContract.AUTHENTICATION.CLINIC_ID + "=? AND " + DBContract.AUTHENTICATION.PATIENT_ID + "=?",
                new String[] { String.valueOf(clinicId), String.valueOf(patientId) });
    }

    public synchronized List<AuthenticationDataModel> ReadAllAuthenticationData() {
        return readAuthentication(null, null);
    }

    /**
     * Меняет признаки завершения и успеха регистрации по GUID события.
     */
    public synchronized void EditAuthenticationInformationAt(String actionGUID, boolean isFinished, boolean isSuccess) {
        ContentValues values = new ContentValues();
        values.put(DBContract.AUTHENTICATION.IS_FINISHED, isFinished ? 1 : 0);
        values.put(DBContract.AUTHENTICATION.IS_SUCCESS, isSuccess ? 1 : 0);
        // Every row carrying this GUID is updated. String.valueOf turns a null GUID into the text
        // "null".
        getWritableDatabase().update(DBContract.AUTHENTICATION.TABLE_NAME, values,
                DBContract.AUTHENTICATION.ACTION_GUID + "=?", new String[] { String.valueOf(actionGUID) });
    }

    public synchronized void DeleteAuthenticationInformation(int clinicId, int patientId) {
        // Removes every registration row for the pair. DeletePatientData deliberately does not
        // touch this table.
        getWritableDatabase().delete(DBContract.AUTHENTICATION.TABLE_NAME,
                DBContract.AUTHENTICATION.CLINIC_ID + "=? AND " + DBContract.AUTHENTICATION.PATIENT_ID + "=?",
                new String[] { String.valueOf(clinicId), String.valueOf(patientId) });
    }

    private List<AuthenticationDataModel> readAuthentication(String selection, String[] args) {
        List<AuthenticationDataModel> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(DBContract.AUTHENTICATION.TABLE_NAME,
                DBContract.AUTHENTICATION.allColumns, selection, args, null, null, DBContract.AUTHENTICATION.ID)) {
            while (c.moveToNext()) {
                AuthenticationDataModel model = new AuthenticationDataModel();
                model.id = getInt(c, DBContract.AUTHENTICATION.ID);
                model.datetime = getString(c, DBContract.AUTHENTICATION.DATETIME);
                model.clinicId = getInt(c, DBContract.AUTHENTICATION.CLINIC_ID);
                model.patientId = getInt(c, DBContract.AUTHENTICATION.PATIENT_ID);
                model.source = getString(c, DBContract.AUTHENTICATION.SOURCE);
                model.phone = getString(c, DBContract.AUTHENTICATION.PHONE);
                model.isFinished = getBoolean(c, DBContract.AUTHENTICATION.IS_FINISHED);
                model.isSuccess = getBoolean(c, DBContract.AUTHENTICATION.IS_SUCCESS);
                model.actionGUID = getString(c, DBContract.AUTHENTICATION.ACTION_GUID);
                model.message = getString(c, DBContract.AUTHENTICATION.MESSAGE);
                list.add(model);
            }
        }
        return list;
    }

    //endregion

    //region Уведомления

    /**
     * Добавляет уведомление. Возвращает идентификатор строки или -1 при ошибке.
     */
    public synchronized long AddNotification(NotificationApp notification) {
        ContentValues values = new ContentValues();
        values.put(DBContract.NOTIFICATION.CLINIC_ID, notification.clinicId);
        values.put(DBContract.NOTIFICATION.TITLE, notification.title);
        values.put(DBContract.NOTIFICATION.CONTENT, notification.content);
        values.put(DBContract.NOTIFICATION.DATE_START, notification.dateStart);
        values.put(DBContract.NOTIFICATION.DATE_END, notification.dateEnd);
        values.put(DBContract.NOTIFICATION.IS_SHOWN, notification.isShown ? 1 : 0);
        values.put(DBContract.NOTIFICATION.IS_NEED_PUSH, notification.isNeedPush ? 1 : 0);
        // Stored by enum name. notificationType maps the name back and falls back to the default
        // for names it does not know.
        values.put(DBContract.NOTIFICATION.TYPE, notification.type == null ? null : notification.type.name());
        values.put(DBContract.NOTIFICATION.REMOTE_MESSAGE_ID, notification.remoteMessageId);
        values.put(DBContract.NOTIFICATION.MEMORANDUM_VALUE, notification.memorandumValue);
        values.put(DBContract.NOTIFICATION.IS_IMAGE_EXIST, notification.isImageExist ? 1 : 0);
        values.put(DBContract.NOTIFICATION.IMAGE, notification.image);
        values.put(DBContract.NOTIFICATION.USER_BARCODE, notification.userBarcode);
        values.put(DBContract.NOTIFICATION.OBJECT_TYPE, notification.objectType);
        values.put(DBContract.NOTIFICATION.OBJECT_ID, notification.objectId);
        values.put(DBContract.NOTIFICATION.ALLOW_RECORD, notification.allowRecord ? 1 : 0);
        values.put(DBContract.NOTIFICATION.RECORD_OBJECT_TYPE, notification.recordObjectType);
        values.put(DBContract.NOTIFICATION.RECORD_OBJECT_ID, notification.recordObjectID);
        // Returns the new row id, or -1 if the insert fails, because insert is used rather than
        // insertOrThrow.
        return getWritableDatabase().insert(DBContract.NOTIFICATION.TABLE_NAME, null, values);
    }

    /**
     * Уведомление или null.
     */
    public synchronized NotificationApp ReadNotification(int notificationId) {
        // Single-row lookup through the same reader, so ordering does not matter here.
        List<NotificationApp> list = readNotifications(DBContract.NOTIFICATION.ID + "=?",
                new String[] { String.valueOf(notificationId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Все уведомления, новые первыми.
     */
    public synchronized List<NotificationApp> ReadAllNotifications() {
        // readNotifications orders by ID DESC, which puts the most recently inserted notification
        // first.
        return readNotifications(null, null);
    }

    public synchronized List<NotificationApp> ReadNotificationsAtRemoteMessageId(int remoteMessageId) {
        return readNotifications(DBContract.NOTIFICATION.REMOTE_MESSAGE_ID + "=?",
                new String[] { String.valueOf(remoteMessageId) });
    }

    /**
     * Те идентификаторы сообщений сервера из списка, для которых уведомлений в БД ещё нет.
     */
    public synchronized List<Integer> NotAddedRemoteMessageIDs(List<Integer> remoteMessageIds) {
        List<Integer> result = new ArrayList<>();
        // A null or empty input returns an empty list without opening the database.
        if (remoteMessageIds == null || remoteMessageIds.isEmpty())
            return result;
        // Collects every id from the input that is already stored, across all chunks.
        Set<Integer> existing = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        // Не больше 500 параметров в одном запросе
        for (int from = 0; from < remoteMessageIds.size(); from += 500) {
            // Splits the input into chunks of 500. For example, 1200 ids become chunks 0–499,
            // 500–999 and 1000–1199, which means three queries.
            List<Integer> part = remoteMessageIds.subList(from, Math.min(from + 500, remoteMessageIds.size()));
            String[] args = new String[part.size()];
            for (int i = 0; i < args.length; i++)
                args[i] = String.valueOf(part.get(i));
            // Builds one placeholder per argument, for example "?,?,?" for three ids.
            String placeholders = TextUtils.join(",", Collections.nCopies(args.length, "?"));
            // The distinct flag (true) returns each stored remote id once, even when several
            // notifications share it.
            try (Cursor c = db.query(true, DBContract.NOTIFICATION.TABLE_NAME,
                    new String[] { DBContract.NOTIFICATION.REMOTE_MESSAGE_ID },
                    DBContract.NOTIFICATION.REMOTE_MESSAGE_ID + " IN (" + placeholders + ")", args,
                    null, null, null, null)) {
                while (c.moveToNext())
                    existing.add(c.getInt(0));
            }
        }
        // Keeps input order, skips null entries and drops repeats. Example: input [5, 7, 5, 9]
        // with 7 already stored gives [5, 9].
        for (Integer id : remoteMessageIds)
            if (id != null && !existing.contains(id) && !result.contains(id))
                result.add(id);
        return result;
    }

    public synchronized void DeleteNotification(int notificationId) {
        getWritableDatabase().delete(DBContract.NOTIFICATION.TABLE_NAME, DBContract.NOTIFICATION.ID + "=?",
                new String[] { String.valueOf(notificationId) });
    }

    /**
     * Записывает картинку уведомления (Base64) и отмечает, что она есть.
     */
    public synchronized void EditNotificationImage(int notificationId, String image) {
        ContentValues values = new ContentValues();
        values.put(DBContract.NOTIFICATION.IMAGE, image);
        // A null or empty image also clears IS_IMAGE_EXIST, so the flag always matches the stored
        // value.
        values.put(DBContract.NOTIFICATION.IS_IMAGE_EXIST, TextUtils.isEmpty(image) ? 0 : 1);
        updateNotification(notificationId, values);
    }

    public synchronized void EditNotificationIsNeadPush(int notificationId, boolean isNeedPush) {
        ContentValues values = new ContentValues();
        values.put(DBContract.NOTIFICATION.IS_NEED_PUSH, isNeedPush ? 1 : 0);
        updateNotification(notificationId, values);
    }

    public synchronized void EditNotificationIsShown(int notificationId, boolean isShown) {
        ContentValues values = new ContentValues();
        values.put(DBContract.NOTIFICATION.IS_SHOWN, isShown ? 1 : 0);
        updateNotification(notificationId, values);
    }

    private void updateNotification(int notificationId, ContentValues values) {
        // An unknown id updates zero rows, and nothing is reported.
        getWritableDatabase().update(DBContract.NOTIFICATION.TABLE_NAME, values, DBContract.NOTIFICATION.ID + "=?",
                new String[] { String.valueOf(notificationId) });
    }

    private List<NotificationApp> readNotifications(String selection, String[] args) {
        List<NotificationApp> list = new ArrayList<>();
        // Newest first, by ID DESC.
        try (Cursor c = getReadableDatabase().query(DBContract.NOTIFICATION.TABLE_NAME,
                DBContract.NOTIFICATION.allColumns, selection, args, null, null, DBContract.NOTIFICATION.ID + " DESC")) {
            while (c.moveToNext()) {
                // The constructor takes the clinic id before the notification id. Image fields are
                // set after construction because the constructor does not take them.
                NotificationApp n = new NotificationApp(
                        getInt(c, DBContract.NOTIFICATION.CLINIC_ID),
                        getInt(c, DBContract.NOTIFICATION.ID),
                        getString(c, DBContract.NOTIFICATION.TITLE),
                        getString(c, DBContract.NOTIFICATION.CONTENT),
                        getString(c, DBContract.NOTIFICATION.DATE_START),
                        getString(c, DBContract.NOTIFICATION.DATE_END),
                        getBoolean(c, DBContract.NOTIFICATION.IS_SHOWN),
                        getBoolean(c, DBContract.NOTIFICATION.IS_NEED_PUSH),
                        notificationType(getString(c, DBContract.NOTIFICATION.TYPE)),
                        getString(c, DBContract.NOTIFICATION.MEMORANDUM_VALUE),
                        getInt(c, DBContract.NOTIFICATION.REMOTE_MESSAGE_ID),
                        getInt(c, DBContract.NOTIFICATION.OBJECT_TYPE),
                        getString(c, DBContract.NOTIFICATION.OBJECT_ID),
                        getBoolean(c, DBContract.NOTIFICATION.ALLOW_RECORD),
                        getInt(c, DBContract.NOTIFICATION.RECORD_OBJECT_TYPE),
                        getInt(c, DBContract.NOTIFICATION.RECORD_OBJECT_ID));
                n.isImageExist = getBoolean(c, DBContract.NOTIFICATION.IS_IMAGE_EXIST);
                n.image = getString(c, DBContract.NOTIFICATION.IMAGE);
                n.userBarcode = getString(c, DBContract.NOTIFICATION.USER_BARCODE);
                list.add(n);
            }
        }
        return list;
    }

    /**
     * Matches the stored name exactly against each constant, unlike Enum.valueOf, so an unknown
     * name does not throw.
     */
    private static NotificationType notificationType(String name) {
        if (name != null)
            for (NotificationType type : NotificationType.values())
                if (type.name().equals(name))
                    return type;
        // NULL or unknown type names read as NotificationType.Notification.
        return NotificationType.Notification;
    }

    //endregion

    //region Работники, врачи, услуги

    /**
     * Все работники с их врачами (специальностями) и филиалами.
     */
    public synchronized List<WorkerDataModel> getWorker() {
        // Returns every worker, with doctors and branch ids loaded by one extra query each per
        // worker.
        return readWorkers(getReadableDatabase(), null, null);
    }

    /**
     * Работник или null.
     */
    public synchronized WorkerDataModel getWorker(int workerId) {
        // findWorker filters by WORKER_ID, so this takes the first match, or null if there is
        // none.
        List<WorkerDataModel> list = findWorker(workerId);
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized List<WorkerDataModel> findWorker(int workerId) {
        return readWorkers(getReadableDatabase(), DBContract.WORKER.WORKER_ID + "=?",
                new String[] { String.valueOf(workerId) });
    }

    /**
     * Идентификаторы (workerId) всех сохранённых работников.
     */
    public synchronized Set<Integer> getWorkerHashSet() {
        Set<Integer> ids = new HashSet<>();
        // Reads only the id column, without child lists, for fast membership checks. The set has
        // no order.
        try (Cursor c = getReadableDatabase().query(DBContract.WORKER.TABLE_NAME,
                new String[] { DBContract.WORKER.WORKER_ID }, null, null, null, null, null)) {
            while (c.moveToNext())
                ids.add(c.getInt(0));
        }
        return ids;
    }

    /**
     * Работники, принимающие в филиале.
     */
    public synchronized List<WorkerDataModel> getWorkerBranchForBranch(int branchId) {
        // The subquery selects workers linked to the branch through WORKER_BRANCH. Workers without
        // a link are not returned.
        return readWorkers(getReadableDatabase(), DBContract.WORKER.WORKER_ID + " IN (SELECT " +
                DBContract.WORKER_BRANCH.WORKER_ID + " FROM " + DBContract.WORKER_BRANCH.TABLE_NAME + " WHERE " +
                DBContract.WORKER_BRANCH.BRANCH_ID + "=?)", new String[] { String.valueOf(branchId) });
    }

    /**
     * Добавляет работника; если он уже есть, изменяет. Врачи работника, которых ещё нет в БД,
     * добавляются (без услуг), чтобы у связей работник-врач были названия. Связи с врачами и
     * филиалами задаются отдельно: addWorkerDoctor, addWorkerBranch.
     */
    public synchronized void addWorker(WorkerDataModel worker) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // INSERT OR REPLACE replaces a conflicting worker row completely, so every stored
            // column comes from workerValues, and a null field clears the old value.
            db.insertWithOnConflict(DBContract.WORKER.TABLE_NAME, null, workerValues(worker), SQLiteDatabase.CONFLICT_REPLACE);
            // CONFLICT_IGNORE inside addMissingDoctors means doctors already stored keep their
            // name, flag and services. Only unknown doctor ids are added.
            addMissingDoctors(db, worker.doctors);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Изменяет данные работника (по workerId).
     */
    public synchronized void editWorker(WorkerDataModel worker) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = workerValues(worker);
            // WORKER_ID is the WHERE key, so it is not rewritten. An unknown workerId updates
            // nothing and, unlike addWorker, does not create the worker.
            values.remove(DBContract.WORKER.WORKER_ID);
            db.update(DBContract.WORKER.TABLE_NAME, values, DBContract.WORKER.WORKER_ID + "=?",
                    new String[] { String.valueOf(worker.workerId) });
            // Runs even when the worker update matched no row, so listed doctors can still be
            // added.
            addMissingDoctors(db, worker.doctors);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Удаляет работника и его связи с врачами. Связи с филиалами удаляет removeWorkerBranch.
     */
    public synchronized void removeWorker(int workerId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { String.valueOf(workerId) };
        // Links are deleted before the worker row. The two deletes run without a transaction, so a
        // failure between them leaves the worker without doctor links.
        db.delete(DBContract.WORKER_DOCTOR.TABLE_NAME, DBContract.WORKER_DOCTOR.WORKER_ID + "=?", args);
        db.delete(DBContract.WORKER.TABLE_NAME, DBContract.WORKER.WORKER_ID + "=?", args);
    }

    public synchronized void addWorkerBranch(int workerId, int branchId) {
        ContentValues values = new ContentValues();
        values.put(DBContract.WORKER_BRANCH.WORKER_ID, workerId);
        values.put(DBContract.WORKER_BRANCH.BRANCH_ID, branchId);
        // With CONFLICT_IGNORE, an insert that breaks a constraint is skipped silently instead of
        // throwing.
        getWritableDatabase().insertWithOnConflict(DBContract.WORKER_BRANCH.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void removeWorkerBranch(int workerId, int branchId) {
        // Removes the one (worker, branch) link. The overload below removes all of the worker's
        // links.
        getWritableDatabase().delete(DBContract.WORKER_BRANCH.TABLE_NAME,
                DBContract.WORKER_BRANCH.WORKER_ID + "=? AND " + DBContract.WORKER_BRANCH.BRANCH_ID + "=?",
                new String[] { String.valueOf(workerId), String.valueOf(branchId) });
    }

    /**
     * Удаляет все связи работника с филиалами.
     */
    public synchronized void removeWorkerBranch(int workerId) {
        getWritableDatabase().delete(DBContract.WORKER_BRANCH.TABLE_NAME, DBContract.WORKER_BRANCH.WORKER_ID + "=?",
                new String[] { String.valueOf(workerId) });
    }

    /**
     * Все врачи, связанные с работником, в том числе ещё не записанные в БД (у них только id).
     */
    public synchronized List<DoctorModel> getWorkerDoctor(int workerId) {
        List<DoctorModel> list = new ArrayList<>();
        // LEFT JOIN keeps links whose doctor row is missing. For those rows the name is null and
        // recordWithoutTime is false, through the isNull check.
        String sql = "SELECT wd." + DBContract.WORKER_DOCTOR.DOCTOR_ID + ", d." + DBContract.DOCTOR.NAME +
                ", d." + DBContract.DOCTOR.RECORD_WITHOUT_TIME +
                " FROM " + DBContract.WORKER_DOCTOR.TABLE_NAME + " wd LEFT JOIN " + DBContract.DOCTOR.TABLE_NAME +
                " d ON d." + DBContract.DOCTOR.DOCTOR_ID + "=wd." + DBContract.WORKER_DOCTOR.DOCTOR_ID +
                " WHERE wd." + DBContract.WORKER_DOCTOR.WORKER_ID + "=? ORDER BY wd.rowid";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(workerId) })) {
            // Rows come in link order (wd.rowid), the same order readWorkerDoctors uses.
            while (c.moveToNext())
                list.add(new DoctorModel(c.getInt(0), c.getString(1), !c.isNull(2) && c.getInt(2) != 0));
        }
        return list;
    }

    public synchronized void addWorkerDoctor(int workerId, int doctorId) {
        ContentValues values = new ContentValues();
        values.put(DBContract.WORKER_DOCTOR.WORKER_ID, workerId);
        values.put(DBContract.WORKER_DOCTOR.DOCTOR_ID, doctorId);
        // Same CONFLICT_IGNORE behaviour as addWorkerBranch.
        getWritableDatabase().insertWithOnConflict(DBContract.WORKER_DOCTOR.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void removeWorkerDoctor(int workerId, int doctorId) {
        // Deletes the link only. The doctor row and its services stay.
        getWritableDatabase().delete(DBContract.WORKER_DOCTOR.TABLE_NAME,
                DBContract.WORKER_DOCTOR.WORKER_ID + "=? AND " + DBContract.WORKER_DOCTOR.DOCTOR_ID + "=?",
                new String[] { String.valueOf(workerId), String.valueOf(doctorId) });
    }

    /**
     * Добавляет врача (специальность) или изменяет уже записанного. Если список услуг задан, услуги
     * врача заменяются им.
     */
    public synchronized void addDoctor(DoctorModel doctor) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DBContract.DOCTOR.DOCTOR_ID, doctor.id);
            values.put(DBContract.DOCTOR.NAME, doctor.name);
            values.put(DBContract.DOCTOR.RECORD_WITHOUT_TIME, doctor.recordWithoutTime ? 1 : 0);
            // Replaces the whole doctor row, unlike addMissingDoctors, so name and
            // recordWithoutTime always take the values passed here.
            db.insertWithOnConflict(DBContract.DOCTOR.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // A null service list keeps the stored services, and an empty list deletes them all.
            if (doctor.service != null) {
                db.delete(DBContract.SERVICE.TABLE_NAME, DBContract.SERVICE.DOCTOR_ID + "=?",
                        new String[] { String.valueOf(doctor.id) });
                for (ServiceModel service : doctor.service) {
                    if (service == null)
                        continue;
                    // Rows are written with doctor.id, not with the service model's own doct_id,
                    // so the service is always filed under this doctor.
                    db.insertWithOnConflict(DBContract.SERVICE.TABLE_NAME, null, serviceValues(service, doctor.id),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Удаляет врача и его услуги. Связи работников с врачом остаются.
     */
    public synchronized void removeDoctor(int doctorId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { String.valueOf(doctorId) };
        // Services are deleted first and then the doctor, without a transaction. WORKER_DOCTOR
        // links still point at the id, and getWorkerDoctor reports them with a null name.
        db.delete(DBContract.SERVICE.TABLE_NAME, DBContract.SERVICE.DOCTOR_ID + "=?", args);
        db.delete(DBContract.DOCTOR.TABLE_NAME, DBContract.DOCTOR.DOCTOR_ID + "=?", args);
    }

    /**
     * Врач с услугами или null.
     */
    public synchronized DoctorModel getDoctor(int doctorId) {
        // Comes back with services, because readDoctors loads them per doctor.
        List<DoctorModel> list = readDoctors(getReadableDatabase(), DBContract.DOCTOR.DOCTOR_ID + "=?",
                new String[] { String.valueOf(doctorId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Все врачи (специальности) с услугами, по названию.
     */
    public synchronized List<DoctorModel> getDoctors() {
        // Ordered by name, per readDoctors.
        return readDoctors(getReadableDatabase(), null, null);
    }

    /**
     * Услуга или null. Если услугу оказывают несколько врачей, возвращается запись первого
     * сохранённого.
     */
    public synchronized ServiceModel getService(int serviceId) {
        // readServices orders by rowid, so when several doctors offer the service, the first
        // stored row wins.
        List<ServiceModel> list = readServices(getReadableDatabase(), DBContract.SERVICE.SERVICE_ID + "=?",
                new String[] { String.valueOf(serviceId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Работники, у которых каждое слово запроса есть в ФИО или в названии одного из их врачей
     * (специальностей). Регистр и различие "е"/"ё" не учитываются. Пустой запрос ничего не находит.
     */
    public synchronized List<WorkerDataModel> searchWorkers(String text) {
        List<WorkerDataModel> result = new ArrayList<>();
        // A null or blank query gives no words, and the method returns an empty list before
        // reading the database.
        List<String> words = searchWords(text);
        if (words.isEmpty())
            return result;
        // Filtering is done in Java, so every worker is loaded with its doctors and branches on
        // each search.
        for (WorkerDataModel worker : readWorkers(getReadableDatabase(), null, null)) {
            StringBuilder haystack = new StringBuilder();
            // Surname, name, patronymic and doctor names are joined with spaces into one text.
            // Example: worker "Алёна" with doctor "Терапевт" and the query "алена тер" matches,
            // because both words occur after normalization.
            for (String part : new String[] { worker.surname, worker.name, worker.patronimic })
                if (part != null)
                    haystack.append(part).append(' ');
            // Only doctors stored in DOCTOR appear here, because readWorkerDoctors uses an inner
            // join.
            if (worker.doctors != null)
                for (DoctorModel doctor : worker.doctors)
                    if (doctor.name != null)
                        haystack.append(doctor.name).append(' ');
            // Every word has to be present, but in any order and anywhere, even across field
            // boundaries, since the fields are joined.
            if (matches(haystack.toString(), words))
                result.add(worker);
        }
        return result;
    }

    /**
     * Врачи (специальности), в названии которых есть каждое слово запроса.
     */
    public synchronized List<DoctorModel> searchDoctors(String text) {
        List<DoctorModel> result = new ArrayList<>();
        List<String> words = searchWords(text);
        if (words.isEmpty())
            return result;
        // A doctor with a null name never matches, because matches returns false for null.
        for (DoctorModel doctor : readDoctors(getReadableDatabase(), null, null))
            if (matches(doctor.name, words))
                result.add(doctor);
        return result;
    }

    /**
     * Услуги, в названии которых есть каждое слово запроса, каждая один раз (с первым
     * сохранённым врачом, который её оказывает), по названию.
     */
    public synchronized List<ServiceSearchModel> searchServices(String text) {
        List<ServiceSearchModel> result = new ArrayList<>();
        List<String> words = searchWords(text);
        if (words.isEmpty())
            return result;
        // Tracks service ids already added, so a service offered by several doctors appears only
        // once.
        Set<Integer> found = new HashSet<>();
        for (ServiceModel service : readServices(getReadableDatabase(), null, null)) {
            // readServices returns rows in rowid order, so the first stored doctor for a given
            // service id is the one kept.
            if (found.contains(service.id) || !matches(service.name, words))
                continue;
            found.add(service.id);
            result.add(new ServiceSearchModel(service.name, service.id, service.doct_id));
        }
        // Sorted case-insensitively by name. Names here are never null, because matches rejected
        // null names.
        Collections.sort(result, (a, b) -> a.getServiceName().compareToIgnoreCase(b.getServiceName()));
        return result;
    }

    private static List<String> searchWords(String text) {
        List<String> words = new ArrayList<>();
        if (text == null)
            return words;
        // Splits the normalized text on runs of whitespace. Leading whitespace gives an empty
        // first token, which is dropped. For example, "  Кардиолог " becomes ["кардиолог"], and "
        // " gives an empty list.
        for (String word : normalize(text).split("\\s+"))
            if (!word.isEmpty())
                words.add(word);
        return words;
    }

    private static boolean matches(String value, List<String> words) {
        // A null value cannot contain a word, so it never matches.
        if (value == null)
            return false;
        // The value gets the same normalization as the words, so the comparison ignores case and
        // treats ё and е as equal.
        String normalized = normalize(value);
        for (String word : words)
            if (!normalized.contains(word))
                return false;
        return true;
    }

    private static String normalize(String value) {
        // Lower-cases with the Russian locale and then maps 'ё' to 'е'. Uppercase Ё is lower-cased
        // first, so "Ёлкин" and "елкин" normalize alike.
        return value.toLowerCase(new Locale("ru")).replace('ё', 'е');
    }

    private static ContentValues workerValues(WorkerDataModel worker) {
        ContentValues values = new ContentValues();
        values.put(DBContract.WORKER.WORKER_ID, worker.workerId);
        values.put(DBContract.WORKER.ID, worker.id);
        values.put(DBContract.WORKER.MEDORG_ID, worker.medorgId);
        values.put(DBContract.WORKER.SURNAME, worker.surname);
        values.put(DBContract.WORKER.NAME, worker.name);
        values.put(DBContract.WORKER.PATRONIMIC, worker.patronimic);
        values.put(DBContract.WORKER.PHOTO, worker.photo);
        values.put(DBContract.WORKER.DESCRIPTION, worker.description);
        values.put(DBContract.WORKER.SPECIALIZATION, worker.specialization);
        values.put(DBContract.WORKER.QUALIFICATION, worker.qualification);
        values.put(DBContract.WORKER.WORK_WITH_ADULT, worker.workWithAdult ? 1 : 0);
        values.put(DBContract.WORKER.WORK_WITH_PEDIATRICIAN, worker.workWithPediatrician ? 1 : 0);
        values.put(DBContract.WORKER.WORK_WITH_PEDIATRICIAN_FROM, worker.workWithPediatricianFrom);
        values.put(DBContract.WORKER.WORK_WITH_PEDIATRICIAN_TO, worker.workWithPediatricianTo);
        values.put(DBContract.WORKER.WORK_WITH, worker.workWith);
        values.put(DBContract.WORKER.RECORD_PREPAID_ONLY, worker.recordPrepaidOnly ? 1 : 0);
        // getFreeDay and the setFreeDay call in readWorkers store and restore this field as text.
        values.put(DBContract.WORKER.FREE_DAY, worker.getFreeDay());
        values.put(DBContract.WORKER.SERVICES, worker.services);
        values.put(DBContract.WORKER.DENY_RECORD_CANCEL, worker.denyRecordCancel ? 1 : 0);
        return values;
    }

    private static void addMissingDoctors(SQLiteDatabase db, List<DoctorModel> doctors) {
        if (doctors == null)
            return;
        for (DoctorModel doctor : doctors) {
            if (doctor == null)
                continue;
            ContentValues values = new ContentValues();
            values.put(DBContract.DOCTOR.DOCTOR_ID, doctor.id);
            values.put(DBContract.DOCTOR.NAME, doctor.name);
            values.put(DBContract.DOCTOR.RECORD_WITHOUT_TIME, doctor.recordWithoutTime ? 1 : 0);
            // CONFLICT_IGNORE keeps an existing doctor as it is. Only ids not yet stored get a
            // row, and that row has no services.
            db.insertWithOnConflict(DBContract.DOCTOR.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Работники по условию, с врачами (только записанными в БД, в порядке связей) и филиалами.
     */
    private static List<WorkerDataModel> readWorkers(SQLiteDatabase db, String selection, String[] args) {
        List<WorkerDataModel> list = new ArrayList<>();
        // Sorted by surname, then name, then patronymic.
        try (Cursor c = db.query(DBContract.WORKER.TABLE_NAME, DBContract.WORKER.allColumns, selection, args,
                null, null, DBContract.WORKER.SURNAME + ", " + DBContract.WORKER.NAME + ", " + DBContract.WORKER.PATRONIMIC)) {
            while (c.moveToNext()) {
                WorkerDataModel worker = new WorkerDataModel();
                worker.workerId = getInt(c, DBContract.WORKER.WORKER_ID);
                worker.id = getInt(c, DBContract.WORKER.ID);
                worker.medorgId = getInt(c, DBContract.WORKER.MEDORG_ID);
                worker.surname = getString(c, DBContract.WORKER.SURNAME);
                worker.name = getString(c, DBContract.WORKER.NAME);
                worker.patronimic = getString(c, DBContract.WORKER.PATRONIMIC);
                worker.photo = getString(c, DBContract.WORKER.PHOTO);
                worker.description = getString(c, DBContract.WORKER.DESCRIPTION);
                worker.specialization = getString(c, DBContract.WORKER.SPECIALIZATION);
                worker.qualification = getString(c, DBContract.WORKER.QUALIFICATION);
                worker.workWithAdult = getBoolean(c, DBContract.WORKER.WORK_WITH_ADULT);
                worker.workWithPediatrician = getBoolean(c, DBContract.WORKER.WORK_WITH_PEDIATRICIAN);
                worker.workWithPediatricianFrom = getString(c, DBContract.WORKER.WORK_WITH_PEDIATRICIAN_FROM);
                worker.workWithPediatricianTo = getString(c, DBContract.WORKER.WORK_WITH_PEDIATRICIAN_TO);
                worker.workWith = getString(c, DBContract.WORKER.WORK_WITH);
                worker.recordPrepaidOnly = getBoolean(c, DBContract.WORKER.RECORD_PREPAID_ONLY);
                worker.setFreeDay(getString(c, DBContract.WORKER.FREE_DAY));
                worker.services = getString(c, DBContract.WORKER.SERVICES);
                worker.denyRecordCancel = getBoolean(c, DBContract.WORKER.DENY_RECORD_CANCEL);
                list.add(worker);
            }
        }
        // Doctors and branch ids are loaded after the worker cursor closes, with two queries per
        // worker.
        for (WorkerDataModel worker : list) {
            worker.doctors = readWorkerDoctors(db, worker.workerId);
            worker.branchIDs = readWorkerBranches(db, worker.workerId);
        }
        return list;
    }

    private static List<DoctorModel> readWorkerDoctors(SQLiteDatabase db, int workerId) {
        List<DoctorModel> list = new ArrayList<>();
        // An inner JOIN, unlike getWorkerDoctor, so links to doctors that are not stored are left
        // out of worker.doctors.
        String sql = "SELECT d." + DBContract.DOCTOR.DOCTOR_ID + ", d." + DBContract.DOCTOR.NAME + ", d." +
                DBContract.DOCTOR.RECORD_WITHOUT_TIME +
                " FROM " + DBContract.WORKER_DOCTOR.TABLE_NAME + " wd JOIN " + DBContract.DOCTOR.TABLE_NAME +
                " d ON d." + DBContract.DOCTOR.DOCTOR_ID + "=wd." + DBContract.WORKER_DOCTOR.DOCTOR_ID +
                " WHERE wd." + DBContract.WORKER_DOCTOR.WORKER_ID + "=? ORDER BY wd.rowid";
        try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(workerId) })) {
            // getInt on a NULL flag returns 0, which reads as false.
            while (c.moveToNext())
                list.add(new DoctorModel(c.getInt(0), c.getString(1), c.getInt(2) != 0));
        }
        return list;
    }

    private static List<Integer> readWorkerBranches(SQLiteDatabase db, int workerId) {
        List<Integer> list = new ArrayList<>();
        // Branch ids in the order the links were inserted.
        try (Cursor c = db.query(DBContract.WORKER_BRANCH.TABLE_NAME, new String[] { DBContract.WORKER_BRANCH.BRANCH_ID },
                DBContract.WORKER_BRANCH.WORKER_ID + "=?", new String[] { String.valueOf(workerId) },
                null, null, "rowid")) {
            while (c.moveToNext())
                list.add(c.getInt(0));
        }
        return list;
    }

    private static List<DoctorModel> readDoctors(SQLiteDatabase db, String selection, String[] args) {
        List<DoctorModel> list = new ArrayList<>();
        // Ordered by doctor name, and then each doctor gets its services by rowid.
        try (Cursor c = db.query(DBContract.DOCTOR.TABLE_NAME, DBContract.DOCTOR.allColumns, selection, args,
                null, null, DBContract.DOCTOR.NAME)) {
            while (c.moveToNext())
                list.add(new DoctorModel(getInt(c, DBContract.DOCTOR.DOCTOR_ID), getString(c, DBContract.DOCTOR.NAME),
                        getBoolean(c, DBContract.DOCTOR.RECORD_WITHOUT_TIME)));
        }
        for (DoctorModel doctor : list)
            doctor.service = readServices(db, DBContract.SERVICE.DOCTOR_ID + "=?",
                    new String[] { String.valueOf(doctor.id) });
        return list;
    }

    private static ContentValues serviceValues(ServiceModel service, int doctorId) {
        ContentValues values = new ContentValues();
        // The service id and the doctor id together form the stored row. The caller passes the
        // doctor id explicitly.
        values.put(DBContract.SERVICE.SERVICE_ID, service.id);
        values.put(DBContract.SERVICE.DOCTOR_ID, doctorId);
        values.put(DBContract.SERVICE.SERV_GRP_ID, service.serv_grp_id);
        values.put(DBContract.SERVICE.NAME, service.name);
        values.put(DBContract.SERVICE.CODE, service.code);
        values.put(DBContract.SERVICE.DESCRIPTION, service.description);
        values.put(DBContract.SERVICE.DURATION, service.duration);
        values.put(DBContract.SERVICE.DEADLINE, service.deadline);
        values.put(DBContract.SERVICE.PRICE, service.price);
        values.put(DBContract.SERVICE.NDS, service.nds);
        values.put(DBContract.SERVICE.SERV_TYPE_ID, service.serv_type_id);
        values.put(DBContract.SERVICE.DAY_TO_PREPARE, service.day_to_prepare);
        values.put(DBContract.SERVICE.MESSAGE_TO_PREPARE, service.message_to_prepare);
        return values;
    }

    private static List<ServiceModel> readServices(SQLiteDatabase db, String selection, String[] args) {
        List<ServiceModel> list = new ArrayList<>();
        // rowid order is insertion order, which getService and searchServices rely on to pick the
        // first stored doctor.
        try (Cursor c = db.query(DBContract.SERVICE.TABLE_NAME, DBContract.SERVICE.allColumns, selection, args,
                null, null, "rowid")) {
            while (c.moveToNext()) {
                ServiceModel service = new ServiceModel();
                service.id = getInt(c, DBContract.SERVICE.SERVICE_ID);
                service.doct_id = getInt(c, DBContract.SERVICE.DOCTOR_ID);
                service.serv_grp_id = getInt(c, DBContract.SERVICE.SERV_GRP_ID);
                service.name = getString(c, DBContract.SERVICE.NAME);
                service.code = getString(c, DBContract.SERVICE.CODE);
                service.description = getString(c, DBContract.SERVICE.DESCRIPTION);
                service.duration = getInt(c, DBContract.SERVICE.DURATION);
                service.deadline = getString(c, DBContract.SERVICE.DEADLINE);
                // Price is read as a double. Like the other numeric columns, a NULL reads as 0.
                service.price = c.getDouble(c.getColumnIndexOrThrow(DBContract.SERVICE.PRICE));
                service.nds = getInt(c, DBContract.SERVICE.NDS);
                service.serv_type_id = getInt(c, DBContract.SERVICE.SERV_TYPE_ID);
                service.day_to_prepare = getInt(c, DBContract.SERVICE.DAY_TO_PREPARE);
                service.message_to_prepare = getString(c, DBContract.SERVICE.MESSAGE_TO_PREPARE);
                list.add(service);
            }
        }
        return list;
    }

    //endregion

    //region События (actions)

    /**
     * Ожидающие ответа события: пары (номер карты пациента, GUID события). События пациентов без
     * номера карты не возвращаются: проверить их на сервере нельзя.
     */
    public synchronized List<Pair<String, String>> getActiveActions() {
        List<Pair<String, String>> list = new ArrayList<>();
        // The correlated subquery picks the patient's first non-empty barcode across all clinics,
        // by lowest card ID. Example: patient 3 has cards ID 4 ('') and ID 9 ('X7'), so the
        // barcode is 'X7'. Actions are listed oldest first by CREATED.
        String sql = "SELECT (SELECT cp." + DBContract.CLINIC_PATIENT.BARCODE + " FROM " + DBContract.CLINIC_PATIENT.TABLE_NAME +
                " cp WHERE cp." + DBContract.CLINIC_PATIENT.PATIENT_ID + "=a." + DBContract.PATIENT_ACTION.PATIENT_ID +
                " AND IFNULL(cp." + DBContract.CLINIC_PATIENT.BARCODE + ", '')<>'' ORDER BY cp." + DBContract.CLINIC_PATIENT.ID +
                " LIMIT 1) AS barcode, a." + DBContract.PATIENT_ACTION.ACTION_GUID +
                " FROM " + DBContract.PATIENT_ACTION.TABLE_NAME + " a ORDER BY a." + DBContract.PATIENT_ACTION.CREATED;
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            // Rows whose subquery gave NULL, meaning the patient has no usable barcode, are
            // skipped.
            while (c.moveToNext())
                if (!c.isNull(0))
                    list.add(new Pair<>(c.getString(0), c.getString(1)));
        }
        return list;
    }

    /**
     * Запоминает событие, ответа на которое ждёт приложение. refGuid - GUID объекта события.
     */
    public synchronized void addAction(int userId, String guid, PatientActionType type, String refGuid) {
        ContentValues values = new ContentValues();
        values.put(DBContract.PATIENT_ACTION.ACTION_GUID, guid);
        values.put(DBContract.PATIENT_ACTION.PATIENT_ID, userId);
        // Stores the type's numeric code. deleteNotFoundAction compares against the same code to
        // find identity-document requests.
        values.put(DBContract.PATIENT_ACTION.ACTION_TYPE, type.getPatientActionTypeCode());
        values.put(DBContract.PATIENT_ACTION.REF_GUID, refGuid);
        // Epoch milliseconds, used only to order getActiveActions.
        values.put(DBContract.PATIENT_ACTION.CREATED, System.currentTimeMillis());
        // Re-adding the same GUID replaces the row when the GUID is the table's unique key, which
        // also resets CREATED and moves the action to the end of the order.
        getWritableDatabase().insertWithOnConflict(DBContract.PATIENT_ACTION.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Событие получило ответ: больше не ждём.
     */
    public synchronized void deleteAction(String guid) {
        // Removes only the pending marker. The status rows that reference the GUID keep their
        // state, and their own setters update them.
        getWritableDatabase().delete(DBContract.PATIENT_ACTION.TABLE_NAME, DBContract.PATIENT_ACTION.ACTION_GUID + "=?",
                new String[] { String.valueOf(guid) });
    }

    /**
     * Сервер не знает событие: ответа не будет. Всё, что ждало этого события (подпись документов,
     * договор, справка, отправка документа, удостоверяющего личность), получает состояние Lost,
     * событие удаляется.
     */
    public synchronized void deleteNotFoundAction(String guid) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { String.valueOf(guid) };
        // Sent is bound as text, like every selection argument here.
        String sent = String.valueOf(ActionStatus.Sent.getStatus());
        guid = args[0];
        db.beginTransaction();
        try {
            ContentValues lost = new ContentValues();
            lost.put(DBContract.RECEPTION_SIGN.STATUS, ActionStatus.Lost.getStatus());
            // Only rows still in Sent become Lost. A request that already reached any other state
            // keeps it.
            db.update(DBContract.RECEPTION_SIGN.TABLE_NAME, lost, DBContract.RECEPTION_SIGN.ACTION_GUID + "=? AND " +
                    DBContract.RECEPTION_SIGN.STATUS + "=?", new String[] { guid, sent });

            lost = new ContentValues();
            lost.put(DBContract.USER_CONTRACT.STATUS, ActionStatus.Lost.getStatus());
            db.update(DBContract.USER_CONTRACT.TABLE_NAME, lost, DBContract.USER_CONTRACT.ACTION_GUID + "=? AND " +
                    DBContract.USER_CONTRACT.STATUS + "=?", new String[] { guid, sent });

            lost = new ContentValues();
            lost.put(DBContract.TAXATION.STATUS, ActionStatus.Lost.getStatus());
            db.update(DBContract.TAXATION.TABLE_NAME, lost, DBContract.TAXATION.ACTION_GUID + "=? AND " +
                    DBContract.TAXATION.STATUS + "=?", new String[] { guid, sent });

            lost = new ContentValues();
            lost.put(DBContract.IDENTITY_DOCUMENT.STATUS, ActionStatus.Lost.getStatus());
            // Identity-document rows carry no action GUID, so the patient is found through
            // PATIENT_ACTION, and only when this GUID's type is send_identity_data_request. This
            // has to run before the PATIENT_ACTION row is deleted below, or the subquery would
            // find nothing.
            db.update(DBContract.IDENTITY_DOCUMENT.TABLE_NAME, lost, DBContract.IDENTITY_DOCUMENT.STATUS + "=? AND " +
                    DBContract.IDENTITY_DOCUMENT.PATIENT_ID + " IN (SELECT " + DBContract.PATIENT_ACTION.PATIENT_ID +
                    " FROM " + DBContract.PATIENT_ACTION.TABLE_NAME + " WHERE " + DBContract.PATIENT_ACTION.ACTION_GUID +
                    "=? AND " + DBContract.PATIENT_ACTION.ACTION_TYPE + "=?)", new String[] { sent, guid,
                    String.valueOf(PatientActionType.send_identity_data_request.getPatientActionTypeCode()) });

            // The pending marker goes last, inside the same transaction, so the status changes and
            // the removal commit together.
            db.delete(DBContract.PATIENT_ACTION.TABLE_NAME, DBContract.PATIENT_ACTION.ACTION_GUID + "=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //endregion

    //region Подписание документов посещения

    /**
     * Запрос подписи документов посещения отправлен: состояние Sent. Повторный запрос по тому же
     * посещению становится текущим и считается повторным (третий элемент getReceptionSignStatus).
     */
    public synchronized void addReceptionSignEntry(String receptionGuid, String actionGuid, int userId) {
        ContentValues values = new ContentValues();
        values.put(DBContract.RECEPTION_SIGN.RECEPTION_GUID, receptionGuid);
        values.put(DBContract.RECEPTION_SIGN.ACTION_GUID, actionGuid);
        values.put(DBContract.RECEPTION_SIGN.PATIENT_ID, userId);
        values.put(DBContract.RECEPTION_SIGN.STATUS, ActionStatus.Sent.getStatus());
        // The error is cleared explicitly, so a fresh request never shows an old message.
        values.putNull(DBContract.RECEPTION_SIGN.ERROR);
        // insertOrThrow raises when the write fails, so the caller learns that the request was not
        // recorded.
        getWritableDatabase().insertOrThrow(DBContract.RECEPTION_SIGN.TABLE_NAME, null, values);
    }

    /**
     * Состояние подписи документов посещения по последнему запросу: (состояние, ошибка, запрос
     * повторный). Без запросов - (null, null, false).
     */
    public synchronized Triple<ActionStatus, String, Boolean> getReceptionSignStatus(String receptionGuid) {
        SQLiteDatabase db = getReadableDatabase();
        String[] args = { String.valueOf(receptionGuid) };
        // Counts every request for the visit, and more than one means the latest is a retry.
        // Example: two rows give count 2, so the third element is true, while the status and error
        // come from the newer row.
        long count = DatabaseUtils.queryNumEntries(db, DBContract.RECEPTION_SIGN.TABLE_NAME,
                DBContract.RECEPTION_SIGN.RECEPTION_GUID + "=?", args);
        // The highest ID is the latest request, and only that row's status and error are returned.
        try (Cursor c = db.query(DBContract.RECEPTION_SIGN.TABLE_NAME,
                new String[] { DBContract.RECEPTION_SIGN.STATUS, DBContract.RECEPTION_SIGN.ERROR },
                DBContract.RECEPTION_SIGN.RECEPTION_GUID + "=?", args, null, null,
                DBContract.RECEPTION_SIGN.ID + " DESC", "1")) {
            if (!c.moveToFirst())
                return new Triple<>(null, null, false);
            // A NULL status column becomes null through actionStatus.
            return new Triple<>(actionStatus(c, 0), c.getString(1), count > 1);
        }
    }

    /**
     * Меняет состояние последнего запроса подписи документов посещения.
     */
    public synchronized void setReceptionSignStatus(String receptionGuid, ActionStatus status, String error) {
        // The MAX(ID) subquery targets only the latest request. With no request it yields NULL, ID
        // = NULL matches nothing, and no row is created. statusValues always writes the error, so
        // passing null clears it.
        getWritableDatabase().update(DBContract.RECEPTION_SIGN.TABLE_NAME, statusValues(
                DBContract.RECEPTION_SIGN.STATUS, DBContract.RECEPTION_SIGN.ERROR, status, error),
                DBContract.RECEPTION_SIGN.ID + "=(SELECT MAX(" + DBContract.RECEPTION_SIGN.ID + ") FROM " +
                        DBContract.RECEPTION_SIGN.TABLE_NAME + " WHERE " + DBContract.RECEPTION_SIGN.RECEPTION_GUID + "=?)",
                new String[] { String.valueOf(receptionGuid) });
    }

    /**
     * Меняет состояние запроса подписи по GUID его события.
     */
    public synchronized void setReceptionSignStatusAtAction(String actionGuid, ActionStatus status, String error) {
        // Updates every request carrying this action GUID, whichever is latest for its visit.
        getWritableDatabase().update(DBContract.RECEPTION_SIGN.TABLE_NAME, statusValues(
                DBContract.RECEPTION_SIGN.STATUS, DBContract.RECEPTION_SIGN.ERROR, status, error),
                DBContract.RECEPTION_SIGN.ACTION_GUID + "=?", new String[] { String.valueOf(actionGuid) });
    }

    /**
     * Подписанные документы посещения, полученные на последний запрос подписи; null - подпись не
     * запрашивалась.
     */
    public synchronized List<ReceptionDocumentEntity> getReceptionSignedDocuments(String receptionGuid) {
        SQLiteDatabase db = getReadableDatabase();
        String actionGuid;
        // Looks only at the latest request for the visit, and older requests' documents are
        // ignored.
        try (Cursor c = db.query(DBContract.RECEPTION_SIGN.TABLE_NAME, new String[] { DBContract.RECEPTION_SIGN.ACTION_GUID },
                DBContract.RECEPTION_SIGN.RECEPTION_GUID + "=?", new String[] { String.valueOf(receptionGuid) },
                null, null, DBContract.RECEPTION_SIGN.ID + " DESC", "1")) {
            // No request at all gives null, which callers can tell apart from an empty list.
            if (!c.moveToFirst())
                return null;
            actionGuid = c.getString(0);
        }
        // A latest request stored without an action GUID gives an empty list, since documents are
        // filed under that GUID.
        return actionGuid == null ? new ArrayList<>() : readDocumentsAt(db, actionGuid);
    }

    /**
     * Пациент, к посещению которого относится документ (документ сохранён под GUID события
     * подписи или под GUID посещения); если не найден - основной пользователь, 0 - пациентов нет.
     */
    public synchronized int getReceptionDocumentUser(ReceptionDocumentEntity doc) {
        SQLiteDatabase db = getReadableDatabase();
        // receptionRecordGUID is used as both the action GUID and the visit GUID in the query
        // below.
        String guid = String.valueOf(doc.receptionRecordGUID);
        // Either column may match, and the newest matching request decides the patient.
        try (Cursor c = db.query(DBContract.RECEPTION_SIGN.TABLE_NAME, new String[] { DBContract.RECEPTION_SIGN.PATIENT_ID },
                DBContract.RECEPTION_SIGN.ACTION_GUID + "=? OR " + DBContract.RECEPTION_SIGN.RECEPTION_GUID + "=?",
                new String[] { guid, guid }, null, null, DBContract.RECEPTION_SIGN.ID + " DESC", "1")) {
            if (c.moveToFirst())
                return c.getInt(0);
        }
        // Falls back to the main patient, and 0 stands for no patients.
        return mainPatientIdOrZero(db);
    }

    //endregion

    //region Договоры с пациентами

    /**
     * Запрос подписи договора: с GUID события - состояние Sent, без него - Error с текстом ошибки.
     */
    public synchronized void addUserContract(int patientId, String actionGuid, String error) {
        ContentValues values = new ContentValues();
        values.put(DBContract.USER_CONTRACT.PATIENT_ID, patientId);
        values.put(DBContract.USER_CONTRACT.ACTION_GUID, actionGuid);
        // With a GUID the status is Sent. Without one it is Error, and only then is the error text
        // kept, so a Sent row always has a NULL error.
        values.put(DBContract.USER_CONTRACT.STATUS, (actionGuid != null ? ActionStatus.Sent : ActionStatus.Error).getStatus());
        values.put(DBContract.USER_CONTRACT.ERROR, actionGuid != null ? null : error);
        getWritableDatabase().insertOrThrow(DBContract.USER_CONTRACT.TABLE_NAME, null, values);
    }

    /**
     * Состояние договора пациента по последнему запросу: (состояние, ошибка); без запросов -
     * (null, null).
     */
    public synchronized Pair<ActionStatus, String> getUserContractStatus(int patientId) {
        // The latest request by ID decides. Both elements come back null when the patient has
        // none.
        try (Cursor c = getReadableDatabase().query(DBContract.USER_CONTRACT.TABLE_NAME,
                new String[] { DBContract.USER_CONTRACT.STATUS, DBContract.USER_CONTRACT.ERROR },
                DBContract.USER_CONTRACT.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) },
                null, null, DBContract.USER_CONTRACT.ID + " DESC", "1")) {
            if (!c.moveToFirst())
                return new Pair<>(null, null);
            return new Pair<>(actionStatus(c, 0), c.getString(1));
        }
    }

    /**
     * Меняет состояние последнего запроса договора пациента; без запросов - создаёт запись.
     */
    public synchronized void setUserContractStatus(int patientId, ActionStatus status, String error) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = statusValues(DBContract.USER_CONTRACT.STATUS, DBContract.USER_CONTRACT.ERROR, status, error);
        // The same MAX(ID) targeting as setReceptionSignStatus.
        int updated = db.update(DBContract.USER_CONTRACT.TABLE_NAME, values,
                DBContract.USER_CONTRACT.ID + "=(SELECT MAX(" + DBContract.USER_CONTRACT.ID + ") FROM " +
                        DBContract.USER_CONTRACT.TABLE_NAME + " WHERE " + DBContract.USER_CONTRACT.PATIENT_ID + "=?)",
                new String[] { String.valueOf(patientId) });
        // When the patient has no request yet, a row is created with status, error and patient but
        // no action GUID, so contractGuid still skips it.
        if (updated == 0) {
            values.put(DBContract.USER_CONTRACT.PATIENT_ID, patientId);
            db.insertOrThrow(DBContract.USER_CONTRACT.TABLE_NAME, null, values);
        }
    }

    /**
     * Документы договора пациента, полученные на последний запрос с GUID события.
     */
    public synchronized List<ReceptionDocumentEntity> getUserContracts(int patientId) {
        SQLiteDatabase db = getReadableDatabase();
        // The latest request that has a GUID, see contractGuid.
        String guid = contractGuid(db, patientId);
        return guid == null ? new ArrayList<>() : readDocumentsAt(db, guid);
    }

    /**
     * GUID события последнего запроса договора пациента (под ним сохранены документы договора) или
     * null.
     */
    public synchronized String getUserContractGUID(int patientId) {
        // Same lookup as getUserContracts uses to find the documents.
        return contractGuid(getReadableDatabase(), patientId);
    }

    /**
     * Пациент, к договору которого относится документ; если не найден - основной пользователь,
     * 0 - пациентов нет.
     */
    public synchronized int getContractUser(ReceptionDocumentEntity doc) {
        SQLiteDatabase db = getReadableDatabase();
        // Matches only on action GUID, and the newest row wins. Unlike getReceptionDocumentUser, a
        // visit GUID is not tried.
        try (Cursor c = db.query(DBContract.USER_CONTRACT.TABLE_NAME, new String[] { DBContract.USER_CONTRACT.PATIENT_ID },
                DBContract.USER_CONTRACT.ACTION_GUID + "=?", new String[] { String.valueOf(doc.receptionRecordGUID) },
                null, null, DBContract.USER_CONTRACT.ID + " DESC", "1")) {
            if (c.moveToFirst())
                return c.getInt(0);
        }
        return mainPatientIdOrZero(db);
    }

    private static String contractGuid(SQLiteDatabase db, int patientId) {
        // IS NOT NULL skips Error rows written without a GUID, so after a failed retry the
        // documents of the previous successful request are still found.
        try (Cursor c = db.query(DBContract.USER_CONTRACT.TABLE_NAME, new String[] { DBContract.USER_CONTRACT.ACTION_GUID },
                DBContract.USER_CONTRACT.PATIENT_ID + "=? AND " + DBContract.USER_CONTRACT.ACTION_GUID + " IS NOT NULL",
                new String[] { String.valueOf(patientId) }, null, null, DBContract.USER_CONTRACT.ID + " DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    //endregion

    //region Документ, удостоверяющий личность

    /**
     * (документ, ИНН) пациента; без документа первый элемент null.
     */
    public synchronized Pair<IdentityDocument, String> getUserIdentityDocument(int patientId) {
        // A null projection reads all columns. Only the first row is used, and
        // upsertIdentityDocument keeps one row per patient.
        try (Cursor c = getReadableDatabase().query(DBContract.IDENTITY_DOCUMENT.TABLE_NAME, null,
                DBContract.IDENTITY_DOCUMENT.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) },
                null, null, null)) {
            if (!c.moveToFirst())
                return new Pair<>(null, null);
            IdentityDocument doc = null;
            // A row can exist with only a status, because setUserIdentityDocumentStatus creates
            // one without DOC_TYPE. In that case the document is null while the IIAN column is
            // still returned.
            if (!c.isNull(c.getColumnIndexOrThrow(DBContract.IDENTITY_DOCUMENT.DOC_TYPE))) {
                // Missing text fields become "" for the constructor, while organization and
                // organization code may stay null.
                doc = new IdentityDocument(
                        getInt(c, DBContract.IDENTITY_DOCUMENT.DOC_TYPE),
                        nonNull(getString(c, DBContract.IDENTITY_DOCUMENT.DOC_TYPE_NAME)),
                        nonNull(getString(c, DBContract.IDENTITY_DOCUMENT.SERIAL)),
                        nonNull(getString(c, DBContract.IDENTITY_DOCUMENT.NUMBER)),
                        nonNull(getString(c, DBContract.IDENTITY_DOCUMENT.DATE)),
                        getString(c, DBContract.IDENTITY_DOCUMENT.ORGANIZATION),
                        getString(c, DBContract.IDENTITY_DOCUMENT.ORGANIZATION_CODE));
            }
            // IIAN is read independently of the document, so it may be present while the first
            // element is null.
            return new Pair<>(doc, getString(c, DBContract.IDENTITY_DOCUMENT.IIAN));
        }
    }

    /**
     * Сохраняет документ и ИНН пациента; состояние отправки в клинику - Sent. false - не записано.
     */
    public synchronized boolean setIdentityDocument(int patientId, IdentityDocument doc, String iian) {
        // Any exception, including a null doc, is logged and reported as false.
        try {
            ContentValues values = new ContentValues();
            values.put(DBContract.IDENTITY_DOCUMENT.DOC_TYPE, doc.getDocType());
            values.put(DBContract.IDENTITY_DOCUMENT.DOC_TYPE_NAME, doc.getDocTypeName());
            values.put(DBContract.IDENTITY_DOCUMENT.SERIAL, doc.getSerial());
            values.put(DBContract.IDENTITY_DOCUMENT.NUMBER, doc.getNumber());
            values.put(DBContract.IDENTITY_DOCUMENT.DATE, doc.getDate());
            values.put(DBContract.IDENTITY_DOCUMENT.ORGANIZATION, doc.getOrganization());
            values.put(DBContract.IDENTITY_DOCUMENT.ORGANIZATION_CODE, doc.getOrganizationCode());
            values.put(DBContract.IDENTITY_DOCUMENT.IIAN, iian);
            values.put(DBContract.IDENTITY_DOCUMENT.STATUS, ActionStatus.Sent.getStatus());
            values.putNull(DBContract.IDENTITY_DOCUMENT.ERROR);
            // Writing a new document resets the status to Sent and clears the error, because it
            // has to be sent again.
            upsertIdentityDocument(getWritableDatabase(), patientId, values);
            return true;
        } catch (Exception e) {
            SLogger.e(TAG, "Не удалось сохранить документ пациента " + patientId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * (состояние отправки документа в клинику, ошибка); без документа - (null, null).
     */
    public synchronized Pair<ActionStatus, String> getUserIdentityDocumentStatus(int patientId) {
        try (Cursor c = getReadableDatabase().query(DBContract.IDENTITY_DOCUMENT.TABLE_NAME,
                new String[] { DBContract.IDENTITY_DOCUMENT.STATUS, DBContract.IDENTITY_DOCUMENT.ERROR },
                DBContract.IDENTITY_DOCUMENT.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) },
                null, null, null)) {
            if (!c.moveToFirst())
                return new Pair<>(null, null);
            return new Pair<>(actionStatus(c, 0), c.getString(1));
        }
    }

    public synchronized void setUserIdentityDocumentStatus(int patientId, ActionStatus status, String error) {
        // Creates a status-only row when the patient has none, which is the case
        // getUserIdentityDocument handles with a null document.
        upsertIdentityDocument(getWritableDatabase(), patientId, statusValues(
                DBContract.IDENTITY_DOCUMENT.STATUS, DBContract.IDENTITY_DOCUMENT.ERROR, status, error));
    }

    private static void upsertIdentityDocument(SQLiteDatabase db, int patientId, ContentValues values) {
        // Update first, and insert only when no row matched, which keeps at most one row per
        // patient as long as every writer goes through here. Adding PATIENT_ID changes the
        // caller's ContentValues object.
        int updated = db.update(DBContract.IDENTITY_DOCUMENT.TABLE_NAME, values,
                DBContract.IDENTITY_DOCUMENT.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) });
        if (updated == 0) {
            values.put(DBContract.IDENTITY_DOCUMENT.PATIENT_ID, patientId);
            db.insertOrThrow(DBContract.IDENTITY_DOCUMENT.TABLE_NAME, null, values);
        }
    }

    //endregion

    //region Справки для налоговой

    public synchronized void addTaxation(TaxCertificate certificate) {
        ContentValues values = new ContentValues();
        values.put(DBContract.TAXATION.ACTION_GUID, certificate.getGuid());
        values.put(DBContract.TAXATION.PATIENT_ID, certificate.getUserId());
        values.put(DBContract.TAXATION.YEAR, certificate.getYear());
        // Stored by enum name. orderType reads it back and falls back to the year-based type for
        // names it does not know.
        values.put(DBContract.TAXATION.ORDER_TYPE, certificate.getOrderType().name());
        values.put(DBContract.TAXATION.STATUS, certificate.getStatus().getStatus());
        values.put(DBContract.TAXATION.ERROR, certificate.getError());
        // The payer's name goes into both the request column, which hasActiveTaxationRequest
        // compares against, and PAYER_FIO, which updateTaxationSum may later overwrite with the
        // name from the finished certificate.
        values.put(DBContract.TAXATION.REQUEST_PAYER_FIO, certificate.getPayerFIO());
        values.put(DBContract.TAXATION.REQUEST_PAYER_BIRTHDATE, certificate.getPayerBirthDate());
        values.put(DBContract.TAXATION.PAYER_FIO, certificate.getPayerFIO());
        values.put(DBContract.TAXATION.SUM, certificate.getSum());
        values.put(DBContract.TAXATION.TIMESTAMP, certificate.getTimestamp());
        // A certificate whose GUID is already stored replaces the old row when the GUID is the
        // table's unique key.
        getWritableDatabase().insertWithOnConflict(DBContract.TAXATION.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Удаляет запрос справки и её файлы из БД.
     */
    public synchronized void removeTaxation(String guid) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { String.valueOf(guid) };
        db.delete(DBContract.TAXATION.TABLE_NAME, DBContract.TAXATION.ACTION_GUID + "=?", args);
        // The certificate's files are stored under its action GUID in the reception_guid column,
        // the same key readDocumentsAt reads. The two deletes run without a transaction.
        db.delete(DBContract.RECEPTION_DOCUMENT.TABLE_NAME, "reception_guid=?", args);
    }

    public synchronized void setTaxationStatus(String guid, ActionStatus status, String error) {
        // All rows with this GUID get the status, and the error is always written, so null clears
        // it.
        getWritableDatabase().update(DBContract.TAXATION.TABLE_NAME,
                statusValues(DBContract.TAXATION.STATUS, DBContract.TAXATION.ERROR, status, error),
                DBContract.TAXATION.ACTION_GUID + "=?", new String[] { String.valueOf(guid) });
    }

    /**
     * Сумма услуг и ФИО налогоплательщика из готовой справки.
     */
    public synchronized void updateTaxationSum(String guid, String payerFIO, float sum) {
        ContentValues values = new ContentValues();
        // The sum is stored as a float. A null payerFIO leaves the stored name as it was.
        values.put(DBContract.TAXATION.SUM, sum);
        if (payerFIO != null)
            values.put(DBContract.TAXATION.PAYER_FIO, payerFIO);
        getWritableDatabase().update(DBContract.TAXATION.TABLE_NAME, values, DBContract.TAXATION.ACTION_GUID + "=?",
                new String[] { String.valueOf(guid) });
    }

    /**
     * Номер карты пациента, для которого запрошена справка (первая его карта), или null.
     */
    public synchronized String getTaxationUserBarcode(String guid) {
        // Joins the certificate to its patient's cards and takes the first non-empty barcode by
        // card ID. A certificate whose patient has none gives null.
        String sql = "SELECT cp." + DBContract.CLINIC_PATIENT.BARCODE + " FROM " + DBContract.TAXATION.TABLE_NAME +
                " t JOIN " + DBContract.CLINIC_PATIENT.TABLE_NAME + " cp ON cp." + DBContract.CLINIC_PATIENT.PATIENT_ID +
                "=t." + DBContract.TAXATION.PATIENT_ID + " WHERE t." + DBContract.TAXATION.ACTION_GUID +
                "=? AND IFNULL(cp." + DBContract.CLINIC_PATIENT.BARCODE + ", '')<>'' ORDER BY cp." +
                DBContract.CLINIC_PATIENT.ID + " LIMIT 1";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(guid) })) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Есть ли запрос справки, ещё ожидающий ответа, для пациента за год с тем же
     * налогоплательщиком (ФИО и дата рождения, указанные в запросе).
     */
    public synchronized boolean hasActiveTaxationRequest(int patientId, int year, String payerFIO, String payerBirthDate) {
        // An exact text match on the payer name and birthdate, and only Sent rows count. Example:
        // a 2023 request for the same payer that ended in Error does not block a new one, but one
        // still Sent does.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), DBContract.TAXATION.TABLE_NAME,
                DBContract.TAXATION.PATIENT_ID + "=? AND " + DBContract.TAXATION.YEAR + "=? AND " +
                        DBContract.TAXATION.REQUEST_PAYER_FIO + "=? AND " + DBContract.TAXATION.REQUEST_PAYER_BIRTHDATE +
                        "=? AND " + DBContract.TAXATION.STATUS + "=?",
                new String[] { String.valueOf(patientId), String.valueOf(year), String.valueOf(payerFIO),
                        String.valueOf(payerBirthDate), String.valueOf(ActionStatus.Sent.getStatus()) }) > 0;
    }

    /**
     * Справки пациента в порядке запросов (последний - в конце), с первым файлом справки.
     */
    public synchronized List<TaxCertificate> getTaxationForUser(int patientId) {
        SQLiteDatabase db = getReadableDatabase();
        List<TaxCertificate> list = new ArrayList<>();
        // Ordered by TIMESTAMP, with rowid breaking ties, so the last request comes last.
        try (Cursor c = db.query(DBContract.TAXATION.TABLE_NAME, DBContract.TAXATION.allColumns,
                DBContract.TAXATION.PATIENT_ID + "=?", new String[] { String.valueOf(patientId) },
                null, null, DBContract.TAXATION.TIMESTAMP + ", rowid")) {
            while (c.moveToNext()) {
                String guid = getString(c, DBContract.TAXATION.ACTION_GUID);
                // A code that getActionStatus does not know becomes Invalid in the constructor
                // below.
                ActionStatus status = ActionStatus.getActionStatus(getInt(c, DBContract.TAXATION.STATUS));
                // One extra query per certificate, and only the first stored file is attached.
                List<ReceptionDocumentEntity> files = readDocumentsAt(db, guid);
                // The order type is restored from its stored name, or derived from the year when
                // that name is missing or unknown.
                list.add(new TaxCertificate(
                        guid,
                        getInt(c, DBContract.TAXATION.PATIENT_ID),
                        getInt(c, DBContract.TAXATION.YEAR),
                        orderType(getString(c, DBContract.TAXATION.ORDER_TYPE), getInt(c, DBContract.TAXATION.YEAR)),
                        status == null ? ActionStatus.Invalid : status,
                        getString(c, DBContract.TAXATION.ERROR),
                        nonNull(getString(c, DBContract.TAXATION.PAYER_FIO)),
                        nonNull(getString(c, DBContract.TAXATION.REQUEST_PAYER_BIRTHDATE)),
                        c.getFloat(c.getColumnIndexOrThrow(DBContract.TAXATION.SUM)),
                        c.getLong(c.getColumnIndexOrThrow(DBContract.TAXATION.TIMESTAMP)),
                        files.isEmpty() ? null : files.get(0)));
            }
        }
        return list;
    }

    /**
     * Годы, за которые пациент запрашивал справки, по возрастанию.
     */
    public synchronized List<Integer> getTaxationYearsForUser(int patientId) {
        List<Integer> years = new ArrayList<>();
        // The distinct flag (true) with ORDER BY year gives each year once in ascending order. For
        // example, rows 2022, 2023 and 2022 give [2022, 2023].
        try (Cursor c = getReadableDatabase().query(true, DBContract.TAXATION.TABLE_NAME,
                new String[] { DBContract.TAXATION.YEAR }, DBContract.TAXATION.PATIENT_ID + "=?",
                new String[] { String.valueOf(patientId) }, null, null, DBContract.TAXATION.YEAR, null)) {
            while (c.moveToNext())
                years.add(c.getInt(0));
        }
        return years;
    }

    private static TaxationOrderType orderType(String name, int year) {
        if (name != null)
            for (TaxationOrderType type : TaxationOrderType.values())
                if (type.name().equals(name))
                    return type;
        // Any name that no constant matches, null included, falls back to the type chosen for the
        // year.
        return TaxationOrderType.Companion.getByYear(year);
    }

    //endregion

    //region ДМС

    /**
     * Номера полисов ДМС пациента.
     */
    public synchronized List<String> getDMSPolicies(int patientId) {
        List<String> list = new ArrayList<>();
        // Policy numbers in insertion order, by ID.
        try (Cursor c = getReadableDatabase().query(DBContract.DMS_POLICY.TABLE_NAME,
                new String[] { DBContract.DMS_POLICY.POLICY_NUMBER }, DBContract.DMS_POLICY.PATIENT_ID + "=?",
                new String[] { String.valueOf(patientId) }, null, null, DBContract.DMS_POLICY.ID)) {
            while (c.moveToNext())
                list.add(c.getString(0));
        }
        return list;
    }

    //endregion

    //region Общие

    /**
     * Документы, сохранённые под GUID (посещения, события), по порядку записи.
     */
    private static List<ReceptionDocumentEntity> readDocumentsAt(SQLiteDatabase db, String guid) {
        List<ReceptionDocumentEntity> list = new ArrayList<>();
        // Uses columns_without_documents, so the file contents themselves are not loaded into the
        // cursor, only their metadata and path.
        try (Cursor c = db.query(DBContract.RECEPTION_DOCUMENT.TABLE_NAME,
                DBContract.RECEPTION_DOCUMENT.columns_without_documents, "reception_guid=?",
                new String[] { String.valueOf(guid) }, null, null, "_id")) {
            while (c.moveToNext()) {
                // Columns are named literally here, so they have to match the RECEPTION_DOCUMENT
                // schema, including document_path, which the version 70 migration introduced.
                ReceptionDocumentEntity doc = new ReceptionDocumentEntity(
                        getInt(c, "_id"),
                        getString(c, "reception_guid"),
                        getString(c, "document_guid"),
                        getString(c, "document_title"),
                        getString(c, "document_file_name"),
                        getString(c, "document_hash"),
                        getString(c, "document_path"));
                // ReceptionRecordDocumentsDBHelper maps the stored integer back to a status.
                doc.status = ReceptionRecordDocumentsDBHelper.documentStatus(
                        getInt(c, DBContract.RECEPTION_DOCUMENT.DOCUMENT_STATUS));
                list.add(doc);
            }
        }
        return list;
    }

    /**
     * Turns the no-patient case into 0 for callers that return an int.
     */
    private static int mainPatientIdOrZero(SQLiteDatabase db) {
        Integer id = findMainPatientId(db);
        return id == null ? 0 : id;
    }

    private static ContentValues statusValues(String statusColumn, String errorColumn, ActionStatus status, String error) {
        ContentValues values = new ContentValues();
        // A null status stores NULL, which actionStatus later reads back as null. For example,
        // (Sent, null) writes Sent's code and clears the error.
        if (status == null)
            values.putNull(statusColumn);
        else
            values.put(statusColumn, status.getStatus());
        // Always written, so passing null clears any earlier error message.
        values.put(errorColumn, error);
        return values;
    }

    private static ActionStatus actionStatus(Cursor c, int index) {
        // NULL gives null. Any other integer is mapped by getActionStatus, which can itself return
        // null for unknown codes, as getTaxationForUser shows.
        return c.isNull(index) ? null : ActionStatus.getActionStatus(c.getInt(index));
    }

    private static String now() {
        // Locale.US keeps the digits ASCII on any device. The pattern has no time-zone field, so
        // the value is device local time.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Turns null into "" for constructors that take non-null text.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndexOrThrow raises IllegalArgumentException when the column is not in the
        // query's projection. That happens at the first row, not silently.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor c, String column) {
        // A NULL cell reads as 0. Use getIntOrNull where NULL has to stay distinct.
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static Integer getIntOrNull(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Keeps NULL as null instead of turning it into 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static boolean getBoolean(Cursor c, String column) {
        // A NULL cell reads as 0 and so becomes false. Any non-zero value is true.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    //endregion
}
