/*
 * Unchecked exception whose message is the manifest key, a space and the text, e.g.
 * "OMOTENASHI_SERVER_URL is not properly defined in AndroidManifest.xml".
 */
package jp.zenvanex.omotenashi.core;

/**
 * AndroidManifest.xml の設定が不正な場合に投げられます.
 */
public class InvalidSettingException extends RuntimeException {
    public InvalidSettingException(String key, String message) {
        super(key + " " + message);
    }
}
