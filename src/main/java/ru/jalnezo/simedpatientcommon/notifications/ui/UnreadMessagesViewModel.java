/*
 * Keeps the unread-notification count as LiveData for the toolbar icon and recomputes it on
 * demand. Fragments call updateUnreadMessagesCount after each local change. It counts every stored
 * notification whose isShown is false and posts the total from a background thread.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;

/**
 * The number of unread notifications stored on the device, for the toolbar icon.
 */
public class UnreadMessagesViewModel extends ViewModel {
    /**
     * Starts at 0, so the badge reads zero until the first count is posted.
     */
    private final MutableLiveData<Integer> unreadMessagesCount = new MutableLiveData<>(0);

    public LiveData<Integer> getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /** Counts the unread notifications on a worker thread and posts the result. */
    public void updateUnreadMessagesCount(Context context) {
        // Only the application context goes to the thread, so the thread holds no fragment or
        // activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            int count = 0;
            for (NotificationApp notification : new DBHelper(appContext).ReadAllNotifications()) {
                if (!notification.isShown)
                    count++;
            }
            // postValue is required off the main thread; with overlapping updates, the last count
            // posted wins.
            unreadMessagesCount.postValue(count);
        }).start();
    }
}
