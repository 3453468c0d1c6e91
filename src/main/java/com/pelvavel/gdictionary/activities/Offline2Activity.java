/*
 * Manages the downloaded offline dictionary packages and a stored offline-use flag. onCreate sets
 * targetPath under the data root's db folder before setUpDict wires each dictionary's two buttons,
 * because both the download and the delete depend on it. Every file action first passes
 * withStoragePermission, and replacing or deleting a file also goes through confirm. The flag
 * lives in the private file useoffline; it is read once here and rewritten on every checkbox
 * change.
 */
package com.pelvavel.gdictionary.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.MetaUtils;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.pelvavel.gdictionary.activities.download.DownLoaderTask;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The offline screen of the EarthScienceDict app: download and delete the package of each of its
 * two dictionaries, and the "use offline" switch, as OfflineActivity does for one dictionary.
 */
public class Offline2Activity extends Activity {

	/**
	 * Package folder, ending in a slash so that a file name can be appended directly; it must be
	 * set before setUpDict runs.
	 */
	private String targetPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_offline2);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.mainColor);

		View header = findViewById(R.id.myHeader);
		header.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		header.findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
		((TextView) header.findViewById(R.id.fragment_tag)).setText("离线数据");

		File dbRoot = new File(SysUtils.getDataRoot() + "/db");
		// mkdirs also creates any missing parent folders. If it fails, the download reports
		// failure later, when it cannot open its output file.
		if (!dbRoot.exists()) {
			dbRoot.mkdirs();
		}
		targetPath = dbRoot.getPath() + "/";

		setUpDict(GDictInfo.ES_Basic, R.id.btnDownloadBasic, R.id.btnCleanBasic);
		setUpDict(GDictInfo.ES_Application, R.id.btnDownloadApplication, R.id.btnCleanApplication);

		final CheckBox cb = findViewById(R.id.useOffline);
		// Same file and values as OfflineActivity: "true" or "false".
		try {
			FileInputStream inStream = openFileInput("useoffline");
			// The buffer is sized by available() and filled by a single read. When the file is
			// missing, openFileInput throws and the box keeps its initial state.
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			inStream.close();
			// Only the exact text true checks the box; an empty file leaves it unchecked.
			cb.setChecked(new String(buffer, "UTF-8").equals("true"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					FileOutputStream outStream = openFileOutput("useoffline", Context.MODE_PRIVATE);
					outStream.write((isChecked ? "true" : "false").getBytes());
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The package of dictId is <web root>Dictionary/Offline/<dictId>.db, stored as <data
	 * root>/db/<dictId>.db.
	 */
	private void setUpDict(String dictId, int btnDownloadId, int btnCleanId) {
		// Example: for dictId X the URL ends in Dictionary/Offline/X.db. DownLoaderTask names its
		// output after the part past the last slash, X.db, so the download lands exactly on
		// dbFile.
		final String url = MetaUtils.getWebRoot(this) + "Dictionary/Offline/" + dictId + ".db";
		final File dbFile = new File(targetPath + dictId + ".db");

		findViewById(btnDownloadId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				withStoragePermission(new Runnable() {
					@Override
					public void run() {
						if (dbFile.exists()) {
							confirm("已存在该词典，是否重新下载？", new Runnable() {
								@Override
								public void run() {
									// The old package is removed before the download starts, so if
									// the new request then fails, the old package is gone as well.
									dbFile.delete();
									new DownLoaderTask(url, targetPath, Offline2Activity.this).execute();
								}
							});
						} else {
							new DownLoaderTask(url, targetPath, Offline2Activity.this).execute();
						}
					}
				});
			}
		});

		findViewById(btnCleanId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				withStoragePermission(new Runnable() {
					@Override
					public void run() {
						// A missing file gets its own toast and no dialog.
						if (!dbFile.exists()) {
							Toast.makeText(Offline2Activity.this, "无离线包删除", Toast.LENGTH_LONG).show();
							return;
						}
						confirm("是否删除已下载的离线包？", new Runnable() {
							@Override
							public void run() {
								// delete() reports failure by returning false rather than by
								// throwing.
								if (dbFile.delete()) {
									Toast.makeText(Offline2Activity.this, "已删除", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(Offline2Activity.this, "删除失败", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Runs action only after the write-storage permission is granted; when it is denied, the
	 * method just shows a toast.
	 */
	private void withStoragePermission(final Runnable action) {
		PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new PermissionsResultAction() {
					@Override
					public void onGranted() {
						action.run();
					}

					@Override
					public void onDenied(String permission) {
						Toast.makeText(Offline2Activity.this, "对不起，你没有权限写文件。", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * The yes handler runs onYes and then dismisses the dialog; the no button only dismisses it.
	 */
	private void confirm(String message, final Runnable onYes) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setMessage(message);
		customBuilder.setTitle("提示");
		customBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		customBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onYes.run();
				dialog.dismiss();
			}
		});
		customBuilder.create().show();
	}
}
