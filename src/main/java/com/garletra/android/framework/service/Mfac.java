package com.garletra.android.framework.service;

import android.content.Context;

/**
 * The host configuration of the FIDO framework. In this app the framework (UAF client, ASM and
 * authenticator) is embedded in the application itself.
 */
public class Mfac implements IMfac {
    private static final Mfac sInstance = new Mfac();

    public static IMfac Instance() {
        return sInstance;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * No separate Mfac application: callers use their own context.
     */
    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void showEulaDialog() {
    }

    @Override
    public boolean useSafetyNet() {
        return false;
    }

    @Override
    public boolean isASMSelectionEnabled() {
        return false;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public boolean useAIDLService() {
        return false;
    }

    @Override
    public boolean usePreloadedOnly() {
        return true;
    }

    @Override
    public String[] getAllowedSSLProtocols() {
        return new String[] {"TLSv1.2"};
    }
}
