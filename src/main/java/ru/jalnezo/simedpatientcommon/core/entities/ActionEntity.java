/*
 * Holds one patient action row in plain public fields, built either from raw integer type codes or
 * from the two action-type enums, and turns its stored date string into a DateTimeHelper for
 * display.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientSimpleActionType;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class ActionEntity {

    public int id;
    public int clinicPatientId;
    public int actionType;
    public int simpleActionType;
    public String guid;
    public String data;
    public String date;
    public String sourceType;
    public Boolean pushed;
    public String objectID;

    /**
     * Takes the action and simple-action types as integer codes already in stored form, as when
     * read back from a row.
     */
    public ActionEntity(int id, int clinicPatientId, int actionType, int simpleActionType, String guid, String data, String date, String sourceType, Boolean pushed, String objectID){
        this.id = id;
        this.clinicPatientId = clinicPatientId;
        this.actionType = actionType;
        this.simpleActionType = simpleActionType;
        this.guid = guid;
        this.data = data;
        this.date = date;
        this.sourceType = sourceType;
        this.pushed = pushed;
        this.objectID = objectID;
    }

    public ActionEntity() {

    }

    /**
     * Converts both enums to their integer codes on the way in, so the fields hold the same form
     * as the raw-code constructor; a null enum argument throws NullPointerException.
     */
    public ActionEntity(int id, int clinicPatientId, PatientActionType patientActionType, PatientSimpleActionType simpleActionType, String guid, String data, String date, String sourceType, Boolean pushed, String objectID) {
        this.id = id;
        this.clinicPatientId = clinicPatientId;
        this.actionType = patientActionType.getPatientActionTypeCode();
        this.simpleActionType = simpleActionType.getSimpleActionTypeCode();
        this.guid = guid;
        this.data = data;
        this.date = date;
        this.sourceType = sourceType;
        this.pushed = pushed;
        this.objectID = objectID;
    }

    /**
     * Прочитать локальное время
     */
    public DateTimeHelper getLocalDateTime(){
        // The stored date string is parsed by ParceUTC, and the helper is then passed through
        // SetDefaultTimeZone before it is returned.
        DateTimeHelper dt = new DateTimeHelper().ParceUTC(date);
        dt.SetDefaultTimeZone();
        return dt;
    }
}
