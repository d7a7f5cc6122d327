/*
 * Middle level of the record tree: a specialty label grouping its workers.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import java.util.List;

/**
 * Врач (специальность) в данных сервера о записях пациента.
 */
public class DoctorRecordModel {
    public String doctor;
    public List<WorkerRecordModel> workers;
}
