/*
 * Plain holder for one patient-to-clinic link with its card barcode, built either empty or with
 * all four values at once; toString prints every field, Barcode included, as name-value pairs.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Связь пациента с клиникой: номер карты (barcode) пациента в клинике.
 * Id - идентификатор строки в таблице CLINIC_PATIENT.
 */
public class Clinic_PatientDataModel {
    public int Id;
    public int ClinicId;
    public int PatientId;
    public String Barcode;

    public Clinic_PatientDataModel() {
    }

    /**
     * Arguments follow field order, so the first is the row Id, not the clinic id.
     */
    public Clinic_PatientDataModel(int id, int clinicId, int patientId, String barcode) {
        Id = id;
        ClinicId = clinicId;
        PatientId = patientId;
        Barcode = barcode;
    }

    @Override
    public String toString() {
        return "Clinic_PatientDataModel{" +
                "Id-" + Id +
                ", ClinicId-" + ClinicId +
                ", PatientId-" + PatientId +
                ", Barcode-" + Barcode +
                '}';
    }
}
