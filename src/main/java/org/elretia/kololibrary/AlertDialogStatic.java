/*
 * Shows alert dialogs built with AlertDialog.Builder and keeps at most one progress dialog in a
 * static field, so any caller can hide it later without holding a reference. Showing replaces the
 * current progress dialog, and hiding dismisses it and forgets it.
 */
package org.elretia.kololibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Static helpers for the app's alert dialogs and its single progress dialog.
 */
public class AlertDialogStatic {

    /**
     * Null when no progress dialog is tracked; it is shared by all callers, so a show from one
     * screen replaces a dialog opened by another.
     */
    private static ProgressDialog progressDialog;

    public static void showTwoButtonAlertDialogWithCallback(Context context, String title, String message,
                                                            String positiveText, String negativeText,
                                                            DialogInterface.OnClickListener positiveListener,
                                                            DialogInterface.OnClickListener negativeListener) {
        // These dialogs are not tracked; a null listener still lets its button close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    public static void showSimpleAlertDialogWithCallback(Context context, String title, String message,
                                                         String buttonText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .show();
    }

    /** Shows an indeterminate progress dialog, replacing one already shown. */
    public static void showProgressDialog(Context context, String title, String message) {
        // Hides first, so an older dialog is dismissed rather than left on screen with nothing
        // able to close it.
        hideProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message, true);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            // Dismisses only while the dialog is showing; the reference is dropped either way, so
            // a second hide call does nothing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
