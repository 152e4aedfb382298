/*
 * Stores scheduled in-app notifications in a SQLite table and keeps that table tidy. add builds a
 * PushLocalDataModel through a JSON round trip and replaces any row with the same label. It then
 * inserts the new row and purges rows whose time has already passed. Reads go through
 * NotificationPoolIterator, which holds an open cursor over every row until hasNext reports the
 * end. The remove methods delete rows one at a time. When a row or column cannot be read,
 * recreateDB drops the whole database file, so every stored schedule is lost rather than left
 * partly unreadable.
 */
package jp.zenvanex.omotenashi.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【内部向け】アプリ内定期プッシュを管理します.
 */
public class NotificationPool {

  /**
   * Computed once per pool and written as the expire value of every inserted row. It is not read
   * back when rows are loaded.
   */
  private final long _defaultExpireDateMilliSecond;
  private NotificationPoolOpenHelper _helper;
  private Context _context;

  NotificationPool(Context context) {
    _helper = new NotificationPoolOpenHelper(context);
    _context = context;
    _defaultExpireDateMilliSecond = getMaxCalendarMilliseconds();
  }

  /**
   * DBを削除して作り直します
   */
  void recreateDB() {
    // Deleting the file and building a new helper means the next getReadable/getWritableDatabase
    // call creates an empty table.
    _context.deleteDatabase(_helper.getDatabaseName());
    _helper = new NotificationPoolOpenHelper(_context);
  }

  /**
   * 【同スケジュールのプッシュが存在する場合は置き換えます】アプリ内定期プッシュをデータセットに追加します.
   *
   * @param title                    プッシュ通知のタイトル
   * @param message                  プッシュ通知のメッセージ
   * @param scheduledAt               プッシュ通知表示日
   * @param scheduledId               スケジュールID：一意のプッシュ通知スケジュールを作成するID
   * @param priority           LocalNotificationPriority: プッシュ通知の優先度を決める
   * @param notificationId             通知ID
   * @param imagePath          画像のパス
   * @param extra              ペイロード
   */
  public PushLocalDataModel add(String title, String message, Calendar scheduledAt, String scheduledId, LocalNotificationPriority priority, int notificationId, String imagePath, String extra) {
    // The random UUID becomes the row's scheduled-id column. The caller's scheduledId is stored as
    // the label, and the replace check below matches on the label.
    PushLocalDataModel locPush = getPushLocalDataModelFromData(
      title, message,
      scheduledAt,
      scheduledId, priority,
      notificationId, imagePath, extra,
      UUID.randomUUID().toString()
    );

    // Model building fails only on a JSONException. In that case the database is not touched and
    // the caller gets null.
    if (locPush == null) {
      return null;
    }

    // A label match means an earlier schedule with the same id exists. It is deleted so that add
    // acts as a replace.
    if (isExistSameScheduleIdInDB(scheduledId)) {
      removeNotificationFromDB(scheduledId);
    }

    addPushLocalDataModelToDB(locPush);
    OmoteLog.d(locPush.getJsonData().toString());
    // The purge runs after the insert, so a scheduledAt already in the past is inserted and then
    // removed at once. For example, one minute ago gives a "when" value below now, and the row is
    // deleted before add returns, although the returned model is still non-null.
    removePassedNotificationFromDB();
    return locPush;
  }

  /**
   * デバッグ用にPushLocalDataModelを保存するDBの中身をログに出力します.
   */
  void printAllDB() {
    OmoteLog.d("Print All Notification DB");
    OmoteLog.d(getAllDBDescription());
  }

  /**
   * デバッグ用にPushLocalDataModelを保存するDBの中身を文字列に返します.
   */
  String getAllDBDescription() {
    StringBuilder description = new StringBuilder();

    Iterator<PushLocalDataModel> it = new NotificationPoolIterator();
    while (it.hasNext()) {
      PushLocalDataModel notificationObject = it.next();
      // next returns null for a row that cannot be parsed, and the description stops at that row.
      if (notificationObject == null) {
        break;
      }

      try {
        description.append(notificationObject.getJsonData().toString(2));
      } catch (JSONException e) {
        description.append("JSON ERROR");
      }
      description.append(System.getProperty("line.separator"));
    }
    return description.toString();
  }

  /**
   * All values pass through a JSONObject and PushLocalDataModel.fromJson, so rows built here and
   * rows read from the cursor yield the same model shape. "when" holds the epoch milliseconds of
   * scheduledAt, which is the value compared against now when passed rows are purged.
   */
  private PushLocalDataModel getPushLocalDataModelFromData(String title, String message, Calendar scheduledAt, String scheduledId, LocalNotificationPriority priority, int NotificationId, String imagePath, String extra, String localDataId) {

    PushLocalDataModel model = null;

    JSONObject data = new JSONObject();
    try {
      data.put("LOCAL_DATA_KEY_LABEL", scheduledId);
      data.put("LOCAL_DATA_KEY_SCHEDULED_AT", UtilDataModelHelper.getFormattedDate(scheduledAt));
      data.put("LOCAL_DATA_KEY_SCHEDULED_ID", localDataId);
      data.put("LOCAL_DATA_KEY_TITLE", title);
      data.put("LOCAL_DATA_KEY_MESSAGE", message);
      data.put("LOCAL_DATA_KEY_NOTIFICATION_ID", NotificationId);
      data.put("LOCAL_DATA_KEY_IMAGE_PATH", imagePath);
      data.put("LOCAL_DATA_KEY_EXTRA", extra);
      data.put("LOCAL_DATA_KEY_PRIORITY", priority.getPriorityValue());
      data.put("LOCAL_DATA_KEY_WHEN", scheduledAt.getTimeInMillis());

      model = PushLocalDataModel.fromJson(data);
    } catch (JSONException e) {
      OmoteLog.e("in-app local notification db : Invalid Parameter");
    }

    return model;
  }

  /**
   * A missing column throws IllegalArgumentException from getColumnIndexOrThrow. It is logged and
   * turned into null, which callers treat as a broken database.
   */
  private PushLocalDataModel getPushLocalDataModelFromCursor(Cursor cursor) {
    PushLocalDataModel model = null;
    try {
      String title = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_TITLE));
      String message = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_MESSAGE));
      long whenAtUnixEpic = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_WHEN));
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(whenAtUnixEpic);
      long expireAtUnixEpic = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_EXPIRE));
      Calendar cal2 = Calendar.getInstance();
      cal2.setTimeInMillis(expireAtUnixEpic);

      String scheduledId = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_LABEL));
      int priority = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_PRIORITY));
      int notificationId = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_NOTIFICATION_ID));
      String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_IMAGE_PATH));
      String extra = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_EXTRA));
      String localDataId = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_SCHEDULED_ID));

      // The stored priority int is mapped back through PRIORITY_FROM_VALUE, and the stored label
      // is passed on as scheduledId.
      model = getPushLocalDataModelFromData(title, message, cal, scheduledId, LocalNotificationPriority.PRIORITY_FROM_VALUE(priority), notificationId, imagePath, extra, localDataId);
    } catch (IllegalArgumentException e) {
      OmoteLog.e("in-app local notification db : cursor may be broken");
      OmoteLog.printStackTrace(e);
    }

    return model;
  }

  /**
   * Produces a far-future timestamp from a lenient Calendar. Year, month, day, hour and second are
   * each pushed to the maximum that the calendar allows, while the minute and millisecond keep
   * their current values.
   */
  private long getMaxCalendarMilliseconds() {
    Calendar maxCal = Calendar.getInstance();
    // Month and day are reset first so that later changes do not overflow into a following month.
    // Year is set before month and day so that getActualMaximum evaluates them in that final year.
    maxCal.set(Calendar.MONTH, Calendar.JANUARY);
    maxCal.set(Calendar.DAY_OF_MONTH, 1);
    maxCal.set(Calendar.HOUR, 0);
    maxCal.set(Calendar.SECOND, 0);
    maxCal.set(Calendar.YEAR, maxCal.getMaximum(Calendar.YEAR));
    maxCal.set(Calendar.MONTH, maxCal.getActualMaximum(Calendar.MONTH));
    maxCal.set(Calendar.DAY_OF_MONTH, maxCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    maxCal.set(Calendar.HOUR, maxCal.getActualMaximum(Calendar.HOUR));
    maxCal.set(Calendar.SECOND, maxCal.getActualMaximum(Calendar.SECOND));

    return maxCal.getTimeInMillis();
  }

  private void addPushLocalDataModelToDB(PushLocalDataModel model) {
    ContentValues values = new ContentValues();
    values.put(NotificationPoolOpenHelper.KEY_LABEL, model.getId());
    values.put(NotificationPoolOpenHelper.KEY_SCHEDULED_AT, UtilDataModelHelper.getFormattedDate(model.getScheduledAt()));
    values.put(NotificationPoolOpenHelper.KEY_SCHEDULED_ID, model.getScheduledId());
    values.put(NotificationPoolOpenHelper.KEY_TITLE, model.getTitle());
    values.put(NotificationPoolOpenHelper.KEY_MESSAGE, model.getMessage());
    values.put(NotificationPoolOpenHelper.KEY_NOTIFICATION_ID, model.getNotificationId());
    values.put(NotificationPoolOpenHelper.KEY_IMAGE_PATH, model.getImagePath());
    values.put(NotificationPoolOpenHelper.KEY_EXTRA, model.getExtraString());
    values.put(NotificationPoolOpenHelper.KEY_PRIORITY, model.getLocalNotificationPriority().getPriorityValue());
    values.put(NotificationPoolOpenHelper.KEY_WHEN, model.getTimeInMillis());
    // Every row gets the same far-future expire value, while "when" carries the real schedule
    // time.
    values.put(NotificationPoolOpenHelper.KEY_EXPIRE, _defaultExpireDateMilliSecond);
    values.put(NotificationPoolOpenHelper.KEY_JSON, model.getJsonData().toString());

    SQLiteDatabase dbw = _helper.getWritableDatabase();
    dbw.insert(
      NotificationPoolOpenHelper.TABLE_NAME,
      null,
      values);
  }

  /**
   * The method returns true only when a row with this label exists and can be parsed. An
   * unreadable match makes it rebuild the database and return false, so add then inserts into an
   * empty table.
   */
  private boolean isExistSameScheduleIdInDB(String scheduledId) {
    try (SQLiteDatabase dbr = _helper.getReadableDatabase();
         Cursor dataCursor = dbr.query(
           NotificationPoolOpenHelper.TABLE_NAME,
           null,
           NotificationPoolOpenHelper.KEY_LABEL + " = ?",
           new String[]{scheduledId},
           null, null, null)) {
      if (dataCursor.getCount() <= 0) {
        return false;
      }

      if (!dataCursor.moveToFirst()) {
        OmoteLog.e("in-app local notification db : failed cursor.moveToFirst().");
        return false;
      }

      PushLocalDataModel localPush = getPushLocalDataModelFromCursor(dataCursor);

      if (localPush == null) {
        OmoteLog.e("in-app local notification db may be broken.");
        recreateDB();
        return false;
      }

      OmoteLog.d(localPush.getJsonData().toString());
      return true;
    }
  }

  /**
   * 【内部向け】通知生成時に同じ予定IDの通知を削除します.
   *
   * @param model 新たに作成しようとしているプッシュデータ
   */
  void removeSameNotification(PushLocalDataModel model) {
    // The delete matches on the model's id against the label column.
    removeNotificationFromDB(model.getId());
  }

  /**
   * 【内部向け】scheduledIdから対象のデータを削除します. 一つのscheduledIdに複数のデータがある場合、
   * それらをすべて削除します.
   *
   * @param scheduledId 削除対象のスケジュールID
   */
  void removeNotificationFromDB(String scheduledId) {
    try (SQLiteDatabase dbr = _helper.getReadableDatabase();
         Cursor dataCursor = dbr.query(
           NotificationPoolOpenHelper.TABLE_NAME,
           new String[]{NotificationPoolOpenHelper.KEY_DB_ID, NotificationPoolOpenHelper.KEY_LABEL},
           NotificationPoolOpenHelper.KEY_LABEL + " = ?",
           new String[]{scheduledId},
           null, null, null)) {
      // No matching rows means nothing to delete.
      if (!dataCursor.moveToFirst()) {
        return;
      }

      // Rows are deleted one at a time by their row id while the cursor walks the matches. A
      // missing column wipes the database and stops the loop.
      do {
        try {
          long id = dataCursor.getLong(dataCursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_DB_ID));
          dbr.delete(NotificationPoolOpenHelper.TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
        } catch (IllegalArgumentException e) {
          OmoteLog.e("in-app local notification db : fatal error in database");
          recreateDB();
          break;
        }
      } while (dataCursor.moveToNext());
    }
  }

  /**
   * This clears every row but keeps the table and file, unlike recreateDB.
   */
  void removeAllNotification() {
    SQLiteDatabase dbr = _helper.getWritableDatabase();
    dbr.delete(NotificationPoolOpenHelper.TABLE_NAME, null, null);
  }

  /**
   * 【内部向け】DB上の期限切れのPushLocalDataModelと、checkedPushとIDが同じものを削除します.
   * 新しくスケジュールを生成する前にcheckedPushと同じIDを持つPushの
   * スケジュールをキャンセルするための関数です.
   *
   * @param checkedPush チェック対象のPush
   */
  void removePassedAndSameNotificationFromDB(PushLocalDataModel checkedPush) {
    // The passed rows are purged first. The id-based delete is skipped for a null model, so a null
    // argument only purges.
    removePassedNotificationFromDB();
    if (checkedPush != null) {
      removeNotificationFromDB(checkedPush.getId());
    }
  }

  /**
   * Deletes each row whose "when" is earlier than the current time, and logs each deletion with
   * its formatted time and message.
   */
  private void removePassedNotificationFromDB() {
    Calendar currentDate = Calendar.getInstance();
    long currentTimeMillis = currentDate.getTimeInMillis();

    try (SQLiteDatabase dbr = _helper.getWritableDatabase();
         Cursor dataCursor = dbr.query(
           NotificationPoolOpenHelper.TABLE_NAME,
           new String[]{
             NotificationPoolOpenHelper.KEY_DB_ID,
             NotificationPoolOpenHelper.KEY_WHEN,
             NotificationPoolOpenHelper.KEY_MESSAGE
           },
           NotificationPoolOpenHelper.KEY_WHEN + " < ?",
           new String[]{Long.toString(currentTimeMillis)},
           null, null, null)) {
      if (!dataCursor.moveToFirst()) {
        return;
      }

      do {
        try {
          long id = dataCursor.getLong(dataCursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_DB_ID));
          long whenAtUnixEpic = dataCursor.getLong(dataCursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_WHEN));
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(whenAtUnixEpic);

          String message = dataCursor.getString(dataCursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_MESSAGE));
          OmoteLog.d("remove passed push data : id : " + id + " : "
            + UtilDataModelHelper.getFormattedDate(cal) + " : " + message);

          dbr.delete(NotificationPoolOpenHelper.TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
        } catch (IllegalArgumentException e) {
          OmoteLog.e("in-app local notification db : fatal error in database");
          recreateDB();
          break;
        }
      } while (dataCursor.moveToNext());
    }
  }

  /**
   * 【内部向け】NotificationObject向けのIterator.
   */
  Iterator<PushLocalDataModel> getNotificationObjectListIterator() {
    return new NotificationPoolIterator();
  }

  /**
   * 【内部向け】NotificationObject向けのIteratorを作るクラス.
   */
  private class NotificationPoolIterator implements Iterator<PushLocalDataModel> {
    /**
     * The cursor is opened in the constructor and closed only inside hasNext, once the rows are
     * used up. A caller that stops iterating early leaves it open.
     */
    private Cursor _cursor = null;

    NotificationPoolIterator() {
      SQLiteDatabase dbr = _helper.getReadableDatabase();
      _cursor = dbr.query(
          NotificationPoolOpenHelper.TABLE_NAME,
          null,
          null,
          null,
          null,
          null,
          null,
          null);

      // Positions the cursor on the first row so that the first next() reads it.
      _cursor.moveToFirst();
    }

    @Override
    public boolean hasNext() {
      // Position runs from 0 to count. With 3 rows, hasNext is true at positions 0, 1 and 2, and
      // false after the third next moves it to 3; then the cursor is closed.
      boolean hasNext = !_cursor.isClosed() && _cursor.getCount() > _cursor.getPosition();
      if (!hasNext) {
        _cursor.close();
      }
      return hasNext;
    }

    @Override
    public PushLocalDataModel next() {
      // The current row is read before the cursor advances. A row that cannot be parsed still
      // advances and returns null.
      PushLocalDataModel notificationObject = getPushLocalDataModelFromCursor(_cursor);
      _cursor.moveToNext();
      return notificationObject;
    }
  }


}
