/*
 * Simplified action categories with their integer codes, plus a static code-to-constant map built
 * at class initialization for reverse lookup.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.HashMap;
import java.util.Map;

public enum  PatientSimpleActionType {
    unknown(0),

    authorization(1),

    cancel_record(3),

    sign_person_dogovor(8),

    send_identity_document(9),

    custom_action(100);




    private static Map map = new HashMap<>();
    private final int simpleActionType;

    PatientSimpleActionType(int patientActionSType) {
        this.simpleActionType = patientActionSType;
    }

    static {
        for (PatientSimpleActionType actionSType: PatientSimpleActionType.values()) {
            map.put(actionSType.simpleActionType, actionSType);
        }
    }

    /**
     * Returns null for a code with no constant, such as 2, rather than throwing like the built-in
     * valueOf(String).
     */
    public static PatientSimpleActionType valueOf(int patientActionSTypeCode) {
        return (PatientSimpleActionType) map.get(patientActionSTypeCode);
    }

    public int getSimpleActionTypeCode(){
        return simpleActionType;
    }
}
