/*
 * Sends one API request per run: runInBackend builds an ApiRequest from the stored action, model,
 * keys and values, and returns the string reply from AppManager's web API server.
 */
package cn.edu.dalneto.api.web.apihandler;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.AppManager;

public class StringApiHandler extends ApiHandler<String>
{
	private String action;

	private String model;

	private String[] keys;

	private String values[];

	public StringApiHandler(String action, String model, String[] keys,
			String[] values)
	{
		this.action = action;
		this.model = model;
		this.keys = keys;
		this.values = values;
	}
	
	public boolean beforeRunInBackend()
	{
		return true;
	}

	@Override
	protected String runInBackend()
	{
		String s;
		if (beforeRunInBackend()) 
		{
			ApiRequest ar = new ApiRequest(action, model, keys, values);
			s = AppManager.getInstance().getWebApiServer().callApi(ar);
		} else {
			// No request is sent here; the flag makes the handler call runCallBackAfterSkip
			// instead of runInFrontend.
			isSkipBackEnd=true;
			s=null;
		}
		return s;
		
	}
	
	@Override
	protected void runInFrontend(String ret)
	{
	}
	
	
}
