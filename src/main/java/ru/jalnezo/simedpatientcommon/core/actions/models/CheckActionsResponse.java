/*
 * Plain fields set by parsing. Each entry of Actions carries its own ActionGUID, while
 * NotFoundedActions holds bare GUID strings.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

/**
 * Reply to the check of several actions: the finished ones and the GUIDs the server does not know.
 * Actions still running are in neither list.
 */
public class CheckActionsResponse {
    public String GUID;

    public List<PatientAction> Actions;

    public List<String> NotFoundedActions;
}
