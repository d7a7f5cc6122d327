/*
 * Batch form of the single check request, with the same inherited organization id, barcode and
 * phone but a list of action GUIDs.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

public class CheckActionsRequest extends BaseActionRequestModel {
    public List<String> GUIDs;

    public CheckActionsRequest(){}

    public CheckActionsRequest(int medorgId, String barcode, String phone, List<String> GUIDs) {
        this.medorgId = medorgId;
        this.barcode = barcode;
        this.phone = phone;
        this.GUIDs = GUIDs;
    }
}
