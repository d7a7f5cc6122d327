/*
 * Runs the phone-entry screen of a phone confirmation flow. It binds the base class's views and
 * masks the phone field as a Russian number. It also switches the button and code-hint texts
 * between an SMS mode (1) and an incoming-call mode (2). The mode lives in phoneValidationMode,
 * which saveSetting fills from the stored clinic setting once SettingsManagerV2 reports a load.
 * Its observer turns any value other than 1 or 2 into one of them. initBindings reacts to the
 * shared confirmation model: it forwards a confirmed phone to the next step and drives the resend
 * countdown.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.ListenerSettingManager;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class CommonPhoneConfirmationFragment extends BasePhoneConfirmationFragment implements ListenerSettingManager {

    public static final String TAG = "PhoneConfirmation";


    private TextView mTvPrivacyPolicy;
    private TextView mTvCode;
    private ProgressBar mPbContentLoading;

    /**
     * Starts with no value, so the observer below first runs when saveSetting posts the stored
     * option; 1 and 2 are applied directly and any other number goes through the default branch.
     */
    private MutableLiveData<Integer> phoneValidationMode = new MutableLiveData<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_common_phone_confirmation;
    }

    @Override
    protected void initUI(View view) {
        mBtnPhoneSend = (Button) view.findViewById(R.id.btn_getCode);
        mBtnEnter = (Button) view.findViewById(R.id.btn_enter);
        mBtnCodeSend = (Button) view.findViewById(R.id.btn_sendCode);
        mEtPhone = view.findViewById(R.id.et_phone);
        mEtCode = view.findViewById(R.id.et_code);
        mLLSend = view.findViewById(R.id.ll_send);
        mLLResend = view.findViewById(R.id.ll_resend);
        mTvRemaining = view.findViewById(R.id.tv_remaining);
        mTvCode = view.findViewById(R.id.tv_code);
        mPbContentLoading = view.findViewById(R.id.pb_phone_confirmation);
        mPbContentLoading.setVisibility(View.GONE);
        mTvPrivacyPolicy = view.findViewById(R.id.tv_privacyPolicy);

        MaskImpl maskPhone = new MaskImpl(
                PredefinedSlots.RUS_PHONE_NUMBER,
                false
        );

        MaskFormatWatcher maskFormatWatcher = new MaskFormatWatcher(maskPhone);
        // installOnAndFill attaches the mask as a text watcher and writes the mask's fixed
        // characters into the field straight away.
        maskFormatWatcher.installOnAndFill(mEtPhone);

        // Called after the mask is installed, so a preset phone is formatted by the mask before
        // sendPhone checks its length.
        autoInput();

        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        mBtnPhoneSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhone();
            }
        });

        // LinkMovementMethod makes links inside the text clickable, while the click listener opens
        // the policy URL from resources with an ACTION_VIEW intent.
        mTvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        mTvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.privacyPolicy_url)));
                startActivity(intent);
            }
        });

        phoneValidationMode.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer mode) {

                // Example: if saveSetting posts a stored option of 0, it lands in default and is
                // rewritten to 1, and the next call shows the SMS texts.
                switch (mode) {
                    case 1:

                        mBtnPhoneSend.setText("Получить код в СМС");
                        mTvCode.setText("Код из СМС");

                        break;
                    case 2:

                        mBtnPhoneSend.setText("Запросить проверочный код");
                        mTvCode.setText("Ожидайте входящего телефонного звонка," +
                                "в котором Вам будет сообщен проверочный код");

                        break;
                    default:

                        // setValue runs on the main thread and delivers the stored mode (1 for
                        // any value other than 2) straight back to this observer, which then
                        // applies the matching texts.
                        int storedMode = SettingsManager.getIntOption(view.getContext(), DataPathDefault.clinicIdLoadFromXml(view.getContext()),
                                SettingsManager.SettingType.PhoneValidationMode.toString(), 1);
                        phoneValidationMode.setValue(storedMode == 2 ? 2 : 1);

                        break;
                }
            }
        });
    }

    /**
     * Acts only on a fully masked number and then disables the resend button; the blocked-seconds
     * observer re-enables it once the count reaches zero.
     */
    private void sendPhone() {
        // A completely filled masked phone number is 18 characters long
        if (mEtPhone.getText().toString().length() != 18) {
            return;
        }

        resendButtonEnablingChange(false);

    }

    /**
     * Only when the debug flag equals 3, this fills the phone field with the preset number from
     * resources and runs the same check as the send button.
     */
    private void autoInput() {
        if (DataPathDefault.getIsDebug(requireContext()) == 3) {
            mEtPhone.setText(getResources().getString(R.string.phone));
            sendPhone();
        }
    }


    @Override
    protected void initBindings(View view) {


        // newProfileFragmentIsOpened makes the hand-off happen once, so a later true value is
        // ignored, such as the latest value LiveData re-delivers to a newly attached observer.
        mPhoneConfirmationModel.isPhoneConfirmedLD().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isPhoneConfirmed) {
                if (isPhoneConfirmed) {

                    if (!newProfileFragmentIsOpened) {
                        successfulCompletion(TAG, null);
                    }
                    newProfileFragmentIsOpened = true;

                }
            }
        });

        // A positive count shows the countdown, and zero or less hides it and re-enables the
        // resend button. The label is refreshed in both cases; for example, 30 gives "через 30
        // сек.".
        mPhoneConfirmationModel.getRequestBlockedSecsLD().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer secs) {
                if (secs > 0) {
                    mTvRemaining.setVisibility(View.VISIBLE);
                } else {
                    mTvRemaining.setVisibility(View.GONE);
                    resendButtonEnablingChange(true);

                }
                mTvRemaining.setText("Отправка следующего кода возможна через " + secs + " сек.");
            }
        });
    }

    @Override
    protected void initData(View view) {
        // Registers this fragment so that SettingsManagerV2 calls saveSetting once settings are
        // loaded.
        SettingsManagerV2.setOnLoadListener(this);


    }

    @Override
    public void saveSetting() {

        // postValue works from any thread, and it delivers the raw stored option, which the
        // observer reduces to 1 or 2.
        phoneValidationMode.postValue(SettingsManager.getIntOption(getContext(), DataPathDefault.clinicIdLoadFromXml(getContext()),
                SettingsManager.SettingType.PhoneValidationMode.toString(), 1));

    }
}
