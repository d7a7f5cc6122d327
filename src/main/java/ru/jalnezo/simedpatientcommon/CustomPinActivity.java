/*
 * Customises the PIN lock screen inherited from AppLockActivity: a forgotten PIN opens a password
 * dialog, a correct PIN closes the lock screen, and a helper launches other activities with string
 * extras.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Intent;

import java.util.Map;

import ru.jalnezo.simedpatientcommon.start.InsertPasswordDialogFragment;

import zaldetra.roman.simedpatient_security.managers.AppLockActivity;

public class CustomPinActivity extends AppLockActivity {

    @Override
    public void showForgotDialog() {
        ToastMaster.Debug(getApplicationContext(), "Очень плохо");
        new InsertPasswordDialogFragment().show(getSupportFragmentManager(), "CustomPinActivity");
    }

    @Override
    public void onPinFailure(int attempts) {

    }

    @Override
    public void onPinSuccess(int attempts) {
        finish();
    }

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }

    public void StartActivity(Class activityClass, Map<String, String> extraParameters) {
        Intent intent = new Intent(this, activityClass);
        // A null map starts the activity with no extras; otherwise every entry becomes a String
        // extra under its own key.
        if (extraParameters != null) {
            for (Map.Entry<String, String> e : extraParameters.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        startActivity(intent);
    }

}
