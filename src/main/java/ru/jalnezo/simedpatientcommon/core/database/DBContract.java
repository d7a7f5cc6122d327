/*
 * Describes the app's local SQLite schema: each nested class holds a table's name, its column
 * names, its CREATE TABLE text and, where rows are read by position, an allColumns projection.
 * SQL_CREATE_ALL and ALL_TABLES list the same tables in the same order, so a new table belongs in
 * both. Every CREATE uses IF NOT EXISTS, so running them again keeps existing tables and never
 * adds columns to them. No table declares a foreign key: links through patient_id, clinic_id and
 * action_guid hold only as long as the writing code keeps them, and deletes never cascade.
 * CLINIC.SQL_ADD is the only method that builds SQL from data.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.database.DatabaseUtils;

import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;

/**
 * Таблицы локальной БД: имена таблиц и столбцов, наборы столбцов для выборок и SQL создания.
 * Наборы столбцов allColumns читаются по позиции, поэтому их порядок менять нельзя.
 */
public final class DBContract {

    /**
     * The class has only static members; the private constructor stops anyone from creating an
     * instance.
     */
    private DBContract() {
    }

    /**
     * Пациенты: основной пользователь (владелец учётной записи) и члены его семьи.
     */
    public static final class PATIENT {
        public static final String TABLE_NAME = "PATIENT";
        /**
         * Assigned by SQLite on insert through AUTOINCREMENT, so ids only grow and a deleted
         * patient's id is never handed out again.
         */
        public static final String PATIENT_ID = "patient_id";
        public static final String PHONE = "patient_phone";
        public static final String NAME = "patient_name";
        public static final String SURNAME = "patient_surname";
        public static final String PATRONYMIC = "patient_patronymic";
        /**
         * Stored as TEXT, so sorting or comparing on this column works by characters, not by date
         * value.
         */
        public static final String BIRTHDATE = "patient_birthdate";
        public static final String GENDER = "patient_gender";
        public static final String MAIN_PATIENT_CODE = "patient_main_code";
        /**
         * Like the other flags in this table, an INTEGER that stays 0 unless set, so a row
         * inserted without it counts as unconfirmed.
         */
        public static final String IS_PHONE_CONFIRMED = "patient_is_phone_confirmed";
        // Пациент, выбранный последним (текущий)
        public static final String IS_LAST_SELECTED = "patient_is_last_selected";
        // Основной пользователь: не больше одного
        public static final String IS_MAIN = "patient_is_main";
        // Роль в семье (FamilyRole.type), может отсутствовать
        public static final String ROLE = "patient_role";

        /**
         * Indexes follow this array: PATIENT_ID 0, NAME 2, BIRTHDATE 5, IS_MAIN 10, ROLE 11. A
         * column inserted before ROLE would move it to 12, and every reader that works by index
         * would then pick up the wrong value.
         */
        public static final String[] allColumns = {
                PATIENT_ID, PHONE, NAME, SURNAME, PATRONYMIC, BIRTHDATE, GENDER, MAIN_PATIENT_CODE,
                IS_PHONE_CONFIRMED, IS_LAST_SELECTED, IS_MAIN, ROLE
        };

        /**
         * IS_LAST_SELECTED and IS_MAIN carry no UNIQUE or CHECK constraint, so "at most one" holds
         * only if the writing code clears the old flag before it sets a new one. ROLE is the only
         * nullable integer, so a reader must call isNull before getInt to tell a missing role from
         * a stored one.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                PATIENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PHONE + " TEXT, " +
                NAME + " TEXT, " +
                SURNAME + " TEXT, " +
                PATRONYMIC + " TEXT, " +
                BIRTHDATE + " TEXT, " +
                GENDER + " TEXT, " +
                MAIN_PATIENT_CODE + " TEXT, " +
                IS_PHONE_CONFIRMED + " INTEGER NOT NULL DEFAULT 0, " +
                IS_LAST_SELECTED + " INTEGER NOT NULL DEFAULT 0, " +
                IS_MAIN + " INTEGER NOT NULL DEFAULT 0, " +
                ROLE + " INTEGER NULL);";
    }

    /**
     * Номер карты (barcode) пациента в клинике: не больше одной строки на пару клиника-пациент.
     */
    public static final class CLINIC_PATIENT {
        public static final String TABLE_NAME = "CLINIC_PATIENT";
        /**
         * _id is the column name Android's CursorAdapter expects for a row id.
         */
        public static final String ID = "_id";
        public static final String CLINIC_ID = "clinic_id";
        public static final String PATIENT_ID = "patient_id";
        /**
         * Nullable TEXT, so a clinic-patient row can exist without a card number.
         */
        public static final String BARCODE = "barcode";

        /**
         * Indexes: ID 0, CLINIC_ID 1, PATIENT_ID 2, BARCODE 3.
         */
        public static final String[] allColumns = { ID, CLINIC_ID, PATIENT_ID, BARCODE };

        /**
         * Because of the UNIQUE pair, a plain INSERT for a clinic and patient that are already
         * stored fails with a constraint error. INSERT OR REPLACE instead deletes the old row, so
         * the pair gets a new _id. Example: with (clinic 3, patient 7) stored, inserting (3, 7)
         * with another barcode fails as a plain insert; as a replace it leaves one row that holds
         * the new barcode.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLINIC_ID + " INTEGER NOT NULL, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                BARCODE + " TEXT, " +
                "UNIQUE(" + CLINIC_ID + ", " + PATIENT_ID + "));";
    }

    /**
     * Клиники. Столбцы после clinic_card - данные организации из MedOrganizationData.
     */
    public static final class CLINIC {
        public static final String TABLE_NAME = "CLINIC";
        /**
         * Not AUTOINCREMENT: SQL_ADD writes the clinic's own id, and a second row with the same id
         * is rejected as a duplicate key.
         */
        public static final String CLINIC_ID = "clinic_id";
        public static final String NAME = "clinic_name";
        public static final String DESCRIPTION = "clinic_description";
        public static final String IS_AVAILABLE_INET_RECEPTION = "clinic_is_available_inet_reception";
        /**
         * LOGO and CARD are TEXT, and SQL_ADD fills them from data.LogoString and data.CardSring.
         */
        public static final String LOGO = "clinic_logo";
        public static final String CARD = "clinic_card";
        /**
         * SQL_ADD does not write this column, so a clinic added that way reads 0 here until an
         * update sets it.
         */
        public static final String ALLOW_ACCESS = "clinic_allow_access";
        /**
         * This column and all the ones after it are also left out of SQL_ADD, so they stay NULL
         * after that insert.
         */
        public static final String LEGAL_NAME = "clinic_legal_name";
        public static final String LEGAL_ADDRESS = "clinic_legal_address";
        public static final String PHONES = "clinic_phones";
        public static final String PAYMENT_RULES_LINK = "clinic_payment_rules_link";
        public static final String PAYMENT_RETURN_RULES_LINK = "clinic_payment_return_rules_link";
        public static final String PERSON_POLICY_LINK = "clinic_person_policy_link";
        public static final String PRIVACY_POLICY_LINK = "clinic_privacy_policy_link";
        public static final String PERSON_AGREEMENT_LINK = "clinic_person_agreement_link";
        public static final String USER_DOMAIN = "clinic_user_domain";
        public static final String OGRN = "clinic_ogrn";
        public static final String KPP = "clinic_kpp";
        public static final String WEB_SITE_LINK = "clinic_web_site_link";
        public static final String TELEGRAM = "clinic_telegram";

        /**
         * Twenty entries, indexes 0 to 19: CARD 5, ALLOW_ACCESS 6, USER_DOMAIN 15, TELEGRAM 19.
         * Readers by index follow this array, not the column order in SQL_CREATE.
         */
        public static final String[] allColumns = {
                CLINIC_ID, NAME, DESCRIPTION, IS_AVAILABLE_INET_RECEPTION, LOGO, CARD,
                ALLOW_ACCESS, LEGAL_NAME, LEGAL_ADDRESS, PHONES, PAYMENT_RULES_LINK,
                PAYMENT_RETURN_RULES_LINK, PERSON_POLICY_LINK, PRIVACY_POLICY_LINK,
                PERSON_AGREEMENT_LINK, USER_DOMAIN, OGRN, KPP, WEB_SITE_LINK, TELEGRAM
        };

        /**
         * The two flags are NOT NULL with a default of 0. All text columns accept NULL, which is
         * what literal writes for a null field.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                CLINIC_ID + " INTEGER PRIMARY KEY, " +
                NAME + " TEXT, " +
                DESCRIPTION + " TEXT, " +
                IS_AVAILABLE_INET_RECEPTION + " INTEGER NOT NULL DEFAULT 0, " +
                LOGO + " TEXT, " +
                CARD + " TEXT, " +
                ALLOW_ACCESS + " INTEGER NOT NULL DEFAULT 0, " +
                LEGAL_NAME + " TEXT, " +
                LEGAL_ADDRESS + " TEXT, " +
                PHONES + " TEXT, " +
                PAYMENT_RULES_LINK + " TEXT, " +
                PAYMENT_RETURN_RULES_LINK + " TEXT, " +
                PERSON_POLICY_LINK + " TEXT, " +
                PRIVACY_POLICY_LINK + " TEXT, " +
                PERSON_AGREEMENT_LINK + " TEXT, " +
                USER_DOMAIN + " TEXT, " +
                OGRN + " TEXT, " +
                KPP + " TEXT, " +
                WEB_SITE_LINK + " TEXT, " +
                TELEGRAM + " TEXT);";

        /**
         * SQL добавления строки клиники (без филиалов) для SQLiteDatabase.execSQL. Строковые
         * значения экранируются как литералы SQL.
         */
        public static String SQL_ADD(ClinicDataModel data) {
            // Lists only the first six columns, so the rest take their defaults: ALLOW_ACCESS gets
            // 0 and the legal and link columns get NULL. data must not be null, because its fields
            // are read directly. ClinicId goes into the statement as it is, and the booleans
            // become 1 or 0. Example: ClinicId 12, no description, inet reception true gives
            // VALUES (12, …, NULL, 1, …). Because this is a plain INSERT, it fails if clinic 12 is
            // already stored.
            return "INSERT INTO " + TABLE_NAME + " (" +
                    CLINIC_ID + ", " + NAME + ", " + DESCRIPTION + ", " + IS_AVAILABLE_INET_RECEPTION + ", " +
                    LOGO + ", " + CARD + ") VALUES (" +
                    data.ClinicId + ", " +
                    literal(data.Name) + ", " +
                    literal(data.ClinicDescription) + ", " +
                    (data.IsAvailableInetReception ? 1 : 0) + ", " +
                    literal(data.LogoString) + ", " +
                    literal(data.CardSring) + ");";
        }

        private static String literal(String value) {
            // Returns the bare keyword NULL for null, because Java string concatenation would
            // otherwise put the text null into the SQL. Other values go through sqlEscapeString,
            // which wraps them in single quotes and doubles any inner quote, so It's becomes
            // 'It''s'.
            return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
        }
    }

    /**
     * Филиалы клиник.
     */
    public static final class BRANCH {
        public static final String TABLE_NAME = "BRANCH";
        /**
         * Not unique on its own: the key is the pair with MEDORG_ID, so two clinics may use the
         * same branch number.
         */
        public static final String BRANCH_ID = "branch_id";
        public static final String MEDORG_ID = "branch_medorg_id";
        public static final String NAME = "branch_name";
        public static final String ADDRESS = "branch_address";
        public static final String PHONE = "branch_phone";
        public static final String EMAIL = "branch_email";
        public static final String TOWN = "branch_town";
        public static final String WORKING_PERIOD = "branch_working_period";
        public static final String DESCRIPTION = "branch_description";
        /**
         * LATITUDE and LONGITUDE are NOT NULL REAL columns that default to 0, so a branch saved
         * without coordinates reads 0.0, 0.0, which the data cannot tell apart from a real point
         * at zero.
         */
        public static final String LATITUDE = "branch_latitude";
        public static final String LONGITUDE = "branch_longitude";
        public static final String YANDEX_MAP_URL = "branch_yandex_map_url";

        /**
         * Indexes: BRANCH_ID 0, MEDORG_ID 1, LATITUDE 9, LONGITUDE 10, YANDEX_MAP_URL 11. The
         * coordinates are read as doubles.
         */
        public static final String[] allColumns = {
                BRANCH_ID, MEDORG_ID, NAME, ADDRESS, PHONE, EMAIL, TOWN, WORKING_PERIOD,
                DESCRIPTION, LATITUDE, LONGITUDE, YANDEX_MAP_URL
        };

        /**
         * Neither key part has a default, so every insert must give both, and inserting an
         * existing (medorg, branch) pair fails unless a conflict mode is used.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                BRANCH_ID + " INTEGER NOT NULL, " +
                MEDORG_ID + " INTEGER NOT NULL, " +
                NAME + " TEXT, " +
                ADDRESS + " TEXT, " +
                PHONE + " TEXT, " +
                EMAIL + " TEXT, " +
                TOWN + " TEXT, " +
                WORKING_PERIOD + " TEXT, " +
                DESCRIPTION + " TEXT, " +
                LATITUDE + " REAL NOT NULL DEFAULT 0, " +
                LONGITUDE + " REAL NOT NULL DEFAULT 0, " +
                YANDEX_MAP_URL + " TEXT, " +
                "PRIMARY KEY(" + MEDORG_ID + ", " + BRANCH_ID + "));";
    }

    /**
     * Сведения о регистрации (авторизации) пациентов в клиниках.
     */
    public static final class AUTHENTICATION {
        public static final String TABLE_NAME = "AUTHENTICATION";
        public static final String ID = "_id";
        public static final String DATETIME = "auth_datetime";
        /**
         * CLINIC_ID and PATIENT_ID are NOT NULL with no default, so every insert must supply both.
         */
        public static final String CLINIC_ID = "auth_clinic_id";
        public static final String PATIENT_ID = "auth_patient_id";
        public static final String SOURCE = "auth_source";
        public static final String PHONE = "auth_phone";
        /**
         * IS_FINISHED and IS_SUCCESS are separate 0/1 flags that both start at 0. IS_SUCCESS 0
         * alone therefore does not mean the attempt failed; IS_FINISHED has to be checked too.
         */
        public static final String IS_FINISHED = "auth_is_finished";
        public static final String IS_SUCCESS = "auth_is_success";
        public static final String ACTION_GUID = "auth_action_guid";
        public static final String MESSAGE = "auth_message";

        /**
         * Indexes: ID 0, DATETIME 1, IS_FINISHED 6, IS_SUCCESS 7, ACTION_GUID 8, MESSAGE 9.
         */
        public static final String[] allColumns = {
                ID, DATETIME, CLINIC_ID, PATIENT_ID, SOURCE, PHONE, IS_FINISHED, IS_SUCCESS,
                ACTION_GUID, MESSAGE
        };

        /**
         * AUTOINCREMENT gives each row its own rising id, so one clinic and patient may have
         * several rows, and the highest id is the newest.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DATETIME + " TEXT, " +
                CLINIC_ID + " INTEGER NOT NULL, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                SOURCE + " TEXT, " +
                PHONE + " TEXT, " +
                IS_FINISHED + " INTEGER NOT NULL DEFAULT 0, " +
                IS_SUCCESS + " INTEGER NOT NULL DEFAULT 0, " +
                ACTION_GUID + " TEXT, " +
                MESSAGE + " TEXT);";
    }

    /**
     * Уведомления приложения.
     */
    public static final class NOTIFICATION {
        public static final String TABLE_NAME = "NOTIFICATION";
        public static final String ID = "_id";
        /**
         * Defaults to 0, unlike the clinic ids in other tables that have no default, so a
         * notification saved without a clinic gets 0.
         */
        public static final String CLINIC_ID = "notification_clinic_id";
        public static final String TITLE = "notification_title";
        public static final String CONTENT = "notification_content";
        public static final String DATE_START = "notification_date_start";
        public static final String DATE_END = "notification_date_end";
        /**
         * IS_SHOWN, IS_NEED_PUSH, IS_IMAGE_EXIST and ALLOW_RECORD are all 0/1 flags that default
         * to 0.
         */
        public static final String IS_SHOWN = "notification_is_shown";
        public static final String IS_NEED_PUSH = "notification_is_need_push";
        // Имя константы NotificationType
        public static final String TYPE = "notification_type";
        /**
         * An INTEGER that defaults to 0, so 0 also covers rows saved without a remote id.
         */
        public static final String REMOTE_MESSAGE_ID = "notification_remote_message_id";
        public static final String MEMORANDUM_VALUE = "notification_memorandum_value";
        /**
         * Kept apart from IMAGE: nothing in the schema ties this flag to IMAGE being non-null.
         */
        public static final String IS_IMAGE_EXIST = "notification_is_image_exist";
        public static final String IMAGE = "notification_image";
        public static final String USER_BARCODE = "notification_user_barcode";
        public static final String OBJECT_TYPE = "notification_object_type";
        /**
         * Stored as TEXT, while RECORD_OBJECT_ID is an INTEGER, so each must be read with the
         * getter that matches its type.
         */
        public static final String OBJECT_ID = "notification_object_id";
        public static final String ALLOW_RECORD = "notification_allow_record";
        public static final String RECORD_OBJECT_TYPE = "notification_record_object_type";
        public static final String RECORD_OBJECT_ID = "notification_record_object_id";

        /**
         * Nineteen entries: TYPE 8, IMAGE 12, OBJECT_ID 15, RECORD_OBJECT_ID 18.
         */
        public static final String[] allColumns = {
                ID, CLINIC_ID, TITLE, CONTENT, DATE_START, DATE_END, IS_SHOWN, IS_NEED_PUSH, TYPE,
                REMOTE_MESSAGE_ID, MEMORANDUM_VALUE, IS_IMAGE_EXIST, IMAGE, USER_BARCODE,
                OBJECT_TYPE, OBJECT_ID, ALLOW_RECORD, RECORD_OBJECT_TYPE, RECORD_OBJECT_ID
        };

        /**
         * TYPE is TEXT because it holds a constant's name, so renaming that constant leaves stored
         * rows with a name that no longer matches. DATE_START and DATE_END are TEXT too and
         * compare by characters.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLINIC_ID + " INTEGER NOT NULL DEFAULT 0, " +
                TITLE + " TEXT, " +
                CONTENT + " TEXT, " +
                DATE_START + " TEXT, " +
                DATE_END + " TEXT, " +
                IS_SHOWN + " INTEGER NOT NULL DEFAULT 0, " +
                IS_NEED_PUSH + " INTEGER NOT NULL DEFAULT 0, " +
                TYPE + " TEXT, " +
                REMOTE_MESSAGE_ID + " INTEGER NOT NULL DEFAULT 0, " +
                MEMORANDUM_VALUE + " TEXT, " +
                IS_IMAGE_EXIST + " INTEGER NOT NULL DEFAULT 0, " +
                IMAGE + " TEXT, " +
                USER_BARCODE + " TEXT, " +
                OBJECT_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
                OBJECT_ID + " TEXT, " +
                ALLOW_RECORD + " INTEGER NOT NULL DEFAULT 0, " +
                RECORD_OBJECT_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
                RECORD_OBJECT_ID + " INTEGER NOT NULL DEFAULT 0);";
    }

    /**
     * Работники (врачи) клиники.
     */
    public static final class WORKER {
        public static final String TABLE_NAME = "WORKER";
        /**
         * The primary key, supplied by the caller. ID below is a separate column that defaults to
         * 0, and nothing requires the two to be equal.
         */
        public static final String WORKER_ID = "worker_id";
        public static final String ID = "worker_model_id";
        public static final String MEDORG_ID = "worker_medorg_id";
        public static final String SURNAME = "worker_surname";
        public static final String NAME = "worker_name";
        public static final String PATRONIMIC = "worker_patronimic";
        public static final String PHOTO = "worker_photo";
        public static final String DESCRIPTION = "worker_description";
        public static final String SPECIALIZATION = "worker_specialization";
        public static final String QUALIFICATION = "worker_qualification";
        public static final String WORK_WITH_ADULT = "worker_work_with_adult";
        /**
         * A flag that defaults to 0; the FROM and TO bounds next to it are nullable TEXT.
         */
        public static final String WORK_WITH_PEDIATRICIAN = "worker_work_with_pediatrician";
        public static final String WORK_WITH_PEDIATRICIAN_FROM = "worker_work_with_pediatrician_from";
        public static final String WORK_WITH_PEDIATRICIAN_TO = "worker_work_with_pediatrician_to";
        public static final String WORK_WITH = "worker_work_with";
        public static final String RECORD_PREPAID_ONLY = "worker_record_prepaid_only";
        public static final String FREE_DAY = "worker_free_day";
        public static final String SERVICES = "worker_services";
        public static final String DENY_RECORD_CANCEL = "worker_deny_record_cancel";

        /**
         * Nineteen entries: ID 1, MEDORG_ID 2, WORK_WITH 14, SERVICES 17, DENY_RECORD_CANCEL 18.
         */
        public static final String[] allColumns = {
                WORKER_ID, ID, MEDORG_ID, SURNAME, NAME, PATRONIMIC, PHOTO, DESCRIPTION,
                SPECIALIZATION, QUALIFICATION, WORK_WITH_ADULT, WORK_WITH_PEDIATRICIAN,
                WORK_WITH_PEDIATRICIAN_FROM, WORK_WITH_PEDIATRICIAN_TO, WORK_WITH,
                RECORD_PREPAID_ONLY, FREE_DAY, SERVICES, DENY_RECORD_CANCEL
        };

        /**
         * WORKER_ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so the caller supplies it and a
         * duplicate is rejected; if it is left out, SQLite picks the next rowid.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                WORKER_ID + " INTEGER PRIMARY KEY, " +
                ID + " INTEGER NOT NULL DEFAULT 0, " +
                MEDORG_ID + " INTEGER NOT NULL DEFAULT 0, " +
                SURNAME + " TEXT, " +
                NAME + " TEXT, " +
                PATRONIMIC + " TEXT, " +
                PHOTO + " TEXT, " +
                DESCRIPTION + " TEXT, " +
                SPECIALIZATION + " TEXT, " +
                QUALIFICATION + " TEXT, " +
                WORK_WITH_ADULT + " INTEGER NOT NULL DEFAULT 0, " +
                WORK_WITH_PEDIATRICIAN + " INTEGER NOT NULL DEFAULT 0, " +
                WORK_WITH_PEDIATRICIAN_FROM + " TEXT, " +
                WORK_WITH_PEDIATRICIAN_TO + " TEXT, " +
                WORK_WITH + " TEXT, " +
                RECORD_PREPAID_ONLY + " INTEGER NOT NULL DEFAULT 0, " +
                FREE_DAY + " TEXT, " +
                SERVICES + " TEXT, " +
                DENY_RECORD_CANCEL + " INTEGER NOT NULL DEFAULT 0);";
    }

    /**
     * Филиалы, в которых принимает работник.
     */
    public static final class WORKER_BRANCH {
        public static final String TABLE_NAME = "WORKER_BRANCH";
        /**
         * Shares its name with WORKER.WORKER_ID, as BRANCH_ID does with BRANCH.BRANCH_ID, so a
         * join must qualify these columns by table.
         */
        public static final String WORKER_ID = "worker_id";
        public static final String BRANCH_ID = "branch_id";

        /**
         * The composite key stores each worker-branch pair once: a second plain INSERT of (worker
         * 4, branch 2) fails. There is no allColumns array, so rows are read by column name.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                WORKER_ID + " INTEGER NOT NULL, " +
                BRANCH_ID + " INTEGER NOT NULL, " +
                "PRIMARY KEY(" + WORKER_ID + ", " + BRANCH_ID + "));";
    }

    /**
     * Врачи (специальности) работника.
     */
    public static final class WORKER_DOCTOR {
        public static final String TABLE_NAME = "WORKER_DOCTOR";
        public static final String WORKER_ID = "worker_id";
        /**
         * Shares its name with DOCTOR.DOCTOR_ID, so a join must qualify the column by table.
         */
        public static final String DOCTOR_ID = "doctor_id";

        /**
         * One row per worker-doctor pair: worker 4 with doctors 1 and 2 is stored as rows (4, 1)
         * and (4, 2), and inserting a pair again fails on a plain INSERT.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                WORKER_ID + " INTEGER NOT NULL, " +
                DOCTOR_ID + " INTEGER NOT NULL, " +
                "PRIMARY KEY(" + WORKER_ID + ", " + DOCTOR_ID + "));";
    }

    /**
     * Врачи (специальности) клиники.
     */
    public static final class DOCTOR {
        public static final String TABLE_NAME = "DOCTOR";
        /**
         * The caller supplies this primary key. WORKER_DOCTOR uses the same column name, while
         * SERVICE calls it service_doctor_id.
         */
        public static final String DOCTOR_ID = "doctor_id";
        public static final String NAME = "doctor_name";
        public static final String RECORD_WITHOUT_TIME = "doctor_record_without_time";

        /**
         * Indexes: DOCTOR_ID 0, NAME 1, RECORD_WITHOUT_TIME 2, which is a 0/1 flag that defaults
         * to 0.
         */
        public static final String[] allColumns = { DOCTOR_ID, NAME, RECORD_WITHOUT_TIME };

        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                DOCTOR_ID + " INTEGER PRIMARY KEY, " +
                NAME + " TEXT, " +
                RECORD_WITHOUT_TIME + " INTEGER NOT NULL DEFAULT 0);";
    }

    /**
     * Услуги врачей: одна услуга может оказываться несколькими врачами.
     */
    public static final class SERVICE {
        public static final String TABLE_NAME = "SERVICE";
        public static final String SERVICE_ID = "service_id";
        /**
         * Named service_doctor_id here, not doctor_id, so a join with DOCTOR has to compare the
         * two different names.
         */
        public static final String DOCTOR_ID = "service_doctor_id";
        public static final String SERV_GRP_ID = "service_grp_id";
        public static final String NAME = "service_name";
        public static final String CODE = "service_code";
        public static final String DESCRIPTION = "service_description";
        public static final String DURATION = "service_duration";
        public static final String DEADLINE = "service_deadline";
        /**
         * Stored as REAL, so prices are floating point and may round. NDS next to it is an INTEGER
         * that defaults to 0.
         */
        public static final String PRICE = "service_price";
        public static final String NDS = "service_nds";
        public static final String SERV_TYPE_ID = "service_type_id";
        public static final String DAY_TO_PREPARE = "service_day_to_prepare";
        public static final String MESSAGE_TO_PREPARE = "service_message_to_prepare";

        /**
         * Thirteen entries: NAME 3, DURATION 6, PRICE 8, NDS 9, MESSAGE_TO_PREPARE 12.
         */
        public static final String[] allColumns = {
                SERVICE_ID, DOCTOR_ID, SERV_GRP_ID, NAME, CODE, DESCRIPTION, DURATION, DEADLINE,
                PRICE, NDS, SERV_TYPE_ID, DAY_TO_PREPARE, MESSAGE_TO_PREPARE
        };

        /**
         * The key is the (service, doctor) pair: service 5 offered by doctors 1 and 2 is stored as
         * rows (5, 1) and (5, 2), each with its own copy of the name, price and other fields, so
         * changing a price means updating every row for that service.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                SERVICE_ID + " INTEGER NOT NULL, " +
                DOCTOR_ID + " INTEGER NOT NULL, " +
                SERV_GRP_ID + " INTEGER NOT NULL DEFAULT 0, " +
                NAME + " TEXT, " +
                CODE + " TEXT, " +
                DESCRIPTION + " TEXT, " +
                DURATION + " INTEGER NOT NULL DEFAULT 0, " +
                DEADLINE + " TEXT, " +
                PRICE + " REAL NOT NULL DEFAULT 0, " +
                NDS + " INTEGER NOT NULL DEFAULT 0, " +
                SERV_TYPE_ID + " INTEGER NOT NULL DEFAULT 0, " +
                DAY_TO_PREPARE + " INTEGER NOT NULL DEFAULT 0, " +
                MESSAGE_TO_PREPARE + " TEXT, " +
                "PRIMARY KEY(" + SERVICE_ID + ", " + DOCTOR_ID + "));";
    }

    /**
     * События (действия) пациента в старом формате; читает и пишет ActionsDBHelper.
     */
    public static final class ACTION {
        /**
         * Column names exist only as string literals in allColumns and SQL_CREATE, so any query
         * that names a column must repeat exactly the same text.
         */
        public static final String TABLE_NAME = "ACTION";

        // Порядок важен: ActionsDBHelper читает столбцы по позиции
        public static final String[] allColumns = {
                "_id", "clinic_patient_id", "action_type", "simple_action_type", "action_guid",
                "action_data", "action_date", "action_source_type", "action_pushed", "action_object_id"
        };

        /**
         * The table name and _id are in double quotes, which SQLite reads as identifiers; ACTION
         * is also an SQLite keyword. action_pushed is a 0/1 flag that defaults to 0.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "clinic_patient_id INTEGER NOT NULL DEFAULT 0, " +
                "action_type INTEGER NOT NULL DEFAULT 0, " +
                "simple_action_type INTEGER NOT NULL DEFAULT 0, " +
                "action_guid TEXT, " +
                "action_data TEXT, " +
                "action_date TEXT, " +
                "action_source_type TEXT, " +
                "action_pushed INTEGER NOT NULL DEFAULT 0, " +
                "action_object_id TEXT);";
    }

    /**
     * Ожидающие ответа сервера события (действия) пациентов: подпись документов, договор,
     * отправка документа, удостоверяющего личность, справка для налоговой.
     */
    public static final class PATIENT_ACTION {
        public static final String TABLE_NAME = "PATIENT_ACTION";
        /**
         * The primary key, so each GUID is stored once, and a plain INSERT of a GUID that is
         * already present fails.
         */
        public static final String ACTION_GUID = "action_guid";
        public static final String PATIENT_ID = "patient_id";
        /**
         * NOT NULL with no default, like PATIENT_ID, so every insert must give both.
         */
        public static final String ACTION_TYPE = "action_type";
        // GUID объекта, к которому относится событие (например, посещения)
        public static final String REF_GUID = "ref_guid";
        /**
         * An INTEGER that defaults to 0, so a row saved without it reads 0.
         */
        public static final String CREATED = "created";

        /**
         * There is no allColumns array here, so rows are read by column name, and adding a column
         * shifts no index.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ACTION_GUID + " TEXT PRIMARY KEY, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                ACTION_TYPE + " INTEGER NOT NULL, " +
                REF_GUID + " TEXT, " +
                CREATED + " INTEGER NOT NULL DEFAULT 0);";
    }

    /**
     * Электронные документы (посещений, договоров, справок).
     */
    public static final class RECEPTION_DOCUMENT {
        /**
         * The other columns are named only as literals in the arrays and in SQL_CREATE;
         * DOCUMENT_STATUS is the only one with a constant.
         */
        public static final String TABLE_NAME = "RECEPTION_DOCUMENT";
        // Состояние загрузки файла (ReceptionDocumentStatus.status)
        public static final String DOCUMENT_STATUS = "document_status";

        /**
         * Includes document_data, the BLOB that holds the file bytes, at index 6; document_path is
         * at 7 and DOCUMENT_STATUS at 8.
         */
        public static final String[] allColumns = {
                "_id", "reception_guid", "document_guid", "document_title", "document_file_name",
                "document_hash", "document_data", "document_path", DOCUMENT_STATUS
        };

        /**
         * The same list without document_data, so a listing does not pull file bytes into the
         * cursor. Every index after it drops by one (document_path 6, DOCUMENT_STATUS 7), so a
         * reader by index must use the numbers of the projection it actually queried.
         */
        public static final String[] columns_without_documents = {
                "_id", "reception_guid", "document_guid", "document_title", "document_file_name",
                "document_hash", "document_path", DOCUMENT_STATUS
        };

        /**
         * Creates document_status directly, so a new table needs no ALTER, while an existing table
         * without it is left unchanged because IF NOT EXISTS skips the statement. SQL_ADD_STATUS
         * adds the column as NOT NULL DEFAULT 0; SQLite accepts that only because the default is
         * not null, and existing rows then read 0. Running it on a table that already has the
         * column fails with a duplicate column error.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "reception_guid TEXT, " +
                "document_guid TEXT, " +
                "document_title TEXT, " +
                "document_file_name TEXT, " +
                "document_hash TEXT, " +
                "document_data BLOB, " +
                "document_path TEXT NULL, " +
                DOCUMENT_STATUS + " INTEGER NOT NULL DEFAULT 0);";

        // Столбец состояния появился после версии 69
        public static final String SQL_ADD_STATUS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                DOCUMENT_STATUS + " INTEGER NOT NULL DEFAULT 0;";
    }

    /**
     * Подписание документов посещения: строка на каждый запрос подписи, текущая - последняя.
     */
    public static final class RECEPTION_SIGN {
        public static final String TABLE_NAME = "RECEPTION_SIGN";
        public static final String ID = "_id";
        public static final String RECEPTION_GUID = "reception_guid";
        /**
         * Nullable TEXT, so a sign row can exist without an action GUID.
         */
        public static final String ACTION_GUID = "action_guid";
        public static final String PATIENT_ID = "patient_id";
        /**
         * STATUS and ERROR are nullable, so a row may have no status yet, and a reader must check
         * isNull before getInt.
         */
        public static final String STATUS = "sign_status";
        public static final String ERROR = "sign_error";

        /**
         * AUTOINCREMENT keeps _id rising even after deletes, so the current row for a reception is
         * the one with the largest _id. For example, with ids 3 and 8 on one reception_guid, row 8
         * is current. RECEPTION_GUID and PATIENT_ID are required.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RECEPTION_GUID + " TEXT NOT NULL, " +
                ACTION_GUID + " TEXT, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                STATUS + " INTEGER NULL, " +
                ERROR + " TEXT NULL);";
    }

    /**
     * Подписание договора с пациентом: строка на каждый запрос, текущая - последняя.
     */
    public static final class USER_CONTRACT {
        public static final String TABLE_NAME = "USER_CONTRACT";
        public static final String ID = "_id";
        /**
         * The only NOT NULL column besides _id; ACTION_GUID, STATUS and ERROR may all be NULL.
         */
        public static final String PATIENT_ID = "patient_id";
        public static final String ACTION_GUID = "action_guid";
        public static final String STATUS = "contract_status";
        public static final String ERROR = "contract_error";

        /**
         * The current row for a patient is found as in RECEPTION_SIGN: it is the one with the
         * largest _id among that patient's rows.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                ACTION_GUID + " TEXT NULL, " +
                STATUS + " INTEGER NULL, " +
                ERROR + " TEXT NULL);";
    }

    /**
     * Документ, удостоверяющий личность пациента, ИНН и состояние его отправки в клинику.
     */
    public static final class IDENTITY_DOCUMENT {
        public static final String TABLE_NAME = "IDENTITY_DOCUMENT";
        /**
         * An INTEGER PRIMARY KEY with no AUTOINCREMENT, so there is one row per patient. A second
         * save for the same patient must update the row or replace it, because a plain INSERT
         * fails.
         */
        public static final String PATIENT_ID = "patient_id";
        /**
         * A nullable INTEGER, with DOC_TYPE_NAME stored as text beside it; the schema does not
         * keep the two in step.
         */
        public static final String DOC_TYPE = "doc_type";
        public static final String DOC_TYPE_NAME = "doc_type_name";
        public static final String SERIAL = "doc_serial";
        public static final String NUMBER = "doc_number";
        public static final String DATE = "doc_date";
        public static final String ORGANIZATION = "doc_organization";
        public static final String ORGANIZATION_CODE = "doc_organization_code";
        public static final String IIAN = "iian";
        /**
         * STATUS and ERROR may be NULL, as in RECEPTION_SIGN and USER_CONTRACT.
         */
        public static final String STATUS = "doc_status";
        public static final String ERROR = "doc_error";

        /**
         * There is no allColumns array, so rows are read by column name.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                PATIENT_ID + " INTEGER PRIMARY KEY, " +
                DOC_TYPE + " INTEGER NULL, " +
                DOC_TYPE_NAME + " TEXT, " +
                SERIAL + " TEXT, " +
                NUMBER + " TEXT, " +
                DATE + " TEXT, " +
                ORGANIZATION + " TEXT, " +
                ORGANIZATION_CODE + " TEXT, " +
                IIAN + " TEXT, " +
                STATUS + " INTEGER NULL, " +
                ERROR + " TEXT NULL);";
    }

    /**
     * Запросы справок для налоговой. Файл справки хранится в RECEPTION_DOCUMENT под GUID запроса.
     */
    public static final class TAXATION {
        public static final String TABLE_NAME = "TAXATION";
        /**
         * The primary key, so each request GUID has exactly one row, and a second plain INSERT
         * with the same GUID fails.
         */
        public static final String ACTION_GUID = "action_guid";
        public static final String PATIENT_ID = "patient_id";
        /**
         * NOT NULL with no default, like PATIENT_ID, so every insert must supply both.
         */
        public static final String YEAR = "tax_year";
        // Имя константы TaxationOrderType
        public static final String ORDER_TYPE = "tax_order_type";
        /**
         * NOT NULL with a default of 0, unlike the nullable statuses in the sign, contract and
         * identity tables, so a new row reads 0 rather than NULL.
         */
        public static final String STATUS = "tax_status";
        public static final String ERROR = "tax_error";
        // ФИО и дата рождения налогоплательщика, указанные в запросе
        public static final String REQUEST_PAYER_FIO = "tax_request_payer_fio";
        public static final String REQUEST_PAYER_BIRTHDATE = "tax_request_payer_birthdate";
        // ФИО налогоплательщика в ответе сервера
        public static final String PAYER_FIO = "tax_payer_fio";
        /**
         * A REAL that defaults to 0, so a request with no sum yet reads 0.0.
         */
        public static final String SUM = "tax_sum";
        public static final String TIMESTAMP = "tax_timestamp";

        /**
         * Eleven entries: STATUS 4, ERROR 5, PAYER_FIO 8, SUM 9, TIMESTAMP 10.
         */
        public static final String[] allColumns = {
                ACTION_GUID, PATIENT_ID, YEAR, ORDER_TYPE, STATUS, ERROR, REQUEST_PAYER_FIO,
                REQUEST_PAYER_BIRTHDATE, PAYER_FIO, SUM, TIMESTAMP
        };

        /**
         * ORDER_TYPE is TEXT because it holds a constant's name, so renaming that constant leaves
         * stored rows unmatched. TIMESTAMP is an INTEGER that defaults to 0.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ACTION_GUID + " TEXT PRIMARY KEY, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                YEAR + " INTEGER NOT NULL, " +
                ORDER_TYPE + " TEXT, " +
                STATUS + " INTEGER NOT NULL DEFAULT 0, " +
                ERROR + " TEXT NULL, " +
                REQUEST_PAYER_FIO + " TEXT, " +
                REQUEST_PAYER_BIRTHDATE + " TEXT, " +
                PAYER_FIO + " TEXT, " +
                SUM + " REAL NOT NULL DEFAULT 0, " +
                TIMESTAMP + " INTEGER NOT NULL DEFAULT 0);";
    }

    /**
     * Полисы ДМС пациентов (номера полисов).
     */
    public static final class DMS_POLICY {
        public static final String TABLE_NAME = "DMS_POLICY";
        public static final String ID = "_id";
        public static final String PATIENT_ID = "patient_id";
        /**
         * Nullable TEXT. The schema sets no uniqueness on patient and number, so one patient can
         * have several rows, including repeated numbers.
         */
        public static final String POLICY_NUMBER = "policy_number";

        /**
         * The AUTOINCREMENT _id is the only key, and there is no allColumns array, so rows are
         * read by column name.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PATIENT_ID + " INTEGER NOT NULL, " +
                POLICY_NUMBER + " TEXT);";
    }

    /**
     * Настройки приложения по клиникам; читает и пишет SettingsDBHelper.
     */
    public static final class CLINIC_SETTINGS {
        /**
         * Column names exist only as literals, and setting__system keeps its double underscore, so
         * a query must use it exactly as written.
         */
        public static final String TABLE_NAME = "CLINIC_SETTINGS";

        // Порядок важен: SettingsDBHelper читает столбцы по позиции 0..4
        public static final String[] allColumns = {
                "_id", "setting_clinic_id", "setting_name", "setting_value", "setting__system"
        };

        /**
         * Nothing makes (setting_clinic_id, setting_name) unique, so one name can have several
         * rows for a clinic. setting_clinic_id is required, and setting__system defaults to 0.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "setting_clinic_id INTEGER NOT NULL, " +
                "setting_name TEXT, " +
                "setting_value TEXT, " +
                "setting__system INTEGER NOT NULL DEFAULT 0);";
    }

    /**
     * SQL создания всех таблиц, в порядке создания.
     */
    public static final String[] SQL_CREATE_ALL = {
            PATIENT.SQL_CREATE,
            CLINIC_PATIENT.SQL_CREATE,
            CLINIC.SQL_CREATE,
            BRANCH.SQL_CREATE,
            AUTHENTICATION.SQL_CREATE,
            NOTIFICATION.SQL_CREATE,
            WORKER.SQL_CREATE,
            WORKER_BRANCH.SQL_CREATE,
            WORKER_DOCTOR.SQL_CREATE,
            DOCTOR.SQL_CREATE,
            SERVICE.SQL_CREATE,
            ACTION.SQL_CREATE,
            PATIENT_ACTION.SQL_CREATE,
            RECEPTION_DOCUMENT.SQL_CREATE,
            RECEPTION_SIGN.SQL_CREATE,
            USER_CONTRACT.SQL_CREATE,
            IDENTITY_DOCUMENT.SQL_CREATE,
            TAXATION.SQL_CREATE,
            DMS_POLICY.SQL_CREATE,
            CLINIC_SETTINGS.SQL_CREATE
    };

    /**
     * Имена всех таблиц (для удаления).
     */
    public static final String[] ALL_TABLES = {
            PATIENT.TABLE_NAME,
            CLINIC_PATIENT.TABLE_NAME,
            CLINIC.TABLE_NAME,
            BRANCH.TABLE_NAME,
            AUTHENTICATION.TABLE_NAME,
            NOTIFICATION.TABLE_NAME,
            WORKER.TABLE_NAME,
            WORKER_BRANCH.TABLE_NAME,
            WORKER_DOCTOR.TABLE_NAME,
            DOCTOR.TABLE_NAME,
            SERVICE.TABLE_NAME,
            ACTION.TABLE_NAME,
            PATIENT_ACTION.TABLE_NAME,
            RECEPTION_DOCUMENT.TABLE_NAME,
            RECEPTION_SIGN.TABLE_NAME,
            USER_CONTRACT.TABLE_NAME,
            IDENTITY_DOCUMENT.TABLE_NAME,
            TAXATION.TABLE_NAME,
            DMS_POLICY.TABLE_NAME,
            CLINIC_SETTINGS.TABLE_NAME
    };
}
