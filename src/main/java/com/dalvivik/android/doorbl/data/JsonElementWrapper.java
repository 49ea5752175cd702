/*
 * Wraps one org.json value together with a tag saying whether it is an object, an array, a
 * JsonPrimitive or JSONObject.NULL, so callers such as RestClient can branch on the is-checks
 * instead of instanceof. The typed constructors are picked at compile time and set the tag without
 * looking at the value, while the Object constructor inspects the runtime type.
 */
package com.dalvivik.android.doorbl.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonElementWrapper {

	protected Object jsonElement;
	protected JsonElementType jsonElementType;

	public enum JsonElementType {JSON_OBJECT, JSON_ARRAY, JSON_PRIMITIVE, JSON_NULL};

	public JsonElementWrapper(JSONObject jsonObj) {
		this.jsonElement = jsonObj;
		jsonElementType = JsonElementType.JSON_OBJECT;
	}

	public JsonElementWrapper(JSONArray jsonArr) {
		this.jsonElement = jsonArr;
		jsonElementType = JsonElementType.JSON_ARRAY;
	}

	/**
	 * Only these four kinds pass; a plain String, Boolean or Number, which JSONTokener.nextValue
	 * returns for a bare JSON value, matches none and throws IllegalArgumentException.
	 */
	public JsonElementWrapper(Object possibleJsonElement) {
		if (possibleJsonElement instanceof JSONObject) {
			jsonElementType = JsonElementType.JSON_OBJECT;
		} else if (possibleJsonElement instanceof JSONArray) {
			jsonElementType = JsonElementType.JSON_ARRAY;
		} else if (possibleJsonElement instanceof JsonPrimitive) {
			jsonElementType = JsonElementType.JSON_PRIMITIVE;
		} else if (JSONObject.NULL.equals(possibleJsonElement)) {
			jsonElementType = JsonElementType.JSON_NULL;
		} else {
			throw new IllegalArgumentException("Argument must be of a valid JSON type.");
		}

		this.jsonElement = possibleJsonElement;
	}

	/**
	 * @return the jsonElement
	 */
	public Object getJsonElement() {
		return jsonElement;
	}

	/**
	 * Tests the stored reference, not the tag: a JSONObject-typed null gives isNull true with
	 * isJsonObject also true, while a wrapped JSONObject.NULL gives isNull false and isJsonNull
	 * true.
	 */
	public boolean isNull() {
		return jsonElement == null;
	}

	public boolean isJsonObject() {
		return jsonElementType == JsonElementType.JSON_OBJECT;
	}

	public boolean isJsonArray() {
		return jsonElementType == JsonElementType.JSON_ARRAY;
	}

	public boolean isJsonPrimitive() {
		return jsonElementType == JsonElementType.JSON_PRIMITIVE;
	}

	public boolean isJsonNull() {
		return jsonElementType == JsonElementType.JSON_NULL;
	}
}
