package ru.jalnezo.simedpatientcommon.authorization.v2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;

/**
 * Static helpers over the stored authentication records. Every call opens its own DBHelper.
 */
public class AuthorizationDBInteractor {

    /**
     * Returns the records whose isFinished is false. When the database returns null, it returns an
     * empty list, never null.
     */
    public static List<AuthenticationDataModel> getNotFinishedAuthentications(Context context) {
        List<AuthenticationDataModel> registrationData = new DBHelper(context).ReadAllAuthenticationData();
        List<AuthenticationDataModel> res = new ArrayList<>();
        if (registrationData == null)
            return res;
        for (AuthenticationDataModel info:
                registrationData) {
            if (!info.isFinished)
                res.add(info);
        }
        return res;
    }

    /**
     * Stores a record only when findAuthorizationInformation finds no equal one, so repeated calls
     * with the same values store it once. The new record gets both flags false and an empty
     * trailing string.
     */
    public static void addNewAuthenticationInformation(
            Context context,
            String actionGUID,
            String actionUrl,
            int patientId,
            int clinicId,
            String phone) {

        DBHelper dbHelper = new DBHelper(context);
        if (!findAuthorizationInformation(context, actionGUID, actionUrl, patientId, clinicId, phone))
            dbHelper.AddAuthenticationInformation(actionGUID, patientId, clinicId, phone, false, false, actionUrl, "");

    }

    /**
     * Проверяет, есть ли в БД запись о процессе регистрации с заданными параметрами
     * @param context - контекст, по которому можно получить ресурсы и передать в качестве корневого контекста
     * @param source - источник запроса на регистрацию
     * @param actionGUID - уникальный идентификатор запроса на регистрацию
     * @param patientId - идентификатор пользователя, для которого выполняется регистрация
     * @param clinicId  - идентификатор клиники, к которой выполняется регистрация
     * @param phone     - номер телефона, для которого выполняется регистрация
     * @return результат проверки: true в случае, если информация о запросе найдена, false - в противном случае
     */
    public static boolean findAuthorizationInformation(Context context, String source, String actionGUID, int patientId, int clinicId, String phone) {
        DBHelper dbHelper = new DBHelper(context);
        AuthenticationDataModel newModel = new AuthenticationDataModel();
        newModel.source = source;
        newModel.actionGUID = actionGUID;
        newModel.clinicId = clinicId;
        newModel.patientId = patientId;
        newModel.phone = phone;
        // Only records for this clinic and patient are read. AuthenticationDataModel.equals
        // decides whether one of them matches the probe built above.
        List<AuthenticationDataModel> models = dbHelper.ReadAuthenticationInformationAt(clinicId, patientId);
        for (AuthenticationDataModel model : models) {
            if (model.equals(newModel))
                return true;
        }
        return false;
    }
}
