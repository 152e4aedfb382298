package jp.zenvanex.omotenashi.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.zenvanex.omotenashi.OmotenashiHost.await;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.zenvanex.UnityMessages;
import jp.zenvanex.omotenashi.OmotenashiHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiBaseTest {
  @Rule public final UnityMessages unity = new UnityMessages();
  @Rule public final OmotenashiHost host = new OmotenashiHost();
  private final OmotenashiBase base = new OmotenashiBase();

  /**
   * Parses the JSON argument of each result line, dropping the prefix and the closing parenthesis.
   */
  private List<JSONObject> results() throws Exception {
    List<JSONObject> results = new ArrayList<>();
    String prefix = "[Unity] OmotePlugin.CallbackOnRequestResult(";
    for (String line : unity.text().split("\n")) {
      if (line.startsWith(prefix)) {
        results.add(new JSONObject(line.substring(prefix.length(), line.length() - 1)));
      }
    }
    return results;
  }

  private int resultCount() {
    // Splitting with limit -1 on the callback name gives one part more than there are matches, so
    // one is subtracted; for example, two results give three parts.
    return unity.text().split("CallbackOnRequestResult", -1).length - 1;
  }

  private void initialize() {
    // Idling runs the work that initialize posts to the main thread, so requests are allowed
    // before the tests send any.
    base.initialize();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void requestsReachTheServerAndEachResultReachesUnity() throws Exception {
    initialize();
    base.setSandbox(true);
    base.sendSession("user-1", "1.2.40");
    // Each request is awaited before the next, so results arrive in a known order and can be read
    // by index.
    await(() -> resultCount() == 1);
    base.sendConversion("{\"productId\":\"crystal_100\"}");
    await(() -> resultCount() == 2);
    base.unregister("OnUnregistered", true);
    await(() -> unity.text().contains("OnUnregistered"));

    List<JSONObject> results = results();
    // Unregister also produces a request result, which is why there are three.
    assertEquals(3, results.size());
    JSONObject session = results.get(0);
    // Type "0" and result "1" are the values a successful session is expected to report, with the
    // HTTP status as a string.
    assertEquals("0", session.getString("type"));
    assertEquals("1", session.getString("result"));
    assertEquals("200", session.getString("statusCode"));
    assertEquals("session", session.getString("endpoint"));
    JSONObject received = new JSONObject(session.getString("body")).getJSONObject("received");
    assertEquals("user-1", received.getString("userId"));
    assertTrue(received.getBoolean("sandbox"));
    assertEquals("1.2.40", received.getJSONObject("platform").getString("appVersion"));
    assertEquals("conversion", results.get(1).getString("endpoint"));
    JSONObject unregistered = new JSONObject(results.get(2).getString("body")).getJSONObject("received");
    // Unregister sends the user id remembered from the earlier session, without being given it
    // again.
    assertEquals("user-1", unregistered.getString("userId"));
    assertTrue(unity.text().endsWith("[Unity] OmotePlugin.OnUnregistered(Success)\n"));
    // The cache went with the unregistration: sandbox is off again.
    base.sendSession("user-2", "1.2.40");
    await(() -> resultCount() == 4);
    // Sandbox was switched on before unregister and is off afterwards, showing the cached settings
    // were cleared.
    assertFalse(new JSONObject(results().get(3).getString("body")).getJSONObject("received").getBoolean("sandbox"));
  }

  @Test
  public void aServerThatIsDownGivesFailedResults() throws Exception {
    initialize();
    host.server.stop();
    base.sendSession("user-1", "1.2.40");
    await(() -> resultCount() == 1);
    base.unregister("OnUnregistered", false);
    await(() -> unity.text().contains("OnUnregistered"));
    JSONObject session = results().get(0);
    assertEquals("0", session.getString("result"));
    // Without a connection there is no HTTP status, so it is reported as "0".
    assertEquals("0", session.getString("statusCode"));
    assertTrue(unity.text().endsWith("[Unity] OmotePlugin.OnUnregistered(Fail)\n"));
  }

  @Test
  public void disabledRequestsSendNothingAndUnregisterFails() throws Exception {
    initialize();
    base.setRequestEnabled(false);
    assertFalse(base.isRequestEnabled());
    base.sendSession("user-1", "1.2.40");
    base.unregister("OnUnregistered", true);
    await(() -> unity.text().contains("OnUnregistered"));
    // The pause and final idle give any late request result time to appear, so the exact match
    // below shows that nothing but the failure was sent.
    Thread.sleep(100);
    ShadowLooper.idleMainLooper();
    assertEquals("[Unity] OmotePlugin.OnUnregistered(Fail)\n", unity.text());
  }

  @Test
  public void beforeInitializeNothingIsSentAndUnregisterFails() throws Exception {
    // Before initialize nothing is sent; the failure reported by unregister needs no idling, as
    // the exact match right after it shows.
    base.sendSession("user-1", "1.2.40");
    ShadowLooper.idleMainLooper();
    assertFalse(base.isRequestEnabled());
    base.unregister("OnUnregistered", true);
    assertEquals("[Unity] OmotePlugin.OnUnregistered(Fail)\n", unity.text());
    assertTrue(ShadowLog.getLogsForTag("Omotenashi").stream()
        .anyMatch(log -> log.msg.equals("OmotenashiCore is not initialized.")));
  }

  @Test
  public void debugLinesAreWrittenOnlyWhileSwitchedOn() throws Exception {
    initialize();
    base.setDebugLogEnabled(false);
    base.sendSession("quiet", "1.2.40");
    await(() -> resultCount() == 1);
    base.setDebugLogEnabled(true);
    base.sendSession("loud", "1.2.40");
    await(() -> resultCount() == 2);
    base.setDebugLogEnabled(false);
    List<String> debug = new ArrayList<>();
    for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Omotenashi")) {
      // Only DEBUG-level lines are counted; other levels may be logged whether or not debug
      // logging is on.
      if (log.type == Log.DEBUG) {
        debug.add(log.msg);
      }
    }
    assertEquals(1, debug.size());
    // The single debug line belongs to the session sent while logging was on.
    assertTrue(debug.get(0).contains("loud"));
  }
}
