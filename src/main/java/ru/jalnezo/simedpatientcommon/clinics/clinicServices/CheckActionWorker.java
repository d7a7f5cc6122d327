/*
 * Polls the server for the current user's actions while started, and passes the
 * reception-documents broadcast on to the screen's OnUpdateUI. onStartCommand registers the
 * receiver and posts the check at once. The check then posts itself again every 30 seconds for as
 * long as started stays true. onStop clears started, removes the pending check and unregisters the
 * receiver. onCleared calls onStop, so nothing registered on the Application context outlives the
 * model.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.NecessityUpdateReceptionDocuments;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;

/**
 * Checks the server actions of the current user while the main screen is started (every
 * CHECK_INTERVAL_MS), and calls the OnUpdateUI once finished actions have changed the reception
 * documents.
 */
public class CheckActionWorker extends AndroidViewModel {
    private static final String TAG = "CheckActionWorker";
    private static final long CHECK_INTERVAL_MS = 30_000;

    /**
     * Bound to the main looper, so every check runs on the UI thread, the same thread that calls
     * onStartCommand and onStop and changes started.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NecessityUpdateReceptionDocuments receiver = new NecessityUpdateReceptionDocuments();
    private OnUpdateUI updateUI;
    private boolean started;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // The check reads the current user's phone, so it waits until a user is loaded.
            try {
                if (ApplicationDataManager.getInstance(getApplication()).getUserManager().getCurrentUser() != null)
                    ActionsRepositoryManager.processingServerActions(getApplication());
            } catch (Exception e) {
                // A failure is only logged and swallowed, so the repost below still runs and one
                // bad check does not end the polling.
                SLogger.e(TAG, "Не удалось проверить события: " + e.getLocalizedMessage());
            }
            // The run posts itself again from inside, so the interval counts from the end of each
            // check. Once onStop clears started, the chain ends.
            if (started)
                handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public CheckActionWorker(@NonNull Application application) {
        super(application);
        // The listener is set once and reads updateUI only when a broadcast arrives, so
        // setUpdateUI may come before or after onStartCommand. With no OnUpdateUI set, the
        // broadcast is dropped.
        receiver.setListener(() -> {
            if (updateUI != null) updateUI.update();
        });
    }

    public void setUpdateUI(OnUpdateUI updateUI) {
        this.updateUI = updateUI;
    }

    /** Starts the checks; a second call while started does nothing. */
    public void onStartCommand() {
        if (started) return;
        started = true;
        // Registered on the Application context rather than an activity, so it stays registered
        // until onStop removes it. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(getApplication(), receiver,
                new IntentFilter(NecessityUpdateReceptionDocuments.RECEPTION_RECORD_DOCUMENTS_BROADCAST),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // post rather than a direct call, so the first check runs on the next turn of the main
        // loop and the rest follow every CHECK_INTERVAL_MS.
        handler.post(check);
    }

    /** Stops the checks until the next onStartCommand. */
    public void onStop() {
        if (!started) return;
        started = false;
        handler.removeCallbacks(check);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The throw is ignored, so this line can never break onStop or onCleared.
            getApplication().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        onStop();
    }
}
