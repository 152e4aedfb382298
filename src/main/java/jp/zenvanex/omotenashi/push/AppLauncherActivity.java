/*
 * Forwards a tapped push notification to the app's launch activity. onCreate stores the incoming
 * Intent in IntentHolder. onResume then builds a fresh MAIN intent aimed at the activity that
 * ConfigModel resolves from the manifest, and copies one payload extra across, chosen by the
 * notification type. It then starts that intent and closes itself, so this activity never stays on
 * screen.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * ユーザーがプッシュ通知を開いたときに経由する Activity です.
 * <p>あなたが意識する必要はありません.</p>
 */
public class AppLauncherActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IntentHolder.getInstance().holdIntent(getIntent());
    OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", IntentHolder.getInstance().getIntent().toString());
  }

  @Override
  protected void onResume() {
    super.onResume();
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_MAIN);
    intent.setClassName(getApplicationContext().getPackageName(), new ConfigModel(getApplicationContext()).getLaunchActivityName());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    Intent savedIntent = IntentHolder.getInstance().getIntent();
    if (savedIntent != null) {
      NotificationType.Type pushType =
          NotificationType.getNotificationTypeFromAction(
              savedIntent.getStringExtra("action")
              );

      // A remote push carries its payload under "extra" and a local one under "envelop". Any other
      // type, or a null saved intent, starts the launch activity with no payload.
      if (pushType == NotificationType.Type.Remote) {
        if (savedIntent.hasExtra("extra")) {
          intent.putExtra("extra", savedIntent.getStringExtra("extra"));
        }
      } else if (pushType == NotificationType.Type.Local) {
        if (savedIntent.hasExtra("envelop")) {
          intent.putExtra("envelop", savedIntent.getStringExtra("envelop"));
        }
      }
    }
    startActivity(intent);
    finish();
  }
}
