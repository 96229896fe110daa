/*
 * Immutable diary entry tying an item to a day and a time of day. The copy methods keep id and
 * position and replace one attribute.
 */
package com.rarepebble.dietdiary.model;

public class Entry {
    public final long id;
    public final int position;
    public final int dayIndex;
    public final int timeOfDayMins;
    public final Item item;

    public Entry(long id, int position, int dayIndex, int timeOfDayMins, Item item) {
        this.id = id;
        this.position = position;
        this.dayIndex = dayIndex;
        this.timeOfDayMins = timeOfDayMins;
        this.item = item;
    }

    public static Entry blank(int dayIndex, int timeOfDayMins) {
        return new Entry(0, 0, dayIndex, timeOfDayMins, Item.blank());
    }

    public Entry butForItem(Item newItem) {
        return new Entry(this.id, this.position, this.dayIndex, this.timeOfDayMins, newItem);
    }

    public Entry withNewTime(int newTimeOfDayMins) {
        return new Entry(this.id, this.position, this.dayIndex, newTimeOfDayMins, item);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals is Object identity, so the same instance matches at once. Otherwise only
        // day, time and item are compared, and id and position are ignored, so two stored entries
        // of one item at the same time count as equal.
        if (super.equals(obj)) { return true; }
        Entry anotherEntry = (Entry) obj;
        return (anotherEntry != null
                && dayIndex == anotherEntry.dayIndex
                && timeOfDayMins == anotherEntry.timeOfDayMins
                && item.equals(anotherEntry.item)
        );
    }
}
