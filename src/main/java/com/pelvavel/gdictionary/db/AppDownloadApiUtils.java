/*
 * Reads, adds and deletes rows of the app_download table through an AppDownloadDBHelper built from
 * the given Activity, and answers local ApiRequest objects with Gson JSON. processRequestLocal
 * dispatches on action and model. A GET for AppDownload pages through getDownloadPage, and a
 * DELETE looks up the entryid value and calls deleteDownloadItem. addDownload first asks
 * hasEntryId whether the entry is already stored. hasEntryId closes the shared helper, so each
 * later call reopens its database through getWritableDatabase or getReadableDatabase. The Activity
 * is also used by addDownload to fetch the app id stored with each row.
 */
package com.pelvavel.gdictionary.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.HttpRequestFactory;
import cn.edu.dalneto.api.web.MetaUtils;
import cn.edu.dalneto.api.web.reponse.Case;
import cn.edu.dalneto.api.web.reponse.CaseApiResponse;

import com.google.gson.Gson;
import com.pelvavel.gdictionary.models.DownloadEntryItem;
import com.pelvavel.gdictionary.models.DownloadEntryPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AppDownloadApiUtils {
	  /**
	   * Shared by all methods; each call gets its database from it instead of keeping one open.
	   */
	  private AppDownloadDBHelper dbHelper;
	  private Activity activity;
	  public AppDownloadApiUtils(Activity activity){
		  dbHelper=new AppDownloadDBHelper(activity);
		  this.activity=activity;
	  }
	  /**
	   * Only the key is lowercased before comparing, so key must be given in lowercase. If
	   * keys is null or no key matches, values[0] is returned.
	   */
	  public String findValue(String[] keys,String[] values,String key){
		 
		  // Only the first matching key counts; because of the break, a later duplicate key is
		  // ignored.
		  int index=0;
		  if(keys!=null){
		  for(int i=0;i<keys.length;i++){
			  if(keys[i].toLowerCase().equals(key)){
				  index=i;
				  break;
			  }
		  }
		  }
		  return values[index];
	  }
	  /**
	   * Returns the index of the first key equal to "pageindex" ignoring case, or -1 when list is
	   * null or holds no such key; findPageSize does the same for "pagesize".
	   */
	  public int findPageIndex(String[] list){
		  if(list!=null){
			  for(int i=0;i<list.length;i++){
				  if(list[i].toLowerCase().equals("pageindex")){
					return i;  
				  }
			  }
		  }
		 return -1; 
	  }
	  public int findPageSize(String[] list){
		  if(list!=null){
			  for(int i=0;i<list.length;i++){
				  if(list[i].toLowerCase().equals("pagesize")){
					return i;  
				  }
			  }
		  }
		 return -1; 
	  }
	  /**
	   * Returns an empty string for any action other than GET or DELETE, or for any model other
	   * than AppDownload.
	   */
	  public String processRequestLocal(ApiRequest ar) {
			Gson gson = new Gson();
			String json = "";
			Log.d("db_localrequtst",ar.action);
			 if(ar.action.equals(HttpRequestFactory.GET)&&ar.model.equals("AppDownload")){
			    	// GET reads its arguments by position, not by key: values[0] is the keyword,
			    	// values[1] the 1-based page index and values[2] the page size. A non-numeric
			    	// value makes parseInt throw NumberFormatException.
			    	int pi=Integer.parseInt(ar.values[1]);
			    	int ps=Integer.parseInt(ar.values[2]);
			    	String keyword=ar.values[0];
			    	DownloadEntryPage epage = getDownloadPage(keyword,pi,ps);
				    json = gson.toJson(epage);
			    }else if (ar.action.equals(HttpRequestFactory.DELETE)&&ar.model.equals("AppDownload")){
			    	String entryid=findValue(ar.keys,ar.values,"entryid");
			    	boolean deleted=deleteDownloadItem(entryid);
			    	// Both cases are always listed so the client can map the result code, 1 or 0,
			    	// to its message.
			    	CaseApiResponse car=new CaseApiResponse();
			    	Case successCase=new Case(1,"删除成功");
			    	Case failCase=new Case(0,"删除失败");
			    	car.setCases(new ArrayList<Case>());
			    	car.getCases().add(successCase);
			    	car.getCases().add(failCase);
			    	if(deleted){
			    		car.setResult(1);
			    	}else{
			    		car.setResult(0);
			    	}
			    	json = gson.toJson(car);
			    }
			    return json;
		}
	  
	 /**
  * 根据ID删除下载
  * @param entryId
  * @return
  */
  public boolean deleteDownloadItem(String entryId){
	  SQLiteDatabase db=this.dbHelper.getWritableDatabase();
	  int r=db.delete("app_download", "entryid=?",new String[]{entryId});
	  // delete returns the number of rows removed, so false means no row had that entryid.
	  return r>0;
	  
  }
  /**
   * 删除所有下载项
   * @return
   */
  public boolean deleteAllDownloadItem(){
	  SQLiteDatabase db=this.dbHelper.getWritableDatabase();
	  int r=db.delete("app_download", null,null);
	  // False also when the table was already empty.
	  return r>0;
  }
	  
	/**
	 * 加载本地词条页
	 * 
	 * @param keyword
	 * @param PageIndex
	 * @param PageSize
	 * @return
	 */
	  public DownloadEntryPage getDownloadPage(String keyword,int PageIndex,int PageSize){
		 
		  System.out.print("searching "+keyword);
		  SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		  DownloadEntryPage page=new DownloadEntryPage();
		  page.setDataTable(new ArrayList<DownloadEntryItem>());
			String sql = "";
			String[] args = null;
			// A null or empty keyword lists every row; otherwise title must contain the keyword
			// anywhere, since the LIKE pattern wraps it in %.
			if (keyword != null && !keyword.equals("")) {
				// Pages are 1-based: with PageIndex 3 and PageSize 10 the offset is (3-1)*10 = 20,
				// so rows 21 to 30 of the newest-first order are returned. addtime is stored as
				// yyyy-MM-dd HH:mm:ss text, whose string order matches time order.
				sql = "select * from app_download where title like ? order by addtime desc Limit "+String.valueOf(PageSize)+" Offset "+String.valueOf((PageIndex-1)*PageSize);
				args = new String[] { "%" +keyword+ "%" };
			}else{
				sql="select * from app_download order by addtime desc Limit "+String.valueOf(PageSize)+" Offset "+String.valueOf((PageIndex-1)*PageSize);
			}
			// args stays null in the no-keyword branch, where the SQL has no placeholders.
			Cursor cursor = db.rawQuery(sql,args);
			while (cursor.moveToNext()) {
				DownloadEntryItem item = new DownloadEntryItem();
				String entryid = cursor.getString(cursor
						.getColumnIndex("entryid"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String etitle = cursor.getString(cursor
						.getColumnIndex("etitle"));
				String dictid = cursor.getString(cursor
						.getColumnIndex("DictId"));
				String addtime = cursor.getString(cursor
						.getColumnIndex("addtime"));
				item.setEntryid(entryid);
				item.setTitle(title);
				item.setEtitle(etitle);
				item.setDictId(dictid);
				item.setAddtime(addtime);
				page.getDataTable().add(item);
			}
			cursor.close();
		  return page;
	  }
	  /**
	   * 添加下载项
	   * @param entryId
	   * @param dictid
	   * @param title
	   * @param etitle
	   * @param body
	   * @param TitleAllogeneic
	   * @param classification
	   * @param html
	   * @return 0表示插入成功，1表示已存在，-1表示插入失败
	   */
	  public int addDownload(String entryId,String dictid,String title, String etitle,String body,String TitleAllogeneic,String classification,String html){
			ContentValues cv = new ContentValues();
			cv.put("entryid", entryId);
			cv.put("appid", MetaUtils.getAppId(this.activity));
			cv.put("userid", MetaUtils.getUserId());
			cv.put("dictid", dictid);
			cv.put("title", title);
			cv.put("etitle", etitle);
			cv.put("body", body);
			cv.put("TitleAllogeneic", TitleAllogeneic);
			cv.put("classification", classification);
			cv.put("html", html);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("addtime", sdf.format(new Date()));
			if(hasEntryId(entryId)){
				return 1;
			}
			// hasEntryId closes the helper, so the writable database is opened afterwards
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			// insert returns the new row id, or -1 on failure, so r>0 maps to 0 for inserted;
			// "entryid" is the column SQLite would set to NULL if cv were empty.
			long r= db.insert("app_download", "entryid",cv);
			if(r>0){
				return 0;
			}else{
				return -1;
			}
	  }
	  /**
	   * 根据词条id判断记录是否存在
	   * @param entryId
	   */
	  private boolean hasEntryId(String entryId){
		  SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(
					"select * from  " + " app_download" + "  where   entryid=? ",
					new String[] { entryId });
			// Only whether at least one row exists matters. The table declares no key on entryid,
			// so duplicates are kept out only by this check in addDownload.
			if (cursor.moveToNext()) {
				cursor.close();
				this.dbHelper.close();
				return true;
			}else{
				cursor.close();
				this.dbHelper.close();
			}
			return false;
	  }

}
