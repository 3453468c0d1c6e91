/*
 * Mutable record of one browse entry: ten string fields and an integer Status, each reached
 * through a plain getter and setter pair that stores or returns the value with no checks or
 * conversion.
 */
package com.pelvavel.gdictionary.models;

public class BrowseItem { 

	private String Title; 
	private String Data;  
	private String AddTime;
	private String etitle;
	/**
	 * DataId, AppId, DictId and UserId are held as strings, so comparisons against them need
	 * equals rather than ==.
	 */
	private String DataId;  
	private String BrowseId;
	private String AppId;  
	private String DictId; 
	private String SubTitle;
	private String UserId;
	/**
	 * Status starts at 0 until setStatus is called, and this class defines no particular values
	 * for it.
	 */
	private int Status; 
	public String getDataId() { 
		return DataId; 
	} 
	public void setDataId(String dataId) { 
		DataId = dataId; 
	} 
	public String getBrowseId() { 
		return BrowseId; 
	} 
	public void setBrowseId(String browseId) { 
		BrowseId = browseId; 
	} 
	public String getAppId() { 
		return AppId; 
	} 
	public void setAppId(String appId) { 
		AppId = appId; 
	} 
	public String getDictId() { 
		return DictId; 
	} 
	public void setDictId(String dictId) { 
		DictId = dictId; 
	} 
	public String getUserId() { 
		return UserId; 
	} 
	public void setUserId(String userId) { 
		UserId = userId; 
	} 
	public String getTitle() { 
		return Title; 
	} 
	public void setTitle(String title) { 
		Title = title; 
	} 
	public String getData() { 
		return Data; 
	} 
	public void setData(String data) { 
		Data = data; 
	} 
	public String getAddTime() { 
		return AddTime; 
	} 
	public void setAddTime(String addTime) { 
		AddTime = addTime; 
	}
	public String getEtitle() { 
		return etitle; 
	} 
	public void setEtitle(String etitle) { 
		this.etitle = etitle; 
	} 
	public int getStatus() { 
		return Status; 
	} 
	public void setStatus(int status) { 
		Status = status; 
	} 
	public String getSubTitle() { 
		return SubTitle; 
	} 
	public void setSubTitle(String subTitle) { 
		SubTitle = subTitle; 
	}
	
}
