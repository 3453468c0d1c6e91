/*
 * Manages the offline dictionary package for the current app: downloading it, deleting it, and
 * saving whether it should be used. onCreate derives the package URL and its local file path once,
 * and the button handlers capture both. The download button, after the storage permission is
 * granted, either confirms and replaces an existing file or starts a DownloadThread.
 * DownloadThread streams the file on its own thread and sends progress and success messages to a
 * MyHandler, which updates the progress bar and text. The use-offline choice is kept as the text
 * "true" or "false" in a private file named "useoffline".
 */
package com.pelvavel.gdictionary.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.MetaUtils;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.pelvavel.gdictionary.activities.download.DownLoaderTask;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.apache.http.util.EncodingUtils;

public class OfflineActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);

		// Translucent status flags exist only from KITKAT on, so older devices keep the default
		// status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.mainColor);

		findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OfflineActivity.this.finish();
			}
		});

		final ProgressBar pbDownload = findViewById(R.id.pbDownload);
		final TextView tv = findViewById(R.id.msg);

		// The package name is the first dictionary id for this app's id plus ".db", so the local
		// file name later taken from the URL's last segment is that same "<id>.db".
		final String packageUrl = MetaUtils.getWebRoot(this) + "Dictionary/Offline/" + GDictInfo.getDictIdByAppId(MetaUtils.getAppId(this))[0] + ".db";

		final String dataRoot = SysUtils.getDataRoot();
		String path = dataRoot + "/db";

		// mkdirs also creates dataRoot itself if it is missing, so the later file writes have a
		// parent folder.
		if (!new File(path).exists()) {
			new File(path).mkdirs();
		}
		final String targetPath = path + "/";

		// Only the part after the last '/' is kept, e.g. ".../Dictionary/Offline/abc.db" gives
		// targetPath + "abc.db"; this copy is used only to pick the button label.
		String targetFileName = targetPath + packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length());

		if (new File(targetFileName).exists()) {
			((BootstrapButton) findViewById(R.id.btnDownload)).setText("重新下载离线包");
		}

		findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The storage permission is requested on every click; the file work runs only in
				// onGranted, and a refusal only shows a toast.
				PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(OfflineActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						new PermissionsResultAction() {

							public void onGranted() {

								try {

									// Recomputed at click time so the existence check reflects the
									// file as it is now, not as it was when the screen opened.
									String targetFileName = targetPath + packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length());

									if (new File(targetFileName).exists()) {
										CustomDialog.Builder customBuilder = new CustomDialog.Builder(OfflineActivity.this);
										customBuilder.setMessage("已存在该词典，是否删除？");
										customBuilder.setTitle("提示");
										customBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										customBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {

													// The old file is deleted before the replacement
													// starts, so cancelling at the dialog leaves it in
													// place.
													new File(targetFileName).delete();

													new DownLoaderTask(packageUrl, targetPath, OfflineActivity.this).execute();

												} catch (Exception e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										});
										customBuilder.create().show();
									} else {
										// A first download goes through DownloadThread, which
										// reports progress to pbDownload and tv.
										download(packageUrl, targetPath, pbDownload, tv);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							public void onDenied(String permission) {
								Toast.makeText(OfflineActivity.this, "对不起，你没有权限写文件。", Toast.LENGTH_SHORT).show();
							}
						});
			}
		});

		findViewById(R.id.btnCleanDownload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(OfflineActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						new PermissionsResultAction() {

							public void onGranted() {
								try {

									String targetFileName = targetPath + packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length());

									if (new File(targetFileName).exists()) {
										CustomDialog.Builder customBuilder = new CustomDialog.Builder(OfflineActivity.this);
										customBuilder.setMessage("是否删除已下载的离线包？");
										customBuilder.setTitle("提示");
										customBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										customBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {

													// delete() returns false rather than throwing when
													// the file cannot be removed, which is why success
													// and failure get different toasts.
													if (new File(targetFileName).delete()) {
														Toast.makeText(OfflineActivity.this, "已删除", Toast.LENGTH_LONG).show();
													} else {
														Toast.makeText(OfflineActivity.this, "删除失败", Toast.LENGTH_LONG).show();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										});
										customBuilder.create().show();
									} else {
										Toast.makeText(OfflineActivity.this, "无离线包删除", Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							public void onDenied(String permission) {
								Toast.makeText(OfflineActivity.this, "对不起，你没有权限写文件。", Toast.LENGTH_SHORT).show();
							}
						});

			}
		});

		final CheckBox cb = findViewById(R.id.useOffline);

		// A missing "useoffline" file throws, is caught, and leaves the checkbox in its layout
		// default.
		try (FileInputStream inStream = this.openFileInput("useoffline")) {

			// available() on a small private file is taken as its full length, so a single read
			// fills the buffer.
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);

			String useoffline = EncodingUtils.getString(buffer, "UTF-8");

			// Any content other than exactly "true" leaves the box unchecked.
			cb.setChecked(useoffline != null && useoffline.equals("true"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener is attached after the saved state is restored, so the setChecked call above
		// does not write the file again.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				try {
					if (isChecked) {
						// MODE_PRIVATE overwrites the file, so it always holds only the latest
						// choice.
						FileOutputStream outStream = OfflineActivity.this.openFileOutput("useoffline", Context.MODE_PRIVATE);
						outStream.write("true".getBytes());
						outStream.close();
					} else {
						FileOutputStream outStream = OfflineActivity.this.openFileOutput("useoffline", Context.MODE_PRIVATE);
						outStream.write("false".getBytes());
						outStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * onCreate only calls this behind the KITKAT version check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = this.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets the translucent bit and AND with its complement clears it, leaving the other
			// window flags as they were.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		// Changes to the LayoutParams copy take effect only once they are set back on the window.
		win.setAttributes(winParams);
	}

	/**
	 * Streams the package to disk on its own thread. State lives in fields, so each instance is
	 * meant to run once.
	 */
	public class DownloadThread extends Thread {

		private String url = "";
		private String targetPath = "";
		/**
		 * Running byte count used to work out the percentage.
		 */
		private int hasDownload = 0;
		private int len = -1;
		private byte[] buffer = new byte[1024];
		private int size = 0;

		private double rate = 0;

		private MyHandler myHandler = null;

		private Message msg = null;

		private ProgressBar pb = null;

		private TextView tv = null;

		public DownloadThread(String _url, String _targetPath, ProgressBar _pb, TextView _tv) {

			url = _url;
			targetPath = _targetPath;
			pb = _pb;
			tv = _tv;

			// A Handler built with no Looper binds to the thread running this constructor, so
			// MyHandler's updates run there and not on the download thread.
			myHandler = new MyHandler(pb, tv);
		}

		@Override
		public void run() {

			// 指定创建的文件名称
			String targetFileName = targetPath + url.substring(url.lastIndexOf("/") + 1, url.length());

			File file = new File(targetFileName);

			if (!file.exists()) {
				// 建立一个新的文件
				try {
					// When creation fails the error is only printed; opening the FileOutputStream
					// below will then report any real problem as an IOException.
					file.createNewFile();
				} catch (IOException e1) {
					// 文件创建失败

					e1.printStackTrace();
				}
			}

			try {
				URL fileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();

				// Total length from the response header, the denominator of every progress
				// percentage.
				size = conn.getContentLength();

				InputStream is = conn.getInputStream();

				// 实例化一个OutputStream去写数据
				OutputStream os = new FileOutputStream(targetFileName);

				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);

					hasDownload += len;

					// Percentage so far, e.g. 512 of 2048 bytes gives 512 * 100.0 / 2048 = 25.0;
					// the 100.0 keeps the division in floating point.
					rate = (hasDownload * 100.0 / size);

					// A new Message per chunk, because a sent Message belongs to the handler's
					// queue and must not be reused.
					msg = new Message();
					Bundle bd = new Bundle();
					bd.putDouble("rate", rate);
					msg.setData(bd);

					DecimalFormat df = new DecimalFormat("#.00");

					myHandler.sendMessage(msg);
					System.out.println(df.format(rate) + "%");
				}

				// 关闭io
				os.close();
				is.close();

				// Sent only after both streams are closed, so the handler reports success once the
				// file is complete.
				Message msg_success = new Message();
				Bundle bd_success = new Bundle();
				bd_success.putBoolean("success", true);
				msg_success.setData(bd_success);
				myHandler.sendMessage(msg_success);

			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
				// A failed download leaves no partial file to be taken for the dictionary, and the user is told.
				file.delete();
				// Toasts must be shown from a thread with a Looper, so the failure notice is
				// posted to the handler's thread.
				myHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(OfflineActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Turns DownloadThread messages into UI updates; a message is either a success marker or a
	 * progress rate.
	 */
	public class MyHandler extends Handler {

		private ProgressBar progressBar;
		private TextView textView;

		public MyHandler(ProgressBar pb, TextView tv) {
			progressBar = pb;
			textView = tv;
		}

		@Override
		public void handleMessage(Message msg) {

			// Progress messages carry no "success" key, so the default of false routes them to the
			// rate branch.
			boolean success = msg.getData().getBoolean("success", false);

			if (success) {
				progressBar.setMax(100);
				progressBar.setProgress(100);

				Toast.makeText(OfflineActivity.this, "成功下载", Toast.LENGTH_SHORT).show();

				// Disabling the button stops a second download from starting over the finished
				// file on this screen.
				findViewById(R.id.btnDownload).setEnabled(false);
			} else {

				double rate = msg.getData().getDouble("rate");

				progressBar.setMax(100);
				// The cast truncates, e.g. a rate of 42.7 shows as bar position 42 while the text
				// below shows "42.70%".
				progressBar.setProgress((int) rate);

				DecimalFormat df = new DecimalFormat("0.00");

				textView.setText(df.format(rate) + "%");

				super.handleMessage(msg);
			}

		}
	}

	private void download(String packageUrl, String targetPath, ProgressBar pb, TextView tv) {

		new DownloadThread(packageUrl, targetPath, pb, tv).start();

	}

	/**
	 * Each call resets the resources' configuration to defaults, including a font scale of 1, so
	 * the system font-size setting does not scale this screen's text.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
