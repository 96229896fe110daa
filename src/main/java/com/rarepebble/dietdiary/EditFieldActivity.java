/*
 * Edits one diary field, or creates a new one, through a form and writes the result back to the
 * Diary. onCreate binds the views and installs the listeners, then starts a loader. When the
 * diary's fields arrive, initForm fills the form from the field whose id matches the intent extra
 * and records every other field's name for duplicate checks. Each edit to the name or targets
 * revalidates and hides Done while the form is invalid. Done saves only when the form differs from
 * the loaded field; delete is offered only for fields with nutrNo 0.
 */
package com.rarepebble.dietdiary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rarepebble.dietdiary.loaders.DiaryFieldsLoader;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;
import com.rarepebble.dietdiary.util.TextChangedWatcher;
import com.rarepebble.dietdiary.util.Views;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditFieldActivity extends BaseActivity {
    /**
     * Intent extra holding the id of the field to edit; when it is absent or 0 the activity adds a
     * new field.
     */
    public static final String EXISTING_FIELD_ID = "existingFieldId";
    /**
     * Result extra carrying the saved field's id, which for a new field is the id returned by
     * addField.
     */
    public static final String RETURNED_FIELD_ID_KEY = "returnedFieldId";

    private EditText nameView, unitsView, targetMinView, targetMaxView;
    private CheckBox displayRemainingView, showView, adjustTargetsCheck;
    private EditText maxTargetAdjustmentEditText;
    private View maxTargetAdjustmentRow;
    private TextView targetUnitsText;
    private Diary diary;
    /**
     * Names of all loaded fields except the one being edited; the match in checkNoDuplicates is
     * exact, so "Fat" and "fat" do not clash.
     */
    private Set<String> otherFieldNames = new HashSet<>();
    /**
     * Replaced in initForm when a loaded field's id matches the extra; getFieldFromForm copies its
     * id, position, precision and nutrNo into the saved field.
     */
    private Field originalField = Field.blank();

    private LoaderManager.LoaderCallbacks<List<Field>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Field>>() {
        @NonNull
        @Override
        public Loader<List<Field>> onCreateLoader(int id, Bundle args) {
            return new DiaryFieldsLoader(EditFieldActivity.this, diary);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<Field>> loader, List<Field> data) {
            // Each delivery of field data runs initForm with the delivered list.
            initForm(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<Field>> loader) {
            // Nothing to do.
        }
    };

    /**
     * Kept in a field so setAdjustTargetsCheckedQuiet can detach it and reattach the same
     * instance.
     */
    private CompoundButton.OnCheckedChangeListener onAdjustTargetsCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Views.enableViewsDeep(maxTargetAdjustmentRow, isChecked);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNestedContentView(R.layout.activity_edit_field);
        diary = ((App) getApplication()).getDiary();
        setupActionBar();

        nameView = findViewById(R.id.editName);
        unitsView = findViewById(R.id.editUnits);
        targetMinView = findViewById(R.id.editTargetMin);
        targetMaxView = findViewById(R.id.editTargetMax);
        displayRemainingView = findViewById(R.id.displayRemaining);
        showView = findViewById(R.id.checkShow);
        adjustTargetsCheck = findViewById(R.id.checkAdjustTargets);
        maxTargetAdjustmentEditText = findViewById(R.id.maxTargetAdjustmentText);
        maxTargetAdjustmentRow = findViewById(R.id.maxTargetAdjustmentRow);
        targetUnitsText = findViewById(R.id.targetUnitsText);

        // A missing extra reads as 0, so the keyboard opens only when adding a field.
        boolean addingNewField = (getIntent().getLongExtra(EXISTING_FIELD_ID, 0L) == 0);
        Activities.showKeyboardIf(this, addingNewField);

        setUpListeners();
        // Starts loading only after setUpListeners, so the setText calls in putFieldToForm fire
        // the watchers and the loaded values are validated and enabled at once.
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
    }

    private void setUpListeners() {
        nameView.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateFields();
            }
        });

        TextChangedWatcher targetsWatcher = new TextChangedWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                conditionallyEnableTargetDependentControls();
                validateFields();
            }
        };

        targetMinView.addTextChangedListener(targetsWatcher);
        targetMaxView.addTextChangedListener(targetsWatcher);

        adjustTargetsCheck.setOnCheckedChangeListener(onAdjustTargetsCheckChanged);
    }

    private void setupActionBar() {
        setupCancelDoneActionBar(new ActionbarCancelDoneCallback() {
            @Override
            public void onActionbarCancel() {
                dismiss();
            }

            @Override
            public void onActionbarDone() {
                // Saves first so the returned id is known before the result is set.
                long fieldId = updateField();
                setResult(RESULT_OK, new Intent().putExtra(RETURNED_FIELD_ID_KEY, fieldId));
                dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchaseStatus.refresh(this, null);
        // Reapplied on every resume, after refreshing purchase status, with the listener the
        // checkbox normally uses.
        PurchaseStatus.lockInDemo(this, adjustTargetsCheck, onAdjustTargetsCheckChanged);
    }

    private void initForm(List<Field> fields) {
        long fieldId = getIntent().getLongExtra(EXISTING_FIELD_ID, 0L);
        for (Field f : fields) {
            if (f.id == fieldId) {
                originalField = f;
                putFieldToForm(f);
                // Delete is enabled only for fields with nutrNo 0; other fields can be edited but
                // not removed here.
                if (f.nutrNo == 0) {
                    enableDeleteButton();
                }
            } else {
                otherFieldNames.add(f.name);
            }
        }
    }

    /**
     * Both checks run before combining them, so each error message updates; writing them inline
     * with && would skip the min/max check whenever the name is a duplicate.
     */
    private void validateFields() {
        boolean noDuplicates = checkNoDuplicates();
        boolean minLessThanMax = checkMinLessThanMax();
        boolean ok = noDuplicates && minLessThanMax;
        // INVISIBLE rather than GONE keeps the action bar layout from shifting as validity
        // changes.
        findViewById(R.id.actionbar_done).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean checkNoDuplicates() {
        String newName = nameView.getText().toString();
        boolean isDuplicate = otherFieldNames.contains(newName);
        findViewById(R.id.duplicateNameMessage).setVisibility(isDuplicate ? View.VISIBLE : View.GONE);
        return !isDuplicate;
    }

    private boolean checkMinLessThanMax() {
        double min = parseBlankOrDouble(targetMinView.getText());
        double max = parseBlankOrDouble(targetMaxView.getText());
        // A blank or unparsable entry reads as 0.0 and counts as no limit: min 50 with max blank
        // passes, min 50 with max 40 fails, and min 0 with max 40 passes.
        boolean ok = (min <= max) || (max == 0.0) || (min == 0.0);
        findViewById(R.id.conflictingMinMaxMessage).setVisibility(ok ? View.GONE : View.VISIBLE);
        return ok;
    }

    private void conditionallyEnableTargetDependentControls() {
        // Based on text length, so any typed text, even unparsable, counts as having a target.
        boolean hasTargets = targetMinView.getText().length() > 0 || targetMaxView.getText().length() > 0;
        displayRemainingView.setEnabled(hasTargets);
        adjustTargetsCheck.setEnabled(hasTargets);
        // The adjustment row is usable only when a target exists and adjusting is checked.
        Views.enableViewsDeep(maxTargetAdjustmentRow, hasTargets && adjustTargetsCheck.isChecked());
    }

    private void enableDeleteButton() {
        View deleteButton = findViewById(R.id.actionbar_delete);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record count is read at click time, so values added since the form loaded
                // are included.
                long recordCount = diary.numValuesForField(originalField.id);
                if (recordCount > 0) { // Fields with 0 records do not need confirmation.
                    DeleteConfirmation.show(getSupportFragmentManager(), recordCount);
                } else {
                    doDelete();
                }
            }
        });
    }

    /**
     * Passes the record count through fragment arguments so the dialog can rebuild its message
     * when recreated, and deletes by calling back into the host activity.
     */
    public static class DeleteConfirmation extends DialogFragment {
        public static void show(FragmentManager fm, long numRecordsExisting) {
            Bundle args = new Bundle();
            args.putLong("numRecords", numRecordsExisting);
            DeleteConfirmation dialog = new DeleteConfirmation();
            dialog.setArguments(args);
            dialog.show(fm, "DeleteConfirmation");
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // The count is narrowed to int because plural quantities take an int.
            int numRecords = (int) getArguments().getLong("numRecords");
            String message = getResources().getQuantityString(R.plurals.field_delete_confirmation_fmt,
                    numRecords, numRecords);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((EditFieldActivity) getActivity()).doDelete();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    /**
     * The result carries no RETURNED_FIELD_ID_KEY extra, since the field no longer exists.
     */
    private void doDelete() {
        diary.deleteField(originalField.id);
        setResult(RESULT_OK);
        dismiss();
    }

    private void putFieldToForm(Field f) {
        nameView.setText(f.name);
        unitsView.setText(f.units);
        targetMinView.setText(f.valueStringOrBlank(f.targetMin));
        targetMaxView.setText(f.valueStringOrBlank(f.targetMax));
        displayRemainingView.setChecked(f.displayRemaining);
        showView.setChecked(f.show);
        displayRemainingView.setEnabled(f.hasTarget());
        adjustTargetsCheck.setEnabled(f.hasTarget());
        // Set without the listener firing; the next line sets the row state directly from the
        // field.
        setAdjustTargetsCheckedQuiet(f.shouldAdjustTargets());
        Views.enableViewsDeep(maxTargetAdjustmentRow, f.hasTarget() && f.shouldAdjustTargets());
        maxTargetAdjustmentEditText.setText(targetAdjustmentToText(f));
        targetUnitsText.setText(f.units);

        boolean isCustomField = (f.nutrNo == 0);
        // Units can be changed only when nutrNo is 0; otherwise the field keeps its existing
        // units.
        unitsView.setEnabled(isCustomField);
        unitsView.setFocusable(isCustomField);
    }

    /**
     * Detaching stops the programmatic check from running onAdjustTargetsCheckChanged and toggling
     * the adjustment row.
     */
    private void setAdjustTargetsCheckedQuiet(boolean checked) {
        // Detach the listener while setting the checkbox programmatically.
        adjustTargetsCheck.setOnCheckedChangeListener(null);
        adjustTargetsCheck.setChecked(checked);
        adjustTargetsCheck.setOnCheckedChangeListener(onAdjustTargetsCheckChanged);
        PurchaseStatus.lockInDemo(this, adjustTargetsCheck, onAdjustTargetsCheckChanged);
    }

    /**
     * Both 0, meaning adjustment is off, and infinity, saved when the box is checked with blank
     * text, show as an empty box.
     */
    private String targetAdjustmentToText(Field f) {
        return (f.maxTargetAdjustment == 0.0 || Double.isInfinite(f.maxTargetAdjustment))
                ? ""
                : f.valueString(f.maxTargetAdjustment);
    }

    /**
     * The max target adjustment is encoded as 0.0 when the box is unchecked, +∞ when checked but
     * blank, and the parsed number otherwise, e.g. "25" gives 25.0; targetAdjustmentToText
     * reverses this.
     */
    private Field getFieldFromForm() {
        return new Field(originalField.id, originalField.position, nameView.getText().toString(),
                parseBlankOrDouble(targetMinView.getText()),
                parseBlankOrDouble(targetMaxView.getText()),
                adjustTargetsCheck.isChecked()
                        ? parseBlankOrDouble(maxTargetAdjustmentEditText.getText(), Double.POSITIVE_INFINITY)
                        : 0.0,
                displayRemainingView.isChecked(), showView.isChecked(),
                originalField.precision, unitsView.getText().toString(), originalField.nutrNo);
    }

    private double parseBlankOrDouble(CharSequence str) {
        return parseBlankOrDouble(str, 0.0);
    }

    /**
     * Unparsable text such as "1.2.3" falls back to the default instead of throwing, so a mistyped
     * target is saved as 0.0, which means no target.
     */
    private double parseBlankOrDouble(CharSequence str, double defaultValue) {
        String s = str.toString();
        try {
            return s.isEmpty() ? defaultValue : Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private long updateField() {
        Field newField = getFieldFromForm();
        // An unchanged form writes nothing and returns the existing id.
        if (!newField.equals(originalField)) {
            // A new field keeps id 0 from the blank originalField, so it is added and the id
            // returned by addField is used.
            if (newField.id == 0L) {
                return diary.addField(newField);
            }
            diary.updateField(newField);
        }
        return newField.id;
    }

    /**
     * Hides the keyboard before finishing so it does not stay open over the previous screen.
     */
    private void dismiss() {
        Activities.hideKeyboard(this);
        finish();
    }
}
