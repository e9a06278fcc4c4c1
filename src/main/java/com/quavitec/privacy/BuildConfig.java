package com.quavitec.privacy;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavitec.intelligent.privacy.firewall";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Security";
  public static final int VERSION_CODE = 10180863;
  public static final String VERSION_NAME = "4.4.6";
  public static final String payWall = "Disabled";
}
