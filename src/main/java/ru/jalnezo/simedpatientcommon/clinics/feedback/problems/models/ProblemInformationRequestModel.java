/*
 * Request body for fetching one ticket: the patient fields plus the ticket id. The copy
 * constructor takes barcode, clinic and phone from an existing patient model.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class ProblemInformationRequestModel extends UserInformationRequestModel {
    public ProblemInformationRequestModel() { }

    public ProblemInformationRequestModel(UserInformationRequestModel source) {
        this.barcode = source.barcode;
        this.medorgId = source.medorgId;
        this.phone = source.phone;
    }

    /**
     * Id открытого вопроса
     */
    public long problemId;
}
