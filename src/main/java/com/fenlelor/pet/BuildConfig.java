package com.fenlelor.pet;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenlelor.pet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2300;
  public static final String VERSION_NAME = "2.30.0";
}
