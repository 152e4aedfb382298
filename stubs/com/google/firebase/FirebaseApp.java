// Stand-in for Firebase's app (Firebase's AARs can't be merged by a Maven build, and its push
// service can't be had here): initialization keeps the options, or the app's default configuration
// from its google_app_id, google_api_key, project_id and gcm_defaultSenderId string resources.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {
  private static FirebaseApp instance;
  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) {
    this.options = options;
  }

  /** Returns null when the app has no default configuration. */
  public static FirebaseApp initializeApp(Context context) {
    String applicationId = string(context, "google_app_id");
    if (applicationId == null) {
      Log.w("FirebaseApp", "Default FirebaseApp failed to initialize: no google_app_id resource.");
      return null;
    }
    return initializeApp(context, new FirebaseOptions.Builder()
        .setApplicationId(applicationId)
        .setApiKey(string(context, "google_api_key"))
        .setProjectId(string(context, "project_id"))
        .setGcmSenderId(string(context, "gcm_defaultSenderId"))
        .build());
  }

  public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    Log.i("FirebaseApp", "initialized for application " + options.applicationId);
    instance = new FirebaseApp(options);
    return instance;
  }

  private static String string(Context context, String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    return id == 0 ? null : context.getString(id);
  }
}
