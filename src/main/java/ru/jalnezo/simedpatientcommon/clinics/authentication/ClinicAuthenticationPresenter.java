/*
 * Holds only a static builder and the view contract. The view supplies the context; the builder
 * reads the branch id from the application settings and the current user from UserDataManager, and
 * reports problems through setRegistrationError instead of throwing.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Builds the clinic authorization request of the current user for a screen that waits for the
 * clinic.
 */
public class ClinicAuthenticationPresenter {

    /**
     * A screen waiting for the clinic authorization.
     */
    public interface IClinicAuthenticationView {
        Context getContext();

        void onRegistrationRequestComplete(RegistrationResponseModel registrationResponse);

        void setRegistrationError(String message);
    }

    /**
     * The request for the current user in the given clinic, at the application's branch. Without
     * a current user the view gets an error and the request has no patient.
     */
    public static RegistrationRequestModel getRegistrationRequestModel(IClinicAuthenticationView view, int clinicId) {
        Context context = view.getContext();
        RegistrationRequestModel model = new RegistrationRequestModel();
        model.ClinicId = clinicId;
        // Without a context the model is returned with only ClinicId set: BranchId and Patient
        // keep their defaults, so the caller must heed the reported error before sending.
        if (context == null) {
            view.setRegistrationError("Нет данных пользователя для авторизации в клинике");
            return model;
        }
        model.BranchId = DataPathDefault.branchIdLoadFromXml(context);
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        // A missing user still yields a model, with a null Patient, after the error has been
        // reported.
        if (user == null) {
            view.setRegistrationError("Нет данных пользователя для авторизации в клинике");
        }
        model.Patient = user;
        return model;
    }
}
