// Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): opening a session
// succeeds at once with a token of the stand-in's own account.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	protected static Session activeSession;

	protected final String accessToken = "fb-" + UUID.randomUUID();

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		callback.call(activeSession, SessionState.OPENED, null);
		return activeSession;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * True in every state, unlike the SDK, where it follows the session's state.
	 */
	public boolean isOpened() {
		return true;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
