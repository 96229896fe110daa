/*
 * Robolectric tests that drive the field and item management screens through their widgets and
 * listeners, then check the stored diary through diary(). Each test builds an activity, acts on
 * views or calls a fragment's listener directly, and calls settle() or idle() before it asserts.
 * The helpers fieldNames, editField, items, itemsFragment and rows give the tests one way to build
 * a screen or read back the stored order, so list rows and database rows can be compared.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.common.collect.ImmutableList;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.Item;
import com.rarepebble.dietdiary.purchase.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FieldsAndItemsTest {
    /**
     * Collects names in the order getAllFields returns them, which is how the drag test reads the
     * stored field order.
     */
    private static List<String> fieldNames() {
        List<String> names = new ArrayList<>();
        for (Field f : diary().getAllFields()) {
            names.add(f.name);
        }
        return names;
    }

    /**
     * Passes the field id in the EXISTING_FIELD_ID extra so the screen edits that field; setup()
     * takes the activity through create, start and resume, so its views can be found at once.
     */
    private static EditFieldActivity editField(long id) {
        return Robolectric.buildActivity(EditFieldActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditFieldActivity.class).putExtra(EditFieldActivity.EXISTING_FIELD_ID, id)).setup().get();
    }

    @Test
    public void fieldsListShowsUnitsAndDraggingReorders() {
        ManageFieldsActivity activity = Robolectric.buildActivity(ManageFieldsActivity.class).setup().get();
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        // The first row shows the field name with its units in brackets, as in "Calories (kcal)".
        assertEquals("Calories (kcal)", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // The first two names are read before the drop so the swap can be checked against them.
        String first = fieldNames().get(0);
        String second = fieldNames().get(1);
        // The fragment is fetched from R.id.content so its dropListener can be called directly,
        // which moves row 0 to position 1 without a touch drag.
        ManageFieldsActivity.ManageFieldsFragment fragment = (ManageFieldsActivity.ManageFieldsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.dropListener.drop(0, 1);
        settle();
        // After the drop the stored order and the adapter's first row agree, so the move reached
        // both the database and the list.
        assertEquals(List.of(second, first), fieldNames().subList(0, 2));
        assertEquals(second, ((Field) list.getItemAtPosition(0)).name);
    }

    @Test
    public void editingAFieldWarnsOfDuplicatesAndConflictingTargetsThenSaves() {
        Field calories = calories();
        EditFieldActivity edit = editField(calories.id);
        EditText name = edit.findViewById(R.id.editName);
        // Giving calories the name of the second field is a duplicate, which shows the warning and
        // hides the done button so the edit cannot be saved.
        name.setText(diary().getAllFields().get(1).name);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.duplicateNameMessage).getVisibility());
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.actionbar_done).getVisibility());
        name.setText("Energy in");
        ((EditText) edit.findViewById(R.id.editTargetMin)).setText("2500");
        ((EditText) edit.findViewById(R.id.editTargetMax)).setText("2000");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.conflictingMinMaxMessage).getVisibility());
        ((EditText) edit.findViewById(R.id.editTargetMin)).setText("1500");
        assertEquals(View.GONE, edit.findViewById(R.id.conflictingMinMaxMessage).getVisibility());
        // Saving stores the edit under the same id: the field is renamed and its range becomes
        // 1500 to 2000, with delta 0 requiring exact doubles.
        clickDone(edit);
        Field saved = diary().getField(calories.id);
        assertEquals("Energy in", saved.name);
        assertEquals(1500, saved.targetMin, 0);
        assertEquals(2000, saved.targetMax, 0);
    }

    @Test
    public void adjustTargetsIsLockedInDemo() {
        Field calories = calories();
        EditFieldActivity edit = editField(calories.id);
        ((EditText) edit.findViewById(R.id.editTargetMax)).setText("2000");
        // In demo mode this checkbox label ends in " *", and a click leaves it unchecked and
        // starts PurchaseActivity.
        CheckBox adjust = edit.findViewById(R.id.checkAdjustTargets);
        assertTrue(adjust.getText().toString().endsWith(" *"));
        adjust.performClick();
        assertFalse(adjust.isChecked());
        assertEquals(PurchaseActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
    }

    @Test
    public void deletingAFieldWithValuesAsksWithTheCount() {
        // A new Iron field with one 2.7 mg entry fixes the count that the delete question must
        // quote: one value.
        Field iron = new Field(0, 0, "Iron", 0, 0, 0, false, true, 1, "mg", 0);
        long ironId = diary().addField(iron);
        addEntry(Dates.todayIndex(), "Spinach", diary().getField(ironId), 2.7);
        EditFieldActivity edit = editField(ironId);
        // The delete button sits in the action bar's custom view, not in the activity's own
        // layout.
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_delete).performClick();
        idle();
        // The confirmation is found by its "DeleteConfirmation" tag; pressing its positive button
        // removes the field and finishes with RESULT_OK.
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("DeleteConfirmation");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Delete this field and its 1 value?",
                message(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(fieldNames().contains("Iron"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    /**
     * Builds the items screen and settles it, so its list is filled before callers read rows.
     */
    private static ManageItemsActivity items() {
        ManageItemsActivity activity = Robolectric.buildActivity(ManageItemsActivity.class).setup().get();
        settle();
        return activity;
    }

    private static ManageItemsFragment itemsFragment(ManageItemsActivity activity) {
        return (ManageItemsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Reads only the adapter rows before any footers: with two items and one footer the count is 3
     * and positions 0 and 1 are read. Each row is a cursor turned into an item by
     * Diary.getAutocompleteItem.
     */
    private static List<String> rows(ManageItemsActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(com.rarepebble.dietdiary.model.Diary.getAutocompleteItem((android.database.Cursor) list.getItemAtPosition(i)).item.name);
        }
        return names;
    }

    @Test
    public void itemsListFiltersAndSorts() {
        // Apple pie is entered on two days and Banana on one, so the default order puts Apple pie
        // first and the entry counts read "2" then "1".
        addEntry(Dates.todayIndex(), "Banana", 90);
        addEntry(Dates.todayIndex(), "Apple pie", 300);
        addEntry(Dates.todayIndex() - 1, "Apple pie", 300);
        ActivityController<ManageItemsActivity> controller = Robolectric.buildActivity(ManageItemsActivity.class).setup();
        settle();
        ManageItemsActivity activity = controller.get();
        assertEquals(List.of("Apple pie", "Banana"), rows(activity));
        assertEquals(List.of("2", "1"), texts(activity.findViewById(android.R.id.list), R.id.entryCount));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        // Expanding the search item and typing "ban" leaves only Banana in the list.
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.searchText)).setText("ban");
        settle();
        assertEquals(List.of("Banana"), rows(activity));
        // Turning the device keeps the filter, and the open search box shows it.
        activity = controller.recreate().get();
        settle();
        toolbar = activity.findViewById(R.id.toolbar);
        search = toolbar.getMenu().findItem(R.id.search);
        assertEquals(List.of("Banana"), rows(activity));
        assertTrue(search.isActionViewExpanded());
        assertEquals("ban", ((EditText) search.getActionView().findViewById(R.id.searchText)).getText().toString());
        // Collapsing the search and clearing its text brings back both rows before the sort is
        // tried.
        search.collapseActionView();
        ((EditText) search.getActionView().findViewById(R.id.searchText)).setText("");
        settle();

        SortingActionProvider sort = (SortingActionProvider)
                androidx.core.view.MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.sort));
        // Choosing the sort option with id 1 puts Banana before Apple pie, the reverse of the
        // default order.
        sort.onMenuItemClick(new RoboMenuItem(1));
        settle();
        assertEquals(List.of("Banana", "Apple pie"), rows(activity));
    }

    @Test
    public void deletingItemsHidesUsedOnesAndUndeleteRestores() {
        // Banana is used by an entry and Kale by none, so deleting both removes Kale from the
        // database but only turns off Banana's suggest flag.
        addEntry(Dates.todayIndex(), "Banana", 90);
        long unused = diary().addItem(new Item(0, "Kale", true, ImmutableList.of()));
        ManageItemsActivity activity = items();
        ManageItemsFragment fragment = itemsFragment(activity);
        ListView list = activity.findViewById(android.R.id.list);
        // Item clicks on rows 0 and 1 select both; the list's long-click listener is the
        // SelectionManager, whose action handler is called with a null mode.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ((SelectionManager) list.getOnItemLongClickListener()).onActionItemClicked(null, new RoboMenuItem(R.id.context_delete_selection));
        settle();
        assertNull(diary().getItem(unused));
        assertFalse(diary().getItem(diary().getDay(Dates.todayIndex()).entries.get(0).item.id).suggest);

        // With deleted items shown only Banana is listed, since Kale no longer exists.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_deleted_items));
        settle();
        assertEquals(List.of("Banana"), rows(activity));
        // Undeleting Banana sets its suggest flag back to true.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ((SelectionManager) list.getOnItemLongClickListener()).onActionItemClicked(null, new RoboMenuItem(R.id.context_undelete_selection));
        settle();
        assertTrue(diary().getItem(diary().getDay(Dates.todayIndex()).entries.get(0).item.id).suggest);
    }

    @Test
    public void editingAnItemIntoAnotherMergesTheirEntries() {
        addEntry(Dates.todayIndex(), "Apple", 95);
        addEntry(Dates.todayIndex(), "Apel", 95);
        // Apple is today's entry 0 and the misspelt Apel entry 1, so their item ids can be told
        // apart.
        long apple = diary().getDay(Dates.todayIndex()).entries.get(0).item.id;
        long typo = diary().getDay(Dates.todayIndex()).entries.get(1).item.id;
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.intentForEditItem(RuntimeEnvironment.getApplication(), typo)).setup().get();
        android.widget.AutoCompleteTextView name = edit.findViewById(R.id.itemName);
        // Typing "Appl" and picking the completion with Apple's id points the Apel item at Apple;
        // saving asks "ReplaceConfirmation", and confirming leaves entry 1 using Apple's id.
        name.setText("Appl");
        settle();
        name.performCompletion();
        name.getOnItemClickListener().onItemClick(null, null, 0, apple);
        settle();
        clickDone(edit);
        DialogFragment confirm = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ReplaceConfirmation");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(apple, diary().getDay(Dates.todayIndex()).entries.get(1).item.id);
    }
}
