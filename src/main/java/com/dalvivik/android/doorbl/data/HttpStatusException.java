/*
 * Exception that pairs an HTTP status code with the parsed response body, when there is one, so
 * callers can map the body's error codes and react to statuses such as 401.
 */
package com.dalvivik.android.doorbl.data;

/**
 * Carries an HTTP status code and the response body of a failed request.
 *
 */
public class HttpStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	protected Integer statusCode;
	
	protected JsonElementWrapper jsonElementWrapper;
	
	public HttpStatusException(Integer statusCode) {
		this.statusCode = statusCode;
	}
	
	public HttpStatusException(int statusCode, JsonElementWrapper jsonElementWrapper) {
		this.statusCode = statusCode;
		this.jsonElementWrapper = jsonElementWrapper;
	}
	
	public Integer getStatusCode() {
		return statusCode;
	}
	
	public JsonElementWrapper getJsonElementWrapper() {
		return jsonElementWrapper;
	}
	
	
}
