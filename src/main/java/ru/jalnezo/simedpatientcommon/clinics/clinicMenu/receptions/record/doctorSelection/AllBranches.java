/*
 * Keeps a shared static branch array and finds an entry by id with a linear scan. It returns null
 * if nothing matches, and branches must be assigned first.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

public class AllBranches {
    public static BranchReceptionRecordModel[] branches = null;

    public static BranchReceptionRecordModel getModelOnId(int id){
        for (BranchReceptionRecordModel item: branches){
            if (item.id == id){
                return item;
            }
        }
        return null;
    }
}
