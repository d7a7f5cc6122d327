/*
 * Static lookups against the local database that answer whether a patient belongs to a clinic and
 * which barcode that clinic holds for the patient. Both take a clinic id and a patient id, scan
 * the rows DBHelper returns for a matching PatientId and stop at the first match. The overload
 * taking only a context fills those ids from the current user and the clinic saved in settings.
 */
package ru.jalnezo.simedpatientcommon.authorization;

import android.content.Context;

import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class AuthorizationManager {

    final static private String TAG = "AuthorizationManager";

    /**
     * Returns the Barcode of the first clinic-patient row whose PatientId matches, or an empty
     * string when no row matches or when any step throws.
     */
    public static String getUserBarcode(Context context, int ClinicId, int PatientId) {
        String barcode = "";
        try {
            // Loads users from the database when UserDataManager reports they are not all loaded
            // yet, before the clinic rows are read.
            if (UserDataManager
                    .getInstance(context)
                    .isAllUsersLoaded == false) {
                UserDataManager
                        .getInstance(context)
                        .LoadFromDB();
            }

            DBHelper dbHelper = new DBHelper(context);
            List<Clinic_PatientDataModel> listClinic_Patient = dbHelper.ReadClinic_Patients(ClinicId);
            for (Clinic_PatientDataModel patient : listClinic_Patient) {
                if (patient.PatientId == PatientId) {
                    barcode = patient.Barcode;
                    break;
                }
            }
        } catch (Exception exp) {
        }
        return barcode;
    }

    public static boolean isRegisteredInClinic(Context context, int ClinicId, int PatientId) {
        boolean result = false;
        DBHelper dbHelper = new DBHelper(context);
        List<UserDataModel> patientsWithId = dbHelper.ReadPatientsAtClinicId(ClinicId);
        for (UserDataModel patient : patientsWithId) {
            if (patient.PatientId == PatientId) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Проверяет, зарегистрирован ли текущий пользователь в клинике из настроек
     *
     * @param context
     * @return true, если текущий пользователь есть среди пациентов клиники
     */
    public static boolean isRegisteredInClinic(Context context) {
        UserDataModel userData = ApplicationDataManager.getInstance(context).getUserManager().getCurrentUser();
        int clinicId = DataPathDefault.clinicIdLoadFromXml(context);
        // A missing clinic setting (-1) falls back to clinic id 0, so the lookup still runs
        // against clinic 0 instead of an invalid id.
        if (clinicId == -1)
            clinicId = 0;
        return isRegisteredInClinic(context, clinicId, userData.PatientId);
    }
}
