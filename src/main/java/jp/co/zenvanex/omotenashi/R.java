package jp.co.zenvanex.omotenashi;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int notification_icon=0x7f060020;
  }

  public static final class string {
    private string() {}

    public static final int omotenashi_notification_channel=0x7f0c0029;
  }
}
