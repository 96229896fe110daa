/*
 * Hosts the search results list and turns a picked food into a result for its caller. A list click
 * calls beginShowPortionPicker, which loads the food's portions, and the portion dialog is shown
 * when they arrive. The dialog's callback loads the nutrients. Once these are scaled to the
 * portion, the PickerState is returned with RESULT_OK and the activity finishes. One PickerState
 * field is shared by all these steps and saved with the instance state, so a recreated activity
 * carries on with the same food.
 */
package com.rarepebble.dietdiary.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rarepebble.dietdiary.BaseActivity;

public class SearchResultsActivity extends BaseActivity implements PortionPickerDialog.Callback {
    /**
     * Nutrient rows are per 100 grams, so this is both the divisor when scaling and the weight of
     * the built-in first portion.
     */
    private static final double NUTR_DB_STANDARD_WEIGHT_GRAMS = 100d;

    static final int SEARCH_RESULT_LOADER_ID = 1;
    private static final int PORTION_LOADER_ID = 2, NUTRIENT_LOADER_ID = 3;
    static final String SEARCH_TERM = "searchTerm";
    private static final String PICKER_STATE = "pickerState";

    PickerState pickerState = new PickerState();

    public static Intent getSearchIntent(Context packageContext, String searchTerm) {
        return new Intent(packageContext, SearchResultsActivity.class).putExtra(SEARCH_TERM, searchTerm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment; after recreation the fragment manager brings back
        // the existing one.
        if (savedInstanceState == null) {
            setContentFragment(new SearchResultsFragment());
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the empty state from the field initializer with the one saved in
        // onSaveInstanceState.
        pickerState = savedInstanceState.getParcelable(PICKER_STATE);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PICKER_STATE, pickerState);
    }

    void beginShowPortionPicker(long foodId, String foodName) {
        pickerState.foodId = foodId;
        pickerState.foodName = foodName;
        // restartLoader rather than initLoader, so clicking a different food runs a new query
        // instead of returning the previous food's cursor.
        LoaderManager.getInstance(this).restartLoader(PORTION_LOADER_ID, null, portionPickerCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> portionPickerCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return SearchLoader.forPortionPicker(SearchResultsActivity.this, pickerState.foodId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            // Note: The first entry is a fake portion for 100 grams, the standard nutrient results.
            pickerState.names = new String[cursor.getCount() + 1];
            // Arrays are sized count + 1 to make room for the 100 g entry. A food with 3 portion
            // rows gives 4 entries, with row i landing at index i + 1.
            pickerState.weights = new double[cursor.getCount() + 1];
            pickerState.names[0] = "100 g";
            pickerState.weights[0] = NUTR_DB_STANDARD_WEIGHT_GRAMS;
            final int amountColumn = cursor.getColumnIndex("amount");
            final int descriptionColumn = cursor.getColumnIndex("description");
            final int weightColumn = cursor.getColumnIndex("weight_grams");
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                pickerState.names[i + 1] = cursor.getString(amountColumn) + " " + cursor.getString(descriptionColumn);
                pickerState.weights[i + 1] = cursor.getDouble(weightColumn);
            }
            cursor.close();
            // Posting defers showing the dialog to a later main-thread message, after
            // onLoadFinished has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    PortionPickerDialog.start(SearchResultsActivity.this, pickerState);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public void onPortionPicked(PickerState pickerState) {
        // Adopts the state the dialog filled in, which carries the chosen portion name and weight
        // used for scaling below.
        this.pickerState = pickerState;
        LoaderManager.getInstance(this).restartLoader(NUTRIENT_LOADER_ID, null, nutrientDataCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> nutrientDataCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return SearchLoader.forNutrients(SearchResultsActivity.this, pickerState.foodId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            final int IDX_NUTR_NO = cursor.getColumnIndexOrThrow("nutr_no");
            final int IDX_VALUE = cursor.getColumnIndexOrThrow("nutr_val");
            final int IDX_PRECISION = cursor.getColumnIndexOrThrow("decimal_places");
            final int IDX_UNITS = cursor.getColumnIndexOrThrow("units");
            // Rows are keyed by nutrient number, so a repeated number keeps the last row.
            while (cursor.moveToNext()) {
                SearchNutrientValue nutrientValue = new SearchNutrientValue(
                        cursor.getInt(IDX_NUTR_NO),
                        cursor.getDouble(IDX_VALUE),
                        reduceDecimalPlaces(cursor.getInt(IDX_PRECISION)),
                        cursor.getString(IDX_UNITS));
                pickerState.nutrientValues.put(nutrientValue.nutrNo, nutrientValue);
            }

            // Scale the values based on the entered portion size.
            pickerState.multiplyNutrientValues(pickerState.portionWeight / NUTR_DB_STANDARD_WEIGHT_GRAMS);

            // The values now describe the picked portion; for example, a 30 g portion turns 50 mg
            // per 100 g into 15 mg. The caller reads the state back with unpackResult, which uses
            // the same key.
            setResult(RESULT_OK, new Intent().putExtra(PICKER_STATE, pickerState));
            finish();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    // Displays one decimal place fewer than the database stores, never below zero.
    private static int reduceDecimalPlaces(int value) {
        return Math.max(0, value - 1);
    }

    public static PickerState unpackResult(Intent data) {
        // Counterpart to the setResult call, reading the extra under the same key.
        return data.getParcelableExtra(PICKER_STATE);
    }
}
