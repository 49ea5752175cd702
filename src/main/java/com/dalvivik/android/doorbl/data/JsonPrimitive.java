/*
 * Holds one boxed scalar together with a tag naming its type; each constructor stores its argument
 * and sets the matching tag.
 */
package com.dalvivik.android.doorbl.data;

public class JsonPrimitive {

	protected JsonPrimitiveType jsonPrimitiveType;
	protected Object primitive;
	
	/**
	 * The tag follows the declared argument type: new JsonPrimitive(5) boxes to Integer and gives
	 * INTEGER, 5L gives LONG, and a null cast to String is stored with tag STRING.
	 */
	public enum JsonPrimitiveType {STRING, BOOLEAN, INTEGER, LONG, DOUBLE};
	
	public JsonPrimitive(String str) {
		this.primitive = str;
		jsonPrimitiveType = JsonPrimitiveType.STRING;
	}
	
	public JsonPrimitive(Boolean bool) {
		this.primitive = bool;
		jsonPrimitiveType = JsonPrimitiveType.BOOLEAN;
	}
	
	public JsonPrimitive(Integer integer) {
		this.primitive = integer;
		jsonPrimitiveType = JsonPrimitiveType.INTEGER;
	}
	
	public JsonPrimitive(Long lng) {
		this.primitive = lng;
		jsonPrimitiveType = JsonPrimitiveType.LONG;
	}
	
	public JsonPrimitive(Double dbl) {
		this.primitive = dbl;
		jsonPrimitiveType = JsonPrimitiveType.DOUBLE;
	}

	/**
	 * @return the jsonPrimitiveType
	 */
	public JsonPrimitiveType getJsonPrimitiveType() {
		return jsonPrimitiveType;
	}
}
