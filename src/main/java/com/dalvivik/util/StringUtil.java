/*
 * Static string helpers that take null as valid input and answer null or false for it instead of
 * throwing. The private constructor keeps the class from being instantiated.
 */
package com.dalvivik.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

	protected static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

	private StringUtil() { }

	/**
	 * True for null, and for a string that is empty or only whitespace.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Decodes a UTF-8 URL-encoded string. Null stays null.
	 */
	public static String urlDecode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected; if reached, it returns
			// the input undecoded.
			return s;
		}
	}

	/**
	 * Like String.substring, but the end is cut to the string's length. Null stays null.
	 */
	public static String substring(String s, int beginIndex, int endIndex) {
		if (s == null) {
			return null;
		}
		// Both bounds are clamped: ("abc", 1, 10) gives "bc" and ("abc", 5, 9) gives "". A
		// negative index, or a begin past the end after clamping, still throws.
		return s.substring(Math.min(beginIndex, s.length()), Math.min(endIndex, s.length()));
	}

	/**
	 * Checks the shape name@domain.tld, ignoring surrounding whitespace. Null is no e-mail.
	 */
	public static boolean isEmail(String s) {
		return s != null && EMAIL_PATTERN.matcher(s.trim()).matches();
	}
}
