/*
 * Maps the four app ID constants to a display name, a drawable resource and a price, each through
 * an equals chain with its own fallback for unknown IDs.
 */
package com.pelvavel.gdictionary.models;

import com.pelvavel.gdictionary.rc.R;

public class GAppInfo {
	 
	public static final String EarthScienceDict = "EarthScienceDict";//地球科学大辞典
	public static final String GeoRCDict = "GeoRCDict";//简明俄汉地质词典
	public static final String GeoCEDict = "GeoCEDict";//简明汉英地质词典
	public static final String GeoECDict = "GeoECDict";//简明英汉地质词典

	/**
	 * AppId must be non-null because equals is called on it; an unrecognised ID gives "--".
	 */
	public static String getAppNameById(String AppId) {
		if(AppId.equals(EarthScienceDict))
			return "地球科学大辞典";
		else if(AppId.equals(GeoRCDict))
			return "简明俄汉地质词典";
		else if(AppId.equals(GeoCEDict))
			return "简明汉英地质词典";
		else if(AppId.equals(GeoECDict))
			return "简明英汉地质词典";
		else
			return "--";
	}

	/**
	 * Returns 0 when the ID matches none of the four constants.
	 */
	public static int getAppImageById(String AppId) {
		if(AppId.equals(EarthScienceDict))
			return R.drawable.gdictionary_logo_es;
		else if(AppId.equals(GeoRCDict))
			return R.drawable.gdictionary_logo_rc;
		else if(AppId.equals(GeoCEDict))
			return R.drawable.gdictionary_logo_ce;
		else if(AppId.equals(GeoECDict))
			return R.drawable.gdictionary_logo_ec;
		else
			return 0;
	}
	public static float getAppPriceById(String AppId) {
		float price = 0;
		// Starting at 0 means an unrecognised ID yields 0; the three apps other than
		// EarthScienceDict share the price 25.
		if(AppId.equals(EarthScienceDict))
			price = 328;
		else if(AppId.equals(GeoRCDict)||AppId.equals(GeoCEDict)||AppId.equals(GeoECDict))
			price = 25;
		else
			price = 0;
		return price;
	}

}
