/*
 * Holds the enum whose constant names mark the direction of a stored action.
 */
package ru.jalnezo.simedpatientcommon.core.actions;

/**
 * Names stored with a local action (ActionEntity.source).
 */
public class ActionsConverter {

    /** Where an action comes from: In = received from the server, Out = created on this device. */
    public enum SourceType {
        /**
         * The constant names are what gets stored, so renaming one breaks matching with rows
         * already saved.
         */
        In,
        Out
    }
}
