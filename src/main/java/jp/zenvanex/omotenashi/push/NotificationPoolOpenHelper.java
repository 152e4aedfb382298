/*
 * Creates and upgrades the SQLite database that holds the local notification pool, and names the
 * table and its columns for the code that reads and writes them. onCreate builds the single table
 * with an auto-incremented id and one column for each stored notification field. onUpgrade runs
 * when DATABASE_VERSION is raised above the version stored on the device.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 【内部向け】NotificationPool のデータベースです. The time columns are integers (milliseconds).
 */
class NotificationPoolOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "omotenashi_notification_pool.db";
    /**
     * Raising this makes onUpgrade run on devices that already have the database.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_NAME = "notification_pool";
    static final String KEY_DB_ID = "id";
    static final String KEY_LABEL = "label";
    static final String KEY_SCHEDULED_AT = "scheduled_at";
    static final String KEY_SCHEDULED_ID = "scheduled_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_IMAGE_PATH = "image_path";
    static final String KEY_EXTRA = "extra";
    static final String KEY_PRIORITY = "priority";
    static final String KEY_WHEN = "when_millis";
    static final String KEY_EXPIRE = "expire_millis";
    static final String KEY_JSON = "json";

    NotificationPoolOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id never reuses the id of a deleted row, so each pooled row keeps a
        // distinct id.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + KEY_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_LABEL + " TEXT, "
                + KEY_SCHEDULED_AT + " TEXT, "
                + KEY_SCHEDULED_ID + " TEXT, "
                + KEY_TITLE + " TEXT, "
                + KEY_MESSAGE + " TEXT, "
                + KEY_NOTIFICATION_ID + " INTEGER, "
                + KEY_IMAGE_PATH + " TEXT, "
                + KEY_EXTRA + " TEXT, "
                + KEY_PRIORITY + " INTEGER, "
                + KEY_WHEN + " INTEGER, "
                + KEY_EXPIRE + " INTEGER, "
                + KEY_JSON + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table loses every pooled notification, so alarms already set stay without
        // rows until they are scheduled again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
