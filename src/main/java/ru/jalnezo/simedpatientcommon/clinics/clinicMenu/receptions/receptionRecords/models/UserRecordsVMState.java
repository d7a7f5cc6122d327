/*
 * Mutable holder that callers fill with apply; only medorgId, branchId, barcode and phone reach
 * the request, and userId does not.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * Whose records the records list loads: clinic, branch (0 = all), patient and the triple sent to
 * the server.
 */
public class UserRecordsVMState {
    public int medorgId;
    public int branchId;
    public int userId;
    public String phone;
    public String barcode;
}
