/*
 * Clinic id, barcode and phone that identify the patient. The message and ticket request bodies
 * extend it.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

/**
 * The patient a feedback request is made for.
 */
public class UserInformationRequestModel {
    public int medorgId;
    public String barcode;
    public String phone;

    public UserInformationRequestModel() { }
}
