/*
 * Edits either a diary entry for a given day or a standalone food item. Which one depends on the
 * intent extras, and onCreate builds the starting Entry to match. The form has an autocomplete
 * name box, a time label and one inflated row per field. The view ids of each row are derived from
 * its field id, so rows can be found again and their values read back into an Entry when saving.
 * Child activities for search, portion and value calculation and new fields return through
 * onActivityResult and rewrite parts of the form. Saving goes through the shared Diary.
 */
package com.rarepebble.dietdiary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.common.collect.ImmutableList;
import com.rarepebble.dietdiary.export.FinalMessage;
import com.rarepebble.dietdiary.loaders.PredictionCursorLoader;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Entry;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldValue;
import com.rarepebble.dietdiary.model.Item;
import com.rarepebble.dietdiary.search.PickerState;
import com.rarepebble.dietdiary.search.SearchNutrientValue;
import com.rarepebble.dietdiary.search.SearchResultsActivity;
import com.rarepebble.dietdiary.settings.Settings;

import java.util.List;

public class EditActivity extends BaseActivity
		implements FieldPickerDialog.FieldPickerDialogCallback {

	// intent extra keys
	private static final String dayParam = "dayParam";
	/**
	 * Used both as an input extra and as the extra that carries the saved entry id back to the
	 * caller.
	 */
	private static final String entryIdParam = "entryIdParam";
	private static final String entryIdListParam = "entryIdListParam";
	private static final String itemIdParam = "itemIdParam";

	/**
	 * Without an entry id, onCreate treats this as a new entry and picks a default time.
	 */
	public static Intent intentForNewEntry(Context context, int day) {
		return new Intent(context, EditActivity.class)
				.putExtra(dayParam, day);
	}

	public static Intent intentForEditEntry(Context context, int day, long entryId) {
		return new Intent(context, EditActivity.class)
				.putExtra(dayParam, day)
				.putExtra(entryIdParam, entryId);
	}

	public static Intent intentForCombineEntries(Context context, int dayIndex, long[] entryIds) {
		return new Intent(context, EditActivity.class)
				.putExtra(dayParam, dayIndex)
				.putExtra(entryIdListParam, entryIds);
	}

	/**
	 * Carries no day extra, so onCreate switches to item editing; with no item id the item is new.
	 */
	public static Intent intentForNewItem(Context context) {
		return new Intent(context, EditActivity.class);
	}

	public static Intent intentForEditItem(Context context, long itemId) {
		return new Intent(context, EditActivity.class)
				.putExtra(itemIdParam, itemId);
	}

	/**
	 * Returns 0 when the result has no entry id, as happens after an item edit, which sets
	 * RESULT_OK without an intent.
	 */
	public static long entryIdFromResult(Intent intent) {
		return intent.getLongExtra(entryIdParam, 0);
	}

	private Diary diary;
	private LayoutInflater inflater;
	private ViewGroup fieldContainer;
	private Entry initialEntry;
	/**
	 * Id of the item the form currently represents; 0 means a new item. Item picks from
	 * autocomplete change it, and portion multiplying resets it to 0.
	 */
	private long itemId;
	private boolean suggest = true;
	private int dayIndex;
	private AutoCompleteTextView autocomplete;
	/**
	 * Last food search result; it prefills rows added later and is scaled along with portion
	 * multiplying.
	 */
	private PickerState foodDbResult;
	private boolean isItemEdit;
	private AutoCompleteAdapter autocompleteAdapter;

	// activityResult codes
	private static final int REQUEST_CODE_NEW_FIELD = 1;
	private static final int REQUEST_CODE_CALCULATE_PORTION = 2;
	private static final int REQUEST_CODE_CALCULATE_VALUE = 3;
	private static final int REQUEST_CODE_SEARCH = 4;

	/**
	 * Works out the mode, the initial entry and the item id before any setup, because the
	 * listeners and the saved-state logic read these fields.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setNestedContentView(R.layout.activity_edit);
		fieldContainer = findViewById(R.id.fieldContainer);
		autocomplete = findViewById(R.id.itemName);
		configureSoftWraps(autocomplete);

		inflater = LayoutInflater.from(this);
		diary = ((App)getApplication()).getDiary();

		// Item-edit mode is chosen purely by the absence of a day extra.
		isItemEdit = !getIntent().hasExtra(dayParam);
		dayIndex = getIntent().getIntExtra(dayParam, 0);
		long entryId = getIntent().getLongExtra(entryIdParam, 0);
		long[] entryIdList = getIntent().getLongArrayExtra(entryIdListParam);
		if (isItemEdit) {
			initialEntry = Entry.blank(0, 0);
			itemId = getIntent().getLongExtra(itemIdParam, 0);
			if (itemId != 0) {
				Item item = diary.getItem(itemId);
				initialEntry = initialEntry.butForItem(item);
			}
		} else if (entryIdList != null) {
			// The combined entry carries the item id that later decides whether saving adds or
			// replaces.
			initialEntry = diary.combineEntries(entryIdList);
			itemId = initialEntry.item.id;
		} else {
			boolean isNewEntry = entryId == 0;
			Entry entry;
			if (isNewEntry) {
				// Past days default to the last minute of the day.
				int timeOfDayMins = isBeforeToday() ? Dates.TIME_OF_DAY_MINS_NEARLY_MIDNIGHT
						: Dates.timeOfDayMinsNow();
				entry = Entry.blank(dayIndex, timeOfDayMins);
			} else {
				entry = diary.getEntry(entryId);
			}
			initialEntry = entry;
			itemId = entry.item.id;
		}
		suggest = initialEntry.item.suggest;

		// On recreation the form is not refilled here; onRestoreInstanceState rebuilds the rows
		// and the saved view state fills in the text.
		if (savedInstanceState == null) {
			putEntryToForm(initialEntry);
			autocomplete.requestFocus();
			if (entryIdList != null) {
				autocomplete.selectAll();
			}
		}
		// True for new entries, item edits and combines, because all of them lack an entry id.
		Activities.showKeyboardIf(this, entryId == 0);

		setupActionBar();
		setupSearch();
		setupTimeButton();
		setupAddField();
		setupCalculatePortion();

		// Defaults to cancelled, so leaving by back or Cancel reports no change.
		setResult(RESULT_CANCELED);

		// If name text survived recreation, predictions are skipped so the drop-down does not
		// reopen over the restored text.
		final boolean preservedAutocomplete = savedInstanceState != null
				&& savedInstanceState.getBoolean(HAVE_FILTER_TEXT_FLAG_BUNDLE_KEY);
		// Predictions are only loaded for a brand-new diary entry.
		final boolean possiblyPredicting = !preservedAutocomplete
				&& !isItemEdit
				&& entryId == 0
				&& entryIdList == null;
		setupAutocomplete(possiblyPredicting);
	}

	private boolean isBeforeToday() {
		return dayIndex < Dates.todayIndex();
	}

	/**
	 * Single-line input blocks newlines, while turning off horizontal scrolling lets long names
	 * wrap up to 10 lines.
	 */
	private static void configureSoftWraps(AutoCompleteTextView view) {
		view.setSingleLine();
		view.setMaxLines(10);
		view.setHorizontallyScrolling(false);
	}

	private static final String FIELD_IDS_BUNDLE_KEY = "fieldIds";
	private static final String ITEM_ID_BUNDLE_KEY = "itemId";
	private static final String SUGGEST_FLAG_BUNDLE_KEY = "suggestFlag";
	private static final String FOOD_DB_RESULT_BUNDLE_KEY = "foodDbResult";
	private static final String HAVE_FILTER_TEXT_FLAG_BUNDLE_KEY = "haveFilterText";

	/**
	 * Rows are recreated with their field ids before super restores the view hierarchy state,
	 * because that state is matched to views by id and the rows must already exist.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		foodDbResult = savedInstanceState.getParcelable(FOOD_DB_RESULT_BUNDLE_KEY);
		itemId = savedInstanceState.getLong(ITEM_ID_BUNDLE_KEY);
		suggest = savedInstanceState.getBoolean(SUGGEST_FLAG_BUNDLE_KEY, /* default = */ true);

		long[] fieldIds = savedInstanceState.getLongArray(FIELD_IDS_BUNDLE_KEY);
		for (long id : fieldIds) {
			putFieldToForm(id, "", "");
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLongArray(FIELD_IDS_BUNDLE_KEY, fieldIdsOnForm());
		outState.putLong(ITEM_ID_BUNDLE_KEY, itemId);
		outState.putParcelable(FOOD_DB_RESULT_BUNDLE_KEY, foodDbResult);
		// onCreate reads this flag to decide whether to start predictions.
		outState.putBoolean(HAVE_FILTER_TEXT_FLAG_BUNDLE_KEY, autocomplete.getText().length() > 0);
		outState.putBoolean(SUGGEST_FLAG_BUNDLE_KEY, suggest);
	}

	/**
	 * Each row's view id is its field id, set in putFieldToForm, so this returns the field ids in
	 * display order.
	 */
	private long[] fieldIdsOnForm() {
		int count = fieldContainer.getChildCount();
		long[] result = new long[count];
		for (int i=0; i<count; i++) {
			View child = fieldContainer.getChildAt(i);
			result[i] = child.getId();
		}
		return result;
	}

	private void setupAutocomplete(boolean predict) {
		autocompleteAdapter = new AutoCompleteAdapter(this);
		autocompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override public Cursor runQuery(CharSequence constraint) {
				// A null constraint keeps the adapter's current cursor, such as the prediction
				// cursor, instead of querying.
				if (constraint == null) {
					return autocompleteAdapter.getCursor();
				} else {
					return diary.getAutocompleteCursor(dayIndex, constraint);
				}
			}
		});
		autocomplete.setAdapter(autocompleteAdapter);
		// A threshold of 1 starts suggestions after the first typed character.
		autocomplete.setThreshold(1);
		autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's row id is taken as the item id. The item replaces the initial
				// entry's item but keeps its day and time, and the whole form is refilled.
				itemId = id;
				Item item = diary.getItem(itemId);
				Entry entry = initialEntry.butForItem(item);
				putEntryToForm(entry);
				autocomplete.dismissDropDown();
			}
		});

		if (predict) {
			LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
		}
	}

	private void setupSearch() {
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String filter = getItemNameFromForm();
				Intent intent = SearchResultsActivity.getSearchIntent(EditActivity.this, filter);
				startActivityForResult(intent, REQUEST_CODE_SEARCH);
			}
		});
	}

	final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
			new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new PredictionCursorLoader(EditActivity.this, diary, dayIndex);
		}

		// The prediction cursor becomes the adapter's data, but the drop-down is only forced open
		// while no item has been chosen.
		@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			autocompleteAdapter.swapCursor(data);
			if (itemId == 0) {
				forceShowDropDown(/* delay= */ 0);
			}
		}

		@Override public void onLoaderReset(Loader<Cursor> loader) {
			autocompleteAdapter.swapCursor(null);
		}
	};

	/**
	 * Posting to the main looper defers the call until after layout. If the window is not visible
	 * yet, or showDropDown throws, the attempt is retried.
	 */
	private void forceShowDropDown(final int delay) {
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override public void run() {
				if (autocomplete.getWindowVisibility() == View.VISIBLE) {
					try {
						autocomplete.showDropDown();
					} catch (IllegalStateException | StaleDataException e) {
						retryShowDropDown(delay);
					}
				} else {
					retryShowDropDown(delay);
				}
			}
		}, delay);
	}

	private void retryShowDropDown(final int delay) {
		// The delays grow from 0 to 100, 300, 700 and then 1500 ms; at 1500 the condition fails,
		// so there are at most five attempts.
		if (delay < 1000) forceShowDropDown((delay + 50) * 2);
	}

	private void setupActionBar() {
		setupCancelDoneActionBar(new ActionbarCancelDoneCallback() {
			@Override public void onActionbarCancel() {
				dismiss();
			}

			@Override public void onActionbarDone() {
				saveChanges();
			}
		});
	}

	private void setupTimeButton() {
		View button = findViewById(R.id.timeButton);
		// The time row is hidden for item edits or when the setting is off; the label still holds
		// the time written by putEntryToForm, and saving reads it from there.
		boolean show = !isItemEdit && Settings.getShouldShowTime(this);
		button.setVisibility(show ? View.VISIBLE : View.GONE);

		if (show) {
			final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
				@Override public void onTimeSet(TimePicker view, int hour, int minute) {
					TextView timeView = findViewById(R.id.entryTime);
					// For example, 14:05 becomes 845 minutes.
					int timeOfDayMins = hour * 60 + minute;
					timeView.setText(Dates.formatTimeOfDayMins(EditActivity.this, timeOfDayMins));
				}
			};

			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					final int timeOfDayMins = getTimeOfDayMinsFromForm();
					// Reverses the conversion, so 845 minutes gives hour 14 and minute 5.
					final int hour24 = timeOfDayMins / 60;
					final int minute = timeOfDayMins % 60;
					final boolean is24HourMode = DateFormat.is24HourFormat(EditActivity.this);
					new TimePickerDialog(EditActivity.this, listener, hour24, minute, is24HourMode)
							.show();
				}
			});
		}
	}

	private void setupAddField() {
		findViewById(R.id.addFieldButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passes the field ids already on the form to the picker.
				FieldPickerDialog.start(EditActivity.this, fieldIdsOnForm());
			}
		});
	}

	@Override public void onFieldPicked(long fieldId) {
		addField(fieldId);
	}

	@Override public void onNewFieldRequested() {
		Intent intent = new Intent(this, EditFieldActivity.class);
		startActivityForResult(intent, REQUEST_CODE_NEW_FIELD);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child results change nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case REQUEST_CODE_NEW_FIELD:
				long fieldId = data.getLongExtra(EditFieldActivity.RETURNED_FIELD_ID_KEY, 0);
				// A returned id of 0 means no field was created.
				if (fieldId != 0) {
					addField(fieldId);
				}
				break;

			case REQUEST_CODE_CALCULATE_PORTION:
				double multiplier = CalculatePortionActivity.getReturnedMultiplier(data);
				String multiplierString = CalculatePortionActivity.getReturnedMultiplierString(data);
				multiplyItem(multiplier, multiplierString);
				// The suggest flag chosen in the portion calculator replaces the current one and
				// is saved with the item.
				suggest = CalculatePortionActivity.getReturnedSuggestFlag(data);
				Activities.showKeyboardIf(this, /* show= */ true);
				break;

			case REQUEST_CODE_CALCULATE_VALUE:
				String value = CalculateValueActivity.getReturnedValueString(data);
				int id = CalculateValueActivity.getFieldId(data);
				// The calculator's raw result is rounded according to the field's own rules before
				// it is shown.
				value = diary.getField(id).roundStringForCalculatorResult(value);
				updateFieldValueOnFormAndFocus(id, value);
				break;

			case REQUEST_CODE_SEARCH:
				foodDbResult = SearchResultsActivity.unpackResult(data);
				putSearchEntryToForm();
				Activities.showKeyboardIf(this, true);
				break;
		}
	}

	/**
	 * Replaces every row with all fields in use, matched to the search result by nutrient number.
	 * Fields with no nutrient value get null, which shows the "unknown" hint with empty text, so
	 * they save as no value.
	 */
	private void putSearchEntryToForm() {
		autocomplete.setText(foodDbResult.foodName + ", " + foodDbResult.portionName);
		fieldContainer.removeAllViews();
		for (Field field : diary.getAllFieldsInUse()) {
			SearchNutrientValue value = foodDbResult.nutrientValues.get(field.nutrNo);
			if (value == null) {
				putFieldToForm(field.id, field.nameWithUnits(), null);
			} else {
				String valueString = Field.valueString(value.value, value.precision);
				putFieldToForm(field.id, field.nameWithUnits(), valueString);
			}
		}
		autocomplete.requestFocus();
		autocomplete.selectAll();
	}

	private void addField(long fieldId) {
		Field field = diary.getField(fieldId);
		View fieldView = putFieldToForm(fieldId, field.nameWithUnits(), initialValue(field));
		// The new row grows from zero height to full size over 250 ms.
		fieldView.setScaleY(0);
		fieldView.animate().scaleY(1).setDuration(250).start();
	}

	/**
	 * After a search, a missing nutrient gives null (the "unknown" hint) and a present one gives
	 * its formatted value; with no search result, the row starts empty.
	 */
	private String initialValue(Field field) {
		if (foodDbResult != null) {
			SearchNutrientValue val = foodDbResult.nutrientValues.get(field.nutrNo);
			return val == null ? null
					: Field.valueString(val.value, val.precision);
		}
		return "";
	}

	private void dismiss() {
		Activities.hideKeyboard(this);
		finish();
	}

	/**
	 * There are three paths: item edit, new entry, or updating an existing entry. Every successful
	 * path ends in dismiss, except the replace branch, which waits for the confirmation dialog.
	 */
	private void saveChanges() {
		if (isItemEdit) {
			if (itemId == 0) {
				diary.addItem(getEntryFromForm().item);
			} else {
				// When editing an existing item but a different existing item has been picked by
				// name, the user confirms a replace rather than having the item's fields
				// overwritten.
				if (itemId != initialEntry.item.id && initialEntry.item.id != 0) {
					ReplaceConfirmation.show(getSupportFragmentManager());
					return;
				} else {
					Entry entry = getEntryFromForm();
					diary.updateItem(entry.item);
				}
			}
			setResult(RESULT_OK);
		} else if (initialEntry.id == 0) {
			Entry entry = getEntryFromForm();
			// A new entry with no values, whose typed name matches exactly one autocomplete
			// candidate, takes that item's stored values.
			boolean autoSuggest = entry.item.fieldValues.isEmpty()
					&& autocompleteAdapter.getCount() == 1;
			if (autoSuggest) {
				long defaultItemId = autocompleteAdapter.getItemId(0);
				entry = entry.butForItem(diary.getItem(defaultItemId));
			}
			setResultEntryId(diary.addEntry(entry));
		} else {
			Entry entry = getEntryFromForm();
			diary.updateEntry(entry);
			setResultEntryId(initialEntry.id);
		}
		dismiss();
	}

	/**
	 * The positive button casts the host to EditActivity, so this dialog must only be shown from
	 * this activity.
	 */
	public static class ReplaceConfirmation extends DialogFragment {
		public static void show(FragmentManager fragmentManager) {
			new ReplaceConfirmation().show(fragmentManager, "ReplaceConfirmation");
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.replace_confirmation_message)
					.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							((EditActivity)getActivity()).doReplace();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}

	private void doReplace() {
		// Swaps the original item for the chosen one via the diary; the field values on the form
		// are not saved in this path.
		diary.replaceItem(initialEntry.item.id, itemId);
		setResultEntryId(initialEntry.id);
		dismiss();
	}

	private void setResultEntryId(long entryId) {
		setResult(RESULT_OK, new Intent().putExtra(entryIdParam, entryId));
	}

	private void putEntryToForm(Entry entry) {
		autocomplete.setText(entry.item.name);

		TextView timeView = findViewById(R.id.entryTime);
		timeView.setText(Dates.formatTimeOfDayMins(this, entry.timeOfDayMins));

		// An item with no values shows the diary's suggested fields as blank rows.
		if (entry.item.fieldValues.isEmpty()) {
			putEmptyFieldsToForm(diary.getSuggestedFields());
		} else {
			putFieldValuesToForm(entry.item.fieldValues);
		}
	}

	private void putFieldValuesToForm(List<FieldValue> fieldValues) {
		fieldContainer.removeAllViews();
		for (FieldValue fieldValue : fieldValues) {
			putFieldToForm(fieldValue.field.id, fieldValue.field.nameWithUnits(), fieldValue.valueString());
		}
	}

	private void putEmptyFieldsToForm(List<Field> fields) {
		fieldContainer.removeAllViews();
		for (Field field : fields) {
			putFieldToForm(field.id, field.nameWithUnits(), "");
		}
	}

	private void updateFieldValueOnFormAndFocus(int fieldId, String valueString) {
		EditText valueView = fieldContainer.findViewById(valueViewId(fieldId));
		// Does nothing if the row was removed while the calculator was open.
		if (valueView != null) {
			valueView.setText(valueString);
			valueView.requestFocus();
			valueView.setSelection(valueString.length());
		}
	}

	/**
	 * Field 7, for example, gives a row id of 7, a name view id of 1007 and a value view id of
	 * 2007. These distinct ids let the saved view state and the lookups find each view, and the
	 * tag keeps the field id for the calculator.
	 */
	private View putFieldToForm(long fieldId, CharSequence name, CharSequence value) {
		View row = inflater.inflate(R.layout.field_item, fieldContainer, /* attach: */false);
		row.setId((int) fieldId);

		TextView nameView = row.findViewById(R.id.fieldName);
		nameView.setText(name);
		nameView.setId(nameViewId(fieldId));

		EditText valueView = row.findViewById(R.id.fieldValue);
		if (value == null) {
			valueView.setHint(R.string.editpage_unknown);
			valueView.setText("");
		} else {
			valueView.setText(value);
			// Puts the cursor after the prefilled value.
			valueView.setSelection(value.length());
		}
		valueView.setId(valueViewId(fieldId));
		valueView.setTag((int)fieldId);

		View removeButton = row.findViewById(R.id.removeButton);
		removeButton.setOnClickListener(removeFieldHandler);
		valueView.setOnLongClickListener(showValueCalculator);

		fieldContainer.addView(row);

		return row;
	}

	private View.OnClickListener removeFieldHandler = new View.OnClickListener() {
		@Override public void onClick(View removeButton) {
			// Relies on the remove button being a direct child of the row view.
			final View row = (View) removeButton.getParent();
			removeFieldView(row);
		}
	};

	/**
	 * The row is only removed when the animation ends, so for 250 ms it still counts in
	 * fieldIdsOnForm and in the values that get saved.
	 */
	private void removeFieldView(final View row) {
		final AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animator) {
				fieldContainer.removeView(row);
			}
		};
		row.animate()
				.scaleY(0)
				.setDuration(250)
				.setListener(listener)
				.start();
	}

	private View.OnLongClickListener showValueCalculator = new View.OnLongClickListener() {
		@Override public boolean onLongClick(View view) {
			TextView valueView = (TextView) view;
			// The tag was set to the field id as an Integer in putFieldToForm.
			int fieldId = (Integer) view.getTag();
			String originalValue = valueView.getText().toString();
			CalculateValueActivity.startForResult(EditActivity.this, REQUEST_CODE_CALCULATE_VALUE,
					fieldId, originalValue);
			// Returning true consumes the long press so no text selection starts.
			return true;
		}
	};

	/**
	 * Keeps the initial entry's id, position and day, but takes the item id, name, suggest flag,
	 * values and time from the current form state.
	 */
	private Entry getEntryFromForm() {
		String itemName = getItemNameFromForm();
		final int timeOfDayMins = getTimeOfDayMinsFromForm();
		Item item = new Item(itemId, itemName, suggest, getFieldValuesFromForm());
		return new Entry(initialEntry.id, initialEntry.position, initialEntry.dayIndex, timeOfDayMins, item);
	}

	private String getItemNameFromForm() {
		return autocomplete.getText().toString();
	}

	private int getTimeOfDayMinsFromForm() {
		TextView timeView = findViewById(R.id.entryTime);
		String timeOfDayString = timeView.getText().toString();
		return Dates.timeOfDayMinsFromString(this, timeOfDayString);
	}

	/**
	 * Rows whose value text is empty are left out, so the list follows row order but may be
	 * shorter than the number of rows.
	 */
	private List<FieldValue> getFieldValuesFromForm() {
		ImmutableList.Builder<FieldValue> values = ImmutableList.builder();
		final int count = fieldContainer.getChildCount();
		for (int i=0; i<count; i++) {
			View fieldView = fieldContainer.getChildAt(i);
			FieldValue value = getFieldValue(fieldView);
			if (value != null) {
				values.add(value);
			}
		}
		return values.build();
	}

	private FieldValue getFieldValue(View fieldView) {
		long fieldId = fieldView.getId();
		TextView tv = fieldView.findViewById(valueViewId(fieldId));
		String valueString = tv.getText().toString();
		// FieldValue id 0 is passed; the field comes from the row's view id.
		return valueString.isEmpty() ? null
				: new FieldValue(0, diary.getField(fieldId), valueString);
	}

	private void setupCalculatePortion() {
		findViewById(R.id.calculateButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (haveValues()) {
					beginCalculate();
				} else {
					showCalculatorHelp();
				}
			}
		});
	}

	/**
	 * Builds the values from the form and is true only if any of them is non-zero; empty rows were
	 * already dropped.
	 */
	private boolean haveValues() {
		Entry entry = getEntryFromForm();
		List<FieldValue> values = entry.item.fieldValues;
		for (FieldValue v : values) {
			if (v.value != 0) return true;
		}
		return false;
	}

	void beginCalculate() {
		Entry entry = getEntryFromForm();
		CalculatePortionActivity.startForResult(this, REQUEST_CODE_CALCULATE_PORTION,
				entry.item.name);
	}

	private void showCalculatorHelp() {
		FinalMessage.newInstance(getString(R.string.calculator_help))
				.show(getSupportFragmentManager(), "CalculatorHelp");
	}

	private void multiplyItem(double factor, String factorString) {
		// For example, "Toast" with a factor string of "2" becomes "Toast, 2".
		String suffix = ", " + factorString;
		Entry entry = getEntryFromForm();
		Item item = entry.item.multipliedBy(factor)
				.withName(entry.item.name + suffix);
		// Id and position are zeroed only in the form copy; saving still takes them from
		// initialEntry.
		entry = new Entry(0, 0, entry.dayIndex, entry.timeOfDayMins, item);
		// Resetting to 0 makes saving create a new item rather than altering the original.
		itemId = 0;
		putEntryToForm(entry);
		selectNameText(suffix);
		// The search result is scaled too, so fields added later match the new portion.
		if (foodDbResult != null) {
			foodDbResult.multiplyNutrientValues(factor);
		}
	}

	private void selectNameText(String fromEnd) {
		autocomplete.requestFocus();
		// With "Toast, 2" (length 8) and the suffix ", 2" (length 3), this selects from 5 to 8.
		int selectStart = autocomplete.getText().length() - fromEnd.length();
		int selectEnd = autocomplete.getText().length();
		autocomplete.setSelection(selectStart, selectEnd);
	}

	// *** utility ****************************************************************************

	private int nameViewId(long fieldId) {
		// Offsets keep the name and value view ids apart from the row id, which is the field id
		// itself.
		return (int) fieldId + 1000;
	}

	private int valueViewId(long fieldId) {
		return (int) fieldId + 2000;
	}

}
