/*
 * Plain holder of one branch; WorkerSelectionBranchFragment matches its id against the current
 * branch and lists its name in the spinner.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

/**
 * A branch where the chosen specialty is served (R.string.doctor_branches).
 */
public class BranchReceptionRecordModel {
    public int id;
    public String name;
    public String address;

    public BranchReceptionRecordModel() {
    }
}
