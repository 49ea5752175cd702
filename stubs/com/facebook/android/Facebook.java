// Stand-in for the Facebook SDK's old Facebook class (a sign-in service, not rebuilt): holds the
// app id only.
package com.facebook.android;

public class Facebook {

	protected final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}
}
