/*
 * Loads a string array resource whose entries each hold a code, a value and a mark. A code can
 * then be mapped to its value or its mark, and a value back to its code, each by a scan in
 * resource order that takes the first match.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.res.TypedArray;

import com.lanrerio.android.dragonball.DragonBallApplication;

public class TriParameterTranslate {
	private String[] codeArray;
	private String[] valueArray;
	private String[] markArray;
	
	/**
	 * 输入的arrayEntriesId的array的每一项必须是 code、value、mark 三段以delimeter分隔的格式
	 * @param arrayEntriresId
	 * @param delimeter
	 */
	public TriParameterTranslate(int arrayEntriresId, String delimeter) {
		TypedArray typedArray = DragonBallApplication.getInstance()
				.getResources().obtainTypedArray(arrayEntriresId);

		int length = typedArray.length();

		codeArray = new String[length];
		valueArray = new String[length];
		markArray = new String[length];

		for (int i = 0; i < length; i++) {
			String code = typedArray.getString(i);
			// The delimiter is a regular expression for String.split. Each entry needs at least
			// three parts, or arr[2] throws ArrayIndexOutOfBoundsException.
			String[] arr = code.split(delimeter);
			codeArray[i] = arr[0];
			valueArray[i] = arr[1];
			markArray[i] = arr[2];
		}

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
	
	/**
	 * Finds the first entry whose code matches and returns its third part, or returns null when no
	 * code matches.
	 */
	public String getMark(String code) {
		for (int i = 0; i < codeArray.length; i++) {
			if (codeArray[i].equals(code)) {
				return markArray[i];
			}
		}
		return null;
	}
	
	public String[] getValues() {
		// Returns the internal array itself, not a copy.
		return valueArray;
	}

}
