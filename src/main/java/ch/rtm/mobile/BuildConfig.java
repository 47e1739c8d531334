package ch.rtm.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.rtm.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.24.5";
  public static final int VERSION_CODE = 32400500;
}
