/*
 * Models one authentication attempt record and loads such records through DBHelper, either all of
 * them or only those of one patient at one clinic. Equality and hashing rest on the same five
 * identifying fields, so the class behaves consistently in sets and maps.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

public class AuthenticationDataModel {
    public int id;
    public String datetime;
    public int clinicId;
    public int patientId;
    public String source;
    public String phone;
    public boolean isFinished;
    public boolean isSuccess;
    public String actionGUID;
    public String message;

    /**
     * Creates a fresh DBHelper on each call and returns whatever ReadAllAuthenticationData yields.
     */
    static public List<AuthenticationDataModel> GetAllFromDB(Context context)
    {
        DBHelper dbHelper = new DBHelper(context);
        return dbHelper.ReadAllAuthenticationData();
    }

    static public List<AuthenticationDataModel> GetAllFromDBAt(Context context, int patientId, int clinicId)
    {
        // Reads every record and filters in memory; both ids must match, so a record for patient 5
        // at clinic 2 is skipped when asking for patient 5 at clinic 3.
        List<AuthenticationDataModel> pending = AuthenticationDataModel.GetAllFromDB(context);
        List<AuthenticationDataModel> listMessages = new ArrayList<>();
        for(AuthenticationDataModel r: pending){
            if(r.clinicId == clinicId && r.patientId == patientId){
                listMessages.add(r);
            }
        }
        return listMessages;
    }

    @Override
    public String toString() {
        return "AuthenticationDataModel{" +
                "id=" + id +
                ", datetime-" + datetime +
                ", clinicId-" + clinicId +
                ", patientId-" + patientId +
                ", source-" + source +
                ", phone-" + phone +
                ", isFinished-" + isFinished +
                ", isSuccess-" + isSuccess +
                ", actionGUID-" + actionGUID +
                ", message-" + message +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthenticationDataModel that = (AuthenticationDataModel) o;
        // Two records are equal when patient, clinic, phone, action GUID and source match; id,
        // datetime, status flags and message are ignored, and Objects.equals lets two null strings
        // compare equal.
        return patientId == that.patientId && clinicId == that.clinicId && Objects.equals(phone, that.phone) && Objects.equals(actionGUID, that.actionGUID) && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal records always share a hash
        // code.
        return Objects.hash(phone, actionGUID, source, patientId, clinicId);
    }
}
