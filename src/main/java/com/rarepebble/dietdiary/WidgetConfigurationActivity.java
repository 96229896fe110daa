/*
 * Lets the user pick which field a home-screen widget shows. The activity sets a cancelled result
 * first and then shows a list dialog of all fields. Choosing a field stores its id against the
 * widget id from the launching intent, redraws that widget, and sets an OK result that carries the
 * widget id. Any dismissal of the dialog finishes the activity, so the result is OK only after a
 * pick.
 */
package com.rarepebble.dietdiary;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.settings.Settings;

import java.util.List;

public class WidgetConfigurationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.applyTransparentTheme(this);

        // The cancelled result is set before anything else, so backing out reports a cancel to the
        // widget host, which then drops the new widget.
        setResult(RESULT_CANCELED);
        // After recreation the fragment manager restores the dialog, so it is shown only on first
        // creation.
        if (savedInstanceState == null) {
            new PickFieldDialogFragment().show(getSupportFragmentManager(), "PickFieldDialogFragment");
        }
    }

    public static class PickFieldDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Diary diary = new Diary(getActivity());

            // fields is kept final for the click listener, and its indices match fieldNames, so
            // the clicked position i selects the same field.
            final List<Field> fields = diary.getAllFields();
            String[] fieldNames = new String[fields.size()];
            for (int i=0; i<fields.size(); ++i) {
                fieldNames[i] = fields.get(i).nameWithUnits();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_select_field)
                    .setItems(fieldNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            returnIntent(fields.get(i));
                        }
                    });

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The activity can already be detached when the dialog is dismissed, so finish is
            // called only while it is still attached.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        private void returnIntent(Field field) {
            Activity activity = getActivity();
            activity.setResult(RESULT_OK, configureWidget(field));
        }

        private Intent configureWidget(Field field) {
            Bundle extras = getActivity().getIntent().getExtras();
            Intent configureIntent = null;
            if (extras != null) {
                // The id falls back to INVALID_APPWIDGET_ID when the launching intent lacks the
                // extra.
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                FragmentActivity activity = getActivity();

                // The field id is saved before the update, because updateWidgets reads each
                // widget's field from Settings.
                Settings.setWidgetFieldId(activity, appWidgetId, field.id);

                WidgetProvider.updateWidgets(activity, AppWidgetManager.getInstance(activity), new int[]{appWidgetId});
                configureIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            }
            return configureIntent;
        }
    }
}
