// Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt).
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getUsername();

	String getName();

	Object getProperty(String propertyName);
}
