/*
 * Request body naming the target clinic and branch and carrying the patient's data.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Запрос регистрации (авторизации) пациента в клинике.
 */
public class RegistrationRequestModel {
    public int ClinicId;
    public int BranchId;
    public UserDataModel Patient;

    public RegistrationRequestModel() {
    }
}
