/*
 * Robolectric tests of the entry editor and the screens it uses: new, edited and combined entries,
 * cancelling, adding and removing field rows, the new-field editor, the portion and value
 * calculators, name predictions and suggestions, and the time picker. Most tests build
 * EditActivity straight from its intent factories and read the saved entry back through
 * entryIdFromResult and the diary helper. Results between screens are passed by hand, with
 * receiveResult or onActivityResult, because each activity is built on its own. Form rows are
 * found by view ids derived from the field id.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.app.TimePickerDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rarepebble.dietdiary.model.Entry;
import com.rarepebble.dietdiary.model.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Value boxes use the field id plus 2000 as view id, labels the field id plus 1000; the long
     * id is cast to int.
     */
    private static EditText valueOnForm(Activity edit, long fieldId) {
        return edit.findViewById((int) fieldId + 2000);
    }

    @Test
    public void addButtonAddsAnEntryThatTheDayShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.floatingActionButton).performClick();
        // The add button starts the editor for a result; its request intent is reused to build the
        // editor.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), request.intent.getComponent().getClassName());

        EditActivity edit = Robolectric.buildActivity(EditActivity.class, request.intent).setup().get();
        ((TextView) edit.findViewById(R.id.itemName)).setText("Apple");
        valueOnForm(edit, calories().id).setText("95");
        clickDone(edit);
        assertTrue(edit.isFinishing());
        // The editor's result is handed back to the main screen by hand, as the two activities are
        // built apart.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        settle();

        List<Entry> entries = diary().getDay(Dates.todayIndex()).entries;
        assertEquals(1, entries.size());
        assertEquals("Apple", entries.get(0).item.name);
        // Calories is the only field, so it is value 0; a delta of 0 asks for an exact match.
        assertEquals(95, entries.get(0).item.fieldValues.get(0).value, 0);
        View page = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag(Dates.todayIndex());
        assertEquals(List.of("Apple"), texts(page, R.id.text));
        assertEquals(List.of("95"), texts(page.findViewById(R.id.totalsPanel), R.id.fieldValue));
    }

    @Test
    public void cancelLeavesTheDiaryUnchanged() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForNewEntry(org.robolectric.RuntimeEnvironment.getApplication(), Dates.todayIndex())).setup().get();
        ((TextView) edit.findViewById(R.id.itemName)).setText("Pear");
        // The discard button lives in the action bar's custom view, not in the layout.
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // Cancel reports RESULT_CANCELED and saves nothing, even with a name typed.
        assertTrue(diary().isEmpty());
    }

    @Test
    public void editingAnEntrySavesItInPlace() {
        long id = addEntry(Dates.todayIndex(), "Toast", 80);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForEditEntry(org.robolectric.RuntimeEnvironment.getApplication(), Dates.todayIndex(), id)).setup().get();
        assertEquals("80", valueOnForm(edit, calories().id).getText().toString());
        valueOnForm(edit, calories().id).setText("160");
        clickDone(edit);
        // Saving an edit returns the same id, and the day still has one entry, so no copy was
        // added.
        assertEquals(id, EditActivity.entryIdFromResult(shadowOf(edit).getResultIntent()));
        assertEquals(160, diary().getEntry(id).item.fieldValues.get(0).value, 0);
        assertEquals(1, diary().getDay(Dates.todayIndex()).entries.size());
    }

    @Test
    public void combiningSumsTheValuesIntoOneEntry() {
        long a = addEntry(Dates.todayIndex(), "Bread", 100);
        long b = addEntry(Dates.todayIndex(), "Butter", 50);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForCombineEntries(org.robolectric.RuntimeEnvironment.getApplication(), Dates.todayIndex(), new long[]{a, b})).setup().get();
        // Names are joined with a comma and space in the order given, and values summed: 100 + 50
        // = 150.
        assertEquals("Bread, Butter", ((TextView) edit.findViewById(R.id.itemName)).getText().toString());
        assertEquals("150", valueOnForm(edit, calories().id).getText().toString());
        clickDone(edit);
        Entry combined = diary().getEntry(EditActivity.entryIdFromResult(shadowOf(edit).getResultIntent()));
        assertEquals(150, combined.item.fieldValues.get(0).value, 0);
    }

    @Test
    public void newFieldFromThePickerKeepsItsUnitsAndGetsARow() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForNewEntry(org.robolectric.RuntimeEnvironment.getApplication(), Dates.todayIndex())).setup().get();
        // The field editor is built from the entry editor's context but not started by it, so its
        // result is passed on below.
        EditFieldActivity fieldEditor = Robolectric.buildActivity(EditFieldActivity.class,
                new Intent(edit, EditFieldActivity.class)).setup().get();
        ((TextView) fieldEditor.findViewById(R.id.editName)).setText("Iron");
        ((TextView) fieldEditor.findViewById(R.id.editUnits)).setText("mg");
        ((TextView) fieldEditor.findViewById(R.id.editTargetMin)).setText("8");
        clickDone(fieldEditor);
        Intent result = shadowOf(fieldEditor).getResultIntent();
        // 0 if the extra is missing.
        long fieldId = result.getLongExtra("returnedFieldId", 0);
        Field iron = diary().getField(fieldId);
        assertEquals("mg", iron.units);
        assertEquals(8, iron.targetMin, 0);

        // Request code 1 is the one this test passes for a field result.
        edit.onActivityResult(1, Activity.RESULT_OK, result);
        assertNotNull(valueOnForm(edit, fieldId));
        // The new row's label is the field name with its units in brackets.
        assertEquals("Iron (mg)", ((TextView) edit.findViewById((int) fieldId + 1000)).getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View page = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag(Dates.todayIndex());
        // A fresh main screen lists the new field among today's totals.
        assertTrue(texts(page.findViewById(R.id.totalsPanel), R.id.fieldName).contains("Iron"));
    }

    @Test
    public void removingAFieldRowLeavesItsValueUnsaved() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForNewEntry(org.robolectric.RuntimeEnvironment.getApplication(), Dates.todayIndex())).setup().get();
        ((TextView) edit.findViewById(R.id.itemName)).setText("Tea");
        EditText value = valueOnForm(edit, calories().id);
        // The value is typed and then its row removed; the remove button is found in the value
        // box's parent.
        value.setText("5");
        ((View) value.getParent()).findViewById(R.id.removeButton).performClick();
        settle();
        clickDone(edit);
        Entry saved = diary().getEntry(EditActivity.entryIdFromResult(shadowOf(edit).getResultIntent()));
        assertEquals("Tea", saved.item.name);
        // The name is kept but no field value is stored, not even the typed 5.
        assertTrue(saved.item.fieldValues.isEmpty());
    }

    @Test
    public void portionOfWholeUnitsIsAReducedFraction() {
        CalculatePortionActivity calc = Robolectric.buildActivity(CalculatePortionActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CalculatePortionActivity.class).putExtra("itemName", "Egg")).setup().get();
        ((TextView) calc.findViewById(R.id.desiredUnits)).setText("4");
        ((TextView) calc.findViewById(R.id.originalUnits)).setText("2");
        clickDone(calc);
        Intent result = shadowOf(calc).getResultIntent();
        // 4 units wanted from a 2-unit portion give a multiplier of 4 / 2 = 2, and its string
        // shows the whole number as plain 2.
        assertEquals(2, CalculatePortionActivity.getReturnedMultiplier(result), 0);
        assertEquals("2", CalculatePortionActivity.getReturnedMultiplierString(result));
    }

    @Test
    public void calculatorKeypadEvaluatesAndReturnsTheResult() {
        CalculateValueActivity calc = Robolectric.buildActivity(CalculateValueActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CalculateValueActivity.class)
                        .putExtra("fieldId", (int) calories().id).putExtra("initialValue", "")).setup().get();
        ViewGroup keys = calc.findViewById(R.id.buttonTable);
        // Keys 1, 2, ×, 3, 9 give 12 × 39; backspace removes the 9, so = works out 12 × 3 = 36.
        for (String key : new String[]{"1", "2", "\u00D7", "3", "9", "\u232B", "="}) {
            press(keys, key);
        }
        assertEquals("36", ((TextView) calc.findViewById(R.id.calculatorValue)).getText().toString());
        // A long press on backspace clears the whole display.
        calc.findViewById(R.id.calculatorBackspace).performLongClick();
        assertEquals("", ((TextView) calc.findViewById(R.id.calculatorValue)).getText().toString());
        // A division by zero, and a lone sign or point, give 0.
        for (String[] keysPressed : new String[][]{{"8", "\u00F7", "0", "="}, {"\u2013", "="}, {".", "="}}) {
            for (String key : keysPressed) {
                press(keys, key);
            }
            assertEquals("0", ((TextView) calc.findViewById(R.id.calculatorValue)).getText().toString());
            // Cleared between cases so each starts from an empty display.
            calc.findViewById(R.id.calculatorBackspace).performLongClick();
        }
        press(keys, "7");
        clickDone(calc);
        // Done returns the displayed 7 as a string.
        assertEquals("7", CalculateValueActivity.getReturnedValueString(shadowOf(calc).getResultIntent()));
    }

    /**
     * Builds a new-entry editor for today and lets pending work run before it is used.
     */
    private static EditActivity newEntryToday() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForNewEntry(org.robolectric.RuntimeEnvironment.getApplication(), Dates.todayIndex())).setup().get();
        settle();
        return edit;
    }

    @Test
    public void predictionsAndTypedSuggestionsFillTheFormAndALoneSuggestionIsTaken() {
        addEntry(Dates.todayIndex() - 1, "Porridge", 300);
        addEntry(Dates.todayIndex() - 1, "Pear", 60);
        addEntry(Dates.todayIndex() - 1, "Toast", 80);
        EditActivity edit = newEntryToday();
        AutoCompleteTextView name = edit.findViewById(R.id.itemName);
        // With nothing logged today, the predictions are the items that began earlier days.
        assertEquals(1, name.getAdapter().getCount());
        // Each prediction row is a cursor positioned at that row, with the item name in its name
        // column.
        android.database.Cursor first = (android.database.Cursor) name.getAdapter().getItem(0);
        assertEquals("Porridge", first.getString(first.getColumnIndexOrThrow("name")));
        // The first column is kept to tell the prediction row apart from the filtered one later.
        long porridge = first.getLong(0);

        name.setText("to");
        // Filtering runs asynchronously, so the test waits until the one matching row differs from
        // the prediction; of the logged names only Toast contains to, ignoring case.
        until(() -> name.getAdapter().getCount() == 1 && name.getAdapter().getItemId(0) != porridge);
        // Choosing the suggestion fills the name and its logged calories, 80.
        name.getOnItemClickListener().onItemClick(null, null, 0, name.getAdapter().getItemId(0));
        assertEquals("Toast", name.getText().toString());
        assertEquals("80", valueOnForm(edit, calories().id).getText().toString());

        EditActivity second = newEntryToday();
        AutoCompleteTextView secondName = second.findViewById(R.id.itemName);
        // Only Pear holds pe, ignoring case, so Done with no choice made takes that lone
        // suggestion with its 60 calories.
        secondName.setText("pe");
        until(() -> secondName.getAdapter().getCount() == 1);
        clickDone(second);
        Entry saved = diary().getEntry(EditActivity.entryIdFromResult(shadowOf(second).getResultIntent()));
        assertEquals("Pear", saved.item.name);
        assertEquals(60, saved.item.fieldValues.get(0).value, 0);
    }

    @Test
    public void timeIsSetFromThePickerWhenTimesAreShown() {
        // Times are hidden by default, so the button is gone.
        assertEquals(View.GONE, newEntryToday().findViewById(R.id.timeButton).getVisibility());
        // apply() updates the in-memory preferences at once, so the next editor sees the change.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_show_time", true).apply();
        EditActivity edit = newEntryToday();
        ((TextView) edit.findViewById(R.id.itemName)).setText("Lunch");
        edit.findViewById(R.id.timeButton).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 13:05 is saved as 13 × 60 + 5 = 785 minutes of the day.
        picker.updateTime(13, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        clickDone(edit);
        assertEquals(13 * 60 + 5, diary().getEntry(EditActivity.entryIdFromResult(shadowOf(edit).getResultIntent())).timeOfDayMins);
    }

    @Test
    public void fieldPickerOffersTheFieldsNotOnTheFormAndAddsARow() {
        EditActivity edit = newEntryToday();
        edit.findViewById(R.id.addFieldButton).performClick();
        idle();
        // The picker is the newest dialog; its list offers the fields to add.
        ListView fields = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Field protein = protein();
        int position = -1;
        for (int i = 0; i < fields.getCount(); i++) {
            // Calories already has a row, so no entry may start with its name.
            assertFalse(fields.getItemAtPosition(i).toString().startsWith(calories().name));
            // position stays -1 if no entry starts with the protein name.
            if (fields.getItemAtPosition(i).toString().startsWith(protein.name)) position = i;
        }
        // The clicked row's position doubles as its id.
        fields.performItemClick(fields.getChildAt(position), position, position);
        idle();
        valueOnForm(edit, protein.id).setText("12");
        ((TextView) edit.findViewById(R.id.itemName)).setText("Yoghurt");
        clickDone(edit);
        Entry saved = diary().getEntry(EditActivity.entryIdFromResult(shadowOf(edit).getResultIntent()));
        // The picked protein field is the saved entry's only value, at index 0.
        assertEquals(protein.id, saved.item.fieldValues.get(0).field.id);
        assertEquals(12, saved.item.fieldValues.get(0).value, 0);
    }

    private static void press(ViewGroup keys, String label) {
        // Walks the key table depth first, clicking every leaf whose text equals the label; each
        // leaf must be a TextView.
        for (int i = 0; i < keys.getChildCount(); i++) {
            View v = keys.getChildAt(i);
            if (v instanceof ViewGroup) {
                press((ViewGroup) v, label);
            } else if (((TextView) v).getText().toString().equals(label)) {
                v.performClick();
            }
        }
    }
}
