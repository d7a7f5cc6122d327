/*
 * A ticket state. The ticket screen shows stateName as its status.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

/**
 * Current state of a ticket.
 */
public class ProblemStateHistory {
    public String stateName;
    public String dateTime;
}
