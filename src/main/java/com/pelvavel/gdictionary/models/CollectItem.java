/*
 * Mutable record of one collected entry, built like BrowseItem: ten string fields and an integer
 * Status behind plain getters and setters that store values unchanged, with no validation.
 */
package com.pelvavel.gdictionary.models;

public class CollectItem { 

	private String Title; 
	private String Data;  
	private String AddTime;
	private String etitle;
	private String DataId;    
	/**
	 * CollectId fills the place BrowseId has in BrowseItem; every other field and accessor matches
	 * that class by name and type.
	 */
	private String CollectId;
	private String AppId;  
	private String DictId; 
	private String SubTitle;
	private String UserId;
	/**
	 * Status starts at 0 until set, and any int is accepted by setStatus.
	 */
	private int Status; 
	public String getDataId() { 
		return DataId; 
	} 
	public void setDataId(String dataId) { 
		DataId = dataId; 
	} 
	public String getCollectId() { 
		return CollectId; 
	} 
	public void setCollectId(String collectId) { 
		CollectId = collectId; 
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
