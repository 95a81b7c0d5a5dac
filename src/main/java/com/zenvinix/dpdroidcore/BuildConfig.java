package com.zenvinix.dpdroidcore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvinix.DpDroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CSE";
  public static final int VERSION_CODE = 240050019;
  public static final String VERSION_NAME = "5.0.19";
}
