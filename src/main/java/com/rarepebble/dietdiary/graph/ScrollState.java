/*
 * Observable holder for the horizontal scroll position that GraphView reads and sets.
 */
package com.rarepebble.dietdiary.graph;

import java.util.Observable;

public abstract class ScrollState extends Observable {
    public abstract int getScrollPos();

    public abstract void setScrollPos(int scrollPos, Object source, int daysOffset);
}
