package jp.co.zenvanex.ShadowverseWorldsBeyond;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.zenvanex.ShadowverseWorldsBeyond";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.40";
  public static final int VERSION_CODE = 44;
}
