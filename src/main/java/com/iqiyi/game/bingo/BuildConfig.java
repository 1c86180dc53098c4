package com.iqiyi.game.bingo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.iqiyi.game.bingo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1050301;
  public static final String VERSION_NAME = "1.5.3.1";
}
