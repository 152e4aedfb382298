/*
 * Turns each request result from the Omotenashi core into a flat JSON object of string values and
 * sends it to Unity's CallbackOnRequestResult method on the GameObject named in OmotenashiBase.
 */
package jp.zenvanex.omotenashi.unity;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OmotenashiCore からのコールバックを Unity に戻す。
 */

@SuppressWarnings("unused")
class OmotenashiCallback implements CallbackBlock {

    private static final String CALLBACK_METHOD_REQUEST_RESULT = "CallbackOnRequestResult";

    /**
     * コンストラクタ
     */
    public OmotenashiCallback() {
    }

    /**
     * A key whose put fails is logged and left out, while the other keys are still sent.
     */
    private String createJson(Map<String, String> data) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s",
                        entry.getKey(), entry.getValue());
            }
        }
        return object.toString();
    }

    /**
     * CallbackBlock 実装部分
     */
    @Override
    public void onRequestResult(RequestResponse result) {
        Map<String, String> data = new HashMap<>();

        // The request type goes out as its enum ordinal, so reordering that enum changes the
        // numbers Unity receives.
        data.put("type", String.valueOf(result.getRequestType().ordinal()));
        // Success is sent as "1" and failure as "0".
        data.put("result", result.getIsSuceess() ? "1" : "0");
        data.put("body", result.getBody().toString());
        data.put("endpoint", result.getEndpoint());
        data.put("statusCode", String.valueOf(result.getResponseCode()));
        data.put("reason", "");

        String dataJson = createJson(data);

        UnityPlayer.UnitySendMessage(
                OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_REQUEST_RESULT, dataJson);
    }
}
