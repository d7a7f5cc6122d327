/*
 * Starts the app's authorization flow. Once the token LiveData from AccountUtils delivers a
 * non-null token, the activity saves the user name and access token to AuthPreferences. The first
 * time this happens, it shows a PrivateFragment whose AndromedaPrivateAccessFragmentManager
 * decides which fragment comes next. When a chain step succeeds, the activity either restarts
 * through SplashActivity or asks the manager for the fragment that matches the stored user state.
 * WelcomeFragment later calls showAnotherActivity from a timer thread to move on to the main
 * activity.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences;
import ru.jalnezo.simedpatientcommon.clinics.authentication.PrivateFragment;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseStartActivity;
import ru.jalnezo.simedpatientcommon.core.basicComponents.IInnerActivityConductor;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.log.AddToLogAsync;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.AndromedaPrivateAccessFragmentManager;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.WelcomeFragment;

public class StartActivity extends BaseStartActivity
        implements IChainManager, IInnerActivityConductor {

    private final String TAG = "StartActivity";

    /**
     * Created in showFirstNecessaryFragment; the fallback branch of onSuccessfulCompletion uses
     * it, so that method must have run first.
     */
    private AndromedaPrivateAccessFragmentManager mPrivateAccessFragmentManager;

    private TokenModel mToken;
    private Boolean mIsUpdate;
    /**
     * Guards showFirstNecessaryFragment so that repeated token or update notifications do not
     * replace the fragment again; it is set once and never cleared in this class.
     */
    private boolean mIsShownNecFragment = false;

    private ViewModelProvider vmProvider;

    @Override
    protected void initUI() {
        // Created before the observers are registered because showFirstNecessaryFragment, reached
        // from them, gets the ConfirmationViewModel through it.
        vmProvider = new ViewModelProvider(this);

        AccountUtils.getInstance(this).getTokenModel().observe(this, new Observer<TokenModel>() {
            @Override
            public void onChanged(TokenModel tokenModel) {
                mToken = tokenModel;

                if (mToken != null) {
                    AuthPreferences authPreferences = new AuthPreferences(StartActivity.this);
                    authPreferences.setUsername(mToken.userName);
                    authPreferences.setAuthToken(mToken.access_token);
                    // Only the first non-null token shows the fragment; later token refreshes just
                    // update the stored credentials.
                    if (!mIsShownNecFragment)
                        showFirstNecessaryFragment();
                }
            }
        });

        AccountUtils.getInstance(this).getIsUpdate().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // A true value is only remembered; a false value can show the fragment, but only
                // when a token is already known and the fragment has not been shown yet.
                if (aBoolean) {
                    mIsUpdate = aBoolean;
                } else if (mIsUpdate != aBoolean) {
                    if (!mIsShownNecFragment && mToken != null)
                        showFirstNecessaryFragment();
                }
            }
        });
    }

    @Override
    protected void StartBusinessLogic() {
        // Asks AccountUtils to refresh the token; the result arrives through the getTokenModel
        // observer registered in initUI.
        AccountUtils.getInstance(this).refresuToken(this);
    }

    public void showAnotherActivity() {
        // Posted to the UI thread because the caller, the TimerTask in WelcomeFragment, runs on a
        // Timer background thread; finish removes this activity so Back does not return to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartActivity(getMainActivityClass(), getMainActivityExtras());
                finish();
            }
        });
    }

    /**
     * Отображает первый необходимый фрагмент.
     */
    private void showFirstNecessaryFragment() {
        // Set first so that observer callbacks arriving later skip this method.
        mIsShownNecFragment = true;

        ConfirmationViewModel vmConfirmation = vmProvider.get(ConfirmationViewModel.class);

        int clinicId = DataPathDefault.clinicIdLoadFromXml(this);

        Fragment welcomeFragment = new WelcomeFragment();

        // Main-activity extras are copied as string arguments into WelcomeFragment, e.g. a map
        // {"a":"b"} becomes a Bundle with key "a" set to "b"; with no extras the fragment gets no
        // arguments.
        if (getMainActivityExtras().size() > 0) {
            // параметры для welcome фрагмента
            Bundle bundlePushMessage = new Bundle();
            for (Map.Entry<String, String> value : this.getMainActivityExtras().entrySet()) {
                Log.i(TAG, "MapExtras = " + value.getKey() + " " + value.getValue());

                bundlePushMessage.putString(value.getKey(), value.getValue());
            }
            welcomeFragment.setArguments(bundlePushMessage);
        }

        // WelcomeFragment is the target the manager returns once the user is registered in the
        // clinic; PrivateFragment receives the same manager and clinic id.
        mPrivateAccessFragmentManager = new AndromedaPrivateAccessFragmentManager(this, welcomeFragment, vmConfirmation);
        mPrivateAccessFragmentManager.setClinicId(clinicId);

        PrivateFragment fragment = PrivateFragment.newInstance(clinicId, 0);
        fragment.setPrivateFragmentManager(mPrivateAccessFragmentManager);

        ChangeFragment(fragment, TAG, false);
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected int getViewFrameContainerId() {
        return R.id.start_frame;
    }

    @Override
    public Class getMainActivityClass() {
        return MainIntentAndListener.class;
    }

    @Override
    public void openPinCreation() {
        Intent intent = new Intent(this, CustomPinActivity.class);
        intent.putExtra("type", 0);
        // Launches CustomPinActivity with the extra type set to 0 under request code 11.
        startActivityForResult(intent, 11);
    }

    @Override
    public void onSuccessfulCompletion(String methodName, HashMap<String, String> params) {
        // A params map with on_start equal to the exact string "True" restarts from
        // SplashActivity; null params, a missing key or any other value falls through to choosing
        // the next chain fragment.
        if (params != null && params.containsKey("on_start") && "True".equals(params.get("on_start"))) {
            StartActivity(SplashActivity.class, null);
            finish();
        }
        else {
            // The patient id is reset and GetNecessaryFragment reloads the user from the database,
            // so the fragment shown follows the current stored state.
            mPrivateAccessFragmentManager.ResetPatientId();
            Fragment necessaryFragment = mPrivateAccessFragmentManager.GetNecessaryFragment();
            ChangeFragment(necessaryFragment, TAG, false);
            AddToLogAsync.addToLog(this, AddToLogAsync.WARNING, "StartActivity onAuthorizationReceive",
                    "targetFragment - " + necessaryFragment.getTag() + " from" + methodName);
            // Completing NewProfileFragment also opens PIN creation on top of the chosen fragment.
            if (methodName.equals("NewProfileFragment")) {
                openPinCreation();
            }
        }
    }

    @Override
    public void onFailedCompleteon(String methodName, String error) {
        // A failure only shows the error text as a long toast; the current fragment stays on
        // screen.
        Toast.makeText(StartActivity.this, error, Toast.LENGTH_LONG).show();
    }
}
