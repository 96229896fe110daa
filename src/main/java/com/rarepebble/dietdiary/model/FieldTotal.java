/*
 * Pairs a field with a summed value and records at construction whether that value meets the
 * field's targets. An adjusted field is therefore judged against its adjusted bounds.
 */
package com.rarepebble.dietdiary.model;

public class FieldTotal {
    public final Field field;
    public final boolean isOnTarget;
    public final double value;

    public FieldTotal(Field field, double total) {
        this.field = field;
        this.value = total;
        this.isOnTarget = field.isOnTarget(total);
    }

    public FieldTotal displayingInverse() {
        return new FieldTotal(field.displayingInverse(), value);
    }

    public String valueString() {
        return field.valueString(value);
    }

    public String displayString() {
        // Remaining is measured from targetMax, or from targetMin when there is no max. With max
        // 2000, a value of 1500 shows 500 and a value of 2100 shows -100. With no target the value
        // itself is shown.
        double testValue = field.targetMax != 0 ? field.targetMax : field.targetMin;
        double actualValue = field.displayRemaining && testValue != 0 ? (testValue - value) : value;
        return field.valueString(actualValue);
    }


    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) { return true; }
        FieldTotal anotherTotal = (FieldTotal) obj;
        return (anotherTotal != null && value == anotherTotal.value && field.equals(anotherTotal.field));
    }

    public boolean shouldDisplayDiscreteUnits(){
        // Also requires the value to be a whole number, so 3.5 falls back to the normal display.
        return field.shouldDisplayDiscreteUnits() && this.value == Math.rint(this.value);
    }
}
