/*
 * Base activity that enforces the app lock: onResume starts the lock screen when AppLock says the
 * idle timeout has passed, and onPause records the moment the activity left the foreground.
 */
package zaldetra.roman.simedpatient_security;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import zaldetra.roman.simedpatient_security.managers.AppLock;
import zaldetra.roman.simedpatient_security.managers.LockManager;

/**
 * An AppCompatActivity guarded by the application lock: when it resumes after the application has
 * been inactive for longer than the lock's timeout, the lock screen asks for the passcode.
 */
public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppLock appLock = LockManager.getInstance().getAppLock();
        // Without an AppLock from LockManager the activity runs unguarded.
        if (appLock != null && appLock.shouldLockScreen(this)) {
            Intent intent = new Intent(this, appLock.getActivityClass());
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        AppLock appLock = LockManager.getInstance().getAppLock();
        // While a lock is due the time is not refreshed, so leaving and coming back before
        // unlocking still finds the lapse and asks again.
        if (appLock != null && !appLock.shouldLockScreen(this)) {
            appLock.setLastActiveMillis();
        }
        super.onPause();
    }
}
