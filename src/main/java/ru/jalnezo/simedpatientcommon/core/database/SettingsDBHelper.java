package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;

/**
 * Reads and writes rows of CLINIC_SETTINGS. Every public method opens the database itself and
 * closes it before returning, so no connection is held between calls.
 */
public class SettingsDBHelper {

    public SettingsDBHelper(DBHelper db)
    {
        this._db = db;
    }

    public SettingsDBHelper(Context context) {
        this._db = new DBHelper(context);
    }

    private volatile DBHelper _db;

    /**
     * Чтение всех настроек
     */
    public List<MobileSettingsEntity> readAllSettings(){
        // The cursor is read by column index 0 to 4, so allColumns must list id, clinic id, name,
        // value and system flag in that order.
        final String[] projection = DBContract.CLINIC_SETTINGS.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        Cursor cursor = db.query(
                "CLINIC_SETTINGS",  // таблица
                projection,            // столбцы
                null,                  // столбцы для условия WHERE
                null,                  // значения для условия WHERE
                null,                  // Don't group the rows
                null,                  // Don't filter by row groups
                null                   // порядок сортировки
        );

        // The private overload closes the cursor, so only the database is closed here.
        List<MobileSettingsEntity> list = readAllSettings(cursor);
        db.close();
        return list;

    }

    /**
     * Чтение всех сохраненных настроек по указанной организации в виде строки
     */
    public String readClinicSettingsToString(int clinicID){
        final String[] projection = DBContract.CLINIC_SETTINGS.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        // The clinic id is passed as a bound argument rather than written into the SQL text.
        String selection = "setting_clinic_id=?";
// Выборка для аргументов
        String[] selectionArgs = { "" + clinicID };

        Cursor c = db.query(
                "CLINIC_SETTINGS",  // таблица
                projection,            // столбцы
                selection,                  // столбцы для условия WHERE
                selectionArgs,                  // значения для условия WHERE
                null,                  // Don't group the rows
                null,                  // Don't filter by row groups
                null                   // порядок сортировки
        );

        // Builds one line per row, each ending in a newline. An empty string means the clinic has
        // no saved settings.
        String result = "";
        while(c.moveToNext()){
            int id = c.getInt(0);
            int clId = c.getInt(1);
            String name = c.getString(2);
            String value = c.getString(3);
            Integer system = c.getInt(4);

            result += "id=" + String.valueOf(id) + ", clId=" + String.valueOf(clId) + ", name=" + name + ", value=" + value + ", system=" + system + "\n";
        }
        c.close();
        db.close();
        return result;
    }


    /**
     * Чтение всех сохраненных настроек по указанной организации
     */
    public List<MobileSettingsEntity> readClinicSettings(int clinicID){
        final String[] projection = DBContract.CLINIC_SETTINGS.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();

        String selection = "setting_clinic_id=?";
        // Выборка для аргументов
        String[] selectionArgs = { "" + clinicID };

        Cursor cursor = db.query(
                "CLINIC_SETTINGS",  // таблица
                projection,            // столбцы
                selection,                  // столбцы для условия WHERE
                selectionArgs,                  // значения для условия WHERE
                null,                  // Don't group the rows
                null,                  // Don't filter by row groups
                null                   // порядок сортировки
        );

        List<MobileSettingsEntity> list = readAllSettings(cursor);
        db.close();
        return list;

    }
    /**
     * Чтение настройки указанной организации по имени
     */
    public MobileSettingsEntity readClinicSettingsAtName(int clinicID, String name){
        // Returns the first setting whose name matches exactly, or null when none does. Each call
        // reads all of the clinic's settings from the database.
        List<MobileSettingsEntity> themes = readClinicSettings(clinicID);
        for(MobileSettingsEntity t: themes){
            if(t.name.equals(name))
                return t;
        }
        return null;
    }

    /**
     * Записать настройку
     */
    public MobileSettingsEntity writeSetting(MobileSettingsEntity entity){
        SLogger.i(this.getClass().getSimpleName(), "Сохранение настройки для клиники " + entity.clinicId + ": " + entity.name + "=" + entity.value);

        // Gets the data repository in write mode
        SQLiteDatabase db = this._db.getWritableDatabase();


        ContentValues values = new ContentValues();
        values.put("setting_clinic_id", entity.clinicId);
        values.put("setting_name", entity.name);
        values.put("setting_value", entity.value);
        // The flag is stored as 1 or 0 and is read back as true for any value above zero.
        values.put("setting__system", entity.system ? 1 : 0);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("CLINIC_SETTINGS", null, values);
        // insert returns -1 when the row cannot be written, and the entity then keeps its previous
        // id.
        if(newRowId != -1 )
            entity.id = (int)newRowId;
        db.close();
        return entity;
    }

    /**
     * Изменение существующей настройки
     */
    public synchronized MobileSettingsEntity updateSetting(MobileSettingsEntity entity){
        SLogger.i(this.getClass().getSimpleName(), "Изменение настройки для клиники " + entity.clinicId + ": " + entity.name + "=" + entity.value);
        // Gets the data repository in write mode
        SQLiteDatabase db = this._db.getWritableDatabase();


        ContentValues values = new ContentValues();
        // Only the value is changed. Clinic id and name select the row, and the system flag is
        // never updated here.
        values.put("setting_value", entity.value);

        // Which row to update, based on the clinic and the setting name
        String selection = "setting_clinic_id= ? and setting_name= ?";
        String[] selectionArgs = { String.valueOf(entity.clinicId), entity.name };

        // update returns the number of changed rows, not a row id, so the entity keeps its id.
        int updatedRows = db.update("CLINIC_SETTINGS", values, selection, selectionArgs);
        if(updatedRows == 0)
            SLogger.w(this.getClass().getSimpleName(), "Настройка для изменения не найдена: " + entity.name);
        db.close();
        return entity;
    }

    /**
     * Записать настройку
     */
    public synchronized MobileSettingsEntity writeSetting(MobileSetting setting, int clinicId, boolean isSystem){
        // Wraps a MobileSetting into an entity for the given clinic. The id stays at its default
        // until the insert assigns one.
        MobileSettingsEntity entity = new MobileSettingsEntity();
        entity.name = setting.getName();
        entity.clinicId = clinicId;
        entity.value = setting.getValue();
        entity.system = isSystem;
        return writeSetting(entity);
    }

    /**
     * Изменить настройку
     */
    public MobileSettingsEntity updateSetting(MobileSetting setting, int clinicId, boolean isSystem){
        // The new entity has no id of its own. The row is found by clinic id and name only.
        MobileSettingsEntity entity = new MobileSettingsEntity();
        entity.name = setting.getName();
        entity.clinicId = clinicId;
        entity.value = setting.getValue();
        entity.system = isSystem;
        return updateSetting(entity);
    }

    /**
     * Turns each row into an entity and closes the cursor, so the caller must not use the cursor
     * afterwards.
     */
    private List<MobileSettingsEntity> readAllSettings(Cursor cursor){
        List<MobileSettingsEntity> list = new ArrayList<>();
        while(cursor.moveToNext()){
            int id = cursor.getInt(0);
            int clId = cursor.getInt(1);
            String name = cursor.getString(2);
            String value = cursor.getString(3);
            Integer system = cursor.getInt(4);

            MobileSettingsEntity theme = new MobileSettingsEntity(id, clId, name, value, system > 0);
            list.add(theme);
        }
        cursor.close();
        return list;
    }

}
