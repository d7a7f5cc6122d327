/*
 * Reply to adding a message: a success flag plus the new message's id and ticket id.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class AddMessageToProblemRequestResponse {
    public boolean success;
    public long messageId;
    public long problemId;
}
