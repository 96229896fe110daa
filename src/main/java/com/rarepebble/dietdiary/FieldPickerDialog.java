/*
 * Shows a list of the diary's fields, minus the ids passed to start, followed by one extra entry
 * for creating a new field. The exclusion ids travel in the arguments bundle so they survive
 * recreation, and the hosting activity must implement FieldPickerDialogCallback, which receives
 * either the picked field's id or a new-field request.
 */
package com.rarepebble.dietdiary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.common.primitives.Longs;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;

import java.util.List;

public class FieldPickerDialog extends DialogFragment {

    public interface FieldPickerDialogCallback {
        void onFieldPicked(long fieldId);
        void onNewFieldRequested();
    }

    private final static String FIELDS_TO_EXCLUDE_KEY = "fieldsToExclude";

    public static void start(AppCompatActivity activity, long[] fieldsToExclude) {
        Bundle args = new Bundle();
        args.putLongArray(FIELDS_TO_EXCLUDE_KEY, fieldsToExclude);
        FieldPickerDialog dialog = new FieldPickerDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "FieldPickerDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Diary diary = ((App)getActivity().getApplication()).getDiary();
        // Longs.asList wraps the excluded-id array as a list for the diary query.
        final List<Field> fields = diary.getAllFieldsExcept(Longs.asList(getArguments().getLongArray(FIELDS_TO_EXCLUDE_KEY)));
        // One more slot than there are fields; with 3 fields the array has 4 items and index 3 is
        // the new-field entry.
        String[] items = new String[fields.size() + 1];
        for (int i = 0; i < fields.size(); i++)
            items[i] = fields.get(i).nameWithUnits();
        items[items.length - 1] = getString(R.string.plus_new_field); // Add new field...

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_field)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast fails if the hosting activity does not implement the callback
                        // interface.
                        FieldPickerDialogCallback activity = (FieldPickerDialogCallback)getActivity();
                        // Indices below the field count map straight onto fields; only the last
                        // index means a new field.
                        if (which < fields.size()) {
                            activity.onFieldPicked(fields.get(which).id);
                        } else {
                            // Create new field
                            activity.onNewFieldRequested();
                            dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
