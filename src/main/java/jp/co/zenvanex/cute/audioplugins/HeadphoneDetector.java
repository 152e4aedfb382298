/*
 * Reports to a Unity object whether audio output currently goes to wired headphones, wireless
 * headphones or neither. After enableDetect registers the inner callback with AudioManager, each
 * addition or removal of an output device rescans every output device. The result goes by
 * UnitySendMessage to the stored GameObject name as the enum ordinal in text. getHeadphoneType and
 * isHeadphoneOn run the same scan on demand, and they work whether or not detection is registered.
 */
package jp.co.zenvanex.cute.audioplugins;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class HeadphoneDetector {
    private AudioManager audioManager;
    private Context context;
    private AudioDeviceMonitor monitor;

    private boolean isRegistered;
    public final String METHOD_NAME = "ReceiveOnHeadphoneStateChanged";
    private String gameObjectName;

    /**
     * UnityPlayer.currentActivity must already be set when this runs. Only its application context
     * is kept.
     */
    public HeadphoneDetector(){
        this.context = UnityPlayer.currentActivity.getApplicationContext();
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        monitor = new AudioDeviceMonitor();
    }

    /**
     * Both callbacks ignore the device array they are given and rescan the full output list, so
     * Unity always receives the overall current state.
     */
    private class AudioDeviceMonitor extends AudioDeviceCallback {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        noticeHeadphoneType();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            noticeHeadphoneType();
        }

        private void noticeHeadphoneType() {
            HeadphoneType type = getHeadphoneTypeInternal();
            sendMessageToUnity(type);
        }
    }

    /**
     * A second call while registered returns at once, so the first object name stays in use until
     * disableDetect runs. A null handler makes the callbacks run on the main looper.
     */
    public void enableDetect(String objectName) {
        if (isRegistered) return;
        this.gameObjectName = objectName;
        audioManager.registerAudioDeviceCallback(monitor, null);
        isRegistered = true;
    }

    public void disableDetect() {
        // 登録されていなければ何もしない
        if (!isRegistered) return;

        audioManager.unregisterAudioDeviceCallback(monitor);
        isRegistered = false;
    }

    private void sendMessageToUnity(HeadphoneType type) {
        // The payload is the ordinal text from HeadphoneType.toString, e.g. "2" when a Bluetooth
        // output is found.
        UnityPlayer.UnitySendMessage(this.gameObjectName, METHOD_NAME, type.toString());
    }

    /**
     * なし:0、有線:1、ワイヤレス:2
     */
    private enum HeadphoneType {
        /**
         * The declaration order is the value Unity receives, so reordering these changes the
         * protocol.
         */
        NONE, WIRED_HEADPHONE, WIRELESS_HEADPHONE;

        @Override
        public String toString() {
            return String.valueOf(this.ordinal());
        }
    }
    // 外部から使う場合に利用（internalメソッド経由でordinalに変換）
    public int getHeadphoneType() {
        HeadphoneType type = getHeadphoneTypeInternal();
        return type.ordinal();
    }

    /**
     * Each matching device overwrites result, so if a wired and a Bluetooth output are both
     * listed, the one later in the array decides. An empty array gives NONE.
     */
    private HeadphoneType getHeadphoneTypeInternal() {
         AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
         HeadphoneType result = HeadphoneType.NONE;
         for (AudioDeviceInfo device : devices) {
             int type = device.getType();
             if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES||
                 type == AudioDeviceInfo.TYPE_WIRED_HEADSET||
                 type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                 result = HeadphoneType.WIRED_HEADPHONE;
                 continue;
             }
             if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP||
                 type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                 result = HeadphoneType.WIRELESS_HEADPHONE;
                 continue;
             }
        }
        return result;
    }

    public boolean isHeadphoneOn() {
        // True for WIRED_HEADPHONE (1) and WIRELESS_HEADPHONE (2), because NONE is ordinal 0.
        return  (getHeadphoneType() > 0);
    }
}
