/*
 * Plain holder of a visit review; an unset rating stays null, not zero.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * The patient's review of a visit: rating 1..5, text and date.
 */
public class Review {
    public Integer rating;
    public String review;
    public String date;
}
