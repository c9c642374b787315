package com.jaldenor.keep;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldenor.keep";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SPGK";
  public static final int VERSION_CODE = 10400;
  public static final String VERSION_NAME = "1.4.0";
  public static final String SEND_BIRD_API_KEY = "SEND_BIRD_API_KEY_PLACEHOLDER";
  public static final String SEND_BIRD_API_TOKEN = "SEND_BIRD_API_TOKEN_PLACEHOLDER";
  public static final boolean DEV_SERVER = false;
  public static final boolean HEC_BUILD = false;
}
