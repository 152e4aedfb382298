/*
 * Callback through which the activity reports whether a permission request succeeded.
 */
package jp.co.zenvanex.shadowversewb_activity;

public interface RequestPermissionListener {
  void OnComplete(boolean isSucceeded);
}
