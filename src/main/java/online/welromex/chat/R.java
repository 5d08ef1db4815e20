package online.welromex.chat;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg_circle = 2130968582;
    public static int ic_launcher_fg = 2130968583;
    public static int ic_launcher_fg_img = 2130968584;
    public static int ic_launcher_full = 2130968585;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_bg = 2130837508;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
