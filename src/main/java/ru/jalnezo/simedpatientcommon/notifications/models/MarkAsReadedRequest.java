/*
 * Builds the request body the server uses to mark one message as read for one patient identity: a
 * clinic id, an observer barcode, a phone and the message id. The static factory fans one message
 * out to the stored users and makes one request per user that has an observer barcode for that
 * clinic.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class MarkAsReadedRequest {
    public MarkAsReadedRequest(int medorgId, String barcode, String phone, int messageId) {
        this.medorgId = medorgId;
        this.barcode = barcode;
        this.phone = phone;
        this.messageId = messageId;
    }

    public MarkAsReadedRequest() {

    }

    public int medorgId;
    public String barcode;
    public String phone;
    public int messageId;

    /**
     * Users with a null or empty barcode for medorgId are skipped, so the list can be shorter than
     * the user list or empty; for example, three users of whom one has a barcode give a single
     * request.
     */
    public static List<MarkAsReadedRequest> getRequestForAllUser(Context context, int medorgId, int messageId) {
        List<MarkAsReadedRequest> models = new ArrayList<>();
        List<UserDataModel> users = UserDataManager.getInstance(context).getUsers();
        for (UserDataModel user : users) {
            String barcodeObserver = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, user.PatientId);
            if (barcodeObserver != null && !barcodeObserver.equals("")) {
                MarkAsReadedRequest model = new MarkAsReadedRequest(medorgId, barcodeObserver, user.Phone, messageId);
                models.add(model);
            }
        }
        return models;
    }
}
