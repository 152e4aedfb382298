package jp.co.zenvanex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/** Collects what the Unity stand-in prints for each UnitySendMessage during a test. */
public class UnityMessages extends ExternalResource {
  private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  private PrintStream original;

  @Override
  protected void before() {
    original = System.out;
    System.setOut(new PrintStream(sent, true, StandardCharsets.UTF_8));
  }

  @Override
  protected void after() {
    System.setOut(original);
  }

  /** The messages so far, one "[Unity] object.method(text)" line each. */
  public String text() {
    return sent.toString(StandardCharsets.UTF_8);
  }

  public void clear() {
    sent.reset();
  }
}
