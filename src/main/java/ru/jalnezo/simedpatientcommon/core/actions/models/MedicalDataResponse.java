/*
 * A Java form of MedicalDataResponseData with items as MedicalDataItem. Its fields are public, and
 * any left unset stay null or false.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

/**
 * Data of the get_medical_data_response action: guid is the reception record's GUID.
 */
public class MedicalDataResponse {
    public boolean success;

    public String error;

    public String guid;

    public List<MedicalDataItem> items;
}
