/*
 * Plain holder of one service line; unset numbers read as zero, and an unset name is null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * One service of a reception record: id, name, price of one and count.
 */
public class ServiceContextRow {
    public int servId;
    public String servName;
    public double cost;
    public int count;
}
