package com.meldavan.container;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fh.container";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fh";
  public static final int VERSION_CODE = 538;
  public static final String VERSION_NAME = "5.3.8.202505121307";
}
