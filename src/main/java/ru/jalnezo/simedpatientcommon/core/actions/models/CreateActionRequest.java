/*
 * Request that creates a patient action by adding a numeric type code and a string payload to the
 * inherited identity fields. It can also build the matching check request for a GUID and map its
 * type code to a simplified category.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

public class CreateActionRequest extends BaseActionRequestModel {

    public int actionType;

    public String actionData;

    /**
     * Copies this request's organization id, barcode and phone, so the check addresses the same
     * patient context.
     */
    public CheckActionRequest getCheckActionRequestModel(String GUID){
        return new CheckActionRequest(medorgId, barcode, phone, GUID);
    }

    public CreateActionRequest(int medorgId, String barcode, String phone, int actionType, String actionData) {
        super(medorgId, barcode, phone);
        this.actionType = actionType;
        this.actionData = actionData;
    }

    public CreateActionRequest(BaseActionRequestModel baseActionRequestModel, int actionType, String actionData) {
        super(baseActionRequestModel.medorgId, baseActionRequestModel.barcode, baseActionRequestModel.phone);
        this.actionType = actionType;
        this.actionData = actionData;
    }

    /**
     * Resolves the code through PatientActionType.valueOf(int). An unlisted code such as 3 gives
     * null and then a NullPointerException, and listed codes outside 5 to 8 throw
     * IllegalArgumentException.
     */
    public PatientSimpleActionType getSimpleActionType(){
        PatientActionType requestType = PatientActionType.valueOf(actionType);
        return requestType.getSimpleActionType();
    }
}
