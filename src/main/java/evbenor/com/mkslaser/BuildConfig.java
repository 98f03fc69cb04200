package evbenor.com.mkslaser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "evbenor.com.mkslaser_yuanzi";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.1.19";
}
