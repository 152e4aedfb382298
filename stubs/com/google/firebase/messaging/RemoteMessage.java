// Stand-in for Firebase's received push message (Firebase's push service can't be had here): its
// data map and priorities.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
  public static final int PRIORITY_HIGH = 1;
  public static final int PRIORITY_NORMAL = 2;

  private final Map<String, String> data;
  private final int priority;
  private final int originalPriority;

  public RemoteMessage(Map<String, String> data, int priority, int originalPriority) {
    this.data = data;
    this.priority = priority;
    this.originalPriority = originalPriority;
  }

  public Map<String, String> getData() {
    return data;
  }

  public int getPriority() {
    return priority;
  }

  public int getOriginalPriority() {
    return originalPriority;
  }
}
