/*
 * Lets callers react to a confirmation without subclassing the dialog; the single method takes no
 * arguments.
 */
package ru.jalnezo.simedpatientcommon.custom.alertDialog;

/**
 * Called when the user confirms a ConfirmationDialog.
 */
public interface CustomDialogListener {
    void onClickOk();
}
