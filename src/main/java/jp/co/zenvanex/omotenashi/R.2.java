package jp.co.zenvanex.omotenashi;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int notification_icon = 2131099680;
  }

  public static final class string {
    private string() {}

    public static final int omotenashi_notification_channel = 2131492905;
  }
}
