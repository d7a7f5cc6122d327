/*
 * Entry point for clinic authorization: it starts a new registration request and rechecks each
 * unfinished registration stored in the database through AuthorizationHttpInteractor, using the
 * context given at construction.
 */
package ru.jalnezo.simedpatientcommon.authorization.v2;

import android.content.Context;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;

public class ClinicAuthorizer {

    private final String TAG = "ClinicAuthenticator";

    private final Context mContext;

    public ClinicAuthorizer(Context context) {
        mContext = context;
    }

    public void startUserAuthorization(
            RegistrationRequestModel regModel,
            OnAsynchronousProcessingChangesListener<RegistrationResponseModel> delegate){

        // Only ClinicId, BranchId and Patient are copied into a fresh model, so any other field
        // set on regModel is not sent; the Patient object is shared, not copied.
        RegistrationRequestModel model = new RegistrationRequestModel();
        model.ClinicId = regModel.ClinicId;
        model.BranchId = regModel.BranchId;
        model.Patient = regModel.Patient;
        AuthorizationHttpInteractor.sendAuthorizationRequest(mContext, model, delegate);

    }

    /**
     * Sends one check per unfinished record, so the listener may get several callbacks. When there
     * is nothing to check, it gets onPostExecute(0) straight away, so callers still see
     * completion.
     */
    public void updateAuthorizationState(OnAsynchronousProcessingChangesListener<Integer> listener) {
        List<AuthenticationDataModel> authData = new DBHelper(mContext).ReadAllAuthenticationData();
        boolean isRCActual = false;
        if (authData.size() > 0) {
            for (AuthenticationDataModel model : authData) {
                if (!model.isFinished) {
                    AuthorizationHttpInteractor.checkActualityAuthorizationInformation(mContext, listener, model);
                    isRCActual = true;
                }
            }
        }
        if (!isRCActual && listener != null)
            listener.onPostExecute(0);
    }
}
