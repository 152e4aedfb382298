// Stand-in for Firebase's messaging service (Firebase's push service can't be had here): a plain
// Service whose callbacks do nothing; FCM's part, calling them, is played by the start example.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
