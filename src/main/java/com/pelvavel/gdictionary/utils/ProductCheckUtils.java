/*
 * Checks whether the paid app has been bought and whether a newer version exists. isBuy returns
 * true at once when no payment is needed. Otherwise it relies on a local "ispaied" flag file and
 * on an order id saved in id.dat under the data root. It confirms that order with the AppPay API,
 * whose handler rewrites the flag and shows a toast. CheckVersion fetches the latest version for
 * the app id and shows or hides the btnRight image according to compareVersion.
 */
package com.pelvavel.gdictionary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.MetaUtils;
import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.apihandler.StringApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;

import com.pelvavel.gdictionary.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class ProductCheckUtils {
	
	/**
	 * The server's answer comes later through a handler and only changes the flag for the next
	 * call, so this call's result depends only on the flag file as it is now.
	 */
	public static boolean isBuy(final Activity activity){
		boolean isNeedPay = MetaUtils.needPay(activity);
		if(!isNeedPay)
		{
			return true;
		}
		FileInputStream inStream;
		try {
			// Nothing writes "ispaied" before the first check: a missing file reads as empty, so the saved order is checked.
			activity.openFileOutput("ispaied", Context.MODE_APPEND).close();
			inStream = activity.openFileInput("ispaied");
			int lenght =inStream.available();
			byte[] buffer = new byte[lenght];
			inStream.read(buffer);
			String ispay = EncodingUtils.getString(buffer, "UTF-8");
			Log.d("ispay", ispay);
			// Only the exact text "true" counts as bought; empty, "false" or any other text falls
			// through to the order-file path.
			if(ispay != null && ispay.equals("true")){
				String dataRoot = SysUtils.getDataRoot();
				String orderRoot = dataRoot + "/order/"+MetaUtils.getAppId(activity);
				File f = new File(orderRoot);
				if(!f.exists()){
					f.mkdirs();
				}
				String orderFile = orderRoot + "/id.dat";
				// This branch has no existence check: a missing id.dat throws, the outer catch
				// handles it, and the method returns false with the not-bought toast.
				FileInputStream inputStream = new FileInputStream(new File(orderFile));
				byte[] b = new byte[inputStream.available()];
				inputStream.read(b);
				inputStream.close();
				String orderId =  new String(b, "utf-8");
				CaseApiHandler apiHandler = new CaseApiHandler(activity, "get", "AppPay", new String[]{"PayId"}, new String[]{orderId}){
					@Override
					public void onReturnCase(Case c) {
						// Any code other than 1 sets the flag back to "false", so the next isBuy
						// takes the order-file path again.
						if(c.getCode() != 1){
							try
							{
								FileOutputStream outStream = activity.openFileOutput("ispaied", Context.MODE_PRIVATE);
								outStream.write("false".getBytes());
								outStream.close();
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							Toast.makeText(activity, "检查到此产品尚未购买或已在别处激活。", Toast.LENGTH_SHORT).show();
						}
					}
				};
				apiHandler.call();
				return true;
			}
			String dataRoot = SysUtils.getDataRoot();
			String orderRoot = dataRoot + "/order/"+MetaUtils.getAppId(activity);
			File f = new File(orderRoot);
			if(!f.exists()){
				f.mkdirs();
			}
			String orderFile = orderRoot + "/id.dat";
			File idFile = new File(orderFile);
			if(!idFile.exists()){
				Toast.makeText(activity, "尚未购买此产品", Toast.LENGTH_SHORT).show();
			}
			else
			{
				try {
					FileInputStream inputStream = new FileInputStream(new File(orderFile));
					byte[] b = new byte[inputStream.available()];
					inputStream.read(b);
					inputStream.close();
					String orderId =  new String(b, "utf-8");
					// A usable order id is exactly 32 characters; for example, a 31-byte file is
					// turned down here without asking the server.
					if(orderId == null || orderId.length() != 32)
					{
						Toast.makeText(activity, "尚未购买此产品", Toast.LENGTH_SHORT).show();
					} else {
						CaseApiHandler apiHandler = new CaseApiHandler(activity, "get", "AppPay", new String[]{"PayId"}, new String[]{orderId}){
							@Override
							public void onReturnCase(Case c) {
								// Code 1 sets the flag to "true" and asks the user to refresh,
								// because this isBuy call has already returned false.
								if(c.getCode()== 1){
									try
									{
										FileOutputStream outStream = activity.openFileOutput("ispaied", Context.MODE_PRIVATE);
										outStream.write("true".getBytes());
										outStream.close();
									}
									catch(Exception ex){
										ex.printStackTrace();
									}
									Toast.makeText(activity, "检查到已购买此产品，请重新刷新页面", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(activity, "尚未购买此产品", Toast.LENGTH_SHORT).show();
								}
							}
						};
						apiHandler.call();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			Toast.makeText(activity, "尚未购买此产品", Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0
	 * @param version1
	 * @param version2
	 * @return
	 */
	public static int compareVersion(String version1, String version2) {
		try {
			if (version1 == null || version2 == null) {
				throw new Exception("compareVersion error:illegal params.");
			}
			String[] versionArray1 = version1.split("\\.");//注意此处为正则匹配，不能用"."；
			String[] versionArray2 = version2.split("\\.");
			int idx = 0;
			int minLength = Math.min(versionArray1.length, versionArray2.length);//取最小长度值
			int diff = 0;
			// Segments are compared by length first and then as strings, so "10" beats "9" without
			// parsing; for 1.10 against 1.9 the loop stops at index 1 with diff 2-1 = 1.
			while (idx < minLength
					&& (diff = versionArray1[idx].length()
							- versionArray2[idx].length()) == 0//先比较长度
					&& (diff = versionArray1[idx].compareTo(versionArray2[idx])) == 0) {//再比较字符
				++idx;
			}
			//如果已经分出大小，则直接返回，如果未分出大小，则再比较位数，有子版本的为大；
			diff = (diff != 0) ? diff : versionArray1.length - versionArray2.length;
			return diff;
		} catch (Exception e) {
		}
		// A null argument throws inside the try and ends up here, so it compares as equal.
		return 0;
	}
	
  private static String getVersionName(Activity activity)   
  {   
      String s = "  ";   
      try    
      {   
             PackageManager packageManager = activity.getPackageManager();   

             PackageInfo packInfo   = packageManager.getPackageInfo(activity.getPackageName(),0);   
             s = packInfo.versionName;   
      }   catch (Exception e)   
      {   
         return "";   
      }   
      return s;   
  }      
	
	  public static void CheckVersion(final Activity activity, final View rootView)   
	  {   
		  StringApiHandler checkApi = new StringApiHandler("get", "AppUser", new String[]{"AppId"}, new String[]{MetaUtils.getAppId(activity)}){
			    protected void runInFrontend(String ret) {
		    	  String s = ret == null ? null : ret.replace("\"", "");
			      System.out.println("version:"+s); 
			      String appVersion = getVersionName(activity);
			      System.out.println("app_version:"+appVersion);
			      // The server value has its quotes stripped and is used only when it is non-empty
			      // and at most 5 characters, such as "1.2.3"; any other value hides the button.
			      if(s != null && !s.equals("") && s.length() <= 5){
				      int r = compareVersion(s, appVersion);
				      // A positive result means the server version is newer, for example "1.3"
				      // against an installed "1.2" gives 1, which shows btnRight.
				      if(r>0)
				      {
				    	  ImageView vi = ((ImageView)rootView.findViewById(R.id.btnRight));
				    	  vi.setVisibility(View.VISIBLE);
				      }
				      else
				      {
				    	  ImageView vi = ((ImageView)rootView.findViewById(R.id.btnRight));
				    	  vi.setVisibility(View.INVISIBLE);
				      }
			      } else {
			    	  ImageView vi = ((ImageView)rootView.findViewById(R.id.btnRight));
			    	  vi.setVisibility(View.INVISIBLE);
			      }
				  super.runInFrontend(s);
		  	}
		};
		checkApi.call();
	  }   
  
}
