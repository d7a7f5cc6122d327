/*
 * Base fragment for a phone-confirmation step in a chain of screens. onCreateView inflates the
 * subclass layout, fetches the activity-scoped PhoneConfirmationModel shared with other fragments
 * of that activity, then calls initUI, initData and initBindings in that order, so view fields set
 * in initUI are ready for the later two. onAttach requires the host to implement both
 * IFragmentChangingObserver and IChainManager, and step outcomes are forwarded to the chain
 * manager. getPhone normalises the typed number, and resendButtonEnablingChange opens the
 * confirmation dialog and locks phone input.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;

import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogFragment;
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel;

public abstract class BasePhoneConfirmationFragment extends BaseFragment implements IChainManager.IChainElement {

    private String TAG="PhoneConfirmationFragment";
        IChainManager mChainManager;
    public abstract int getLayoutId();

    /**
     * Lets the first call to resendButtonEnablingChange pass without effect; only later changes
     * show the dialog or toggle the input.
     */
    boolean firstInitialization=true;
    boolean newProfileFragmentIsOpened=false;

    IFragmentChangingObserver mListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
         mPhoneConfirmationModel=new ViewModelProvider(requireActivity()).get(PhoneConfirmationModel.class);
        initUI(rootView);
        initData(rootView);
        initBindings(rootView);
        return rootView;
    }

    LinearLayout mLLSend;
    LinearLayout mLLResend;
    EditText mEtPhone;
    Button mBtnPhoneSend;
    Button mBtnCodeSend;

    TextView mTvRemaining;
    EditText mEtCode;
    Button mBtnEnter;
    protected abstract void initUI(View rootView);
    PhoneConfirmationModel mPhoneConfirmationModel;

    /**
     * Accepts ten characters that parse as a number, e.g. "9161234567", which is returned as is.
     * It also accepts an 18-character masked form such as "+7 (916) 123-45-67", from which "+7",
     * brackets, dashes and spaces are stripped to leave "9161234567". A ten-character entry that
     * fails to parse yields "", an empty field yields "", and any other length is returned
     * unchanged.
     */
    protected String getPhone() {
        String phone = mEtPhone.getText().toString();
        if (phone.length() > 0) {
            if (phone.length() == 10) {
                // проверка, что номер состоит из цифр
                try {
                    Long.parseLong(phone);
                } catch (NumberFormatException e) {
                    return "";
                }
                return phone;
            }
            if (phone.length() == 18) {
                phone.split("-");
                phone = phone.replace("-", "").replace("(", "").replace(")", "").replace("+7", "").replace(" ", "");
            }

            return phone;
        }
        return "";
    }

    protected abstract void initBindings(View rootView);

    /**
     * When resending turns off, a ConfirmPhone dialog opens with the current phone, and the phone
     * field and send button are locked; when resending turns on again, they are unlocked.
     */
    protected void resendButtonEnablingChange(boolean isEnabled) {

        if (firstInitialization) {
            firstInitialization=false;
        } else {
            if (!isEnabled) {
                PhoneConfirmDialogFragment phoneConfirmDialogFragment = new PhoneConfirmDialogFragment(PhoneConfirmDialogMode.ConfirmPhone);
                phoneConfirmDialogFragment.setPhone(getPhone());

                phoneConfirmDialogFragment.showNow(getActivity().getSupportFragmentManager(), getTag());

                mBtnPhoneSend.setEnabled(false);
                mEtPhone.setEnabled(false);
            }  else {
                mBtnPhoneSend.setEnabled(true);
                mEtPhone.setEnabled(true);
            }
        }
    }




    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }

        // Both checks throw at attach time, so a host missing either interface fails immediately
        // rather than at the first chain callback.
        if (context instanceof IChainManager) {
          mChainManager = (IChainManager) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IChainManager");
        }
    }

    @Override
    public void successfulCompletion(String name, HashMap<String, String> params) {
        if (mChainManager != null) {
            mChainManager.onSuccessfulCompletion(name, params);
        }
    }

    @Override
    public void failedCompleteon(String name, String reason) {

            mChainManager.onFailedCompleteon(name, reason);

    }

}
