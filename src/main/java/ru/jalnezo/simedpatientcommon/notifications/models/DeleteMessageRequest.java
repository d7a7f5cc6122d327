/*
 * Serialised request body whose field names become the keys sent, so they must match the server's
 * names.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Request body for removing one message (by its server id) of one user.
 */
public class DeleteMessageRequest {
    public int medorgId;
    public String barcode;
    public String phone;
    public int messageId;

    public DeleteMessageRequest() {
    }
}
