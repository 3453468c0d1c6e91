/*
 * Integer codes for resource kinds, numbered 0 to 4 from news through journal.
 */
package com.pelvavel.gdictionary.stat;

public class ResType {

	public static final int NEWS = 0;
	public static final int BOOK = 1;
	public static final int LITERATURE = 2;
	public static final int VIDEO = 3;
	public static final int JOURNAL = 4;
	
}
