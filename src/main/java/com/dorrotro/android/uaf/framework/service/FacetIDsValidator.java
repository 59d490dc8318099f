/*
 * Decides whether a caller may act for the configured AppID and returns the caller's FacetID.
 * validateCaller builds the FacetID in one of two ways. For a web caller it uses the origin's
 * scheme, host and non-default port. For a native caller it uses the SHA-1 of the calling
 * package's first signing certificate. It then compares the FacetID with the AppID. A non-HTTPS
 * AppID must match exactly, and a web FacetID on the AppID's host passes. Otherwise the trusted
 * facets list fetched from the AppID URL decides, cached with its expiry in a per-AppID
 * SharedPreferences file. The public suffix list is loaded once into a static set that all
 * instances share.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Base64;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.TrustedFacets;
import com.garletra.uaf.ver0100.types.UafError;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.HttpClient;
import com.dorrotro.android.client.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

/**
 * Validates the FacetID of the caller against the AppID.
 */
public class FacetIDsValidator {
    private static final String TAG = FacetIDsValidator.class.getSimpleName();

    /**
     * A 3xx response is followed only when this header is present with the value "true" and its
     * Location is HTTPS.
     */
    private static final String FIDO_APPID_REDIRECT_AUTHORIZED = "FIDO-AppID-Redirect-Authorized";
    private static final String ACT_AS_WEB_BROWSER_PERMISSION = "org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER";
    /**
     * Sent as the Accept header, and required as a substring of the Content-Type of a 200 response
     * before the body is parsed.
     */
    private static final String MIME_Content_Type = "application/fido.trusted-apps+json";
    /**
     * Preference key holding the epoch milliseconds after which the cached list counts as stale; a
     * stored 0, or no value, forces a fetch.
     */
    private static final String EXPIRE_TIME = "expireTime";
    private static final String IDS_LIST = "ids";
    private static final String LIST_SPLITER = ",";

    /**
     * The first request uses depth 0, so calls at depths 0 to 4 follow a redirect, and a redirect
     * at depth 5 stops the update with the old cache left in place.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Filled on first use by getLeastSpecific and kept for the life of the process.
     */
    private static Set<String> mPublicSuffixes = null;

    private final Context mContext;
    private final String mAppID;
    /**
     * Assigned only in validateCaller, just before updateFacetIDsList and isFacetIdInList are
     * called; both dereference it, so they must not run before that assignment.
     */
    private SharedPreferences mPreferences;


    /**
     * values() returns these in declaration order. That makes validateCaller first try the cache,
     * refetching only if it has expired, and then force a fresh fetch if the FacetID is still
     * missing.
     */
    enum CacheUpdateStrategy {
        CheckDefaultPeriod,
        ForceUpdate
    }

    public FacetIDsValidator(String appID, Context context) {
        mContext = context;
        mAppID = appID;
    }

    /**
     * Returns the FacetID to report for the caller, or throws UafException; pid and uid are used
     * only for the embedded permission check and the nested-request test.
     */
    public String validateCaller(int pid, int uid, Activity activity, String origin, Version uafVersion) throws UafException {
        boolean nested = false;
        String facetID;
        // A non-null origin marks a web request: it must be HTTPS, and the caller must hold
        // ACT_AS_WEB_BROWSER, checked by pid and uid when embedded, or through the calling
        // activity's package otherwise.
        if (origin != null) {
            //web application request
            //origin is good
            if (!isHTTPS(origin)) {
                throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "Origin is not HTTPS.");
            }

            //check ACT_AS_WEB_BROWSER permission
            if (Mfac.Instance().isEmbedded()) {
                if (mContext.checkPermission(ACT_AS_WEB_BROWSER_PERMISSION, pid, uid) != PackageManager.PERMISSION_GRANTED) {
                    throw new UafException(UafError.Error.UNKNOWN, "ACT_AS_WEB_BROWSER permission denied");
                }
            } else {
                if (!checkCallingActivityPermission(mContext, activity, ACT_AS_WEB_BROWSER_PERMISSION)) {
                    throw new UafException(UafError.Error.UNKNOWN, "ACT_AS_WEB_BROWSER permission denied");
                }
            }

            //try to retrieve FacetID from the origin - it should start with https. It should remove default port.
            facetID = resolveFacetID(origin);
        } else {
            //native request
            if (Mfac.Instance().isEmbedded() && uid == Process.myUid()) {
                // Only this app's own requests are nested. They still need an HTTPS AppID, but
                // they skip the same-host and trusted-list checks below.
                nested = true;
                // A null activity makes the resolver look the package up by uid instead of by
                // calling package.
                facetID = resolveFacetID(uid, null);
            } else {
                //Android Native Request. Check apk signature
                facetID = resolveFacetID(uid, activity);
            }
        }

        // Null comes from an origin that fails URI parsing, a package that cannot be found, or a
        // package with no signatures.
        if (facetID == null) {
            throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "Failed to retrieve facetID");
        }

        //AppID was provided and should be valid
        if (mAppID != null && mAppID.length() != 0) {
            // corner-case check
            boolean isHttps = isHTTPS(mAppID);
            // An AppID such as "android:apk-key-hash:abc" that equals the FacetID is returned at
            // once; any other non-HTTPS AppID reaches the PROTOCOL_ERROR below.
            if (!isHttps && facetID.equals(mAppID)) {
                // matching android app key's SHA cannot be used to access https domain
                return facetID;
            }

            //AppID should be HTTPS
            if (!isHttps) {
                throw new UafException(UafError.Error.PROTOCOL_ERROR, "AppID is not HTTPS.");
            }

            if (!nested) {
                // If the app has a vendor-specified facet identifier and the AppID [FIDOAPPID] configured
                // by the RP is different, but hosted on the same web origin, then the FacetID MUST be
                // accepted and SHOULD be returned in the UAF response data.
                if (origin != null) {
                    // for WEB facetID always has 'https://' prefix
                    URL facet, app;
                    int hostNameComp;
                    try {
                        app = new URL(mAppID);
                        facet = new URL(facetID);
                        hostNameComp = app.getHost().compareToIgnoreCase(facet.getHost());
                    } catch (MalformedURLException ex) {
                        throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "AppID is not valid URL");
                    }

                    // Only web callers can pass here; native apk-key-hash FacetIDs always go on to
                    // the trusted list.
                    if (hostNameComp == 0) {
                        return facetID;
                    }
                }

                // The preference file is private and named from the AppID hash, so each AppID
                // keeps its own cached list and expiry.
                if (Mfac.Instance().getContext() != null) {
                    mPreferences = Mfac.Instance().getContext().getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                } else {
                    mPreferences = mContext.getSharedPreferences(getPreferenceFileName(),
                            Context.MODE_PRIVATE);
                }

                // If the cache has expired, the first pass already fetches, so one call can make
                // two network fetches.
                for (CacheUpdateStrategy strategy : CacheUpdateStrategy.values()) {
                    updateFacetIDsList(strategy, mAppID, uafVersion, 0);

                    if (isFacetIdInList(facetID)) {
                        Logger.i(TAG, "Accepted.");
                        return facetID;
                    }
                }

                // Reached when neither the cached nor the freshly fetched list contains the
                // FacetID.
                throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "Failed to retrieve facetID");
            }
        }
        // Reached when the AppID is null or empty, or for a nested request with an HTTPS AppID.
        return facetID;
    }

    /**
     * Tests whether the calling package declares the permission in its manifest and has been
     * granted it. A null activity or an unknown package counts as not permitted.
     */
    private static boolean checkCallingActivityPermission(Context context, Activity activity, String permission) {
        boolean accepted = false;
        PackageManager pm = context.getPackageManager();
        if (activity != null) {
            String nativeAppPackage = activity.getCallingPackage();

            try {
                PackageInfo info = pm.getPackageInfo(nativeAppPackage, PackageManager.GET_PERMISSIONS);
                String[] perms = info.requestedPermissions;

                if (perms != null) {
                    for (String perm : perms) {
                        // Both conditions must hold: the package declares the permission in its
                        // manifest, and the package manager reports it as granted.
                        if (perm.matches(permission)
                                && pm.checkPermission(permission, nativeAppPackage) == PackageManager.PERMISSION_GRANTED) {
                            accepted = true;
                            break;
                        }

                    }
                }
            } catch (PackageManager.NameNotFoundException exception) {
                Logger.e(TAG, "Failed to get requestedPermissions for " + nativeAppPackage, exception);
            }
        }

        return accepted;
    }

    /**
     * Parses an HTTP-date such as "Wed, 21 Oct ... GMT" into epoch milliseconds, using the US
     * locale so the day and month names parse on any device.
     */
    private static long getExpires(String expMess) {
        long expTime;
        try {
            Date dt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(expMess);
            expTime = dt.getTime();
        } catch (ParseException e) {
            Logger.e(TAG, "Error while getting expires", e);
            // An unparseable Expires header yields now plus 60,000 ms, so the list is refetched
            // after one minute.
            expTime = new Date().getTime() + 1000 * 60 * 1;//1 min timeout
        }
        return expTime;
    }

    /**
     * Gson target for the response body; a body without "trustedFacets" leaves the array null,
     * which the loop in updateFacetIDsList treats as empty.
     */
    static class TrustedApps
    {
        TrustedFacets[] trustedFacets;
    }

    /**
     * Finds the public suffix plus one label of the URL's host by trying suffixes from longest to
     * shortest. For "login.example.co.uk" with "co.uk" listed: start 0 misses, start 6 misses,
     * start 14 matches "co.uk", previous is 6, so it returns "example.co.uk".
     */
    private String getLeastSpecific(String stUrl) throws IOException {
        if (mPublicSuffixes == null) {
            mPublicSuffixes = loadPSL();
        }
        // A malformed URL throws MalformedURLException, an IOException, which updateFacetIDsList
        // catches.
        URL appID = new URL(stUrl);

        String host = appID.getHost();
        int start = 0;
        int previous = -1;
        while (true) {
            // Because the longest candidate is tried first, "co.uk" matches before "uk" would.
            if (mPublicSuffixes.contains(host.substring(start))) {
                // the registrable domain is the public suffix plus one more label
                return previous == -1 ? null : host.substring(previous);
            }
            int dot = host.indexOf('.', start);
            if (dot == -1) {
                return null;
            }
            previous = start;
            start = dot + 1;
        }
    }

    /**
     * Accepts an android apk key hash FacetID, or an HTTPS FacetID whose host is, or lies under,
     * the least specific registrable domain (public suffix plus one label) of the AppID.
     *
     * @param facetID the FacetID value to be validated
     * @param leastSpecific the registrable domain the FacetID host has to be within
     * @return true if the FacetID is accepted
     */
    private boolean validateFacets(String facetID, String leastSpecific) {
        //FacetID accepts android apk sha and https url
        if (facetID.startsWith("android:apk-key-hash:")) {
            // android apk sha FacetID
            return true;
        } else {
            if (!isHTTPS(facetID)) {
                return false;
            }

            if (leastSpecific == null) {
                return false;
            }

            try {
                URL facetIDURL = new URL(facetID);
                String host = facetIDURL.getHost().toLowerCase(Locale.US);
                String domain = leastSpecific.toLowerCase(Locale.US);

                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return true;
                }
            } catch (MalformedURLException e) {
                Logger.e(TAG, "Failed to parse URL", e);
            }
        }

        return false;
    }

    /**
     * Returns false for null, malformed or non-HTTPS URLs instead of throwing, so callers can use
     * it directly in conditions.
     */
    private static boolean isHTTPS(String url) {
        boolean result = false;
        try {
            URL appID = new URL(url);
            String protocol = appID.getProtocol();
            result = "https".equals(protocol);
        } catch (MalformedURLException e) {
            Logger.w(TAG, url + " Invalid URL.");
        } catch (Exception e) {
            Logger.e(TAG, "Error while checking URL protocol is https or not", e);
        }
        return result;
    }

    private String resolveFacetID(int callerUid, Activity activity) {
        PackageManager pm = mContext.getPackageManager();

        String packageName = null;
        if (activity != null) {
            packageName = activity.getCallingPackage();
        } else {
            // With a shared uid several packages may be returned; only the first is used.
            String[] packages = pm.getPackagesForUid(callerUid);
            if (packages == null) {
                return null;
            }
            try {
                // This lookup only confirms that the package exists; the signature lookup below
                // repeats it.
                PackageInfo info1 = pm.getPackageInfo(packages[0], 0);
                packageName = info1.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "Failed to get packageName", e);
                return null;
            }
        }

        try {
            // get signature
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Only the first signature is hashed. A 20-byte SHA-1 in Base64 without padding gives
            // 27 characters after the "android:apk-key-hash:" prefix. An empty array returns null.
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                // generate FacetID from the SHA-1 of the signing certificate
                return "android:apk-key-hash:"
                        + Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Logger.e(TAG, "Failed to generate FacetID", e);
        }
        return null;
    }

    /**
     * Builds the FacetID from the origin:
     * 1. The path component of the origin is cut off.
     * 2. The default https port 443 is removed.
     * 3. A trailing slash character / is appended if missing.
     */
    private static String resolveFacetID(String origin) {
        String facetID = null;
        try {
            URI originURI = new URI(origin);
            String path = originURI.getRawPath();
            if (path.length() > 0) {
                facetID = origin.substring(0, origin.indexOf(path, origin.indexOf("//") + 2));
            } else {
                facetID = origin;
            }

            int port = originURI.getPort();
            if (port != -1) {
                if (originURI.getScheme().equalsIgnoreCase("https") && port == 443) {
                    facetID = facetID.split(":443")[0];
                }
            }

            if (!facetID.endsWith("/")) {
                facetID += "/";
            }
        } catch (URISyntaxException e) {
            Logger.e(TAG, "Error while resolving FacetID", e);
        }

        return facetID;
    }

    /**
     * Skips the fetch only for CheckDefaultPeriod while the current time is at or before the
     * stored expiry. Otherwise it fetches the list from trustedFacetsURL, following authorized
     * HTTPS redirects recursively, and stores the accepted ids and expiry.
     */
    private void updateFacetIDsList(CacheUpdateStrategy strategy, String trustedFacetsURL,
                                      Version uafVersion, int redirect) {
        //if it's time to check for a new trustedFacetsList
        if (strategy != CacheUpdateStrategy.ForceUpdate &&
            (strategy != CacheUpdateStrategy.CheckDefaultPeriod || new Date().getTime() <= mPreferences.getLong(EXPIRE_TIME, 0))) {
            Logger.i(TAG, "TrustedFacets list is up to date.");
            return;
        }

        Logger.i(TAG, "Need to update TrustedFacets list");

        Logger.i(TAG, "Send request to " + trustedFacetsURL);
        StringBuilder ids = new StringBuilder("");
        String mime;
        HttpClient client = null;
        boolean areURLProcessed = false;
        //expire time stays 0 unless it is taken from the response
        long expire = 0;
        try {
            client = new HttpClient(trustedFacetsURL, HttpClient.HttpMethod.GET);
            client.setAllowedSSLProtocols(Mfac.Instance().getAllowedSSLProtocols());
            // Automatic redirects are off so that each hop can be checked for the authorization
            // header and HTTPS.
            client.setFollowRedirects(false);
            client.addHeader("Accept", MIME_Content_Type);
            client.sendRequest();
            int responseCode = client.getStatusCode();

            //increase redirection count if the url is not redirected enough and we got Redirect response code
            if ((responseCode >= 300) && (responseCode < 400)) {
                Logger.i(TAG, "Conditional: (statusCode >= 300 && statusCode < 400)");
                String  redirAuth = client.getHeader(FIDO_APPID_REDIRECT_AUTHORIZED, 0);
                if(redirAuth == null || !redirAuth.matches("true")) {
                    Logger.e(TAG, "Missing or incomplete " + FIDO_APPID_REDIRECT_AUTHORIZED + " header");
                } else {
                    String redirectURL = client.getHeader("Location", 0);
                    if(redirectURL == null || redirectURL == null || !isHTTPS(redirectURL)) {
                        Logger.e(TAG, "Missing or incomplete " + FIDO_APPID_REDIRECT_AUTHORIZED + " header");
                    } else {
                        // Marks the redirect as handled, so this level's finally block does not
                        // write; the recursive call writes instead, and at the depth limit nothing
                        // is written at all.
                        areURLProcessed = true;
                        if (redirect >= MAX_REDIRECTS) {
                            Logger.e(TAG, "Failed to get FacetIDs list - too much redirections!");
                            return;
                        } else {
                            //recursively call the method to parse the redirected location URL;
                            updateFacetIDsList(strategy, redirectURL, uafVersion, redirect + 1);
                            return;
                        }
                    }
                }
            } else if(responseCode == 200) {
                Logger.i(TAG, "Conditional: (statusCode == 200)");
                mime = client.getHeader("Content-Type", 0);
                if(mime == null) {
                    Logger.e(TAG, "Missing or incomplete content type(contentType) header");
                } else if (mime.contains(MIME_Content_Type)){
                    Logger.i(TAG, "Conditional: " + MIME_Content_Type);
                    // The \A delimiter makes the whole body a single token; an empty body gives no
                    // token and hence null.
                    Scanner s = new Scanner(client.getResponse()).useDelimiter("\\A");
                    // \A - start of input boundary
                    String jsonText = s.hasNext() ? s.next() : null;
                    s.close();

                    if (jsonText != null && jsonText.length() > 0) {
                        Logger.i(TAG, "Conditional: jsonResponse != null && jsonResponse.length() > 0");
                        Gson gson = new Gson();
                        // Malformed JSON throws JsonParseException before any id is appended, so
                        // an empty list is stored.
                        TrustedApps trustedFacetsList = gson.fromJson(jsonText, TrustedApps.class);

                        // Always taken from the AppID, not the redirected URL, so list entries are
                        // checked against the AppID's registrable domain after redirects too.
                        String leastSpecific = getLeastSpecific(mAppID);

                        for (TrustedFacets tf : trustedFacetsList.trustedFacets != null
                                ? trustedFacetsList.trustedFacets : new TrustedFacets[0]) {
                            // Entries whose version does not match the requested UAF version, or
                            // which have no ids, add nothing.
                            if (tf.ids != null && tf.version.checkVersion(uafVersion)) {
                                for (String facetID : tf.ids) {
                                    //append correct version facetIDs to facetIDs list
                                    if (validateFacets(facetID, leastSpecific)) {
                                        ids.append(facetID).append(",");
                                    }
                                }
                            }
                        }

                        mime = client.getHeader("Expires", 0);
                        if (mime != null) {
                            expire = getExpires(mime);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "Failed to retrieve TrustedFacets list", e);
        } catch (JsonParseException e) {
            Logger.e(TAG, "Failed at parsing TrustedFacets JSON", e);
        } finally {
            // Every unredirected outcome, including non-200 status, wrong MIME type, refused
            // redirect or exceptions, overwrites the cache with whatever ids were collected
            // (possibly none) and the computed expiry.
            if (!areURLProcessed) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(IDS_LIST, ids.toString());
                editor.putLong(EXPIRE_TIME, expire);
                editor.apply();
            }
        }
    }

    /**
     * Each line of the raw "psl" resource is stored verbatim, so getLeastSpecific matches suffixes
     * as exact strings.
     */
    private Set<String> loadPSL() throws IOException {
        Set<String> suffixes = new HashSet<String>();
        BufferedReader pslFile = null;
        try {
            int publicSuffixListId = mContext.getResources().getIdentifier("psl", "raw", mContext.getPackageName());
            InputStream inputStream = mContext.getResources().openRawResource(publicSuffixListId);
            pslFile = new BufferedReader(new InputStreamReader(inputStream, Charsets.utf8Charset));
            String line;
            while ((line = pslFile.readLine()) != null) {
                suffixes.add(line);
            }
        } finally {
            if (pslFile != null) {
                pslFile.close();
            }
        }
        return suffixes;
    }

    /**
     * Returns the SHA-1 of the UTF-8 AppID as 40 lowercase hex characters, or null if SHA-1 is
     * unavailable.
     */
    private String getPreferenceFileName() {
        String prefFileName = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(mAppID.getBytes(Charsets.utf8Charset));
            byte[] sha1hash = md.digest();
            StringBuilder result = new StringBuilder();
            for (byte b : sha1hash) {
                // The byte is sign-extended to an int, but the mask keeps only the high nibble:
                // (byte)0xA3 becomes 0x0FFFFFFA after the shift, then 0xA, giving 'a', and the
                // second pass gives '3'.
                int halfbyte = (b >>> 4) & 0x0F;
                for (int i = 0; i < 2; i++) {
                    int ch;
                    if (0 <= halfbyte && halfbyte <= 9) {
                        ch = (halfbyte + '0');
                    } else {
                        ch = (halfbyte - 10 + 'a');
                    }
                    result.append((char) ch);
                    halfbyte = b & 0x0F;
                }
            }
            prefFileName = result.toString();
            Logger.i(TAG, "Preferences file name for " + mAppID + " is :" + prefFileName);
        } catch (NoSuchAlgorithmException e) {
            Logger.w(TAG, "Failed to generate preference file name", e);
        }

        return prefFileName;
    }

    /**
     * Matches ignoring case. The trailing comma yields no empty entry because String.split drops
     * trailing empty strings, and a null or empty stored list returns false.
     */
    private boolean isFacetIdInList(String facetID) {
        boolean result = false;
        String ids = mPreferences.getString(IDS_LIST, null);
        if (ids != null && ids.length() != 0) {
            for (String entry : ids.split(LIST_SPLITER)) {
                if (facetID.equalsIgnoreCase(entry)) {
                    result = true;
                    break;
                }
            }
        } else {
            Logger.i(TAG, "IDS list is empty");
        }

        return result;
    }
}
