/*
 * Integer length limits for name, introduction and slogan text, kept as shared static constants.
 */
package com.lanrerio.android.dragonball.constant;

/**
 * 应用常量
 * 
 */
public class Constants {

	public static final int NAME_LENGTH = 13;
	public static final int INTRO_LENGTH = 100;
	public static final int SLOGAN_LENGTH = 50;

}
