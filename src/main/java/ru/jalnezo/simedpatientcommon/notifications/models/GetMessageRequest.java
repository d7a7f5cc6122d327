/*
 * Request body with a no-argument constructor for serialisers and a full constructor for callers.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Request body for one message, with its image, by the message's server id.
 */
public class GetMessageRequest {
    public int medorgId;
    public String barcode;
    public String phone;
    public int messageId;

    public GetMessageRequest() {
    }

    /**
     * Arguments are in the order medorgId, barcode, phone, messageId; swapping barcode and phone
     * still compiles but sends the wrong values.
     */
    public GetMessageRequest(int medorgId, String barcode, String phone, int messageId) {
        this.medorgId = medorgId;
        this.barcode = barcode;
        this.phone = phone;
        this.messageId = messageId;
    }
}
