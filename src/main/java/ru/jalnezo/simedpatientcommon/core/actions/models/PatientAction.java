/*
 * Plain fields from parsing. ActionType keeps the raw int, and getActionType maps it to the enum
 * on every call. An unknown code therefore survives parsing and shows up only as a null type.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * A finished action as the server returns it. Data is a JSON string whose shape depends on the
 * action type.
 */
public class PatientAction {
    public String ActionGUID;

    /** Response type code, see {@link PatientActionType}. */
    public int ActionType;

    public String Data;

    public String Date;

    public String Barcode;

    public ActionSourceData ActionSourceData;

    /** Null for a code the enum does not list. */
    public PatientActionType getActionType() {
        return PatientActionType.valueOf(ActionType);
    }
}
