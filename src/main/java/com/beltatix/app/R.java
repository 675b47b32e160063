package com.beltatix.app;

public final class R {
  public static final class string {
    public static final int app_name = 2130903040;
  }
  public static final class mipmap {
    public static final int ic_launcher = 2130837504;
    public static final int ic_launcher_round = 2130837505;
  }
  public static final class style {
    public static final int Theme_BeltaTix = 2130968576;
  }
  public static final class color {
    public static final int primary = 2130771970;
    public static final int background = 2130771969;
    public static final int accent = 2130771968;
    public static final int primary_dark = 2130771971;
  }
}
