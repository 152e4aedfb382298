/*
 * Covers local notifications scheduled through OmotenashiPush: the alarm time, what happens when
 * the alarm fires in the foreground or background, tap handling, and the notification pool kept in
 * storage. Alarms are inspected and fired through the Robolectric AlarmManager shadow. The pool is
 * read back with NotificationPool's iterator. Times are offsets in seconds from the moment the
 * test class was created.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.zenvanex.ShadowverseWorldsBeyond.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest extends PushTestBase {
  /**
   * Held in whole seconds, as the scheduling API expects.
   */
  private final long now = System.currentTimeMillis() / 1000;

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
  }

  private List<String> pooled() {
    List<String> rows = new ArrayList<>();
    Iterator<PushLocalDataModel> it = new NotificationPool(host.app).getNotificationObjectListIterator();
    while (it.hasNext()) {
      PushLocalDataModel model = it.next();
      // Each pooled row reads as id@seconds-from-now:message, for example a@200:later.
      rows.add(model.getId() + "@" + (model.getTimeInMillis() / 1000 - now) + ":" + model.getMessage());
    }
    try {
      // The cursor is read by reflection to confirm that fully iterating the pool closes it.
      Field cursor = it.getClass().getDeclaredField("_cursor");
      cursor.setAccessible(true);
      assertTrue("the iterator closes its cursor at the end", ((Cursor) cursor.get(it)).isClosed());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return rows;
  }

  private void schedule(String label, String title, long inSeconds, String image) {
    // The body text becomes label + " text" and the extra is a fixed JSON string. The notification
    // appears under id 200, which is what posted(200) looks up.
    push.scheduleLocalNotification(label, title, now + inSeconds, label + " text", 1, 200, image, "{\"l\":1}");
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void atItsTimeTheNotificationIsShownAndItsTapReachesUnity() throws Exception {
    File picture = new File(host.app.getFilesDir(), "event.png");
    // Copies the bundled icon into a real file so the image path points at something that can be
    // decoded.
    try (InputStream in = host.app.getResources().openRawResource(R.drawable.notification_icon)) {
      Files.write(picture.toPath(), in.readAllBytes());
    }
    schedule("event", "Event", 3600, picture.getPath());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    // The trigger time is in milliseconds: (now + 3600) * 1000.
    assertEquals((now + 3600) * 1000, alarm.getTriggerAtMs());

    host.inForeground(false);
    alarms().fireAlarm(alarm);
    ShadowLooper.idleMainLooper();
    // A row is removed from the pool once its alarm fires.
    assertEquals(List.of(), pooled());
    Notification shown = posted(200);
    assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
    // In the background Unity is told nothing until the notification is tapped.
    assertEquals("", unity.text());

    Intent launched = tapAndFocus(shown);
    assertTrue(launched.getStringExtra("envelop").contains("\"LOCAL_DATA_KEY_LABEL\":\"event\""));
    String sent = unity.text();
    assertTrue(sent, sent.startsWith("[Unity] OmotePlugin.CallbackOnLaunchFromLocalNotification({"));
    // The extra arrives as an escaped JSON string inside the callback JSON, and the image path is
    // passed through.
    assertTrue(sent.contains("\"label\":\"event\"") && sent.contains("\"title\":\"Event\"")
        && sent.contains("\"extra\":\"{\\\"l\\\":1}\"") && sent.contains("event.png"));
  }

  @Test
  public void allowedExactAlarmsRescheduleThePoolAndInTheForegroundOnlyUnityIsTold() {
    assertEquals(false, push.canScheduleExactAlarms());
    schedule("daily", "Daily", 60, null);
    // With exact alarms not allowed, the alarm is set with a nonzero window, which makes it
    // inexact.
    assertTrue(alarms().peekNextScheduledAlarm().getWindowLengthMs() != 0);
    alarms().setCanScheduleExactAlarms(true);
    // The permission-change broadcast makes the pool reschedule, and this time the window is 0.
    host.app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
    ShadowLooper.idleMainLooper();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    assertEquals(0, alarm.getWindowLengthMs());

    host.inForeground(true);
    alarms().fireAlarm(alarm);
    ShadowLooper.idleMainLooper();
    assertTrue(unity.text().startsWith("[Unity] OmotePlugin.CallbackOnReceivedLocalNotificationInForeground({"));
    assertTrue(unity.text().contains("\"label\":\"daily\""));
    // In the foreground, Unity receives the callback and no notification is posted.
    assertNull(posted(200));
    assertEquals(List.of(), pooled());
  }

  @Test
  public void thePoolReplacesByLabelDropsPassedRowsAndCancelsByLabel() {
    schedule("a", "A", 100, null);
    // Same label as the previous call, so this row replaces the one due in 100 seconds.
    push.scheduleLocalNotification("a", "A", now + 200, "later", 0, 1, null, "{}");
    schedule("passed", "Passed", -60, null);
    // A null title keeps this row out of the pool, as the assertion below shows.
    schedule("untitled", null, 300, null);
    schedule("c", "C", 400, null);
    push.cancelLocalNotification("c");
    ShadowLooper.idleMainLooper();
    // Only the replaced "a" row is left: the past one was dropped, the untitled one never pooled,
    // and "c" cancelled by label.
    assertEquals(List.of("a@200:later"), pooled());
    // Only one alarm is pending, presumably for the earliest pooled row.
    assertEquals(1, alarms().getScheduledAlarms().size());

    // Removes the pending alarm from the shadow so the reschedule below has to set it again.
    alarms().getNextScheduledAlarm();
    push.rescheduleLocalNotification();
    ShadowLooper.idleMainLooper();
    assertEquals(1, alarms().getScheduledAlarms().size());
    push.cancelAllLocalNotification();
    ShadowLooper.idleMainLooper();
    assertEquals(List.of(), pooled());
    assertEquals(0, alarms().getScheduledAlarms().size());
  }
}
