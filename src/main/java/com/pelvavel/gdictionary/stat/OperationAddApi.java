/*
 * Reports one app operation to the web API with a PUT to AppOperation and keeps the id the server
 * returns. Two static fields link the calls. Each report sends SESSION_ID, which SessionAddApi
 * fills in. Each report also sends LAST_OPERATION_ID, and a successful response replaces it with
 * the new id, so every report points to the one before it. Spaces in the text are replaced with
 * underscores before sending.
 */
package com.pelvavel.gdictionary.stat;

import android.app.Activity;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.HttpRequestFactory;
import cn.edu.dalneto.api.web.reponse.CaseApiResponse;

import com.google.gson.Gson;
import com.pelvavel.gdictionary.utils.SimpleThreadHandler;
import com.pelvavel.gdictionary.utils.SysUtils;

public class OperationAddApi  extends SimpleThreadHandler {
	
	private String operation;

	public static String SESSION_ID = "";
	
	public static String LAST_OPERATION_ID = "";
	
	private String data; 

	private String text;
	
	private Activity activity;
	
	public OperationAddApi(Activity act, String operation, String data, String text){
		this.operation = operation;
		this.data = data;
		this.text = text;
		this.activity = act;
	}
	
	
	@Override
	protected String runInBackend() {
		// Until SessionAddApi succeeds, the session value stays empty or holds the previous
		// session's id.
		if(SESSION_ID == null){
			SESSION_ID = "";
		}
		if(text != null){
			text = text.replace(" ", "_");
		} else{
			text = "";
		}
		ApiRequest ar = new ApiRequest(HttpRequestFactory.PUT, "AppOperation", new String[]{"SessionId", "Operation", "ClientTime", "Data", "Text", "LastOperationId"}, new String[]{SESSION_ID, operation, SysUtils.getExactDateTime(), data, text, LAST_OPERATION_ID});
		return AppManager.getInstance().getWebApiServer().callApi(ar);
	}
	
	@Override
	protected void runInFrontend(String ret) {
		if(ret != null)
		{
			Gson gson = new Gson();
			CaseApiResponse car = gson.fromJson(ret, CaseApiResponse.class);
			// Only result 1 counts as success; any other result, or JSON that parses to null,
			// leaves LAST_OPERATION_ID unchanged, so the next report links to the older id.
			if(car != null && car.getResult() == 1){
				LAST_OPERATION_ID = car.getResultCase().getData();
				System.out.println("log successfully");
			}
			else
			{
				System.out.println("log failed");
			}
		}
		super.runInFrontend(ret);
	}

}
