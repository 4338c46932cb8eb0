package ru.dorlemex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dorlemex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.2.10";
  // Empty in a release build; a run on this machine points it at the stand-in with -Dflowfood.test.api.base.
  public static final String FLOWFOOD_TEST_API_BASE = System.getProperty("flowfood.test.api.base", "");
}
