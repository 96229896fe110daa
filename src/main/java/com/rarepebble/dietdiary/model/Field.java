/*
 * Immutable description of a tracked nutrient: name, units, display precision, optional min and
 * max targets where 0 means no bound, and how far the targets may shift. The modifier methods
 * return new copies. The formatting methods turn totals into Locale.US strings at the field's
 * precision, with their own rounding for averages and calculator results.
 */
package com.rarepebble.dietdiary.model;

import java.util.Locale;

public class Field {
    public final long id;
    public final int position;
    public final String name;
    public final double targetMin;
    public final double targetMax;
    /**
     * Largest shift, up or down, that withTargetAdjustment may apply; 0 or less turns adjustment
     * off.
     */
    public final double maxTargetAdjustment;
    /**
     * When set, FieldTotal.displayString shows the target minus the total instead of the total.
     */
    public final boolean displayRemaining;
    public final boolean show;
    public final int precision;
    public final String units;
    public final int nutrNo;

    public Field(long id, int position, String name, double targetMin, double targetMax, double maxTargetAdjustment, boolean displayRemaining, boolean show, int precision, String units, int nutrNo) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.targetMin = targetMin;
        this.targetMax = targetMax;
        this.maxTargetAdjustment = maxTargetAdjustment;
        this.displayRemaining = displayRemaining;
        this.show = show;
        this.precision = precision;
        this.units = units;
        this.nutrNo = nutrNo;
    }

    public static Field blank() {
        return new Field(0, 0, "", 0, 0, 0, false, true, 0, "", 0);
    }

    public Field displayingTotal() {
        return new Field(id, position, name, targetMin, targetMax, maxTargetAdjustment, false, show, precision, units, nutrNo);
    }

    public Field displayingInverse() {
        return new Field(id, position, name, targetMin, targetMax, maxTargetAdjustment, !displayRemaining, show, precision, units, nutrNo);
    }

    public Field withTargetAdjustment(double adj) {
        if (!hasTarget() || !shouldAdjustTargets()) {
            return this;
        }
        // Clamps the size of the adjustment to maxTargetAdjustment and keeps its sign. A bound of
        // 0 stays 0, so an unset bound stays unset. For example, with targets 1800 to 2000, a
        // limit of 300 and adj -500, adj becomes -300 and the targets become 1500 to 1700.
        adj = Math.signum(adj) * Math.min(maxTargetAdjustment, Math.abs(adj));
        double newTargetMin = targetMin == 0 ? 0 : targetMin + adj;
        double newTargetMax = targetMax == 0 ? 0 : targetMax + adj;
        return new Field(id, position, name, newTargetMin, newTargetMax, maxTargetAdjustment, displayRemaining, show, precision, units, nutrNo);
    }

    public String nameWithUnits() {
        boolean hasUnits = !this.units.isEmpty();
        return this.name + (hasUnits ? " (" + this.units + ")" : "");
    }


    public String valueString(double total) {
        return valueString(total, this.precision);
    }

    static public String valueString(double total, int precision) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and the point
        // checks below rely on that. For example, 12.345 at precision 1 gives 12.3.
        return String.format(Locale.US, "%." + precision + "f", total);
    }

    public String valueStringOrBlank(double total) {
        // Only an exact 0 is blanked; 0.001 at precision 0 still prints 0.
        return total == 0 ? "" : valueString(total);
    }

    public String valueStringForAverage(double avg) {
        // Average values will rarely hit the nominal target.
        // So use the target magnitude, if non-zero, to display the average, with two significant figures.
        double magnitude = Math.max(Math.abs(targetMin), Math.abs(targetMax));
        double valueToTest = magnitude != 0 ? magnitude : avg;
        String valueStr = valueString(valueToTest);
        boolean hasPoint = valueStr.indexOf('.') >= 0;
        // decimals is the number of decimal places we need to show...
        int decimals = 2 - (valueStr.length() - (hasPoint ? 1 : 0) - (valueStr.startsWith("0") ? 1 : 0));
        decimals = Math.max(0, decimals);
        decimals += precision; //...not including the precision for the item.
        return String.format(Locale.US, "%." + decimals + "f", avg);
    }

    public String roundStringForCalculatorResult(String resultStr) {
        boolean hasPoint = resultStr.indexOf('.') >= 0;
        if (!hasPoint) { return resultStr; }
        // Strings without a point are returned unchanged. Otherwise this counts the integer digits
        // before the point, not counting a lone leading 0, and keeps enough decimals to reach two
        // digits but never fewer than precision. At precision 0, 3.14159 gives 3.1, 123.456 gives
        // 123 and 0.0512 gives 0.05.
        int sigfigs = (resultStr.indexOf('.')-(resultStr.startsWith("0") ? 1 : 0));
        sigfigs = Math.max(this.precision, 2 - sigfigs);
        return Field.valueString(Double.parseDouble(resultStr), sigfigs);
    }

    public boolean hasTarget() {
        return this.targetMin != 0 || this.targetMax != 0;
    }

    /**
     * Each bound is inclusive and a bound of 0 is ignored. With min 1800 and max 2000, totals of
     * 1900 and 2000 pass and 2100 fails.
     */
    public boolean isOnTarget(double total) {
        return (targetMin == 0 || targetMin <= total)
                && (targetMax == 0 || total <= targetMax);
    }

    public boolean shouldDisplayDiscreteUnits(){
        // True only for whole-unit targets no larger than 10 in magnitude, such as 8 at precision
        // 0.
        return this.hasTarget() && this.precision <= 0 && Math.max(Math.abs(this.targetMin), Math.abs(this.targetMax)) <= 10;
    }

    public boolean shouldAdjustTargets() {
        return maxTargetAdjustment > 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Object identity is checked first. Otherwise the content is compared, but not id,
        // position or precision.
        if (super.equals(obj)) { return true; }
        Field anotherField = (Field) obj;
        return (anotherField != null
                && this.name.equals(anotherField.name)
                && this.targetMin == anotherField.targetMin
                && this.targetMax == anotherField.targetMax
                && this.maxTargetAdjustment == anotherField.maxTargetAdjustment
                && this.displayRemaining == anotherField.displayRemaining
                && this.show == anotherField.show
                && this.units.equals(anotherField.units)
                && this.nutrNo == anotherField.nutrNo
        );
    }

    @Override
    public String toString(){
        return String.format("Field('%s')", this.name);
    }
}
