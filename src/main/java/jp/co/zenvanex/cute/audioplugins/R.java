package jp.co.zenvanex.cute.audioplugins;

public final class R {
  private R() {}
}
