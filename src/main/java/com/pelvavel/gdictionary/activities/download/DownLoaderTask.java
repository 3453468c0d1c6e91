/*
 * Runs an HTTP download off the main thread while a blocking dialog shows the percent done.
 * onPreExecute shows the dialog, doInBackground copies the bytes and publishes percents,
 * onProgressUpdate moves the bar, and onPostExecute dismisses the dialog and reports the result.
 */
package com.pelvavel.gdictionary.activities.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into targetPath + the last segment of url, showing the percent received in a
 * progress dialog, and toasts the outcome.
 */
public class DownLoaderTask extends AsyncTask<Void, Integer, Boolean> {

	private String url;

	private String targetFileName;

	private Activity activity;

	private ProgressDialog dialog;

	public DownLoaderTask(String url, String targetPath, Activity activity) {
		this.url = url;
		// Example: a url ending in /Offline/X.db with targetPath /data/db/ gives /data/db/X.db. A
		// url with no slash makes lastIndexOf return -1, so the whole url is appended.
		this.targetFileName = targetPath + url.substring(url.lastIndexOf("/") + 1);
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setTitle("下载");
		dialog.setMessage("正在下载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		// The dialog is not cancelable, so the user cannot dismiss it while the download runs.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// getContentLength returns -1 when the server sends no length, and in that case no
			// progress is published.
			int size = conn.getContentLength();
			// The file is only opened once the server has answered, so a failed request leaves
			// no file behind.
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(targetFileName);
			byte[] buffer = new byte[1024];
			long hasDownload = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				hasDownload += len;
				if (size > 0) {
					// Example: 512000 of 1024000 bytes gives 50. hasDownload is a long, so
					// multiplying by 100 cannot overflow for large files.
					publishProgress((int) (hasDownload * 100 / size));
				}
			}
			os.close();
			is.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		dialog.dismiss();
		if (success) {
			Toast.makeText(activity, "成功下载", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
		}
	}
}
