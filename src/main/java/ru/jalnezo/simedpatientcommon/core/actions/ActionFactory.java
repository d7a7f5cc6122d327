/*
 * Maps a patient action type to a Runnable that performs that action; only
 * get_medical_data_response is handled, and every other type gives null.
 */
package ru.jalnezo.simedpatientcommon.core.actions;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.GetMedicalDataResponseAction;
import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;

public class ActionFactory<T> {

    /**
     * Variant for action data that arrives as a String, as the server supplies it; callers must
     * null-check the result before running it.
     */
    public static Runnable createRunnableActionByType(Context context, PatientActionType actionType, String actionData, String actionGuid, BaseActionRequestModel actionRequest){
        switch (actionType){
            case get_medical_data_response:
                return new GetMedicalDataResponseAction(context, actionData, actionGuid, actionRequest);
            default:
                return null;
        }
    }

    /**
     * Typed-data variant that never returns an action: it throws IllegalStateException for
     * get_medical_data_response and returns null for every other type.
     */
    public Runnable createRunnableActionByType(Context context, PatientActionType actionType, T actionData, String actionGuid, BaseActionRequestModel actionRequest){
        switch (actionType){
            case get_medical_data_response:
                throw new IllegalStateException("get_medical_data_response не реализовано");
            default:
                return null;
        }
    }
}
