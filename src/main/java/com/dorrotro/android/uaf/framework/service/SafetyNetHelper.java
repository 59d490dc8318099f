package com.dorrotro.android.uaf.framework.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Contains logic for retrieving SafetyNet attestation information.
 */

public class SafetyNetHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<SafetyNetApi.AttestationResult>{
    private static final String TAG = SafetyNetHelper.class.getSimpleName();
    // Maximum time to wait to acquire connection from Google Play Services
    private static final long MAX_REQUEST_DURATION_MS = 5000;
    // Platform issue - Google Play Services is not available
    private static final String PLATFORM_ISSUE = "p";
    // Availability issue - the attestation could not be performed
    private static final String AVAILABILITY_ISSUE = "a";
    
    private GoogleApiClient mGoogleApiClient;
    private String mJwsResult;
    private boolean mApiAvailable = false;
    /**
     * Starts with no permits. Each callback releases one, and the requesting thread takes one for
     * the connection and then one for the attestation result.
     */
    private final Semaphore mSemaphore = new Semaphore(0, true);
    
    /**
     * NoClassDefFoundError is caught because the Play Services classes may be absent at run time.
     * The helper then only reports PLATFORM_ISSUE.
     */
    SafetyNetHelper(Context context)
    {
        mJwsResult = null;

        try {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(SafetyNet.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        catch (NoClassDefFoundError exception) {
            //if google play services unavailable, return p for platform issue, and stop process
            Logger.e(TAG, "Google play services is not available", exception);
            mApiAvailable = false;
            mJwsResult = PLATFORM_ISSUE;
            mGoogleApiClient = null;
        }
    }
    
    /**
     * Holds the JWS on success and PLATFORM_ISSUE or AVAILABILITY_ISSUE on a known failure. It is
     * null when attestation failed or no result arrived in time.
     */
    public String getJwsResult() {
        return mJwsResult;
    }

    //GoogleApiClient.ConnectionCallbacks implementation
    @Override
    public void onConnected(Bundle connectionHint) {
        mApiAvailable = true;
        mSemaphore.release();
    }
    @Override
    public void onConnectionSuspended(int cause) {
        // No permit is released here, so a waiting thread ends only through its timeout or a later
        // callback.
        Logger.w(TAG,"Connection to Google Play Serviced was suspended. Waiting for service to reconnect.");
    }

    //GoogleApiClient.OnConnectionFailedListener implementation
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.e(TAG, "Connection to Google Play Serviced has failed. " + result);
        int errorCode = result.getErrorCode();

        if (errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID
                || errorCode == ConnectionResult.API_UNAVAILABLE) {
            // Google Play Services itself is missing, outdated, disabled or unusable
            mJwsResult = PLATFORM_ISSUE;
        } else {
            mJwsResult = AVAILABILITY_ISSUE;
        }

        mSemaphore.release();
    }

    //ResultCallback<AttestationResult> implementation
    @Override
    public void onResult(SafetyNetApi.AttestationResult attestationResult) {
        if (attestationResult.getStatus().isSuccess()) {
            mJwsResult = attestationResult.getJwsResult();
        } else {
            // mJwsResult keeps its earlier value, normally null.
            Logger.e(TAG, "Failed to get attestation result. " + attestationResult.getStatus());
        }

        mSemaphore.release();
    }
    
    /**
     * Connects, waits up to MAX_REQUEST_DURATION_MS for a connection callback, then starts
     * attestation over actenc. On timeout it returns with mApiAvailable false, so
     * waitForAttestationResult then returns at once.
     */
    public void startAttestationAsync(byte[] actenc) {
        if (mGoogleApiClient != null) {
            //connect returns immediately;
            //the callback will be called on a different thread
            mGoogleApiClient.connect();

            try {
                //this call is called on the request processing thread
                //so we block it since we are waiting for the 
                //connection callback which will be called on a different thread
                if (!mSemaphore.tryAcquire(MAX_REQUEST_DURATION_MS, TimeUnit.MILLISECONDS)) {
                    Logger.e(TAG, "Failed to acquire semaphore");
                    return;
                }
            } catch (InterruptedException e) {
                //restoring interrupt status
                Logger.e(TAG, "Connection to Google Play Serviced was interrupted.", e);
                // Execution continues after an interrupt; attestation starts only if onConnected
                // has already run.
                Thread.currentThread().interrupt();
            }

            byte[] nonce = null;

            try {
                // The nonce is {"hashAlg":"S256","fcHash":...}, where fcHash is the 32-byte
                // SHA-256 of actenc as 43 URL-safe Base64 characters without padding.
                byte[] b64embedded = MessageDigest.getInstance("SHA256").digest(actenc);
                b64embedded = Base64.encode(b64embedded, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                JsonObject jo = new JsonObject();
                jo.addProperty("hashAlg", "S256");
                jo.addProperty("fcHash", new String(b64embedded, Charsets.utf8Charset));
                nonce = jo.toString().getBytes(Charsets.utf8Charset);
            } catch (NoSuchAlgorithmException e) {
                Logger.e(TAG, "Failed to calculate nonce", e);
                mApiAvailable = false;
                mJwsResult = AVAILABILITY_ISSUE;
            }
    
            // False after onConnectionFailed or a nonce error, so no attest call is made.
            if (mApiAvailable) {
                SafetyNet.SafetyNetApi.attest(mGoogleApiClient, nonce)
                        .setResultCallback(this);
            }
        }
    }
    
    /**
     * Call after startAttestationAsync. It blocks up to MAX_REQUEST_DURATION_MS for onResult and
     * returns at once when no attestation was started; read the outcome with getJwsResult.
     */
    public void waitForAttestationResult() {
        if (mApiAvailable) {
            try {
                //block on this thread waiting for attest callback thread to release the semaphore
                //can timeout here if the connect timed out
                if (!mSemaphore.tryAcquire(MAX_REQUEST_DURATION_MS, TimeUnit.MILLISECONDS)) {
                    Logger.e(TAG, "Failed to acquire semaphore");
                }
            } catch (InterruptedException e) {
                //restoring interrupt status
                Logger.e(TAG, "SafetyNet attestation process was interrupted.", e);
                Thread.currentThread().interrupt();
            }
        }
    }

}
