/*
 * Request body for adding one message to a ticket. It holds the patient fields from
 * UserInformationRequestModel plus the ticket id, the content and its type. The copy constructor
 * copies exactly those three patient fields.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class AddProblemMessageRequestModel extends UserInformationRequestModel {
    public AddProblemMessageRequestModel() { }

    public AddProblemMessageRequestModel(UserInformationRequestModel source) {
        this.barcode = source.barcode;
        this.medorgId = source.medorgId;
        this.phone = source.phone;
    }

    /**
     * Id открытого вопроса
     */
    public long problemId;
    /**
     * Текст сообщения или изображение в base64
     */
    public String message;
    /**
     * 1 - текст, 2 - изображение
     */
    public int contentType;
}
