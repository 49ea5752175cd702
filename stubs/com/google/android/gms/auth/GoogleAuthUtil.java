// Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not rebuilt): gives out a
// token that names the account, in the form the REST replacement's userinfo endpoint
// (stubs/restservice) accepts.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static final String TOKEN_PREFIX = "gst.";

	/**
	 * Ignores scope and contacts no server, unlike Play services' OAuth token fetch.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException,
			UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("No account.");
		}
		StringBuilder token = new StringBuilder(TOKEN_PREFIX);
		for (byte b : accountName.getBytes("UTF-8")) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}
}
