/*
 * Static compile-time constants: two boolean build switches and one integer index.
 */
package com.rarepebble.dietdiary;

public class Config {
    public static final boolean TEST_BUILD = false;
    public static final boolean FAKE_PURCHASED = false;
    public static final int CURRENT_FEATURE_NOTIFICATION_INDEX = 14;
}
