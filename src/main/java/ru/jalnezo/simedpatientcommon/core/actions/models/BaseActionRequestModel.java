/*
 * Holds the three identity fields shared by action requests, set through the constructor or
 * directly.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * The patient identity every action request carries: the clinic, the patient's card number in it
 * and the main user's phone.
 */
public class BaseActionRequestModel {
    public int medorgId;

    public String barcode;

    public String phone;

    /**
     * Leaves medorgId at 0 and the strings null, for code or parsers that fill the fields one by
     * one.
     */
    public BaseActionRequestModel() {
    }

    public BaseActionRequestModel(int medorgId, String barcode, String phone) {
        this.medorgId = medorgId;
        this.barcode = barcode;
        this.phone = phone;
    }
}
