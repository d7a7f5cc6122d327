/*
 * A dialog that asks the user to re-enter their account password before the app PIN is reset. On
 * tap, the listener takes the user name from the AccountUtils token model and finds the matching
 * account. It then compares the password stored in the Android AccountManager with the text typed
 * in the field. If they match, it clears the existing app lock, re-enables it with
 * CustomPinActivity and opens that activity so a new PIN can be set. A mismatch shows a toast. If
 * there is no token or the stored password is empty, the tap does nothing.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;

import zaldetra.roman.simedpatient_security.managers.LockManager;

//Диалоговое окно с полем ввода пароля и кнопкой ОК
public class InsertPasswordDialogFragment extends DialogFragment {

    /**
     * Assigned in onCreateDialog and read by the click listener, so it is in place before any
     * button click can arrive.
     */
    private EditText etPassword;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_insert_password_dialog,null);

        builder.setView(v);

        etPassword = v.findViewById(R.id.et_password);

        Button btnOk = v.findViewById(R.id.btn_password);
        btnOk.setOnClickListener(onBtnClickListener);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-centers the dialog window every time the fragment resumes.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
    }

    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AccountUtils accountUtils = AccountUtils.getInstance(view.getContext());
            if(accountUtils.getTokenModel().getValue() != null) {
                Account account = AccountUtils.getAccount(view.getContext(), accountUtils.getTokenModel().getValue().userName);
                AccountManager accountManager = AccountManager.get(view.getContext());
                String password = accountManager.getPassword(account);

                if(!TextUtils.isEmpty(password)) {
                    if(password.equals(etPassword.getText().toString())){

                        LockManager lockManager = LockManager.getInstance();
                        // The old lock configuration is removed before the lock is enabled again,
                        // so the previous PIN no longer applies when CustomPinActivity opens.
                        lockManager.getAppLock().disableAndRemoveConfiguration();
                        lockManager.enableAppLock(getContext(), CustomPinActivity.class);
                        lockManager.getAppLock().setLogoId(-1);

                        Intent i = new Intent(view.getContext(), CustomPinActivity.class);
                        i.putExtra("type", 0);
                        startActivityForResult(i, 11);
                        // The hosting activity is finished right after the PIN screen is launched,
                        // so the user cannot go back to it.
                        getActivity().finish();
                    }
                    else{
                        Toast.makeText(view.getContext(), "Неверный пароль", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
}
