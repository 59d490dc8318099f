/*
 * Receives a request's response text, an error code with a token-refresh flag, or a failure
 * message.
 */
package jp.norvemex.mb.util;

/**
 * Interface for "request succeeded" callback.
 *
 */
public interface RequestCallback{
    public void onResult(String resultCode);
    public void onResult(String resultCode, boolean tokenRefreshed);
    public void onError(String errorMessage);
}
