/*
 * Creates and opens the gdictionary_data.db SQLite file at schema version 1. onCreate builds the
 * app_download table the first time the file is opened, and AppDownloadApiUtils does the reading
 * and writing.
 */
package com.pelvavel.gdictionary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDownloadDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "gdictionary_data.db";
	private static final int version = 1;

	public AppDownloadDBHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql="create table app_download(entryid varchar(100) not null, title varchar(255),etitle text,AppId text,UserId text,DictId text,TitleAllogeneic text,classification text,body text,html text,addtime datetime );";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
