/*
 * Opens a session with the web API. It gathers device and app details into a SessionModel and
 * POSTs them to the AppOperation endpoint. When the result is 1, it stores the returned id in
 * OperationAddApi.SESSION_ID, which every later operation report sends. If no session succeeds,
 * reports keep sending whatever SESSION_ID already held, which starts empty.
 */
package com.pelvavel.gdictionary.stat;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.HttpRequestFactory;
import cn.edu.dalneto.api.web.reponse.CaseApiResponse;

import com.google.gson.Gson;
import com.pelvavel.gdictionary.utils.PhoneUtil;
import com.pelvavel.gdictionary.utils.SimpleThreadHandler;
import com.pelvavel.gdictionary.utils.SysUtils;

public class SessionAddApi  extends SimpleThreadHandler {
	
	private String commentId;
	
	private Activity activity;
	
	public SessionAddApi(Activity act){
		this.activity = act;
	}
	
    /**
     * Reads the installed app's versionName from the package manager; any exception, such as the
     * package not being found, gives an empty string instead of failing the session request.
     */
    private String getVersionName()   
    {   
        String versionName;   
        try    
        {   
               PackageManager packageManager = activity.getPackageManager();   

               PackageInfo packInfo   = packageManager.getPackageInfo(activity.getPackageName(),0);   
               versionName = packInfo.versionName;   
        }   catch (Exception e)   
        {   
           return "";   
        }   
        return versionName;   
    }   

	@Override
	protected String runInBackend() {
		// The model only carries values: each one is set and then read straight back into the
		// value array of the request, and that array must stay in the same order as the name
		// array.
		SessionModel sm = new SessionModel();
		sm.setNetworkType(PhoneUtil.getInstance(activity).getNetWorkType()+"");
		sm.setIMEI(PhoneUtil.getInstance(activity).getIMEI(activity));
		sm.setIMSI(PhoneUtil.getInstance(activity).getIMSI());
		// Spaces in model, brand, version, memory and CPU strings become underscores, for example
		// a model string with one space gets one underscore; each replace call throws if the value
		// it is called on is null.
		sm.setModel(PhoneUtil.getInstance(activity).getModel().replace(" ", "_"));
		sm.setBrand(PhoneUtil.getInstance(activity).getBrand().replace(" ", "_"));
		sm.setVersion(PhoneUtil.getInstance(activity).getVersion().replace(" ", "_"));
		sm.setTotalMemory(PhoneUtil.getInstance(activity).getTotalMemory().replace(" ", "_"));
		sm.setScreenWidth(PhoneUtil.getInstance(activity).getScreenWidth() + "");
		sm.setScreenHeight(PhoneUtil.getInstance(activity).getScreenHeight() + "");
		sm.setPackage(PhoneUtil.getInstance(activity).getPackageName());
		sm.setMacAddress(PhoneUtil.getInstance(activity).getMacAddress());
		sm.setCpuInfo(PhoneUtil.getInstance(activity).getCpuInfo().replace(" ", "_"));
		sm.setClientTime(SysUtils.getExactDateTime());
		sm.setAppVersion(this.getVersionName());
		// AppType is fixed at "0" for every session this class opens.
		sm.setAppType("0");
		sm.setPhone(PhoneUtil.getInstance(activity).getPhoneNumber());
		
		ApiRequest ar = new ApiRequest(HttpRequestFactory.POST, "AppOperation", new String[]{"NetworkType", "IMEI", "IMSI", "Model", "Brand", "Version", "TotalMemory", "ScreenWidth", "ScreenHeight", "Package", "MacAddress", "CpuInfo", "ClientTime", "AppVersion", "AppType", "Phone"}, new String[]{sm.getNetworkType(), sm.getIMEI(), sm.getIMSI(), sm.getModel(), sm.getBrand(), sm.getVersion(), sm.getTotalMemory(), sm.getScreenWidth(), sm.getScreenHeight(), sm.getPackage(), sm.getMacAddress(), sm.getCpuInfo(), sm.getClientTime(), sm.getAppVersion(), sm.getAppType(), sm.getPhone()});
		return AppManager.getInstance().getWebApiServer().callApi(ar);
	}
	
	@Override
	protected void runInFrontend(String ret) {
		if(ret != null)
		{
			Gson gson = new Gson();
			CaseApiResponse car = gson.fromJson(ret, CaseApiResponse.class);
			// A response that fails to parse or has a result other than 1 keeps the old session
			// id, so later reports go on using it.
			if(car != null && car.getResult() == 1){
				OperationAddApi.SESSION_ID = car.getResultCase().getData();
				System.out.println("create session success");
			}
			else
			{
				System.out.println("create session failed");
			}
		}
		super.runInFrontend(ret);
	}

}
