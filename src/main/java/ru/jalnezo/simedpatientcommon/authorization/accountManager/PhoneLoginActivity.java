/*
 * Runs a two-screen sign-in flow in the single container of its layout: phone confirmation first,
 * then password entry, then account creation. Fragments report back through onSuccessfulCompletion
 * with a process name and a string map. This activity answers "PhoneConfirmation" by showing
 * PasswordFragment, and answers "PasswordFragment" by storing the account and finishing. The same
 * fragments can also swap screens, show dialogs or start another activity in a fresh task.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;

/**
 * Активность для регистрации и авторизации пользователя
 */
public class PhoneLoginActivity extends AppCompatActivity implements IFragmentChangingObserver, IChainManager {
    /** Параметр тип авторизационного токена */
    public static final String ARG_AUTH_TOKEN_TYPE = "authTokenType";
    /** Параметр тип аккаунта */
    public static final String ARG_ACCOUNT_TYPE = "accountType";
    /** Параметр пароль пользователя */
    public static final String PARAM_USER_PASSWORD = "password";
    /** Параметр: добавления нового аккаунта */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount";

    private String TAG = "PhoneLoginActivity";
    private AccountManager mAccountManager;
    private FrameLayout mFrameContainer;
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        mFrameContainer = (FrameLayout) findViewById(getViewFrameContainerId());
        mAccountManager = AccountManager.get(this);
        mPhone = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        // Replaced without a back stack entry, so Back from the first screen closes the activity
        // instead of showing an empty container; onCreate also runs on recreation, which shows
        // this screen again.
        ChangeFragment(new CommonPhoneConfirmationFragment(), TAG, false);
    }

    /**
     * One source for the container id, used both to look up the view and as the target of every
     * fragment replace.
     */
    private int getViewFrameContainerId()
    {
        return R.id.container;
    }

    /**
     * Меняет фрагмент в контейнере
     *
     * @param fragment       - фрагмент, на котрый меняем
     * @param addToBackStack - создается запись в истории
     */
    @Override
    public void ChangeFragment(Fragment fragment, String key, boolean addToBackStack) {
        replaceMainFragment(fragment, key, addToBackStack);
    }

    @Override
    public void StartActivity(Class cls, Map<String, String> extras) {
        Intent activityIntent = new Intent(this, cls);
        // Only string extras are copied, and a null map starts the activity with none. NEW_TASK
        // together with CLEAR_TASK removes the current task, this activity included, so Back
        // cannot return here.
        if (extras != null)
            for (Map.Entry<String, String> entry : extras.entrySet())
                activityIntent.putExtra(entry.getKey(), entry.getValue());
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activityIntent);
    }

    @Override
    public void ShowDialog(DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void ChangeFragmentAnimated(Fragment fragment, String key, boolean addToBackStack) {
        // No animation is set, so this behaves exactly like ChangeFragment.
        ChangeFragment(fragment, key, addToBackStack);
    }

    /**
     * The tag names only the back stack entry, not the fragment itself. A failed commit, for
     * example after the activity has saved its state, is logged under that tag and the container
     * keeps its current fragment.
     */
    protected void replaceMainFragment(Fragment fragment, String fragmentTag, boolean addToBackStack) {
        try {
            if (!addToBackStack)
                getSupportFragmentManager().beginTransaction()
                        .replace(getViewFrameContainerId(), fragment).commit();
            else
                getSupportFragmentManager().beginTransaction()
                        .replace(getViewFrameContainerId(), fragment).addToBackStack(fragmentTag).commit();
        } catch (Exception e) {
            Log.e(fragmentTag  , e.toString());
        }
    }

    @Override
    public void onSuccessfulCompletion(String processName, HashMap<String, String> result) {
        // processName must be non-null; names other than the two handled here are ignored.
        if(processName.equals("PhoneConfirmation")){
            // Also replaced without a back stack entry, so Back from the password screen leaves
            // the activity rather than returning to phone confirmation.
            ChangeFragment(new PasswordFragment(), TAG, false);
        }else if(processName.equals("PasswordFragment") && result != null){
            String token = result.get("token");
            String phone = result.get("phone");
            String login = result.get("username");
            String password = result.get("password");

            // Keys missing from the result map come through as null. After the account data is
            // handed over the activity finishes, while a null result leaves it open.
            AccountUtils
                    .getInstance(this)
                    .createAccount(phone, password, token);
            finish();
        }
    }

    @Override
    public void onFailedCompleteon(String processName, String result) {

    }
}
