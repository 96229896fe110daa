/*
 * Look up a given field's entry in a list by comparing field ids, returning the first match.
 */
package com.rarepebble.dietdiary.share;

import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.model.FieldValue;

import java.util.List;

public class ShareHelpers {

    /**
     * Returns null when the field has no value.
     */
    static FieldValue findFieldValue(Field field, List<FieldValue> fieldValues) {
        for (FieldValue fieldValue : fieldValues) {
            if (fieldValue.field.id == field.id) return fieldValue;
        }
        return null;
    }

    /**
     * A missing field gets a new zero total instead of null.
     */
    static FieldTotal findFieldTotal(Field field, List<FieldTotal> fieldTotals) {
        for (FieldTotal fieldTotal : fieldTotals) {
            if (fieldTotal.field.id == field.id) return fieldTotal;
        }
        return new FieldTotal(field, 0.0);
    }
}
