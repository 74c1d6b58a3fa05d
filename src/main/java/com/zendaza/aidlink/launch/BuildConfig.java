package com.zendaza.aidlink.launch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zendaza.aidlink.launch";
  public static final String BUILD_TYPE = "release";
}
