/*
 * One appointment as sent: its id, date and time strings and a numeric duration.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

/**
 * Запись на приём в данных сервера о записях пациента.
 */
public class ReceptionRecordModel {
    public int record_id;
    public String record_date;
    public String record_time;
    public int record_duration;
}
