/*
 * Runs an authenticated JSON POST off the main thread and hands the outcome to a RequestCallback.
 * doInBackground takes the URL as params[0] and an optional body as params[1]. sendPost first
 * makes sure the access token is valid, refreshing it under a shared lock, then reads the whole
 * response as UTF-8. A token failure leaves errorMessage set, and deliverResult on the main thread
 * turns errorMessage, a null response or the text into one of the three callback calls.
 */
package jp.norvemex.mb.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.dtm.DataUsageBaseActivity;

/**
 * Request HTTP POST
 *
 */
public class HttpPostTask extends AsyncTask<String, Void, String> {
    private Context context;
    private RequestCallback callback;
    private String errorMessage;
    /**
     * Set inside sendPost and read in deliverResult; true means a refresh was attempted, even when
     * that refresh then failed.
     */
    private boolean tokenRefreshed = false;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public HttpPostTask(Context context, RequestCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        return sendPost(params);
    }

    protected String sendPost(String... params) {
        AppLogger.debug("post url: " + params[0]);
        InputStream in = null;
        HttpURLConnection con = null;
        AccessToken aToken = null;
        String responseText = null;

        try {
            aToken = AppUtils.initAuthManager(context);
            // Holding the lock from DataUsageBaseActivity means code holding the same lock checks
            // and refreshes the token one at a time.
            synchronized (DataUsageBaseActivity.refreshLock) {
            	if (!aToken.isValid()) {
                    try {
                        AppLogger.debug("[712]refreshToken");
                        tokenRefreshed = true;
                        aToken.refreshToken();
                    } catch (SsoException e) {
                        AppLogger.warn("My SoftBank SSO error: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
                        errorMessage = e.getMessage();
                        // Returns null with errorMessage holding the SSO error code; the finally
                        // block still runs but has nothing to close yet.
                        return responseText;
                    }
                }
                else {
                	tokenRefreshed = false;
                }
            }
            String requestBody = null;
            if (params.length > 1) {
                requestBody = params[1];
            } else {
                // With no body argument, a fixed request naming version 1.0.0 is sent.
                requestBody = String.format("{\"useDataInfoRequest\":[{\"version\":\"%s\"}]}", "1.0.0");
            }
            AppLogger.debug(this.getClass().getSimpleName(), "[request] body: " + requestBody);
            con = AppUtils.openBearerPostConnection(context, params[0], aToken.getToken(), requestBody);
            con.connect();
            // Check HTTP response code
            int resCode = con.getResponseCode();
            // Any 4xx or 5xx status yields null, which deliverResult reports through onError.
            if (resCode >= 400) { 
                return responseText;
            }
            in = con.getInputStream();
            BufferedInputStream bufInStream = new BufferedInputStream(in, 1024); 
        
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read = 0;
            byte[] data = new byte[1024];
            // Copies 1024-byte chunks until end of stream so the full body is decoded at once,
            // keeping multi-byte UTF-8 characters whole.
            while((read = bufInStream.read(data)) != -1) {
                buffer.write(data, 0, read);
            }
            responseText = buffer.toString("UTF-8");
            AppLogger.debug(this.getClass().getSimpleName(), "[response] " + responseText);
        
        } catch (IOException e) {
            // the response stays null and is reported as an error
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return responseText;
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    /**
     * errorMessage takes precedence over the result: a refresh failure goes to the two-argument
     * onResult, a null result from an HTTP or IO failure goes to onError, and any other text goes
     * to onResult.
     */
    protected void deliverResult(String result) {
        if (errorMessage != null) {
            AppLogger.flush();
            AppLogger.debug("mCallback:" + callback.toString());
            callback.onResult(errorMessage, tokenRefreshed);
        } else if (result == null) {
            callback.onError("エラーが発生しました");
        } else {
            callback.onResult(result);
        }
    }
}
