package com.torlanor.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torlanor.tvcinema";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0";
  public static final String APP_NAME = "TORLANOR TV & CINÉMA";
  public static final String APP_EDITION = "full";
  // The panel's address; the system property torlanor.api points runs and tests at another server.
  public static final String API_BASE_URL = System.getProperty("torlanor.api", "https://media.example/portal/index.php");
}
