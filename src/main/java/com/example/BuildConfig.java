package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.avelyq.mobile.diag";
  public static final String BUILD_TYPE = "diagnostic";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1-oidc-diag";
  public static final boolean IS_OIDC_DIAGNOSTIC_BUILD = true;
}
