/*
 * Each section list starts empty, not null. The fields are public and can still be set to null, so
 * the view model's load replaces null sections with empty lists.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's reception records by section (api/reception/GetUserRecords): waiting for the
 * clinic, approved, and history (past or cancelled).
 */
public class UserRecords {
    public List<ReceptionRecord> waiting = new ArrayList<>();
    public List<ReceptionRecord> approved = new ArrayList<>();
    public List<ReceptionRecord> history = new ArrayList<>();
}
