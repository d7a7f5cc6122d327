/*
 * Keeps one process-wide AppLock behind a lazily created singleton. enableAppLock builds a new
 * AppLock only when none exists or when the lock screen class differs. Calling it again with the
 * same class keeps the existing lock and only enables it.
 */
package zaldetra.roman.simedpatient_security.managers;

import android.content.Context;

/**
 * Holds the application lock. getAppLock() is null until enableAppLock has named the activity that
 * asks for the passcode.
 */
public class LockManager {

    private static volatile LockManager instance;

    private AppLock mAppLock;

    public static LockManager getInstance() {
        // The volatile field lets this unlocked first read see a fully built instance, and the
        // second check under the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (LockManager.class) {
                if (instance == null) {
                    instance = new LockManager();
                }
            }
        }
        return instance;
    }

    private LockManager() {
    }

    /**
     * Turns the lock on with the given lock screen.
     */
    public synchronized void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        if (mAppLock == null || mAppLock.getActivityClass() != activityClass) {
            mAppLock = new AppLock(context, activityClass);
        }
        mAppLock.enable();
    }

    public boolean isAppLockEnabled() {
        return mAppLock != null && mAppLock.isEnabled();
    }

    public AppLock getAppLock() {
        return mAppLock;
    }
}
