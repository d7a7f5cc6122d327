/*
 * Enumerates patient action codes, mostly as request/response pairs, and looks up a constant from
 * its integer code. The lookup uses a static map that is filled once when the enum class
 * initializes. Each constant can also be collapsed into a simplified category.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Справочник для {@link CreateActionRequest}.actionType
 */
public enum PatientActionType {
    unknown(0),

    authorization_request(1),

    authorization_response(2),

    cancel_record_request(5),

    cancel_record_response(6),

    get_medical_data_request(7),

    get_medical_data_response(8),

    sign_reception_document_request(13),

    sign_reception_document_response(14),

    sign_person_dogovor_request(15),

    sign_person_dogovor_response(16),

    send_identity_data_request(17),

    send_identity_data_response(18),

    get_taxation_request(19),

    get_taxation_response(20),

    custom_action_request(1001),

    custom_action_response(1002);

    /**
     * Raw map keyed by the autoboxed integer code. Every code is distinct, so each key maps to
     * exactly one constant.
     */
    private static Map map = new HashMap<>();

    private final int patientActionType;

    static {
        // Runs after all constants are constructed, so values() returns the complete set.
        for (PatientActionType actionType: PatientActionType.values()) {
            map.put(actionType.patientActionType, actionType);
        }
    }

    /**
     * Overloads the built-in valueOf(String) by parameter type. A code with no constant, such as 3
     * or 1000, returns null instead of throwing.
     */
    public static PatientActionType valueOf(int patientActionTypeCode) {
        return (PatientActionType) map.get(patientActionTypeCode);
    }

    PatientActionType(int actionTypeCode) {
        this.patientActionType = actionTypeCode;
    }

    public int getPatientActionTypeCode(){
        return patientActionType;
    }

    /**
     * Only the cancel pair (5, 6) maps to cancel_record, and only the medical data pair (7, 8)
     * maps to custom_action. Every other constant, for example authorization_request, throws.
     */
    public PatientSimpleActionType getSimpleActionType(){
        if (patientActionType == cancel_record_request.getPatientActionTypeCode()
                || patientActionType == cancel_record_response.getPatientActionTypeCode()){
            return PatientSimpleActionType.cancel_record;
        } else if (patientActionType == get_medical_data_request.getPatientActionTypeCode()
                || patientActionType == get_medical_data_response.getPatientActionTypeCode()){
            return PatientSimpleActionType.custom_action;
        }
        throw new IllegalArgumentException("Отсутствует информация о PatientSimpleActionType");
    }
}
