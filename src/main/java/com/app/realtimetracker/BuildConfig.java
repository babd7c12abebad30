package com.app.realtimetracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.app.realtimetracker.host";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hosting";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "5.1.0";
}
