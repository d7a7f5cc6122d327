/*
 * Request model that points to one problem message on behalf of a user identity. A factory method
 * turns one request into a copy for each stored user who has an observer barcode for the clinic.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class ProblemMessageInformationRequest extends UserInformationRequestModel {
    public ProblemMessageInformationRequest() { }

    /**
     * Copies only the barcode, clinic id and phone from the source; problemMessageId stays 0 until
     * it is set.
     */
    public ProblemMessageInformationRequest(UserInformationRequestModel source) {
        this.barcode = source.barcode;
        this.medorgId = source.medorgId;
        this.phone = source.phone;
    }

    /**
     * Идентификатор сообщения по вопросу
     */
    public long problemMessageId;

    /**
     * For each user in UserDataManager, looks up the observer barcode for the given clinic and
     * that user's PatientId, and skips users whose barcode is null or empty. For example, three
     * stored users of whom two have barcodes give two requests, each carrying the caller's
     * medorgId and phone. The list is empty when no user qualifies.
     */
    public static List<ProblemMessageInformationRequest> ProblemMessageInformationRequestAllUser(UserInformationRequestModel userInformation, long problemMessageId, Context context){
        List<ProblemMessageInformationRequest> rtn = new ArrayList<>();
        for (UserDataModel user: UserDataManager.getInstance(context).getUsers()
             ) {
            String barcodeObserver = UserDataManager.getInstance(context).getBarcodeObserver(userInformation.medorgId, user.PatientId);
            if (barcodeObserver != null && !barcodeObserver.equals("")) {
                // The barcode of the input identity is not used; each request carries the barcode
                // looked up for its user.
                UserInformationRequestModel infoUser = new UserInformationRequestModel();
                infoUser.barcode = barcodeObserver;
                infoUser.medorgId = userInformation.medorgId;
                infoUser.phone = userInformation.phone;
                ProblemMessageInformationRequest model = new ProblemMessageInformationRequest(infoUser);
                model.problemMessageId = problemMessageId;
                rtn.add(model);
            }
        }
        return rtn;
    }
}
