/*
 * Callbacks a graph makes when a day is tapped or the graph is swiped.
 */
package com.rarepebble.dietdiary.graph;

public interface DateTapListener
{
    void onTap(int dayIndex, float x);
    void onSwipe();
}
