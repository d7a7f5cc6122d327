/*
 * The message list may be null when not filled, so check it before iterating.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

import java.util.List;

/**
 * The user's messages.
 */
public class GetMessagesRequestResponse {
    public List<Message> messages;
}
