/*
 * Reads dictionary entries from a read-only SQLite file at dbpath and decodes their encoded fields
 * into EntryItem objects. getPage returns one page of entries for a dictionary, filtered by title,
 * and getEntry returns one entry by its entryid or null. Both open the file directly with
 * SQLiteDatabase.openDatabase instead of the inherited helper. Both choose the table with
 * GDictInfo.getServerTableByDictId and close cursor and database before returning. Encoded html is
 * Base64-decoded, turned into hex by CyptoUtils.byte2hex, then passed to CyptoUtils.decode.
 */
package com.pelvavel.gdictionary.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvavel.gdictionary.activities.pay.Base64;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.EntryPage;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.utils.CyptoUtils;

import java.util.ArrayList;

public class DictionarySearchHelper extends SQLiteOpenHelper {
	private static final int version = 1;
	private Context context;
	private String dbpath;

	public DictionarySearchHelper(Context context, String dbpath) {
		// dbpath serves both as the helper's database name and as the file path the query methods
		// open.
		super(context, dbpath, null, version);
		this.context = context;
		this.dbpath = dbpath;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	/**
	 * Creates no tables; the queries expect them to exist in the file at dbpath.
	 */
	public void onCreate(SQLiteDatabase db) {

	}

	public EntryPage getPage(String DictId, String keyword, int PageIndex,
			int PageSize, String PY) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbpath, null,
				SQLiteDatabase.OPEN_READONLY);
		EntryPage page = new EntryPage();
		page.setDataTable(new ArrayList<EntryItem>());
		String sql = "";
		String[] args = null;
		// Four query shapes. With keyword and PY, title must contain keyword and start with PY;
		// with keyword only, title must contain it; with PY only, it is a title prefix match; with
		// neither, all rows. For keyword "ab" and PY "c" the args are "%ab%" and "c%". Every shape
		// orders by title and skips (PageIndex-1)*PageSize rows, so page 2 of size 20 skips 20.
		if (keyword != null && !keyword.equals("")) {
			if (PY != null && !PY.equals("")) {
				sql = "select * from "
						+ GDictInfo.getServerTableByDictId(DictId)
						+ " where (title like ?) and (title like ?) order by title asc Limit "
						+ String.valueOf(PageSize) + " Offset "
						+ String.valueOf((PageIndex - 1) * PageSize);
				args = new String[] { "%" + keyword + "%", PY + "%" };

			} else {
				sql = "select * from "
						+ GDictInfo.getServerTableByDictId(DictId)
						+ " where title like ? order by title asc Limit "
						+ String.valueOf(PageSize) + " Offset "
						+ String.valueOf((PageIndex - 1) * PageSize);
				args = new String[] { "%" + keyword + "%" };
			}
		} else {
			if (PY != null && !PY.equals("")) {
				sql = "select * from "
						+ GDictInfo.getServerTableByDictId(DictId)
						+ " where title like ? order by title asc Limit "
						+ String.valueOf(PageSize) + " Offset "
						+ String.valueOf((PageIndex - 1) * PageSize);
				args = new String[] { PY + "%" };
			} else {
				sql = "select * from "
						+ GDictInfo.getServerTableByDictId(DictId)
						+ " order by title asc Limit " + String.valueOf(PageSize)
						+ " Offset " + String.valueOf((PageIndex - 1) * PageSize);
			}
			System.out.println("sql:" + sql);
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);

			while (cursor.moveToNext()) {
				EntryItem item = new EntryItem();
				String entryid = cursor.getString(cursor
						.getColumnIndex("entryid"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String etitle = cursor.getString(cursor
						.getColumnIndex("etitle"));
				String TitleAllogeneic = cursor.getString(cursor
						.getColumnIndex("TitleAllogeneic"));
				String classification = cursor.getString(cursor
						.getColumnIndex("classification"));
				String pinyin = cursor.getString(cursor
						.getColumnIndex("pinyin"));
				String py = cursor.getString(cursor.getColumnIndex("py"));
				String special = cursor.getString(cursor
						.getColumnIndex("special"));
				String html = cursor.getString(cursor.getColumnIndex("html"));
				String html_title = cursor.getString(cursor
						.getColumnIndex("html_title"));
				// html goes through the full chain of Base64 decode, byte2hex and
				// CyptoUtils.decode. Here TitleAllogeneic and classification go to
				// CyptoUtils.decode directly, while getEntry gives them the same chain as html.
				if (html != null && !html.equals("")) {
					html = CyptoUtils.byte2hex(Base64.decode(html));
					html = CyptoUtils.decode(html);
				}

				if (TitleAllogeneic != null && !TitleAllogeneic.equals("")) {
					TitleAllogeneic = CyptoUtils.decode(TitleAllogeneic);
				}
				if (classification != null && !classification.equals("")) {
					classification = CyptoUtils.decode(classification);
				}

				item.setEntryid(entryid);
				item.setTitle(title);
				item.setEtitle(etitle);
				item.setDictId(DictId);
				item.setTitleAllogeneic(TitleAllogeneic);
				item.setClassification(classification);
				item.setSpecial(special);
				// Carriage returns and line feeds are stripped before the text is stored as body;
				// a null html leaves body unset.
				if (html != null) {
					String body = html.replace("\r", "");
					body = body.replaceAll("\n", "");
					item.setBody(body);
				}
			
				page.getDataTable().add(item);
			
			}
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a decode error, discards the rows read so far; the new page
			// is returned without setDataTable being called on it.
			page = new EntryPage();
		} finally {
			// Closes the cursor, and the database when the loop threw before reaching the close above.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}

		}
		return page;
	}

	public EntryItem getEntry(String DictId, String entryId) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbpath, null,
				SQLiteDatabase.OPEN_READONLY);
		String[] args = new String[] { entryId };
		String sql = "select * from " + GDictInfo.getServerTableByDictId(DictId)
				+ " where entryid=?";
		// Opened outside the try, so a failure in openDatabase or rawQuery goes straight to the
		// caller.
		Cursor cursor = db.rawQuery(sql, args);
		try {
			// Only the first matching row is used; with none the method closes the database and
			// returns null.
			if (cursor.moveToNext()) {
				EntryItem item = new EntryItem();
				String entryid = cursor.getString(cursor.getColumnIndex("entryid"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String etitle = cursor.getString(cursor.getColumnIndex("etitle"));
				String TitleAllogeneic = cursor.getString(cursor
						.getColumnIndex("TitleAllogeneic"));
				String classification = cursor.getString(cursor
						.getColumnIndex("classification"));
				String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String py = cursor.getString(cursor.getColumnIndex("py"));
				String special = cursor.getString(cursor.getColumnIndex("special"));
				String html_title = cursor.getString(cursor
						.getColumnIndex("html_title"));
				String html = cursor.getString(cursor.getColumnIndex("html"));

				if (html != null && !html.equals("")) {
					html = CyptoUtils.byte2hex(Base64.decode(html));
					html = CyptoUtils.decode(html);
				}
				if (TitleAllogeneic != null && !TitleAllogeneic.equals("")) {
					TitleAllogeneic = CyptoUtils.decode(CyptoUtils
							.byte2hex(Base64.decode(TitleAllogeneic)));
				}
				if (classification != null && !classification.equals("")) {
					classification = CyptoUtils.decode(CyptoUtils
							.byte2hex(Base64.decode(classification)));
				}

				item.setEntryid(entryid);
				item.setTitle(title);
				item.setEtitle(etitle);
				item.setDictId(DictId);
				item.setTitleAllogeneic(TitleAllogeneic);
				item.setClassification(classification);
				item.setSpecial(special);
				// Unlike getPage, the decoded html is kept whole, line breaks included, and set as
				// html, and html_title is set as well; body is not filled.
				item.setHtml(html);
				item.setHtml_title(html_title);

				db.close();
				return item;
			} else {
				db.close();
			}
		} finally {
			// Also on a decoding failure: the cursor and the database are closed.
			cursor.close();
			if (db.isOpen()) {
				db.close();
			}
		}
		return null;
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
