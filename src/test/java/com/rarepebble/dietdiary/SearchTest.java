/*
 * Robolectric tests of food search: searching from a new diary entry, ranking and highlighting of
 * results, the empty-result message, and the prompt shown when the food database provider is
 * absent. Tests that need results register FoodDatabaseProvider first. The first test follows a
 * whole round trip: the edit screen starts the search for a result, a result row and then a
 * portion are picked, and the returned intent is fed back so the edit screen fills in the name and
 * scaled values.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.rarepebble.dietdiary.search.SearchResultsActivity;
import com.rarepebble.dietdiarydb.FoodDatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Launches the search screen through its own search intent, as the edit screen does, and calls
     * settle before handing it back so the test reads the list only afterwards.
     */
    private static SearchResultsActivity search(String term) {
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class,
                SearchResultsActivity.getSearchIntent(RuntimeEnvironment.getApplication(), term)).setup().get();
        settle();
        return activity;
    }

    /**
     * The results list lives in the ListFragment held in R.id.content.
     */
    private static ListView results(SearchResultsActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
    }

    /**
     * Each adapter item is a Cursor row, so a row's "name" column gives the text shown for that
     * row.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    /**
     * The portion picked in the dialog scales the food, and the edit screen turns the result into
     * a saved entry worth 72 calories.
     */
    @Test
    public void searchFillsTheFormWithTheFoodScaledToThePickedPortion() {
        Robolectric.setupContentProvider(FoodDatabaseProvider.class, FoodDatabaseProvider.AUTHORITY);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForNewEntry(RuntimeEnvironment.getApplication(), Dates.todayIndex())).setup().get();
        ((TextView) edit.findViewById(R.id.itemName)).setText("egg");
        edit.findViewById(R.id.searchButton).performClick();
        // The captured request carries the search intent, and the edit screen later receives the
        // result for that same request.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();

        SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class, request.intent).setup().get();
        settle();
        ListView list = results(search);
        assertEquals(List.of("Egg, whole, raw", "Eggnog", "Bread, egg", "Scrambled eggs"), names(list));
        // Picking the first row, "Egg, whole, raw", opens the portion picker dialog under the tag
        // "PortionPickerDialog".
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        settle();
        AlertDialog howMuch = (AlertDialog) ((DialogFragment) search.getSupportFragmentManager()
                .findFragmentByTag("PortionPickerDialog")).getDialog();
        ListView portions = howMuch.getListView();
        // Index 1 of the portion list is "1 large", which gives the name suffix and the 72 checked
        // below.
        assertEquals("1 large", portions.getAdapter().getItem(1));
        portions.performItemClick(portions.getChildAt(1), 1, 1);
        settle();
        assertTrue(search.isFinishing());

        // Robolectric does not hand results back by itself, so the search screen's result intent
        // is passed to the edit screen here.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        idle();
        assertEquals("Egg, whole, raw, 1 large", ((TextView) edit.findViewById(R.id.itemName)).getText().toString());
        // The calories editor is found by a view id computed from the calories field id.
        assertEquals("72", ((EditText) edit.findViewById((int) calories().id + 2000)).getText().toString());
        clickDone(edit);
        // Clicking done saves the entry, and today's first entry then holds 72 as its first field
        // value.
        assertEquals(72, diary().getDay(Dates.todayIndex()).entries.get(0).item.fieldValues.get(0).value, 0);
    }

    /**
     * Rows are ranked, matched words are highlighted, an empty term lists every row and a miss
     * shows the formatted empty message.
     */
    @Test
    public void resultsAreRankedAndHighlightedAndAMissShowsNoResults() {
        Robolectric.setupContentProvider(FoodDatabaseProvider.class, FoodDatabaseProvider.AUTHORITY);
        SearchResultsActivity activity = search("cheddar cheese");
        ListView list = results(activity);
        assertEquals(List.of("Cheese, cheddar"), names(list));
        Spanned name = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText();
        // The only row for "cheddar cheese" carries exactly two highlight spans in its name.
        assertEquals(2, name.getSpans(0, name.length(), BackgroundColorSpan.class).length);

        // An empty search term still yields rows, 8 of them here.
        assertEquals(8, names(results(search(""))).size());

        ListView none = results(search("zebra"));
        assertEquals(0, none.getAdapter().getCount());
        TextView empty = (TextView) none.getEmptyView();
        // The empty view text is no_search_results_fmt filled with the missed term.
        assertEquals(activity.getString(R.string.no_search_results_fmt, "zebra"), empty.getText().toString());
    }

    /**
     * No provider is set up here, so the search cannot reach the food database.
     */
    @Test
    public void withoutTheFoodDatabaseTheSearchOffersToInstallIt() {
        SearchResultsActivity activity = search("egg");
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InstallPrompt");
        assertNotNull(prompt);
        Dialog dialog = prompt.getDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store page for the database package.
        assertEquals("market://details?id=com.rarepebble.dietdiarydb",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // With no database the list adapter is left without a cursor.
        assertNull(((android.widget.CursorAdapter) results(activity).getAdapter()).getCursor());
    }
}
