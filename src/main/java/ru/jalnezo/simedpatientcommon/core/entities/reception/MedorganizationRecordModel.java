/*
 * Flattens the server's tree for one medical organization into flat lists, with one entry per
 * record, in three target shapes. The tree runs from branches to doctors to workers to records.
 * Each converter walks the same four nested loops, skips any level whose list is null and copies
 * organization-level fields into every entry. The two static methods split a list of receptions
 * into past and future against the current time.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

/**
 * Данные по записи к медицинской организации с сервера
 */
public class MedorganizationRecordModel {
    public int medorg_id;
    public int _patient_id;
    public int allowed_records;
    public String medorg_name;

    public List<BranchRecordModel> branches;

    /**
     * Returns an empty list, never null, when branches is null. Date and Time are copied as the
     * server sent them, not passed through setDateAndTime, and the rating fields keep their
     * defaults. Example: two branches, one with null doctors and one with a doctor whose two
     * workers have three records each, give six entries.
     */
    public List<MedorganizationRecordHistoryDataModel> convertToRecordHistoryList(){
        List<MedorganizationRecordHistoryDataModel> list = new ArrayList<>();
        if(branches == null)
            return list;

        for (BranchRecordModel br: branches) {
            if(br.doctors == null)
                continue;

            for (DoctorRecordModel doc : br.doctors) {
                if(doc.workers == null)
                    continue;

                for (WorkerRecordModel wrk : doc.workers) {
                    if(wrk.records == null)
                        continue;

                    for (ReceptionRecordModel rec : wrk.records) {
                        MedorganizationRecordHistoryDataModel rsm = new MedorganizationRecordHistoryDataModel();
                        rsm.MedorganizationName = this.medorg_name;
                        rsm.BranchAddress = br.addres;
                        rsm.BranchName = br.branch_name;
                        rsm.Doctor = doc.doctor;
                        rsm.Worker = wrk.NameInLine();
                        rsm.Date = rec.record_date;
                        rsm.BranchId = br.branch_id;
                        rsm.MedorgId = this.medorg_id;
                        rsm.PatientId = this._patient_id;
                        rsm.Time = rec.record_time;
                        rsm.OriginalRecordId = rec.record_id;
                        list.add(rsm);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Every record gets its own new ClinicDataModel carrying the organization's name, id and
     * allowed_records, so no two entries share a clinic object. Branch and doctor fields are not
     * carried into these entries.
     */
    public List<VisitDataViewModel> convertToVisitDataViewModel(){
        List<VisitDataViewModel> list = new ArrayList<>();
        if(branches == null)
            return list;

        for (BranchRecordModel br: branches) {
            if(br.doctors == null)
                continue;

            for (DoctorRecordModel doc : br.doctors) {
                if(doc.workers == null)
                    continue;

                for (WorkerRecordModel wrk : doc.workers) {
                    if(wrk.records == null)
                        continue;

                    for (ReceptionRecordModel rec : wrk.records) {
                        VisitDataViewModel vdvm = new VisitDataViewModel();
                        Log.v("MedorganizationRM", "! ! ! convertToVisitDataViewModel() - " +
                                this.medorg_id + " - " + this.medorg_name);
                        vdvm.clinic = new ClinicDataModel();
                        vdvm.clinic.setName(this.medorg_name);
                        vdvm.clinic.setAvailableInetReception(this.allowed_records);
                        vdvm.clinic.setClinicId(this.medorg_id);

                        vdvm.worker = new WorkerDataModel(wrk);
                        vdvm.date = rec.record_date;
                        vdvm.time = rec.record_time;
                        list.add(vdvm);
                    }
                }
            }
        }

        return list;
    }

    /**
     * context is used only to look up the locally stored clinic for medorg_id. That lookup runs
     * once, before the loops, and only when branches is not null.
     */
    public List<ReceptionDataModel> convertToReceptionDataModel(Context context){
        List<ReceptionDataModel> list = new ArrayList<>();
        if(branches == null)
            return list;

        ApplicationDataManager dm = ApplicationDataManager.getInstance(context);
        ClinicDataModel clinicDataModel = dm.getClinicManager().getLocalClinic(this.medorg_id);

        for (BranchRecordModel br: branches) {
            if(br.doctors == null)
                continue;

            for (DoctorRecordModel doc : br.doctors) {
                if(doc.workers == null)
                    continue;

                for (WorkerRecordModel wrk : doc.workers) {
                    if(wrk.records == null)
                        continue;

                    for (ReceptionRecordModel rec : wrk.records) {
                        ReceptionDataModel rdm = new ReceptionDataModel();
                        Log.v("MedorganizationRM", "! ! ! convertToReceptionDataModel() - " +
                                this.medorg_id + " - " + this.medorg_name);
                        rdm.originalId = rec.record_id;
                        rdm.worker = wrk.NameInLine();
                        rdm.duration = rec.record_duration;
                        rdm.clinic_name = this.medorg_name;
                        rdm.clinic_id = this.medorg_id;
                        rdm.doctor = doc.doctor;

                        rdm.date = rec.record_date;
                        rdm.time = rec.record_time;
                        //rdm.uid не заполняется!
                        if(clinicDataModel != null)
                            rdm.setImage(clinicDataModel.Logo);
                        list.add(rdm);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Keeps receptions whose date and time are at or before the moment the method starts, so a
     * reception at exactly that moment counts as history. The list must not be null. An entry that
     * fails to parse keeps its own helper's creation moment, which is compared instead.
     */
    public static List<ReceptionDataModel> getHistoryRecords(List<ReceptionDataModel> list) {
        // Read once, so every entry is compared with the same instant.
        DateTimeHelper currentDateTime = new DateTimeHelper();
        List<ReceptionDataModel> rdms = new ArrayList<>();
        for (ReceptionDataModel reception : list) {
            DateTimeHelper recDateTime = new DateTimeHelper();
            recDateTime.Parce(reception.date, reception.time);
             if (currentDateTime.CompareDate(recDateTime) >= 0) {
                rdms.add(reception);
            }
        }

        return rdms;
    }

    /**
     * Uses the strict opposite test of getHistoryRecords: only entries later than the starting
     * moment are kept. Each call takes its own reading of the current time.
     */
    public static List<ReceptionDataModel> getFutureRecords(List<ReceptionDataModel> list) {
        DateTimeHelper currentDateTime = new DateTimeHelper();
        List<ReceptionDataModel> rdms = new ArrayList<>();
        for (ReceptionDataModel reception : list) {
            DateTimeHelper recDateTime = new DateTimeHelper();
            recDateTime.Parce(reception.date, reception.time);
            if (currentDateTime.CompareDate(recDateTime) < 0) {
                rdms.add(reception);
            }
        }

        return rdms;
    }
}
