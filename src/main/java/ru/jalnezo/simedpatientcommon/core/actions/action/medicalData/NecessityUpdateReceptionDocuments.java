/*
 * Broadcast receiver for RECEPTION_RECORD_DOCUMENTS_BROADCAST, the action that
 * GetMedicalDataResponseAction sends after processing documents. Each broadcast is logged and then
 * forwarded to the single listener set through setListener, if one is set. Setting a new listener
 * replaces the old one, and passing null stops forwarding.
 */
package ru.jalnezo.simedpatientcommon.core.actions.action.medicalData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.SLogger;

public class NecessityUpdateReceptionDocuments extends BroadcastReceiver {
    private static final String TAG = "UpdateReceptionDocuments";
    public static final String RECEPTION_RECORD_DOCUMENTS_BROADCAST = "ru.jalnezo.reception_record_documents";

    public interface INecessityUpdateReceptionDocumentsListener{
        void onReceive();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SLogger.e(TAG, "Сработал приёмник широковещательного сообщения на обновление медицинских данных!");
        if (mListener != null) mListener.onReceive();
    }

    private INecessityUpdateReceptionDocumentsListener mListener = null;

    public void setListener(INecessityUpdateReceptionDocumentsListener listener) {
        mListener = listener;
    }
}
