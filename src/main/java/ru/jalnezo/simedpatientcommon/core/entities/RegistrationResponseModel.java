/*
 * Registration reply with the action GUID, the patient and clinic ids and a phone; toString prints
 * all four as name-value pairs, phone included.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Ответ сервера на запрос регистрации пациента в клинике.
 */
public class RegistrationResponseModel {
    public String ActionGUID;
    public int patientId;
    public int clinicId;
    public String phone;

    @Override
    public String toString() {
        return "RegistrationResponseModel{" +
                "ActionGUID-" + ActionGUID +
                ", patientId-" + patientId +
                ", clinicId-" + clinicId +
                ", phone-" + phone +
                '}';
    }
}
