package com.rarepebble.dietdiary.model;

/**
 * Contains an Item and the count of entries the item appears in.
 */
public class ItemInfo {

    public final Item item;
    /**
     * Number of entries that use the item.
     */
    public final int entryCount;

    public ItemInfo(Item item, int entriesCount) {
        this.item = item;
        this.entryCount = entriesCount;
    }
}
