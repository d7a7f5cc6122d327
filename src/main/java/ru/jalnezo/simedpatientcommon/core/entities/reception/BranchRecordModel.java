/*
 * Top level of the patient-record tree: a branch holding its doctors, each with workers and their
 * records.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import java.util.List;

/**
 * Филиал в данных сервера о записях пациента.
 */
public class BranchRecordModel {
    public int branch_id;
    public String branch_name;
    public String addres;
    public List<DoctorRecordModel> doctors;
}
