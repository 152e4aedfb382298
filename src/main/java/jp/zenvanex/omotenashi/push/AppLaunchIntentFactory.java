package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

/**
 * 通知タップで起動する Intent の extras を作ります.
 */
class AppLaunchIntentFactory {

    /**
     * "action" marks a remote push and "extra" holds the whole push JSON.
     */
    static Bundle createBundleExtra(PushRemoteDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString("action", NotificationType.Type.Remote.getAction());
        bundle.putString("extra", model.getJsonData().toString());
        return bundle;
    }
}
