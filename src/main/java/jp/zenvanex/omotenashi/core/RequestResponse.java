package jp.zenvanex.omotenashi.core;

import org.json.JSONObject;

/**
 * The result of one request to the Omotenashi server.
 */
public class RequestResponse {

    /**
     * The request kinds, each with its endpoint. Unity receives the ordinal, so the order stays.
     */
    public enum RequestType {
        SESSION("session"),
        CONVERSION("conversion"),
        UNREGISTER("unregister"),
        REGISTER_TOKEN("push/token"),
        NOTIFICATION_ENABLED("push/enabled"),
        NOTIFICATION_COUNTRY("push/country");

        private final String endpoint;

        RequestType(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    private final RequestType requestType;
    private final boolean isSuccess;
    private final JSONObject body;
    private final int responseCode;

    /**
     * @param responseCode the HTTP status, or 0 when no answer came
     */
    RequestResponse(RequestType requestType, boolean isSuccess, JSONObject body, int responseCode) {
        this.requestType = requestType;
        this.isSuccess = isSuccess;
        this.body = body;
        this.responseCode = responseCode;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public boolean getIsSuceess() {
        return isSuccess;
    }

    public JSONObject getBody() {
        return body;
    }

    public String getEndpoint() {
        return requestType.getEndpoint();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
