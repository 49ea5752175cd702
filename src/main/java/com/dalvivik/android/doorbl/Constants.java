/*
 * Holds the app-wide constants: the logging level, intent extra keys, the username pattern, URL
 * prefixes, the doorbell code length, the auth cookie name and the error codes. All members are
 * static, and the private constructor stops instances from being made.
 */
package com.dalvivik.android.doorbl;

public final class Constants {
	protected static final String BUNDLE_PREFIX = "com.dalvivik.android.doorbl.";
	public static final boolean DEVEL_MODE = false;
	protected static final int LOG_LEVEL_DEVEL = 3;
	protected static final int LOG_LEVEL_PROD = 4;
	/**
	 * DEVEL_MODE is false, so this resolves to LOG_LEVEL_PROD and LOG_LEVEL is 4. Setting
	 * DEVEL_MODE to true would make it 3.
	 */
	public static final int LOG_LEVEL = (DEVEL_MODE) ? LOG_LEVEL_DEVEL : LOG_LEVEL_PROD;
	
	private Constants() { }
	
	public static final String[] URL_USER_STARTS = {"http://ringer.example/", "http://www.ringer.example/", "ringer.example/", "www.ringer.example/"};
	/**
	 * The {0,} quantifier also matches an empty string, so a blank username passes this pattern.
	 * Only ASCII letters, digits and underscore are accepted.
	 */
	public static final String PATTERN_USERNAME = "^[a-zA-Z0-9_]{0,}$";
	/**
	 * Extra keys carry the package prefix. For example, BUNDLE_USERNAME is
	 * "com.dalvivik.android.doorbl.username".
	 */
	public static final String BUNDLE_MESSAGE_INDEX = BUNDLE_PREFIX + "message_index";
	public static final String BUNDLE_USERNAME = BUNDLE_PREFIX + "username";
	
	public static final int LENGTH_DOORBELL_CODE = 8;
	
	public static final String AUTH_COOKIE_NAME = "token";
	
	/* Error codes */
	public static final String ERROR_NETWORK_IO = "3";
	public static final String ERROR_NO_NETWORK = "1";
	public static final String ERROR_PARSING_RESPONSE = "2";
	public static final String ERROR_NOT_AUTHORIZED = "4";
	public static final String ERROR_USERNAME_ALREADY_EXISTS = "200";
	public static final String ERROR_DID_NOT_FIND_USER = "201";
	public static final String ERROR_USERNAME_NOT_ALLOWED = "202";
	public static final String ERROR_EMAIL_ALREADY_EXISTS = "203";
	public static final String ERROR_MESSAGE_MUST_BE_ENTERED_IF_PHONE_NUMBER_IS_BLANK = "204";
	public static final String ERROR_USER_DOES_NOT_EXIST = "205";
	public static final String ERROR_FORM_VALIDATION_FAILED = "106";
	public static final String ERROR_PHONE_NUMBER_VALIDATION_FAILED = "107";
	
	public static final String ERROR_FACEBOOK_TOKEN_VALIDATION_FAILED = "300";
	public static final String ERROR_FACEBOOK_USER_ALREADY_EXISTS = "301";
	public static final String ERROR_LOGIN_INCORRECT_USERNAME_AND_OR_PASSWORD = "302";
}
