package com.rarepebble.dietdiary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rarepebble.dietdiary";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11704;
  public static final String VERSION_NAME = "1.17.4";
}
