/*
 * Holds a web request's origin, TLS data and check-policy flag, and loads the FIDO JavaScript from
 * raw resources. setOrigin stores a truncated origin. getFidoJS joins the "mfacsdk" and
 * "injectedfido" raw files through readRawFile, which returns null on any read failure.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;

import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class WebRequestParams {

	private String mOrigin = null;
	private String mTlsData = null;
	private boolean mCheckPolicyOnly = false;

	private static final String TAG = WebRequestParams.class.getSimpleName();

	public String getOrigin() {
		return mOrigin;
	}

	public String getTlsData() {
		return mTlsData;
	}

	public boolean getCheckPolicyOnly() {
		return mCheckPolicyOnly;
	}

	/**
	 * origin must be non-null, since truncateURL calls indexOf on it.
	 */
	public void setOrigin(String origin) {
		// The origin is stored without its query and without anything after the last slash of its path; for
		// example, "/app/page.html?x=1" becomes "/app/".
		mOrigin = truncateURL(origin);
	}

	public void setTlsData(String tlsData) {
		mTlsData = tlsData;
	}

	public void setCheckPolicyOnly(boolean checkPolicyOnly) {
		mCheckPolicyOnly = checkPolicyOnly;
	}

	public static String getFidoJS(Context aContext) {
		// If both files load, the result is first + "\n" + second; with only the first it is first
		// + "\n"; with only the second it is that text alone; with neither it is null.
		String fidojs = null;
		String mfac = "mfacsdk";
		String result = readRawFile(aContext, mfac);
		if (result != null)
			fidojs = result + "\n";
		String injected = "injectedfido";
		result = readRawFile(aContext, injected);
		if (result != null)
			fidojs = (fidojs != null ? fidojs : "") + result;
		return fidojs;
	}

	public static String readRawFile(Context context, String resFileName) {
		String res = null;
		InputStream in = null;
		try {
			// getIdentifier returns 0 for an unknown name, and openRawResource then throws, which
			// the catch turns into a null result.
			int resID = context.getResources().getIdentifier(resFileName, "raw",
					context.getPackageName());

			in = context.getResources().openRawResource(resID);

			// The buffer is sized by available() and filled by a single read call, then decoded as
			// UTF-8.
			int len = in.available();
			byte[] buffer = new byte[len];
			in.read(buffer);
			res = new String(buffer, Charsets.utf8Charset);

		} catch (Exception e) {
			Logger.e(TAG, "Error reading " + resFileName + " file", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.e(TAG, "Error reading " + resFileName + " file", e);
					// A failure while closing discards content that was already read.
					res = null;
				}
			}
		}

		return res;
	}

	private String removeLastSlash(String url) {
		int index = url.lastIndexOf('/');
		int schemeEnd = url.indexOf("://");

		if (index != -1 && (schemeEnd == -1 || index > schemeEnd + 2)) {
			url = url.substring(0, index + 1);
		}
		return url;
	}

	private String truncateURL(String url) {
		String truncUrl = url;
		int index = url.indexOf('?');
		if (index != -1) {
			truncUrl = url.substring(0, index);
		}
		truncUrl = removeLastSlash(truncUrl);

		return truncUrl;
	}

}
