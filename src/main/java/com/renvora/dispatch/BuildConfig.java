package com.renvora.dispatch;

/**
 * Constants class that exposes SDK version and build-time metadata.
 */
public final class BuildConfig {
  // Version Management
  public static final String SDK_VERSION = "1.0.0";
  
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renvora.dispatch";

  public static final String BUILD_TYPE = "release";
}
