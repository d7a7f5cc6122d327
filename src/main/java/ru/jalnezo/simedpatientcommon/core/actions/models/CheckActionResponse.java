/*
 * Plain public fields filled by parsing. Action is a PatientAction, whose Data is read according
 * to its type.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * Reply to the check of one action: the action itself once it is finished.
 */
public class CheckActionResponse {
    public String GUID;

    public PatientAction Action;
}
