/*
 * Adapts a cursor of autocomplete suggestions: each row shows an item's name and its inline
 * values, and choosing a row inserts just the name. Rows are decoded through
 * Diary.getAutocompleteItem, so the cursor must have the columns that method reads.
 */
package com.rarepebble.dietdiary;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.ItemInfo;

public class AutoCompleteAdapter extends CursorAdapter {

    AutoCompleteAdapter(AppCompatActivity activity) {
        // Starts with no cursor and flags 0, meaning no automatic requery and no content observer,
        // so a cursor must be supplied later.
        super(activity, null,0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.autocomplete_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ItemInfo itemInfo = Diary.getAutocompleteItem(cursor);
        ((TextView)view.findViewById(R.id.name)).setText(itemInfo.item.name);
        ((TextView)view.findViewById(R.id.values)).setText(itemInfo.item.formatInlineValues());
    }

    @Override
    public String convertToString(Cursor cursor) 
    {
        ItemInfo itemInfo = Diary.getAutocompleteItem(cursor);
        return itemInfo.item.name;
    }

}
