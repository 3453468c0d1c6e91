/*
 * Gathers device, network and hardware details behind one shared instance tied to the application
 * context. Each getter queries a system service or a Build field when it is called and turns null
 * or an exception into empty text or -1, so callers can use the results directly.
 */
package com.pelvavel.gdictionary.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备信息，供统计会话使用。字符串方法都不返回 null：取不到（或系统拒绝，如新系统上的电话标识）时返回 ""
 */
public class PhoneUtil {

	/**
	 * Shared instance, rebuilt by getInstance whenever a different context object arrives.
	 */
	private static PhoneUtil instance;

	private Context context;

	private PhoneUtil(Context context) {
		this.context = context;
	}

	public static PhoneUtil getInstance(Context context) {
		// Holding the application context rather than an activity stops the static field from
		// keeping an activity alive. When getApplicationContext returns null, the given context is
		// used instead.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The comparison is by identity, so only a different context object replaces the instance.
		if (instance == null || instance.context != app) {
			instance = new PhoneUtil(app);
		}
		return instance;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * 当前网络类型（ConnectivityManager.TYPE_*），无网络或取不到时为 -1
	 */
	public int getNetWorkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info == null ? -1 : info.getType();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Uses the context passed in here, not the stored one.
	 */
	public String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return nullToEmpty(tm.getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public String getIMSI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return nullToEmpty(tm.getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	public String getPhoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return nullToEmpty(tm.getLine1Number());
		} catch (Exception e) {
			return "";
		}
	}

	public String getModel() {
		return nullToEmpty(Build.MODEL);
	}

	public String getBrand() {
		return nullToEmpty(Build.BRAND);
	}

	public String getVersion() {
		return nullToEmpty(Build.VERSION.RELEASE);
	}

	/**
	 * 总内存，如 "2048 MB"
	 */
	public String getTotalMemory() {
		long total = 0;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			total = mi.totalMem;
		} catch (Exception e) {
		}
		if (total <= 0) {
			// 例如 "MemTotal:        2048000 kB"
			try {
				BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
				String line = reader.readLine();
				reader.close();
				if (line != null) {
					// Removing every non-digit leaves 2048000 from the example line; kB times 1024
					// gives 2097152000 bytes.
					total = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
				}
			} catch (Exception e) {
			}
		}
		if (total <= 0) {
			return "";
		}
		// Converts bytes to whole megabytes, truncated: 2097152000 bytes gives 2000 MB.
		return (total / (1024 * 1024)) + " MB";
	}

	/**
	 * Values come from the display metrics in pixels, not in density-independent units.
	 */
	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public String getPackageName() {
		return nullToEmpty(context.getPackageName());
	}

	/**
	 * 新系统上只会得到固定值 02:00:00:00:00:00
	 */
	public String getMacAddress() {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return nullToEmpty(wm.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 硬件名和支持的 ABI，如 "qcom arm64-v8a"
	 */
	public String getCpuInfo() {
		String abi = "";
		// SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one.
		if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
			abi = nullToEmpty(Build.SUPPORTED_ABIS[0]);
		}
		// trim drops the joining space when either part is empty; an empty ABI, for example,
		// leaves just the hardware name.
		return (nullToEmpty(Build.HARDWARE) + " " + abi).trim();
	}
}
