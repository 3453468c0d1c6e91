/*
 * Translates dictionary and app IDs into server table names, display names and local database
 * paths. getDictIdByAppId and getDictNameByAppId return parallel arrays in the same order, which
 * getDictName uses to pair an ID with its name. hasDBFile combines getDBFile with a stored offline
 * flag.
 */
package com.pelvavel.gdictionary.models;

import android.app.Activity;
import android.content.Context;

import cn.edu.dalneto.api.web.MetaUtils;

import com.pelvavel.gdictionary.utils.SysUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.util.EncodingUtils;

public class GDictInfo {
	public static final String ES_Basic = "ES_Basic"; //地球科学大辞典 基础学科卷
	public static final String ES_Application = "ES_Application"; //地球科学大辞典 应用学科卷
	public static final String RC = "RC"; //简明俄汉地质词典
	public static final String CE = "CE"; //简明汉英地质词典
	public static final String EC = "EC"; //简明英汉地质词典


	/**
	 * An unknown ID returns the string "error" rather than null; for example ES_Basic gives
	 * Dict_EarthScience.
	 */
	public static String getServerTableByDictId(String DictId) {
		if(DictId.equals(ES_Basic))// 基础
			return "Dict_EarthScience";
		else if(DictId.equals(ES_Application)) {//应用
			return "Dict_AdvanceScience";
		} else if(DictId.equals(RC)) {
			return "Dict_RC";
		} else if(DictId.equals(EC)) {
			return "Dict_EC";
		} else if(DictId.equals(CE)) {
			return "Dict_CE";
		} else
			return "error";
	}

	//根据App ID 获取 词典名字
	public static String[] getDictNameByAppId(String AppId) {
		String[] Dictnames = new String[]{"地球科学-基础学科卷", "地球科学-应用学科卷", "简明俄汉地质词典", "简明汉英地质词典", "简明英汉地质词典"};
		if(AppId.equals(GAppInfo.EarthScienceDict))
			return new String[]{Dictnames[0], Dictnames[1]};
		else if(AppId.equals(GAppInfo.GeoRCDict))
			return new String[]{Dictnames[2]};
		else if(AppId.equals(GAppInfo.GeoCEDict))
			return new String[]{Dictnames[3]};
		else if(AppId.equals(GAppInfo.GeoECDict))
			return new String[]{Dictnames[4]};
		else
			return new String[]{};
	}
	
	/**
	 * Builds the data root plus /db/<DictId>.db, for example RC.db for RC, creating the db folder
	 * if absent even when the file is missing; the path comes back only if the file exists,
	 * otherwise an empty string.
	 */
	public static String getDBFile(String DictId){
		String targetPath = SysUtils.getDataRoot()+"/db";
		// 检验是否存在对应的数据库文件
    	if (!new File(targetPath).exists()) {
    		new File(targetPath).mkdirs();
		}
    	String dbfilePath = targetPath+"/"+DictId+".db";
    	if(new File(dbfilePath).exists()){
    		return dbfilePath;
    	} 
    	else{
    		return "";
    	}
	}
	 
	/**
	 * True only when the private file "useoffline" reads exactly "true" and this dictionary's file
	 * has been downloaded; any read error gives false.
	 */
	public static boolean hasDBFile(Context ctx,String DictId ) { 
		boolean hasFile=false;
		try (FileInputStream in = ctx.openFileInput("useoffline")) { 
			// The file is read in one call into a buffer sized by available(), decoded as UTF-8
			// and compared exactly, so a trailing newline after true makes the flag false.
			byte[] buffer = new byte[in.available()];  
			in.read(buffer); 
			String useoffline = EncodingUtils.getString(buffer, "UTF-8");
			if (useoffline != null && useoffline.equals("true") && !getDBFile(DictId).equals("")){
				hasFile=true;
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		} 
		return hasFile;
	}

	//根据App ID 获取词典id数组
	public static String[] getDictIdByAppId(String AppId) {
		String[] Dictids = new String[]{ES_Basic,ES_Application,RC,CE,EC};
		if(AppId.equals(GAppInfo.EarthScienceDict))
			return new String[]{Dictids[0], Dictids[1]};
		else if(AppId.equals(GAppInfo.GeoRCDict))
			return new String[]{Dictids[2]};
		else if(AppId.equals(GAppInfo.GeoCEDict))
			return new String[]{Dictids[3]};
		else if(AppId.equals(GAppInfo.GeoECDict))
			return new String[]{Dictids[4]};
		else
			return new String[]{};
	}
	//根据词典id找词典名
	public static String getDictName(Activity ctx, String DictId) {
		// Both arrays come from the same app ID, so index i pairs across them; for
		// EarthScienceDict, ES_Application at index 1 gives 地球科学-应用学科卷, and a DictId outside the
		// app's list gives "-".
		String[] dictids = GDictInfo.getDictIdByAppId(MetaUtils.getAppId(ctx));
		String[] dictnames = GDictInfo.getDictNameByAppId(MetaUtils.getAppId(ctx));
		for(int i=0;i<dictids.length;i++){
			if(dictids[i].equals(DictId))
				return dictnames[i];
		}
		return "-";
	}
}
