/*
 * Mutable record of one rating: string identifiers for the rating, entry, app, dictionary and
 * user, plus data, subtitle, AddTime and UpdateTime strings and integer Rating and Status fields,
 * each behind a plain getter and setter.
 */
package com.pelvavel.gdictionary.models;

public class RatingItem { 

	
	private String DataId;// 该词条的数据库id 
	private String RatingId;  
	private String AppId;  
	private String DictId; 
	private String UserId;
	
	private String Data;  
	private String AddTime;
	private String SubTitle;
	/**
	 * UpdateTime is stored apart from AddTime; setting one never changes the other.
	 */
	private String UpdateTime;
	/**
	 * Rating and Status both default to 0 until set, and the setters accept any int with no range
	 * check.
	 */
	private int Rating; 
	private int Status; 
	
	
	public String getRatingId() { 
		return RatingId; 
	} 
	public void setRatingId(String ratingId) { 
		RatingId = ratingId; 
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
	public String getDataId() { 
		return DataId; 
	} 
	public void setDataId(String dataId) { 
		DataId = dataId; 
	}  
	public String getData() { 
		return Data; 
	} 
	public void setData(String data) { 
		Data = data; 
	} 
	public String getUpdateTime() { 
		return UpdateTime; 
	} 
	public void setUpdateTime(String updateTime) { 
		UpdateTime = updateTime; 
	} 
	public String getAddTime() { 
		return AddTime; 
	} 
	public void setAddTime(String addTime) { 
		AddTime = addTime; 
	}
	public int getRating() { 
		return Rating; 
	} 
	public void setRating(int rating) { 
		Rating = rating; 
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
