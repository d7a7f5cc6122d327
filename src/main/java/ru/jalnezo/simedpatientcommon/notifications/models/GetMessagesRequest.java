/*
 * Filled field by field after construction, so a bare instance sends messageType 0 and onlyNew
 * false: all messages of every type.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Request body for the messages of one user. messageType 0 asks for every type; onlyNew limits
 * the answer to unread messages.
 */
public class GetMessagesRequest {
    public int medorgId;
    public String barcode;
    public String phone;
    public int messageType;
    public boolean onlyNew;

    public GetMessagesRequest() {
    }
}
