/*
 * Lets the user work out a portion for a named item by entering an original amount and a desired
 * amount, and returns their ratio to the calling activity. A caller starts it with startForResult
 * and reads the result Intent through the three getReturned helpers, which share the extra keys
 * declared here. Both the action bar's done button and the keyboard's done action save and then
 * finish; cancel just finishes, leaving the cancelled result set in onCreate. The state of the
 * suggest-in-future check is also stored in Settings as the default for next time.
 */
package com.rarepebble.dietdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.math.DoubleMath;
import com.rarepebble.dietdiary.settings.Settings;

import java.util.Locale;

public class CalculatePortionActivity extends BaseActivity {

    private static final String
            ITEM_NAME_KEY = "itemName",
            RETURNED_MULTIPLIER = "returnedMultiplier",
            RETURNED_MULTIPLIER_STRING = "returnedMultiplierString",
            RETURNED_SUGGEST_FLAG = "returnedSuggestFlag";

    public static void startForResult(AppCompatActivity activity, int requestCode, String itemName) {
        activity.startActivityForResult(
                new Intent(activity, CalculatePortionActivity.class)
                        .putExtra(ITEM_NAME_KEY, itemName),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNestedContentView(R.layout.activity_calculator);
        setupActionBar();
        setupKeyboardDoneHandler();
        TextView itemName = findViewById(R.id.itemName);
        itemName.setText(getIntent().getStringExtra(ITEM_NAME_KEY));
        Checkable suggestInFutureCheck = findViewById(R.id.suggestInFutureCheck);
        suggestInFutureCheck.setChecked(Settings.getLastSuggestItemChoice(this));
        // Default result, so leaving by cancel or back reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    private void setupActionBar() {
        ActionbarCancelDoneCallback callback = new ActionbarCancelDoneCallback() {
            @Override
            public void onActionbarCancel() {
                dismiss();
            }

            @Override
            public void onActionbarDone() {
                saveChanges();
                dismiss();
            }
        };
        setupCancelDoneActionBar(callback);
    }

    private void setupKeyboardDoneHandler() {
        final TextView editText = findViewById(R.id.desiredUnits);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveChanges();
                    dismiss();
                }
                // Returning false lets the editor carry on with its own handling of the action.
                return false;
            }
        });
    }

    private void saveChanges() {
        Checkable suggestInFutureCheck = findViewById(R.id.suggestInFutureCheck);
        boolean justSelected = suggestInFutureCheck.isChecked();
        Settings.setLastSuggestItemChoice(this, justSelected);
        double desired = doubleFromView(R.id.desiredUnits);
        double original = doubleFromView(R.id.originalUnits);
        // Blank or unparsable fields read as 0, so a missing amount cancels instead of dividing by
        // zero.
        if (original == 0 || desired == 0)
            setResult(RESULT_CANCELED);
        else {
            double multiplier = desired / original;
            String multiplierString = prettyMultiplier(desired, original);
            setResult(RESULT_OK, new Intent()
                    .putExtra(RETURNED_MULTIPLIER, multiplier)
                    .putExtra(RETURNED_MULTIPLIER_STRING, multiplierString)
                    .putExtra(RETURNED_SUGGEST_FLAG, justSelected));
        }
    }

    /**
     * Non-whole amounts give a two-decimal ratio in the default locale; for example, 1.5 and 2
     * give 0.75, written with that locale's decimal separator.
     */
    private static String prettyMultiplier(double desired, double original) {
        if (!DoubleMath.isMathematicalInteger(desired) || !DoubleMath.isMathematicalInteger(original)) {
            double multiplier = desired / original;
            return String.format(Locale.getDefault(), "%.2f", multiplier);
        }
        else {
            int gcd = calcGcd((int)desired, (int)original);
            // Whole numbers are shown as a fraction in lowest terms, e.g. 3 and 4 give "3/4", and
            // 4 and 2 give just "2".
            int denominator = (int)original / gcd;
            if (denominator == 1)
                return Integer.toString((int)desired / gcd);
            else
                return String.format(Locale.getDefault(),
                        "%d/%d", (int)desired / gcd, denominator);
        }
    }

    private static int calcGcd(int aa, int bb) {
        // Euclid's algorithm: for example, (4, 6) goes to (6, 4), then (4, 2), then (2, 0), and
        // returns 2.
        return (bb !=0) ? calcGcd(bb, aa % bb) : aa;
    }

    /**
     * Returns 0 for any text that Double.parseDouble rejects, including empty text.
     */
    private double doubleFromView(int viewId) {
        TextView textView = findViewById(viewId);
        try {
            return Double.parseDouble(textView.getText().toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Defaults to 1 when the extra is absent, which leaves the portion unchanged.
     */
    public static double getReturnedMultiplier(Intent data) {
        return data.getDoubleExtra(RETURNED_MULTIPLIER, 1);
    }

    public static String getReturnedMultiplierString(Intent data) {
        return data.getStringExtra(RETURNED_MULTIPLIER_STRING);
    }

    /**
     * Defaults to true when the extra is absent.
     */
    public static boolean getReturnedSuggestFlag(Intent data) {
        return data.getBooleanExtra(RETURNED_SUGGEST_FLAG, true);
    }

    private void dismiss() {
        finish();
    }
}
