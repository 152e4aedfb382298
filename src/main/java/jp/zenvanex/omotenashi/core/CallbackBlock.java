package jp.zenvanex.omotenashi.core;

/**
 * Told the result of a request, on the main thread.
 */
public interface CallbackBlock {
    void onRequestResult(RequestResponse result);
}
