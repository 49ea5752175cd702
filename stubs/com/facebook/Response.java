// Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt): carries nothing.
package com.facebook;

public class Response {
}
