/*
 * Declares an empty class with no fields or methods.
 */
package com.dalvivik.android.doorbl.data;

public class JsonNull {

}
