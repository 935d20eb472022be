package com.fenlelor.pet;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_bg = 0x7f020002;
    public static int black = 0x7f020003;
    public static int status_bar_bg = 0x7f020008;
    public static int white = 0x7f02000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040009;
    public static int ic_launcher_foreground = 0x7f04000a;
    public static int ic_launcher_foreground_png = 0x7f04000b;
    public static int ic_launcher_logo = 0x7f04000c;
    public static int ic_tab_cart = 0x7f04000d;
    public static int ic_tab_cart_active = 0x7f04000e;
    public static int ic_tab_cart_rocket = 0x7f04000f;
    public static int ic_tab_category = 0x7f040010;
    public static int ic_tab_category_active = 0x7f040011;
    public static int ic_tab_chat = 0x7f040012;
    public static int ic_tab_chat_active = 0x7f040013;
    public static int ic_tab_feed = 0x7f040014;
    public static int ic_tab_feed_active = 0x7f040015;
    public static int ic_tab_feed_rocket = 0x7f040016;
    public static int ic_tab_home = 0x7f040017;
    public static int ic_tab_home_active = 0x7f040018;
    public static int ic_tab_home_rocket = 0x7f040019;
    public static int ic_tab_my = 0x7f04001a;
    public static int ic_tab_my_active = 0x7f04001b;
    public static int ic_tab_my_rocket = 0x7f04001c;
    public static int transparent_splash_icon = 0x7f04002b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int duomelogo = 0x7f080000;
    public static int duomelogo2 = 0x7f080001;
    public static int ic_launcher = 0x7f080002;
    public static int ic_launcher_foreground = 0x7f080003;
    public static int ic_launcher_round = 0x7f080004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_FenleLor = 0x7f0a0011;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
    public static int file_paths = 0x7f0c0002;
  }
}
