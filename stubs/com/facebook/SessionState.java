// Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt).
package com.facebook;

/**
 * Only OPENED, unlike the SDK's several states.
 */
public enum SessionState {
	OPENED
}
