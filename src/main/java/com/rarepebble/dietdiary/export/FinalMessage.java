/*
 * Shows a single message, passed in at creation, as a dialog whose OK button just closes it. The
 * message is kept in the fragment arguments, so it is still there when the fragment is recreated
 * and builds its dialog again.
 */
package com.rarepebble.dietdiary.export;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class FinalMessage extends DialogFragment
{
    public static FinalMessage newInstance(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        FinalMessage f = new FinalMessage();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
