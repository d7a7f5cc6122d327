/*
 * Appears in both created and finished actions; its fields are public and set directly.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * Whom a server action belongs to: the clinic, the patient's card number and the main user's phone.
 */
public class ActionSourceData {
    public int ClinicId;

    public String Barcode;

    public String Phone;
}
