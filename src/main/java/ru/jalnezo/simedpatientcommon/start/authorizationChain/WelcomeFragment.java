/*
 * Shows a greeting with the main user's name and, after a short delay, tells the hosting activity
 * to move on. onResume reads the time of the last showing from shared preferences and immediately
 * saves the current time. It then schedules a TimerTask that calls showAnotherActivity on the
 * host: after 1100 ms when the last showing was more than 100 seconds ago, otherwise at once. The
 * host must implement IInnerActivityConductor, which onAttach enforces.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;
import java.util.TimerTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.basicComponents.IInnerActivityConductor;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel;

public class WelcomeFragment extends BaseFragment {

    private IInnerActivityConductor mListener;

    private TextView mTvWelcomeText;

    private LinearLayout mLlContent;

    /**
     * A new Timer and task are created on every resume, and the previous ones are cancelled first,
     * so only one switch is pending at a time.
     */
    private Timer mTimer;

    private ActivityShowerTimerTask mTimerTask;

    private static final String ARG_VIEWING_TIME = "viewing_time";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_welcome;
    }

    @Override
    protected void initUI(View fragmentView) {
        mTvWelcomeText = fragmentView.findViewById(R.id.message);
        mLlContent = fragmentView.findViewById(R.id.content);
    }

    @Override
    protected void initData(View fragmentView) {
        Animation animation = AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.welcome_animation);
        mLlContent.startAnimation(animation);

        // Scoped to the activity, so this fragment shares the UserDataViewModel instance with
        // other fragments of the same activity.
        UserDataViewModel vmUserData = new ViewModelProvider(getActivity())
                .get(UserDataViewModel.class);

        vmUserData.getMainUserLD().observe(this, new Observer<UserDataModel>() {
            @Override
            public void onChanged(UserDataModel userDataModel) {
                // Without a user, the placeholder and the comma before it are removed, leaving
                // only the greeting; otherwise the placeholder is replaced by the user's Name.
                if (userDataModel == null) {
                    mTvWelcomeText.setText("Добро пожаловать, {USERNAME}".replace(", {USERNAME}", ""));
                } else {
                    mTvWelcomeText.setText("Добро пожаловать, {USERNAME}".replace("{USERNAME}", userDataModel.Name));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new ActivityShowerTimerTask();

        // The old value must be read before setViewingTime overwrites it; in the reverse order the
        // difference would always be near zero.
        DateTimeHelper viewingTime = getViewingTime(getContext());
        setViewingTime(getContext());

        DateTimeHelper currentTime = new DateTimeHelper();
        // Example: a previous showing 30 s ago gives 30000 ms, under 100000, so the switch is
        // immediate; on first run nothing is stored, getViewingTime returns a time one day back,
        // about 86400000 ms, and the switch waits 1100 ms.
        long difference = currentTime.getTimeInMillis() - viewingTime.getTimeInMillis();

        int duration = 1000 * 100; //Время, после которого будет отображено это сообщение

        if (difference > duration)
            mTimer.schedule(mTimerTask, 1100);
        else
            mTimer.schedule(mTimerTask, 0);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IInnerActivityConductor) {
            mListener = (IInnerActivityConductor) context;
        } else {
            // Throws at attach time, so a host without the interface fails before the timer can
            // call mListener.
            throw new RuntimeException(context.toString()
                    + " must implement IInnerActivityConductor");
        }
    }

    public static void setViewingTime(Context context) {
        SharedPreferences globalPrefs = context.getSharedPreferences(
                TokenModel.SharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = globalPrefs.edit();
        // Saved as text from getFullDateForSending in the preferences file named by
        // TokenModel.SharedPreferencesName; getViewingTime parses it back with Parce, and apply
        // writes asynchronously.
        editor.putString(ARG_VIEWING_TIME, new DateTimeHelper().getFullDateForSending());
        editor.apply();
    }

    public static DateTimeHelper getViewingTime(Context context) {
        try {
            SharedPreferences globalPrefs = context.getSharedPreferences(
                    TokenModel.SharedPreferencesName, Context.MODE_PRIVATE);
            String dateAsString = globalPrefs.getString(ARG_VIEWING_TIME, "");
            // An empty or unparsable stored value yields now minus one day, which exceeds the
            // 100-second threshold and so leads to the delayed switch.
            if (TextUtils.isEmpty(dateAsString))
                return new DateTimeHelper().addDays(-1);

            DateTimeHelper dt = new DateTimeHelper();
            dt.Parce(dateAsString);
            return dt;
        }
        catch (Exception ex) {
            return new DateTimeHelper().addDays(-1);
        }
    }

    class ActivityShowerTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread; the implementation in StartActivity moves the work
            // to the UI thread itself.
            mListener.showAnotherActivity();
        }
    }
}
