/*
 * Immutable diet item: a name, a suggest flag and an ordered list of field values that Guava
 * copies on construction. Copies are made with withId, withName and multipliedBy. equals,
 * differsByExtraFieldsOnly, hasDifferentPrecisions and equalsIgnoringSuggest compare items and
 * never look at id. They rely on FieldValue.equals, which checks field and value but not id or
 * precision.
 */
package com.rarepebble.dietdiary.model;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An item with values for one or more fields.
 */
public class Item {

    public final long id;
    public final String name;
    public final boolean suggest;
    public final ImmutableList<FieldValue> fieldValues;

    public Item(long id, String name, boolean suggest, Iterable<FieldValue> fieldValues) {
        this.id = id;
        this.name = name;
        this.suggest = suggest;
        this.fieldValues = ImmutableList.copyOf(fieldValues);
    }

    public static Item blank() {
        return new Item(0, "", true, ImmutableList.<FieldValue>of());
    }

    public Item withId(long id) {
        return new Item(id, name, suggest, fieldValues);
    }

    /**
     * Unlike withId, the copy's id is reset to 0, as multipliedBy also does.
     */
    public Item withName(String name) {
        return new Item(0, name, suggest, fieldValues);
    }

    /**
     * Each value is scaled and takes the larger precision, e.g. value 2.5 with precision 1, field
     * precision 0 and scale 2 gives 5.0 with precision 1.
     */
    public Item multipliedBy(double scale) {
        ImmutableList.Builder<FieldValue> fieldsBuilder = ImmutableList.builder();
        for (FieldValue fv : fieldValues) {
            // Keep the larger of the value's own precision and the field's default precision.
            int precision = Math.max(fv.precision, fv.field.precision);
            fieldsBuilder.add(new FieldValue(0, fv.field, fv.value * scale, precision));
        }
        return new Item(0, name, suggest, fieldsBuilder.build());
    }

    @Override
    public boolean equals(Object o) {
        // Compares name, suggest and every field value in order, so precision differences alone do
        // not make items unequal.
        if(super.equals(o)) return true;
        Item i = (Item)o;
        return ownMembersEqual(i) && fieldValues.equals(i.fieldValues);
    }

    /**
     * True only when this item has strictly more values and its leading values equal item2's in
     * order, e.g. [a,b,c] vs [a,b] is true but [a,b] vs [a,b] is false.
     */
    public boolean differsByExtraFieldsOnly(Item item2) {
        return ownMembersEqual(item2)
                && fieldValues.size() > item2.fieldValues.size()
                && fieldValues.subList(0, item2.fieldValues.size()).equals(item2.fieldValues);
    }

    /**
     * Lists of different lengths return false; otherwise values are compared position by position,
     * which catches the precision changes that equals ignores.
     */
    public boolean hasDifferentPrecisions(Item item2) {
        if (fieldValues.size() != item2.fieldValues.size()) {
            return false;
        }
        for (int i = 0; i < fieldValues.size(); i++) {
            if (fieldValues.get(i).precision != item2.fieldValues.get(i).precision) {
                return true;
            }
        }
        return false;
    }

    public boolean equalsIgnoringSuggest(Item item2) {
        return item2 != null && name.equals(item2.name) && fieldValues.equals(item2.fieldValues);
    }

    private boolean ownMembersEqual(Item item2)
    {
        return item2 != null && name.equals(item2.name) && suggest == item2.suggest;
    }

    @Override
    public String toString() {
        String valuesStr = Joiner.on(", ").join(fieldValues);
        return String.format(Locale.US, "Item(%d, '%s', %b, %s)", id, name, suggest, valuesStr);
    }

    private static Joiner doubleSpace = Joiner.on("\u00a0\u00a0");

    public String formatInlineValues()
    {
        ArrayList<String> fieldValuesStrn = new ArrayList<>();
        for(FieldValue fieldValue : fieldValues) {
            fieldValuesStrn.add(String.format("%s: %s", fieldValue.field.name, fieldValue.valueString()));
        }
        return doubleSpace.join(fieldValuesStrn);
    }
}
