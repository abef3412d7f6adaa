/*
 * Loads a string array resource whose entries each hold a code and a value joined by a delimiter.
 * It then looks up either one from the other by scanning the entries in resource order.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.res.TypedArray;

import com.lanrerio.android.dragonball.DragonBallApplication;

public class ParameterTranslate {
	private String[] codeArray;
	private String[] valueArray;

	public ParameterTranslate(int arrayEntriresId, String delimeter) {
		TypedArray typedArray = DragonBallApplication.getInstance()
				.getResources().obtainTypedArray(arrayEntriresId);

		int length = typedArray.length();

		codeArray = new String[length];
		valueArray = new String[length];

		for (int i = 0; i < length; i++) {
			String code = typedArray.getString(i);
			// String.split treats the delimiter as a regular expression, so a character such as
			// "|" must be escaped. Each entry needs at least two parts.
			String[] arr = code.split(delimeter);
			codeArray[i] = arr[0];
			valueArray[i] = arr[1];
		}

		// Returns the TypedArray to the framework. It must not be read after this point.
		typedArray.recycle();
	}

	public String encodeValue(String value) {
		for (int i = 0; i < valueArray.length; i++) {
			// When values repeat, the first match wins. If nothing matches, the method returns
			// null.
			if (valueArray[i].equals(value)) {
				return codeArray[i];
			}
		}

		return null;
	}

	public String decodeCode(String code) {
		for (int i = 0; i < codeArray.length; i++) {
			if (codeArray[i].equals(code)) {
				return valueArray[i];
			}
		}
		return null;
	}

	public String[] getValues() {
		// Returns the internal array itself, so a caller that changes it also alters later
		// lookups.
		return valueArray;
	}

}
