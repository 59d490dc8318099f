/*
 * Plain data holder with public fields and no behaviour; each field mirrors one entry of the
 * Authenticator dictionary named in the class comment.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.dorrotro.android.client.asm.api.uaf.json.Version;

import java.util.List;

/**
 * One available authenticator as the UAF client's DISCOVER reports it (FIDO UAF Authenticator
 * dictionary).
 */
public class AuthInfo {
    public String title;
    public String aaid;
    public String description;
    public List<Version> supportedUAFVersions;
    public String assertionScheme;
    public int authenticationAlgorithm;
    /**
     * Held as a list, since one authenticator may report several attestation types.
     */
    public List<Integer> attestationTypes;
    public long userVerification;
    public int keyProtection;
    public int matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public int tcDisplay;
    public String tcDisplayContentType;
    public String icon;
    public List<String> supportedExtensionIDs;
}
