/*
 * Enum of notification types, each carrying an integer code; a static map filled once at class
 * load from every constant lets callers turn a received code back into its type.
 */
package ru.jalnezo.simedpatientcommon.core;

import java.util.HashMap;
import java.util.Map;

public enum ApplicationNotificationType {
    unknown(0),
    reception_record(1),
    SiMedMobileProblem(2),
    emr_documents(3),
    notification(100),
    Action(101),
    DocumentForReview(103),
    ReceptionRecordReminder(104),
    DocumentForReviewAdvanced(105)


    ;

    private final int applicationTargetViewType;
    private static final Map<Integer, ApplicationNotificationType> map =
            new HashMap<Integer, ApplicationNotificationType>();

    static {
        for (ApplicationNotificationType enumValue : ApplicationNotificationType.values()) {
            map.put(enumValue.applicationTargetViewType, enumValue);
        }
    }

    public static ApplicationNotificationType getValue(int code) {
        return map.get(code);
    }

    /**
     * Parses the text as a decimal integer, so non-numeric input throws NumberFormatException;
     * like the int overload, it returns null for a code no constant carries, such as 102.
     */
    public static ApplicationNotificationType getValue(String code) {
        return map.get(Integer.parseInt(code));
    }

    ApplicationNotificationType(int targetViewType) {
        this.applicationTargetViewType = targetViewType;
    }

    public int getTypeCode() {
        return this.applicationTargetViewType;
    }
}
