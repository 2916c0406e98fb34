package com.jalvera.minilauncher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalvera.minilauncher";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1007002;
  public static final String VERSION_NAME = "1.7.2";
  public static final String BuildDateLog = "20220121113234";
  public static final String BuildCommit = "afda4b09";
}
