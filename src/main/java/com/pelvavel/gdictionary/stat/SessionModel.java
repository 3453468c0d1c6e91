/*
 * Carries one snapshot of device and app details as string properties, each with a plain getter
 * and setter. Every field is null until it is set.
 */
package com.pelvavel.gdictionary.stat;

public class SessionModel {

	/**
	 * Kept as text, whereas PhoneUtil.getNetWorkType returns an int, so a caller has to convert
	 * it.
	 */
	private String NetworkType;
	/**
	 * PhoneUtil returns empty text rather than null for identifiers it cannot read, so a model
	 * filled from it holds empty strings here.
	 */
	private String IMEI;
	private String IMSI;
	private String Model;
	private String Brand;
	private String Version;
	/**
	 * Stored as text, so a figure in PhoneUtil's form, such as 2000 MB, fits unchanged.
	 */
	private String TotalMemory;
	/**
	 * The screen size is stored as text, whereas PhoneUtil returns pixel counts as ints.
	 */
	private String ScreenWidth;
	private String ScreenHeight;
	private String Package;
	private String MacAddress;
	private String CpuInfo;
	/**
	 * Any time format is accepted; the class neither parses nor checks it.
	 */
	private String ClientTime;
	private String AppVersion;
	private String AppType;
	private String Phone;

	public String getNetworkType() {
		return NetworkType;
	}
	public void setNetworkType(String networkType) {
		NetworkType = networkType;
	}
	public String getIMEI() {
		return IMEI;
	}
	public void setIMEI(String imei) {
		IMEI = imei;
	}
	public String getIMSI() {
		return IMSI;
	}
	public void setIMSI(String imsi) {
		IMSI = imsi;
	}
	public String getModel() {
		return Model;
	}
	public void setModel(String model) {
		Model = model;
	}
	public String getBrand() {
		return Brand;
	}
	public void setBrand(String brand) {
		Brand = brand;
	}
	public String getVersion() {
		return Version;
	}
	public void setVersion(String version) {
		Version = version;
	}
	public String getTotalMemory() {
		return TotalMemory;
	}
	public void setTotalMemory(String totalMemory) {
		TotalMemory = totalMemory;
	}
	public String getScreenWidth() {
		return ScreenWidth;
	}
	public void setScreenWidth(String screenWidth) {
		ScreenWidth = screenWidth;
	}
	public String getScreenHeight() {
		return ScreenHeight;
	}
	public void setScreenHeight(String screenHeight) {
		ScreenHeight = screenHeight;
	}
	public String getPackage() {
		return Package;
	}
	/**
	 * The parameter is named pkg because package is a reserved word in Java.
	 */
	public void setPackage(String pkg) {
		Package = pkg;
	}
	public String getMacAddress() {
		return MacAddress;
	}
	public void setMacAddress(String macAddress) {
		MacAddress = macAddress;
	}
	public String getCpuInfo() {
		return CpuInfo;
	}
	public void setCpuInfo(String cpuInfo) {
		CpuInfo = cpuInfo;
	}
	public String getClientTime() {
		return ClientTime;
	}
	public void setClientTime(String clientTime) {
		ClientTime = clientTime;
	}
	public String getAppVersion() {
		return AppVersion;
	}
	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}
	public String getAppType() {
		return AppType;
	}
	public void setAppType(String appType) {
		AppType = appType;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}

}
