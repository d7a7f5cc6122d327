/*
 * Holds one visit to a medical organization: ids, branch, date, time, rating and the doctor and
 * worker names. It also keeps an image and a parsed date that live only in memory. setDateAndTime
 * runs server values through DateTimeHelper so they are stored in one shape.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import android.graphics.Bitmap;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

/**
 * Данные по обращениям к организации
 */
public class MedorganizationRecordHistoryDataModel {
    public int _id;
    public int OriginalRecordId;
    public int PatientId;

    public String MedorganizationName;

    public String BranchName;
    public String BranchAddress;
    public int BranchId;
    public int MedorgId;

    public String Date;
    public String Time;
    public int Duration;

    public boolean IsSentEvaluation;
    public float evaluation;
    public String comment;

    public String Doctor;
    public String Worker;

    //nondb
    private DateTimeHelper _datetime;
    private Bitmap _image;

    public MedorganizationRecordHistoryDataModel(){

    }

    public void setImage(Bitmap image) {
        _image = image;
    }

    public Bitmap getImage() {
        return _image;
    }

    /**
     * Joins the two strings with "T" and parses them, so a day-first date with an "HH:mm" time is
     * stored back as "dd-MM-yyyy" and zero-padded "HH:mm". If parsing fails, Date and Time get the
     * helper's creation moment.
     */
    public void setDateAndTime(String dateFromServer, String timeFromServer){
        DateTimeHelper dth = new DateTimeHelper();
        dth.Parce(dateFromServer, timeFromServer); //парсим на предмет правильности
        Date = dth.getShortDate();
        Time = dth.getTime();
        _datetime = dth;
    }
}
