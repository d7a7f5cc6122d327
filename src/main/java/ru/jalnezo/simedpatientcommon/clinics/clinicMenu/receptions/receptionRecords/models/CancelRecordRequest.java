/*
 * Request for cancelling a booked record: the medorgId, barcode and phone of
 * BaseActionRequestModel plus the recordGUID to cancel.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel;

public class CancelRecordRequest extends BaseActionRequestModel {

    public String recordGUID;

    public CancelRecordRequest(int medorgId, String barcode, String phone, String recordGUID) {
        super(medorgId, barcode, phone);
        this.recordGUID = recordGUID;
    }

    /**
     * Copies the three base fields from an existing request and adds only the GUID.
     */
    public CancelRecordRequest(BaseActionRequestModel requestModel, String recordGUID) {
        super(requestModel.medorgId, requestModel.barcode, requestModel.phone);
        this.recordGUID = recordGUID;
    }

    public CancelRecordRequest() {
    }

}
