/*
 * Request naming one action by its GUID, together with the organization id, barcode and phone
 * inherited from the base model.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

public class CheckActionRequest extends BaseActionRequestModel {
    public String GUID;


    public CheckActionRequest(){}

    public CheckActionRequest(int medorgId, String barcode, String phone, String GUID) {
        this.medorgId = medorgId;
        this.barcode = barcode;
        this.phone = phone;
        this.GUID = GUID;

    }
}
