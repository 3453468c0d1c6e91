/*
 * Shows a paged, pull-to-refresh list of dictionary entries fetched from a web API, and opens a
 * detail screen for a tapped entry. onCreateView sets the request parameters, the search box and
 * the pull list, then starts a first load. A search, text change or pull-down runs
 * GetHeaderDataTask, which replaces the shared page with page 1; a pull-up runs GetBottomDataTask,
 * which appends the next page to that same page. Both tasks build their request from the names and
 * values fields plus the paging pair, so values must be set before a task starts.
 */
package com.pelvavel.gdictionary.fragments.subfragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.MetaUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.adapters.BrowseAdapter;
import com.pelvavel.gdictionary.models.BrowseItem;
import com.pelvavel.gdictionary.models.BrowsePage;
import com.pelvavel.gdictionary.panels.SearchBoxPanel;
import com.pelvavel.gdictionary.rc.R;

import java.lang.reflect.Type;

public class BrowseFragment extends Fragment {

	private BrowseAdapter adapter;// 数据适配器.
	PullToRefreshListView lvPull;
	SearchBoxPanel searchBoxPanel;
	ListView listView = null;
	/**
	 * Passed with names and values to every ApiRequest; onCreateView sets them to "post" and
	 * "AppBrowse".
	 */
	private String model, action;// 数据的控制器名称和动作名称.[调用WEB API要用]
	/**
	 * Parallel arrays: names[i] pairs with values[i]. Searches replace only values, keeping dictid
	 * first and the keyword second.
	 */
	private String[] names, values;// 参数名和值.
	/**
	 * Backs the adapter; GetHeaderDataTask swaps in a new page, GetBottomDataTask appends to the
	 * current one.
	 */
	BrowsePage page;
	private View rootView;
	private String keyword = "";
	private String title, dictid = "";

	/**
	 * One-based page number; a pull-up raises it before its request. For example, from 1 a pull-up
	 * asks for page 2, and if nothing comes back GetBottomDataTask sets it back to 1.
	 */
	int PageIndex = 1;
	int PageSize = 10;
	/**
	 * Set only by GetHeaderDataTask when page 1 has fewer than 5 rows; every search, text change
	 * or pull-down clears it again.
	 */
	public boolean isend = false;// 标识页面没数据后的标识符

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 加载布局文件
		rootView = inflater.inflate(R.layout.fragment_search, null);

		// 初始化数据.
		this.action = "post";
		this.model = "AppBrowse";
		this.names = new String[] { "DictId", "Keyword" };
		this.dictid = "";
		// Must match names in order and length, since the paging helpers copy both arrays side by
		// side.
		this.values = new String[] { dictid, keyword };

		searchBoxPanel = new SearchBoxPanel(getActivity(), rootView) {
			@Override
			public void beginSearch(String key) {
				// Keeps dictid and swaps in the new keyword, then restarts at page 1 and
				// re-enables both pull directions, because a short earlier result may have turned
				// pull-up off.
				values = new String[] { dictid, key };
				// 执行一次刷新数据.
				PageIndex = 1;
				isend = false;
				lvPull.setMode(PullToRefreshBase.Mode.BOTH);
				new GetHeaderDataTask(PageIndex, PageSize).execute();
				super.beginSearch(key);
			}

			@Override
			public void onMyTextChanged(String text) {
				// Same restart as beginSearch, so each text change sends its own page-1 request.
				values = new String[] { dictid, text };
				// 执行一次刷新数据.
				PageIndex = 1;
				isend = false;
				lvPull.setMode(PullToRefreshBase.Mode.BOTH);
				new GetHeaderDataTask(PageIndex, PageSize).execute();
				super.onMyTextChanged(text);
			}
		};

		// 定义下拉加载列表
		lvPull = rootView.findViewById(R.id.pull_list);
		// 设置拉动模式
		lvPull.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置下拉显示的文字的描述
		lvPull.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
		lvPull.getLoadingLayoutProxy(true, false).setPullLabel("");
		lvPull.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
		lvPull.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
		// 设置上拉显示的文字的描述
		lvPull.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
		lvPull.getLoadingLayoutProxy(false, true).setPullLabel("");
		lvPull.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		lvPull.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		lvPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 判断上拉下拉
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					// 下拉从头开始刷新
					PageIndex = 1;
					isend = false;
					lvPull.setMode(PullToRefreshBase.Mode.BOTH);
					new GetHeaderDataTask(PageIndex, PageSize).execute();
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					// 上拉加载下一页 (a pull-up that adds nothing steps the index back)
					PageIndex = PageIndex + 1;
					// With isend set no request is made and only a toast is shown.
					if (isend) {
						Toast.makeText(getActivity(), "已到最后一页！", Toast.LENGTH_LONG).show();
					} else {
						new GetBottomDataTask(PageIndex, PageSize).execute();
					}
				} else {
					Log.d("activity_log", "no mode");
				}
			}
		});

		// The inner ListView that GetHeaderDataTask gives its new adapters to directly.
		listView = lvPull.getRefreshableView();

		page = new BrowsePage();
		adapter = new BrowseAdapter(getActivity(), page);
		// Starts with an empty page; the first load below appends page 1 into it through
		// GetBottomDataTask.
		lvPull.setAdapter(adapter);
		lvPull.setOnItemClickListener(new EntryItemClickListener());

		// 执行异步加载
		new GetBottomDataTask(PageIndex, PageSize).execute();

		return rootView;
	}

	/**
	 * Builds the parameter names for the web API. The result must stay in the same order and
	 * length as the values from addPagingValues. With the defaults it is DictId, Keyword,
	 * PageIndex, PageSize.
	 */
	private String[] addPagingNames(int pageIndex, int pageSize) {
		// With the two default names the result has four slots, the paging names filling the last
		// two.
		String[] ns = new String[this.names.length + 2];
		for (int i = 0; i < this.names.length; i++) {
			ns[i] = this.names[i];
		}
		ns[this.names.length] = "PageIndex";
		ns[this.names.length + 1] = "PageSize";
		return ns;
	}

	/**
	 * Builds the values that match addPagingNames position by position. For the first
	 * page it is dictid, keyword, "1", "10".
	 */
	private String[] addPagingValues(int pageIndex, int pageSize) {
		String[] vs = new String[this.values.length + 2];
		for (int i = 0; i < this.values.length; i++) {
			vs[i] = this.values[i];
		}
		// The numbers go out as strings, e.g. page 2 of size 10 becomes "2" and "10".
		vs[this.values.length] = "" + pageIndex;
		vs[this.values.length + 1] = "" + pageSize;
		return vs;
	}

	private class EntryItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position counts one row ahead of the data, so position 1 maps to dataTable
			// index 0; an index out of range throws, is caught, and nothing opens.
			position -= 1;
			try {
				BrowseItem item = page.getDataTable().get(position);

				Intent intent = new Intent();
				intent.setClass(getActivity(), DetailActivity.class);

				Bundle bd = new Bundle();
				bd.putString("title", "单词详情");
				bd.putString("term", item.getData());
				bd.putString("dictid", item.getDictId());
				bd.putString("entryid", item.getDataId());
				// The detail URL carries the app id, the user id and the tapped item's DictId and
				// EntryId as query values.
				bd.putString("url",
						MetaUtils.getWebRoot(getActivity()) + "MobileDetail/InfoById?AppId="
								+ MetaUtils.getAppId(getActivity()) + "&UserId=" + MetaUtils.getUserId() + "&DictId="
								+ item.getDictId() + "&EntryId=" + item.getDataId());
				intent.putExtras(bd);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// 下拉从头开始.
	private class GetHeaderDataTask extends AsyncTask<Void, Void, String> {

		private int pageIndex;
		private int pageSize;
		private boolean flag = false;// 标识数据是否还需要滚动到列表底部：刷新后停在列表顶部

		public GetHeaderDataTask(int pageIndex, int pageSize) {
			super();
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
		}

		@Override
		protected String doInBackground(Void... arg0) {

			// Runs off the UI thread and reads values when it starts, so it uses the latest
			// keyword set before that moment.
			ApiRequest ar = new ApiRequest(action, model, addPagingNames(pageIndex, pageSize),
					addPagingValues(pageIndex, pageSize));
			return AppManager.getInstance().getWebApiServer().callApi(ar);
		}

		@Override
		protected void onPostExecute(String ret) {
			// The screen was left before the answer came: there is nothing to show it on.
			if (getActivity() == null) {
				return;
			}
			if (ret != null) {
				System.out.println(ret);
				Gson gson = new Gson();
				Type type = new TypeToken<BrowsePage>() {
				}.getType();
				BrowsePage newpage = gson.fromJson(ret, type);

				if (newpage != null && newpage.getDataTable() != null && newpage.getDataTable().size() > 0) {
					// A first page under 5 rows is taken as the last one: e.g. 3 rows sets isend
					// and leaves only pull-down enabled.
					if (newpage.getDataTable().size() < 5) {
						isend = true;
						lvPull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Both the page and adapter fields are replaced, so a later GetBottomDataTask
					// appends to and notifies this new pair.
					page = new BrowsePage();
					for (int i = 0; i < newpage.getDataTable().size(); i++) {

						System.out.println(newpage.getDataTable().get(i).getTitle());

						BrowseItem item = newpage.getDataTable().get(i);
						page.getDataTable().add(item);
					}

					adapter = new BrowseAdapter(getActivity(), page);
					if (listView != null) {
						listView.setAdapter(adapter);
						if (page.getDataTable() != null && page.getDataTable().size() > 0) {
							// After a refresh the list is moved back to its top.
							listView.setSelection(0);
							listView.setSelectionAfterHeaderView();
							listView.smoothScrollToPosition(0);
						}
					} else {
						System.out.println("listview is NULL");
					}
				} else {
					// An empty answer for page 1 clears the list rather than leaving the rows of
					// an earlier search.
					if (pageIndex == 1) {
						page = new BrowsePage();
						adapter = new BrowseAdapter(getActivity(), page);
						listView.setAdapter(adapter);
					}
				}

			} else {
				// A failed call (null answer) on page 1 clears the list the same way.
				if (pageIndex == 1) {
					page = new BrowsePage();
					adapter = new BrowseAdapter(getActivity(), page);
					listView.setAdapter(adapter);
				}
			}

			// Ends the pull indicator whether or not data arrived.
			lvPull.onRefreshComplete();
			if (flag) {
				listView.setSelection(listView.getCount() - 1);
			}
			lvPull.onRefreshComplete();

			super.onPostExecute(ret);
		}
	}

	// 上拉滚动加载更多.
	private class GetBottomDataTask extends AsyncTask<Void, Void, String> {
		private int pageIndex;
		private int pageSize;
		private boolean flag = true;// 标识数据是否还需要滚动到列表底部

		public GetBottomDataTask(int pageIndex, int pageSize, boolean flag) {
			super();
			this.flag = flag;
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
		}

		public GetBottomDataTask(int pageIndex, int pageSize) {
			super();
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
		}

		@Override
		protected String doInBackground(Void... params) {

			// Same request as GetHeaderDataTask; only the page number differs.
			ApiRequest ar = new ApiRequest(action, model, addPagingNames(pageIndex, pageSize),
					addPagingValues(pageIndex, pageSize));
			return AppManager.getInstance().getWebApiServer().callApi(ar);
		}

		@Override
		protected void onPostExecute(String ret) {
			if (getActivity() == null) {
				return;
			}
			if (ret != null) {
				System.out.println(ret);
				Gson gson = new Gson();
				Type type = new TypeToken<BrowsePage>() {
				}.getType();
				BrowsePage newpage = gson.fromJson(ret, type);

				if (newpage != null && newpage.getDataTable() != null && newpage.getDataTable().size() > 0) {
					for (int i = 0; i < newpage.getDataTable().size(); i++) {
						BrowseItem item = newpage.getDataTable().get(i);
						// New rows go onto the end of the shared page, and notifyDataSetChanged
						// lets the adapter show them below the existing ones.
						page.getDataTable().add(item);
					}

					if (listView != null) {
						adapter.notifyDataSetChanged();
					} else {
						System.out.println("listview is NULL");
					}

				} else {
					// Nothing was added: the next pull-up asks for this page again.
					PageIndex = pageIndex - 1;
				}

			} else {
				// A failed call also steps PageIndex back, so the same page is asked for on the
				// next pull-up.
				PageIndex = pageIndex - 1;
			}
			// Ends the pull-up indicator for success, an empty answer and a failed call alike.
			lvPull.onRefreshComplete();

			super.onPostExecute(ret);
		}

	}

}
