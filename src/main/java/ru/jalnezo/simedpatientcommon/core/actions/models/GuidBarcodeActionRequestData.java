/*
 * Public fields for serialization. The two-argument constructor leaves medorgId at 0 unless the
 * field is set afterwards, and the empty constructor leaves all three unset.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * Payload of an action request about one reception record: its GUID and the patient's barcode.
 */
public class GuidBarcodeActionRequestData {
    public String guid;

    public String barcode;

    public int medorgId;

    public GuidBarcodeActionRequestData() {
    }

    public GuidBarcodeActionRequestData(String guid, String barcode) {
        this.guid = guid;
        this.barcode = barcode;
    }
}
