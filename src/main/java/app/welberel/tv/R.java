package app.welberel.tv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 0x7f050000;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    private mipmap() {}
  }
}
