/*
 * Shows a list dialog of the portions held in a PickerState passed through fragment arguments. A
 * tap records the chosen name and weight in that state and hands the state to the host activity
 * through Callback. The host activity must implement Callback, because the click handler casts
 * getActivity() to it.
 */
package com.rarepebble.dietdiary.search;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;

public class PortionPickerDialog extends DialogFragment {
    private static final String PICKER_STATE = "pickerState";

    public interface Callback {
        void onPortionPicked(PickerState pickerState);
    }

    @SuppressWarnings("ConstantConditions")
    public static void start(AppCompatActivity activity, final PickerState pickerState) {
        Bundle args = new Bundle();
        // Storing the state in the arguments lets the dialog be rebuilt after recreation with the
        // same list of portions.
        args.putParcelable(PICKER_STATE, pickerState);
        PortionPickerDialog dialog = new PortionPickerDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "PortionPickerDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads back the state that start put into the arguments under the same key.
        final PickerState pickerState = getArguments().getParcelable(PICKER_STATE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.how_much)
                .setItems(pickerState.names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both parallel arrays, so names and weights must have the
                        // same length.
                        pickerState.portionName = pickerState.names[which];
                        pickerState.portionWeight = pickerState.weights[which];
                        ((Callback) getActivity()).onPortionPicked(pickerState);
                    }
                }).create();
    }

}
