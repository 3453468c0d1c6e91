/*
 * Shows a searchable, paged list of download entries fetched as JSON from a web API, with
 * pull-down to reload and pull-up to load more. onCreate wires the search panel and the pull
 * listener. Each search or pull-down starts a GetHeaderDataTask that replaces the list from page
 * 1, and each pull-up starts a GetBottomDataTask that appends the next page. Both tasks build
 * their request from the shared names/values arrays plus paging pairs. They also share the page,
 * adapter, PageIndex and isend fields, so the header task's resets and the bottom task's rollbacks
 * together decide which page is requested next. Tapping a row opens DetailActivity with that
 * entry's fields.
 */
package com.pelvavel.gdictionary.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.MetaUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.adapters.DownloadAdapter;
import com.pelvavel.gdictionary.db.AppDownloadApiUtils;
import com.pelvavel.gdictionary.models.DownloadEntryItem;
import com.pelvavel.gdictionary.models.DownloadEntryPage;
import com.pelvavel.gdictionary.panels.SearchBoxPanel;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;

import java.lang.reflect.Type;

public class DownloadActivity extends Activity {

	ListView listView = null;
	private String action;
	private String model;
	/**
	 * names holds the query keys and values the matching current keyword; they are sent as
	 * parallel arrays, so their lengths must match.
	 */
	private String[] names;
	private String[] values;
	private String title;
	private String keyword = "";
	private String dictid = "";
	/**
	 * The list the current adapter displays: the header task swaps in a new one, the bottom task
	 * appends to it, and the click listener reads from it.
	 */
	DownloadEntryPage page;
	private DownloadAdapter adapter;
	SearchBoxPanel searchBoxPanel;
	PullToRefreshListView lvPull;
	AppDownloadApiUtils dbHelper;

	/**
	 * 1-based number of the page most recently requested; it starts at 1 for the first load.
	 */
	int PageIndex = 1;
	int PageSize = 10;
	/**
	 * Set by the header task when a first page has fewer than 5 rows; while true, pull-up shows a
	 * message instead of loading.
	 */
	public boolean isend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		// FLAG_TRANSLUCENT_STATUS only exists from KitKat on; the tint manager then paints the
		// strip behind the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);

		tintManager.setStatusBarTintResource(R.color.mainColor);
		((TextView) this.findViewById(R.id.fragment_tag))
				.setText("我的下载");
		findViewById(R.id.btnLeft).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		dbHelper = new AppDownloadApiUtils(this);
		action = "get";
		model = "AppDownload";
		names = new String[] { "Keyword" };
		dictid = "";
		values = new String[] { keyword};

		searchBoxPanel = new SearchBoxPanel(this,
				findViewById(R.id.search_panel)) {
			@Override
			public void beginSearch(String keyword) {
				// values is replaced before the task starts because doInBackground reads the field
				// through addPagingValues, so the new keyword is what gets sent.
				values = new String[] { keyword };
				PageIndex = 1;
				isend=false;
				lvPull.setMode(Mode.BOTH);
				new GetHeaderDataTask(PageIndex, PageSize).execute();
				// Both callbacks reset paging the same way so a new keyword starts at page 1 with
				// pull-up enabled again.
				super.beginSearch(keyword);
			}


			@Override
			public void onMyTextChanged(String keyword) {
				values = new String[] { keyword };
				PageIndex = 1;
				isend=false;
				lvPull.setMode(Mode.BOTH);
				new GetHeaderDataTask(PageIndex, PageSize).execute();
				super.onMyTextChanged(keyword);
			}

		};
		lvPull = findViewById(R.id.pull_list);
		// BOTH allows pulls from either edge; the header task narrows it to PULL_FROM_START once
		// the last page is reached.
		lvPull.setMode(Mode.BOTH);
		// getLoadingLayoutProxy(true, false) addresses the top header labels, (false, true) the
		// bottom footer labels.
		lvPull.getLoadingLayoutProxy(true, false)
				.setLastUpdatedLabel("下拉刷新");
		lvPull.getLoadingLayoutProxy(true, false).setPullLabel("");
		lvPull.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新");
		lvPull.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"放开以刷新");

		lvPull.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(
				"上拉加载");
		lvPull.getLoadingLayoutProxy(false, true).setPullLabel("");
		lvPull.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");
		lvPull.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"放开以加载");
		lvPull.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.getCurrentMode() == Mode.PULL_FROM_START) {
					PageIndex = 1;
					isend=false;
					lvPull.setMode(Mode.BOTH);
					new GetHeaderDataTask(PageIndex, PageSize).execute();
				} else if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {
					// The index is incremented before the isend check, so it keeps rising while at
					// the end. A pull-up that adds nothing steps it back; a pull from the top resets it to 1.
					PageIndex++;
					if(isend){
						Toast.makeText(DownloadActivity.this, "已到最后一页！", Toast.LENGTH_LONG).show();
					}else{
					new GetBottomDataTask(PageIndex, PageSize).execute();
					}
				} else {
					Log.d("activity_log", "no mode");
				}
			}

		});

		// The inner ListView; the header task sets adapters and selections on it directly.
		listView = lvPull.getRefreshableView();

		// An empty page gives the adapter a list before any data arrives; the first load below
		// appends page 1 into it.
		page = new DownloadEntryPage();
		adapter = new DownloadAdapter(DownloadActivity.this, page);
		lvPull.setAdapter(adapter);
		lvPull.setOnItemClickListener(new EntryItemClickListener());
		new GetBottomDataTask(PageIndex, PageSize).execute();

	}

	/**
	 * Must stay index-aligned with addPagingValues. Both copy one-element arrays, so
	 * names.length must equal values.length. For example, {"Keyword"} becomes
	 * {"Keyword","PageIndex","PageSize"}.
	 */
	private String[] addPagingNames(int pi, int ps) {
		String[] ns = new String[names.length + 2];
		for (int i = 0; i < names.length; i++) {
			ns[i] = names[i];
		}
		ns[names.length] = "PageIndex";
		ns[names.length + 1] = "PageSize";
		return ns;
	}

	/**
	 * Adds the page number and size as strings, e.g. values {"abc"}, pi 2, ps 10 gives
	 * {"abc","2","10"}.
	 */
	private String[] addPagingValues(int pi, int ps) {
		String[] vs = new String[values.length + 2];
		for (int i = 0; i < values.length; i++) {
			vs[i] = values[i];
		}
		vs[values.length] = pi + "";
		vs[values.length + 1] = ps + "";
		return vs;
	}

	/**
	 * Fetches one page and replaces the whole list with it, building a fresh page and adapter.
	 */
	private class GetHeaderDataTask extends AsyncTask<Void, Void, String> {
		// A reload shows its first rows: this task does not move the selection to the last row.
		private boolean flag = false;
		private int pageIndex;
		private int pageSize;

		public GetHeaderDataTask(int pageIndex, int pageSize) {
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Sends action "get" on model "AppDownload" with the keyword and paging pairs; runs
			// off the main thread.
			ApiRequest ar = new ApiRequest(action, model,
					addPagingNames(pageIndex, pageSize),
					addPagingValues(pageIndex, pageSize));
			return AppManager.getInstance().getWebApiServer()
					.callApi(ar);
		}

		protected void onPostExecute(String ret) {
			if (ret != null) {

				System.out.println(ret);
				Gson gson = new Gson();
				Type type = new TypeToken<DownloadEntryPage>() {
				}.getType();
				DownloadEntryPage newpage = gson.fromJson(ret, type);
				// Only a non-empty reply replaces the rows; a null or empty reply clears the list
				// only for page 1, so a search with no hits shows no old rows.
				if(newpage!=null&&newpage.getDataTable()!=null&& newpage.getDataTable().size() > 0) {
				// a short first page means there is nothing more to load
				if (newpage.getDataTable().size() < 5) {
					isend=true;
					lvPull.setMode(Mode.PULL_FROM_START);
				}
				// A new page object rather than clearing the old one; the page field and the new
				// adapter then refer to the same list, which item clicks rely on.
				page = new DownloadEntryPage();
				for (int i = 0; i < newpage.getDataTable().size(); i++) {
					System.out.println(newpage.getDataTable().get(i)
							.getTitle());
					DownloadEntryItem item = newpage.getDataTable().get(i);
					page.getDataTable().add(item);
				}

				adapter = new DownloadAdapter(DownloadActivity.this,
						page);
				if (listView != null) {
					listView.setAdapter(adapter);
					if (page.getDataTable() != null
							&& page.getDataTable().size() > 0) {
						// After a reload the list is moved back to its first row.
						listView.setSelection(0);
						listView.setSelectionAfterHeaderView();
						listView.smoothScrollToPosition(0);
					}
				}
				else {
					System.out.println("listview is NULL");
				}
				} else {
						if (pageIndex == 1) {
							page = new DownloadEntryPage();
							adapter = new DownloadAdapter(DownloadActivity.this,
									page);
							listView.setAdapter(adapter);
						}
					}
			} else {
				if (pageIndex==1) {
				page = new DownloadEntryPage();
				adapter = new DownloadAdapter(DownloadActivity.this, page);
				listView.setAdapter(adapter);
			}
			}
			// Ends the pull indicator whatever the reply was.
			lvPull.onRefreshComplete();
			if (flag) {
				listView.setSelection(listView.getCount() - 1);
			}
			lvPull.onRefreshComplete();
			super.onPostExecute(ret);
		}

	}

	/**
	 * Fetches one page and appends it to the existing page, keeping the current adapter.
	 */
	private class GetBottomDataTask extends AsyncTask<Void, Void, String> {
		private boolean flag = true;
		private int pageIndex;
		private int pageSize;

		public GetBottomDataTask(int pageIndex, int pageSize) {
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
		}

		public GetBottomDataTask(int pageIndex, int pageSize, boolean flag) {
			this.flag = flag;
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
		}

		@Override
		protected String doInBackground(Void... params) {
			ApiRequest ar = new ApiRequest(action, model,
					addPagingNames(pageIndex, pageSize),
					addPagingValues(pageIndex, pageSize));
			return AppManager.getInstance().getWebApiServer()
					.callApi(ar);
		}

		protected void onPostExecute(String ret) {
			if (ret != null) {

				System.out.println(ret);
				Gson gson = new Gson();
				Type type = new TypeToken<DownloadEntryPage>() {
				}.getType();
				// TypeToken gives Gson the target type for parsing the JSON reply.
				DownloadEntryPage newpage = gson.fromJson(ret, type);
				if(newpage!=null&&newpage.getDataTable()!=null&& newpage.getDataTable().size() > 0) {
				for (int i = 0; i < newpage.getDataTable().size(); i++) {
					System.out.println(newpage.getDataTable().get(i)
							.getTitle());
					DownloadEntryItem item = newpage.getDataTable().get(i);
					// Each place that assigns page also builds a new adapter over it, so notifying
					// the current adapter redraws these added rows.
					page.getDataTable().add(item);
				}
				if (listView != null)
					adapter.notifyDataSetChanged();
				else {
					System.out.println("listview is NULL");
				}
				} else {
					// Nothing was added: the next pull-up asks for this page again.
					PageIndex = pageIndex - 1;
				}

			} else {
				// A null reply, as when the call gets no result, rolls the index back like an
				// empty one: a failed request for page 3 leaves PageIndex at 2.
				PageIndex = pageIndex - 1;
			}
			lvPull.onRefreshComplete();
			super.onPostExecute(ret);
		}

	}

	private class EntryItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the pull-to-refresh header occupies the first list position
			position = position - 1;
			try {
				// A position with no item makes get throw; the catch below prints the trace and no
				// screen opens.
				DownloadEntryItem item = page.getDataTable().get(position);
				Intent intent = new Intent(DownloadActivity.this,
						DetailActivity.class);
				Bundle bd = new Bundle();
				bd.putString("title", "单词详情");
				bd.putString("term", item.getTitle());
				bd.putString("dictid", item.getDictId());
				bd.putString("entryid", item.getEntryid());
				// The detail address carries the app id, user id and the entry's dictionary and
				// entry ids as query parameters.
				bd.putString(
						"url",
						MetaUtils.getWebRoot(DownloadActivity.this)
								+ "MobileDetail/InfoById?AppId="
								+ MetaUtils.getAppId(DownloadActivity.this)
								+ "&UserId=" + MetaUtils.getUserId()
								+ "&DictId=" + item.getDictId() + "&EntryId="
								+ item.getEntryid());
				// The whole entry is also passed as JSON for the detail screen to rebuild.
				bd.putString("model", new Gson().toJson(item));
				intent.putExtras(bd);
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Sets or clears the translucent-status bit; the attributes must be written back with
	 * setAttributes to take effect.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Each call resets the shared Resources to a default Configuration, which puts font scale back
	 * to 1, so text here ignores the system font size setting.
	 */
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

}
