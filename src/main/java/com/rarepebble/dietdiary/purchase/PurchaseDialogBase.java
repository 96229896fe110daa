/*
 * Shared base for the purchase dialogs. Each subclass passes a message, as a string resource or a
 * prebuilt Spanned, plus positive and negative button resources. The positive button calls the
 * subclass's onPositiveClick. The negative button and cancelling both finish the host activity, so
 * dismissing any of these dialogs also closes its screen.
 */
package com.rarepebble.dietdiary.purchase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

abstract class PurchaseDialogBase extends DialogFragment {

    /**
     * A messageId of 0 means messageStr is shown instead.
     */
    private @StringRes int messageId;
    private Spanned messageStr;
    private @StringRes int posButtonId;
    private @StringRes int negButtonId;

    PurchaseDialogBase(int messageId, int posButtonId, int negButtonId) {
        this.messageId = messageId;
        this.posButtonId = posButtonId;
        this.negButtonId = negButtonId;
    }

    PurchaseDialogBase(Spanned messageStr, int posButtonId, int negButtonId) {
        this.messageStr = messageStr;
        this.posButtonId = posButtonId;
        this.negButtonId = negButtonId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setPositiveButton(posButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PurchaseDialogBase.this.onPositiveClick();
                }
            });
        if (messageId != 0) {
            builder.setMessage(messageId);
        } else {
            builder.setMessage(messageStr);
        }
        // A negButtonId of 0 leaves the dialog with only its positive button.
        if (negButtonId != 0) {
            builder.setNegativeButton(negButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PurchaseDialogBase.this.getActivity().finish();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Outside taps no longer dismiss the dialog, but Back still cancels it and reaches
        // onCancel below.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    abstract void onPositiveClick();

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling also closes the host activity, the same as the negative button does.
        getActivity().finish();
    }
}
