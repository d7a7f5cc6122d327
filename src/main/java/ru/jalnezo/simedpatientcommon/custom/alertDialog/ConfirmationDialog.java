/*
 * Builds a yes/no AlertDialog inside a DialogFragment. The title and message travel in the
 * arguments Bundle, so they survive recreation of the fragment. The confirm listener lives only in
 * a field, so it must be set after newInstance and is null after the system recreates the
 * fragment.
 */
package ru.jalnezo.simedpatientcommon.custom.alertDialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with "ДА"/"НЕТ" buttons. "ДА" calls the listener set with setListenerOk; "НЕТ" only
 * closes the dialog.
 */
public class ConfirmationDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private CustomDialogListener mListenerOk;

    /**
     * Use this instead of the constructor: recreation calls the no-argument constructor, and only
     * the arguments Bundle is kept.
     */
    public static ConfirmationDialog newInstance(String title, String message) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListenerOk(CustomDialogListener listener) {
        mListenerOk = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments give a dialog with no title or message rather than a crash.
        String title = args != null ? args.getString(ARG_TITLE) : null;
        String message = args != null ? args.getString(ARG_MESSAGE) : null;
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("ДА", (dialog, which) -> {
                    if (mListenerOk != null) {
                        mListenerOk.onClickOk();
                    }
                })
                .setNegativeButton("НЕТ", (dialog, which) -> dialog.dismiss())
                .create();
    }
}
