/*
 * Holds one visit record for display and builds such records from history models by copying fields
 * one by one. The logo is kept as a Bitmap reference behind getImage and setImage, not as a public
 * field.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.reception.MedorganizationRecordHistoryDataModel;

public class ReceptionDataModel {

    public String date;
    public String time;
    public float evaluation;
    public int id;
    public int patient_id;
    public String doctor;
    public String worker;
    public int branch_id;
    public int clinic_id;
    public int duration;
    public int is_sent;
    public String comment;
    private Bitmap _logo;
    public String clinic_name;
    public int originalId;

    public ReceptionDataModel() {
    }

    public void setImage(Bitmap bitmap) {
        _logo = bitmap;
    }

    public Bitmap getImage() {
        return _logo;
    }

    /**
     * Returns a new list with one entry per input item, in the same order; an empty input gives an
     * empty list. The Bitmap reference from each source item is stored as it is, not copied.
     */
    public static List<ReceptionDataModel> ConvertFromMedorganizationRecordHistoryDataModel(List<MedorganizationRecordHistoryDataModel> list) {
        List<ReceptionDataModel> newList = new ArrayList<>();

        if (list.size() > 0)
            for (int i = 0; i < list.size(); i++) {
                ReceptionDataModel rdm = new ReceptionDataModel();

                rdm.date = list.get(i).Date;
                rdm.evaluation = list.get(i).evaluation;
                rdm.patient_id = list.get(i).PatientId;
                rdm.doctor = list.get(i).Doctor;
                rdm.branch_id = list.get(i).BranchId;
                rdm.clinic_id = list.get(i).MedorgId;
                rdm.patient_id = list.get(i).PatientId;
                rdm.setImage(list.get(i).getImage());
                rdm.clinic_name = list.get(i).MedorganizationName;
                rdm.duration = list.get(i).Duration;

                // is_sent stores the boolean as a number: IsSentEvaluation true gives 1, and false
                // leaves 0.
                rdm.is_sent = 0;
                if (list.get(i).IsSentEvaluation)
                    rdm.is_sent = 1;

                rdm.worker = list.get(i).Worker;

                // originalId keeps OriginalRecordId apart from _id, which goes into id below.
                rdm.originalId = list.get(i).OriginalRecordId;

                rdm.comment = list.get(i).comment;

                rdm.id = list.get(i)._id;
                rdm.time = list.get(i).Time;

                newList.add(rdm);
            }

        return newList;
    }
}
