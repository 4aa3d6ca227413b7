package com.zenvalia.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2130968583;
    public static int grass_path = 2130968576;
    public static int stone_floor = 2130968597;
    public static int weathered_concrete = 2130968598;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zenvalia = 2131296266;
  }
}
