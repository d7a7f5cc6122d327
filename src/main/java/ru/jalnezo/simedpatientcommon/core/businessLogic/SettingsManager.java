/*
 * Fetches a clinic's mobile settings from the server on a background thread, stores them in the
 * settings database and reads typed values back out. The load path runs from
 * loadingSettingsAndSaveInDb to loadingMedorgSettingsFromServer. Its listener callback hands the
 * response to saveSettingsInDb, which inserts or updates each option by name and then runs and
 * drops every queued ListenerSettingManager. The option readers go straight to SettingsDBHelper
 * and, except for the dialog structure reader, fall back to the caller's default on a missing row,
 * an empty value or any exception. The static listener list is the only shared state, and
 * addListener and getDeleteListener both hold the class lock while touching it.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.ListenerSettingManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicIdentifikator;
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;
import ru.jalnezo.simedpatientcommon.core.entities.SettingsResponse;
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class SettingsManager {

    /**
     * Shared by every caller and guarded by the class lock. Listeners collect here until the next
     * saveSettingsInDb runs them and clears the list.
     */
    private static ArrayList<ListenerSettingManager> listenerSettingManagers = new ArrayList<>();

    /*
     * Загрузка настроек
     * */
    public static void loadingMedorgSettingsFromServer(final Context context, final int medorgID,final OnAsynchronousProcessingChangesListener<SettingsResponse> listener){

        // The whole request runs inside this runnable on a new thread, so every listener callback,
        // onPreExecute included, is invoked on that thread and not on the caller's.
        final Runnable task = new Runnable() {

            @Override
            public void run() {

                listener.onPreExecute();


            ClinicIdentifikator clinicIdentifikator=new ClinicIdentifikator();
                clinicIdentifikator.medorgId=medorgID;
                // The endpoint is the configured server URL with the system_settings string
                // resource appended, and the posted body carries only the clinic id.
                String url = DataPathDefault.getServerUrl(context);
                 url += context.getResources().getString(R.string.system_settings);

                HttpHelper<SettingsResponse> helper = new HttpHelper<>();
                helper.setContext(context);
                ResponseModel<SettingsResponse> resp = helper.SendPost(url, clinicIdentifikator, SettingsResponse.class);

                // One terminal callback fires per request: onError when the helper reports an
                // exception, onPostExecute when data came back, or onCancelled when the call
                // succeeded but returned no body.
                if (resp.exception != null) {
                    listener.onError(resp.exception);
                } else {

                    if (resp.data != null) {
                        listener.onPostExecute(resp.data);
                    } else {
                        listener.onCancelled();
                    }
                }
            }
        };

        // The thread is not stored anywhere, so nothing here can cancel or wait for it.
        final Thread t= new Thread(task);
        t.start();

    }

    /*
     * Добавляем слушателей на изменение настроек
     * */
    public static synchronized void addListener(ListenerSettingManager listenerSettingManager){
        listenerSettingManagers.add(listenerSettingManager);
    }

    /*
     * Вызываем сохранение настройки и удаляем цепь слушателей
     * */
    public static synchronized void getDeleteListener(){
        // Queued listeners are invoked in insertion order, and the list is then emptied so each
        // one fires once per save.
        for (ListenerSettingManager listener:listenerSettingManagers) {
            listener.saveSetting();
        }
        listenerSettingManagers.clear();

    }


    /*
    * Сохранение в бд
    *
    * @param result результать запроса
    * @param isCacheable нужно ли кэшировать
    *
    * */
    public static void saveSettingsInDb(Context context, SettingsResponse result, boolean isCacheable) {

        // A null response is ignored entirely, so queued listeners stay queued until a later save.
        if (result == null) return;
        // A missing option list is treated as empty, so the save still reaches the listener chain.
        if (result.options == null) result.options = new ArrayList<>();


        int clinicId=result.medorgId;
        SettingsDBHelper settingsDBHelper = new SettingsDBHelper(context);
        // Existing rows are read once before the loop, so an option name repeated within one
        // response is checked against this snapshot and takes the write path both times if it was
        // not stored before.
        List<MobileSettingsEntity> clinicSettings = settingsDBHelper.readClinicSettings(clinicId);

        for (MobileSetting setting : result.options) {

            // Matching is by exact, case-sensitive name: a stored "UseMedicalRecords" row is
            // updated, while "usemedicalrecords" would be written as a new row.
            if (containsInList(setting.getName(), clinicSettings)) {

                settingsDBHelper.updateSetting(setting, clinicId, isCacheable);
            } else {
                settingsDBHelper.writeSetting(setting, clinicId, isCacheable);
            }
        }

        // Listeners run only after every option has been written.
        getDeleteListener();
    }

    private static boolean containsInList(String name, List<MobileSettingsEntity> clinicSettings) {

        for (MobileSettingsEntity entity : clinicSettings) {
            // Stored rows must carry a non-null name, because the name is dereferenced here; a
            // null incoming name simply never matches.
            if (entity.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Returns at once, and the settings reach the database later on the worker thread, always
     * marked cacheable. Only onPostExecute is overridden, so the other outcomes get whatever
     * OnSimpleProcessingChangesListener does by default.
     */
    public static void loadingSettingsAndSaveInDb(Context context, int clinicId){

        final Context finalContext = context;
        loadingMedorgSettingsFromServer(context, clinicId ,new OnSimpleProcessingChangesListener<SettingsResponse>(){

            @Override
            public void onPostExecute(SettingsResponse result) {
                saveSettingsInDb(finalContext, result, true);
            }
        });

    }

    /**
     * Starts one independent background request per stored clinic; these requests run concurrently
     * and complete in no fixed order.
     */
    public static void loadingSettingsAndSaveInDb(Context context){

        DBHelper dbHelper = new DBHelper(context);
            List<ClinicDataModel> clinicDataModels = dbHelper.ReadClinics();
            dbHelper.close();

            // A null clinic list ends the call without any request.
            if (clinicDataModels==null)return ;

            for (ClinicDataModel clinic: clinicDataModels) {

                loadingSettingsAndSaveInDb(context, clinic.ClinicId);
            }
    }

    public static String getClinicSettingsToString(Context context, int clinicId){

        // On any exception the literal "error" is returned, so callers cannot tell it apart from
        // stored text with that same value.
        String str = "error";
        try {

        SettingsDBHelper settingsDBHelper = new SettingsDBHelper(context);
         str = settingsDBHelper.readClinicSettingsToString(clinicId);

        }catch (Exception ex){
            return "error";
        }

        return str;

    }

    public static int getIntOption(Context context, int clinicId, String optionName, int defValue){


        try {
        SettingsDBHelper settingsDBHelper = new SettingsDBHelper(context);
        MobileSettingsEntity entitySetting = settingsDBHelper.readClinicSettingsAtName(clinicId, optionName);

        // With a stored "15" this returns 15. A missing row or "" returns defValue, and "abc"
        // throws NumberFormatException, which the catch below swallows before returning defValue.
        if (entitySetting == null || TextUtils.isEmpty(entitySetting.value)) return defValue;

        return Integer.parseInt(entitySetting.value);

        }catch (Exception ex){}

        return defValue;
    }

    public static boolean getBooleanOption(Context context, int clinicId, String optionName, boolean defValue){

        try {
            SettingsDBHelper settingsDBHelper = new SettingsDBHelper(context);
            MobileSettingsEntity entitySetting = settingsDBHelper.readClinicSettingsAtName(clinicId, optionName);

            if (entitySetting == null || TextUtils.isEmpty(entitySetting.value)) return defValue;

            // Boolean.parseBoolean does not throw: "TRUE" gives true, while "yes" or "1" give
            // false rather than defValue.
            return Boolean.parseBoolean(entitySetting.value);

        }catch (Exception ex){}

        return defValue;
    }

    /**
     * Unlike the other readers, this one has no try/catch, so database or JSON parsing errors
     * reach the caller.
     */
    public static ConfirmationRecordDialogStructure getConfirmationRecordDialogStructure(Context context, int clinicId){

        SettingsDBHelper settingsDBHelper = new SettingsDBHelper(context);
        // A clinic without this setting gets an empty structure.
        MobileSettingsEntity entity = settingsDBHelper.readClinicSettingsAtName(clinicId, "ConfirmationRecordDialogStructure");
        String json = entity != null && entity.value != null ? entity.value : "{}";

        return new JsonHelper<ConfirmationRecordDialogStructure>().ImportFromJSON(json, ConfirmationRecordDialogStructure.class);
    }

    public enum SettingType{
        AllowRecordWithoutServices,
        ConferenceLinkIntervalAvailability,
        AllowRecordForAllClinic,
        AllowOnlinePayment,
        UseMedicalRecords,
        PhoneValidationMode,
        UseMainPatientCard,
        BannerLinearListCellType,
        ConfirmationRecordDialogStructure2
    }

}
