package com.pelvavel.gdictionary.activities.quicksearch.Bean;

/**
 * 中文拼音风格类。包含全拼、简拼格式
 * 
 */
public class PinYinStyle {
	
	/**
	 * 中文简拼格式
	 */
	public String briefnessSpell = "";

	/**
	 * 中文全拼格式
	 */
	public String completeSpell = "";

}
