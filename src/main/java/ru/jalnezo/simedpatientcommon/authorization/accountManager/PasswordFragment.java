/*
 * Lets a user with an existing account finish sign-in with a password for the phone held in the
 * activity-scoped PhoneConfirmationModel. A tap on the button checks that the phone is confirmed,
 * disables the button and starts TokenHTTPAsyncLoader with this fragment as its listener.
 * onPostExecute either restores the button with an error or packs token, user name, password and
 * phone into a map for the hosting IChainManager. The forgot-password link asks for confirmation
 * and then opens PhoneConfirmDialogFragment in reset mode. With the debug flag set to 3, onResume
 * fills the password and signs in automatically, or starts the reset when no preset password
 * exists.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogFragment;
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel;
import ru.jalnezo.simedpatientcommon.custom.alertDialog.ConfirmationDialog;
import ru.jalnezo.simedpatientcommon.custom.alertDialog.CustomDialogListener;

public class PasswordFragment extends BaseFragment implements IChainManager.IChainElement, OnAsynchronousProcessingChangesListener<TokenModel> {
    protected static final String TAG = "PasswordFragment";

    /**
     * Also invoked directly by the debug paths in initData and autoAuthorization. It requires a
     * confirmed phone and a non-null phone value. The button is disabled before loading so a
     * second tap cannot launch another request, and each failure path re-enables it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (mPhoneConfirmationModel.isPhoneConfirmed().getValue() && mPhoneConfirmationModel.getPhone().getValue() != null) {
                mBtn.setEnabled(false);
                startTokenLoader();
            }

        }
    };

    private EditText mEditText;
    private Button mBtn;

    private TextView mTvForgotPassword;
    private Button mBtnSendCode;
    private EditText mEtCode;

    private TextView mTvCodeHeader;

    /**
     * Reset-password header texts with {phone} replaced by the current phone; both are rebuilt
     * each time the model's phone changes.
     */
    private String mPhoneSendedHeaderText;
    private String mCodeSendedHeaderText;

    private TextView mTtvMessage;
    private IChainManager mChainManager;

    protected static final String TOKEN_PASSWORD_PREFIX = "TOKEN_KEY";


    protected static final String USERNAME_KEY = "username";
    protected static final String PASSWORD_KEY = "password";
    protected static final String TOKEN_KEY = "token";
    protected static final String PHONE_KEY = "phone";
    private ProgressBar mPbLoading;
    private PhoneConfirmationModel mPhoneConfirmationModel;

    /**
     * Password sent with the latest token request; onPostExecute copies it into the result map, so
     * it is set before the loader starts.
     */
    private String mPassword;
    /**
     * Read once in initData; 2 selects the call-based reset header, and any other value selects
     * the SMS one.
     */
    private int optionPhoneValidationMode;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_password;
    }

    @Override
    protected void initUI(View view) {
        mTtvMessage = view.findViewById(R.id.tvMessage);
        mEditText = view.findViewById(R.id.etPassword);
        mBtn = view.findViewById(R.id.btnToken);
        mBtn.setOnClickListener(onClickListener);
        mPbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        mPbLoading.setVisibility(View.INVISIBLE);

        mTvForgotPassword = view.findViewById(R.id.tv_forgot_password);
        mEtCode = view.findViewById(R.id.et_code);
        mBtnSendCode = view.findViewById(R.id.btn_send_code);
        mTvForgotPassword.setOnClickListener(onForgotPasswordClickListener);
        mTvCodeHeader = view.findViewById(R.id.tv_confirm_code_header);
        mTvCodeHeader.setVisibility(View.INVISIBLE);
        hideForgotPasswordControls();
    }

    @Override
    protected void initData(View view) {
        // Scoped to the activity, so this fragment shares phone, password and confirmation state
        // with other fragments of the same activity.
        mPhoneConfirmationModel = new ViewModelProvider(requireActivity()).get(PhoneConfirmationModel.class);
        // Read before the phone observer is registered because the observer uses it to pick the
        // header text.
        optionPhoneValidationMode = SettingsManager.getIntOption(getContext(), DataPathDefault.clinicIdLoadFromXml(requireContext()),
                SettingsManager.SettingType.PhoneValidationMode.toString(), 1);
        mPhoneConfirmationModel.getPhoneLD().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String phone) {

                // A null or empty phone becomes an empty string, so the {phone} placeholder is
                // simply removed from both headers.
                if (TextUtils.isEmpty(phone)) {
                    phone = "";
                }

                if (optionPhoneValidationMode == 2) {
                    mCodeSendedHeaderText = view.getResources().getString(R.string.reset_password_after_sended_for_phone);
                } else {
                    mCodeSendedHeaderText = view.getResources().getString(R.string.reset_password_after_sended);
                }

                mPhoneSendedHeaderText = view.getResources().getString(R.string.reset_password_before_sended);
                mCodeSendedHeaderText = mCodeSendedHeaderText.replace("{phone}", phone);
                mPhoneSendedHeaderText = mPhoneSendedHeaderText.replace("{phone}", phone);


            }
        });


        // Without an existing account the step cannot proceed, so only an explanatory message is
        // shown and the sign-in button is hidden.
        if (mPhoneConfirmationModel.isAccountExists()) {
            mTtvMessage.setText("Введите пароль от Вашей учётной записи.");

            mBtn.setVisibility(View.VISIBLE);
            mPhoneConfirmationModel.getPasswordLD().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String password) {

                    // A non-empty password delivered by the model fills the field, and in debug
                    // mode 3 it is also submitted at once.
                    if (password != null && !password.isEmpty()) {
                        mEditText.setText(password);
                        if (DataPathDefault.getIsDebug(requireContext()) == 3) {
                            onClickListener.onClick(mBtn);
                        }
                    }
                }
            });

            mPhoneConfirmationModel.isPasswordSentLD().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isPasswordSent) {
                    if (isPasswordSent) {
                        Toast.makeText(view.getContext(), "Пароль отправлен в СМС", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            mTtvMessage.setText("Что-то пошло не так. Учётная запись не создана и нужно создать её вручную. Функция в разработке.");
            mBtn.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runs on every resume, but only in debug mode 3. A non-empty preset password goes through the
     * normal click path. An empty one skips the confirmation dialog and opens the reset dialog
     * directly.
     */
    private void autoAuthorization() {
        if (DataPathDefault.getIsDebug(requireContext()) == 3) {
            String autoPassword = getResources().getString(R.string.auto_password);
            if ((autoPassword != null) && (!autoPassword.equals(""))) {
                mEditText.setText(autoPassword);
                onClickListener.onClick(mBtn);

            } else {
                forgotPassword();
            }
        }
    }

    /**
     * Returns quietly if called before initUI has found the bar; INVISIBLE keeps the bar's space
     * in the layout.
     */
    void changeProgressBarVisibility(boolean isProgressBarVisible) {
        if (mPbLoading == null) {
            return;
        }
        if (isProgressBarVisible) {
            mPbLoading.setVisibility(View.VISIBLE);
        } else {
            mPbLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        autoAuthorization();
    }

    private View.OnClickListener onForgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // forgotPassword runs only from the OK listener, so the reset dialog opens only after
            // the user confirms this message about the model's current phone.
            ConfirmationDialog dialog = ConfirmationDialog.newInstance("Сброс пароля", "Для подтверждения сброса пароля на телефон " +
                    mPhoneConfirmationModel.getPhone().getValue() + " будет отправлен СМС код.\n" +
                    "После сброса пароля для работы приложения на других устройствах потребуется ввести новый пароль\n" +
                    "Вы уверены, что хотите сбросить пароль");
            dialog.setListenerOk(new CustomDialogListener() {
                @Override
                public void onClickOk() {
                    forgotPassword();
                }
            });
            dialog.show(requireActivity().getSupportFragmentManager(), "ConfirmationDialog");

        }
    };

    private void forgotPassword() {
        settingGetMessageFragment();
    }

    private void settingGetMessageFragment() {
        PhoneConfirmDialogFragment fragment = new PhoneConfirmDialogFragment(PhoneConfirmDialogMode.ResetPassword);

        fragment.setPhone(mPhoneConfirmationModel.getPhone().getValue());
        // showNow commits the dialog synchronously on the child fragment manager and reuses this
        // fragment's tag for it.
        fragment.showNow(getChildFragmentManager(), getTag());


    }

    private void showForgotPasswordControls() {
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space of the code field and its button.
     */
    private void hideForgotPasswordControls() {
        mEtCode.setVisibility(View.INVISIBLE);
        mBtnSendCode.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host context is not an IChainManager, since
        // successfulCompletion and failedCompleteon forward every result to it.
        if (context instanceof IChainManager) {
            mChainManager = (IChainManager) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IChainManager");
        }
    }


    /**
     * An empty phone returns without a request. mPassword is cleared first so an earlier attempt's
     * password is never reported. A blank or whitespace-only entry shows a toast and re-enables
     * the button instead of loading.
     */
    private void startTokenLoader() {
        String phone = mPhoneConfirmationModel.getPhone().getValue();
        mPassword = "";
        if (!TextUtils.isEmpty(phone)) {

            if (StringHelper.IsNullOrWhiteSpace(mEditText.getText().toString())) {
                Toast.makeText(getContext(), "Не задан пароль", Toast.LENGTH_LONG).show();
                mBtn.setEnabled(true);
                return;
            }
            if (mEditText.getText().length() > 0) {
                mPassword = mEditText.getText().toString();
            }

            // The loader reports progress and its result through this fragment's
            // OnAsynchronousProcessingChangesListener methods below.
            new TokenHTTPAsyncLoader(
                    getContext(),
                    this,
                    phone,
                    mPassword)
                    .execute();


        }
    }

    @Override
    public void successfulCompletion(String nextStepNameKey, HashMap<String, String> data) {
        mChainManager.onSuccessfulCompletion(nextStepNameKey, data);
    }

    @Override
    public void failedCompleteon(String nextStepNameKey, String message) {
        mChainManager.onFailedCompleteon(nextStepNameKey, message);

    }

    @Override
    public void onPreExecute() {
        SLogger.d(TAG, "OnAsynchronousProcessingChangesListener - onPreExecute ");
        // Sets the phone prefix through TokenPhonePrefixPreferences before the request runs.
        new TokenPhonePrefixPreferences(requireContext()).setPhonePrefix();
    }

    @Override
    public void doInBackground() {
        SLogger.d(TAG, "OnAsynchronousProcessingChangesListener - doInBackground ");
    }

    @Override
    public void onPostExecute(TokenModel tokenAndLogin) {
        SLogger.d(TAG, "OnAsynchronousProcessingChangesListener - onPostExecute  - " + tokenAndLogin);
        // A null result is treated as wrong credentials: the button comes back and an error toast
        // is shown.
        if (tokenAndLogin == null) {
            mBtn.setEnabled(true);
            Toast.makeText(getContext(), "Ошибка. Неверный логин или пароль", Toast.LENGTH_LONG).show();

        } else {
            // The phone is read before resetAll clears the shared model, and TAG identifies this
            // step to the chain manager when the map is handed on.
            HashMap<String, String> map = new HashMap<>();
            map.put(TOKEN_KEY, tokenAndLogin.access_token);
            map.put(USERNAME_KEY, tokenAndLogin.userName);
            map.put(PASSWORD_KEY, mPassword);
            map.put(PHONE_KEY, mPhoneConfirmationModel.getPhone().getValue());
            mPhoneConfirmationModel.resetAll();
            successfulCompletion(TAG, map);
        }
    }

    @Override
    public void onCancelled() {
        SLogger.d(TAG, "OnAsynchronousProcessingChangesListener - onCancelled ");
        // A cancelled load only restores the button so the user can try again.
        mBtn.setEnabled(true);
    }

    @Override
    public void onError(Exception e) {
        SLogger.d(TAG, "OnAsynchronousProcessingChangesListener - onError - " + e);
        // Shows the exception's message and re-enables the button; unlike a null result, no
        // wrong-credentials text is shown.
        Toast.makeText(getContext(), "Ошибка. " + e.getMessage(), Toast.LENGTH_LONG).show();
        mBtn.setEnabled(true);

    }


}
