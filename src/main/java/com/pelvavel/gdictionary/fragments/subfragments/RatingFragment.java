/*
 * Shows a searchable, pull-to-refresh list of rating entries that it loads page by page from a web
 * API, and opens a detail screen when an entry is tapped. A search, a text change or a pull-down
 * resets the page index and runs GetHeaderDataTask, which replaces the shared page with the first
 * page of results. A pull-up advances the index and runs GetBottomDataTask, which appends rows to
 * the same page object the adapter reads. Both tasks build their request from action, model, names
 * and the current values plus the paging pair, and parse the JSON answer into a RatingPage with
 * Gson. isend and the list's pull mode together stop further pull-ups once a short first page
 * arrives.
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
import com.pelvavel.gdictionary.adapters.RatingAdapter;
import com.pelvavel.gdictionary.models.RatingItem;
import com.pelvavel.gdictionary.models.RatingPage;
import com.pelvavel.gdictionary.panels.SearchBoxPanel;
import com.pelvavel.gdictionary.rc.R;

import java.lang.reflect.Type;

public class RatingFragment extends Fragment {
    ListView listView = null;
    private RatingAdapter adapter;
    /**
     * Rows shown by the list; the adapter wraps this object, so appends made here appear after
     * notifyDataSetChanged.
     */
    RatingPage page;
    private View rootView;
    SearchBoxPanel searchBoxPanel;
    private String action;
    private String model;
    private String[] names;
    private String[] values;
    private String keyword = "";
    private String dictid = "";
    private String title;
    PullToRefreshListView lvPull;
    /**
     * Page number sent as PageIndex; it starts at 1, is set back to 1 by each reload, is advanced
     * by each pull-up and is stepped back when a pull-up adds nothing.
     */
    int PageIndex = 1;
    int PageSize = 10;
    /**
     * Set when a reloaded first page has fewer than five rows; while it is true, a pull-up shows a
     * toast instead of loading. Each reload clears it.
     */
    public boolean isend = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, null);

        action = "post";
        model = "AppRating";
        // Request parameter names; values must keep the same order, because the paging helpers
        // pair them by index.
        names = new String[]{"DictId", "Keyword", "Rating"};
        dictid = "";
        // The field keyword starts empty, so the first load sends an empty Keyword.
        values = new String[]{dictid, keyword, ""};
        searchBoxPanel = new SearchBoxPanel(getActivity(), rootView) {
            @Override
            public void beginSearch(String keyword) {
                // The parameter keyword goes into the values, not the field; replacing the whole
                // array keeps the three values aligned with names.
                values = new String[]{dictid, keyword, ""};
                // Reset before the reload so that the next pull-up asks for page 2.
                PageIndex = 1;
                isend = false;
                // Pull-up is re-enabled because an earlier short result may have left the list
                // with pull-down only.
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                new GetHeaderDataTask(PageIndex, PageSize).execute();
                super.beginSearch(keyword);
            }

            @Override
            public void onMyTextChanged(String keyword) {
                // Typing reloads exactly as a submitted search does, so each text change starts
                // its own request.
                values = new String[]{dictid, keyword, ""};
                PageIndex = 1;
                isend = false;
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                new GetHeaderDataTask(PageIndex, PageSize).execute();
                super.onMyTextChanged(keyword);
            }
        };
        lvPull = rootView.findViewById(R.id.pull_list);
        lvPull.setMode(PullToRefreshBase.Mode.BOTH);
        lvPull.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
        lvPull.getLoadingLayoutProxy(true, false).setPullLabel("");
        lvPull.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
        lvPull.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");

        lvPull.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
        lvPull.getLoadingLayoutProxy(false, true).setPullLabel("");
        lvPull.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        lvPull.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");

        lvPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down: reload the first page and reopen paging in both directions.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    PageIndex = 1;
                    isend = false;
                    lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                    new GetHeaderDataTask(PageIndex, PageSize).execute();
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // The index advances before the end check, so each pull-up at the end still
                    // moves it forward; a pull-up that adds nothing steps it back.
                    PageIndex++;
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

        // Inner list on which the tasks later set adapters and scroll.
        listView = lvPull.getRefreshableView();
        page = new RatingPage();
        // The first page is loaded further down by GetBottomDataTask appending into this page, so
        // page and adapter must stay paired until a reload replaces both.
        adapter = new RatingAdapter(getActivity(), page);
        //设置Adapter
        lvPull.setAdapter(adapter);

        lvPull.setOnItemClickListener(new EntryItemClickListener());

        // 加载第一页数据
        new GetBottomDataTask(PageIndex, PageSize).execute();
        return rootView;
    }

    /**
     * Appends the two paging parameter names to `names`. For the three names this gives five
     * entries. The result must stay in the same order as addPagingValues, which pairs each
     * value with a name by index.
     */
    private String[] addPagingNames(int pageIndex, int pageSize) {
        String[] ns = new String[names.length + 2];
        for (int i = 0; i < names.length; i++) {
            ns[i] = names[i];
        }
        ns[names.length] = "PageIndex";
        ns[names.length + 1] = "PageSize";
        return ns;
    }

    /**
     * Appends the page index and size as strings after the current values, e.g. values {"", "abc",
     * ""} with page 2 and size 10 give {"", "abc", "", "2", "10"}.
     */
    private String[] addPagingValues(int pageIndex, int pageSize) {
        String[] vs = new String[values.length + 2];
        for (int i = 0; i < values.length; i++) {
            vs[i] = values[i];
        }
        vs[values.length] = pageIndex + "";
        vs[values.length + 1] = pageSize + "";
        return vs;
    }

    /**
     * Opens the detail screen for the tapped rating entry.
     */
    private class EntryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List position 1 maps to the first row of the data table.
            int index = position - 1;
            try {
                RatingItem item = page.getDataTable().get(index);

                Intent intent = new Intent(getActivity(), DetailActivity.class);
                Bundle bd = new Bundle();
                bd.putString("title", "单词详情");
                bd.putString("term", item.getData());
                bd.putString("dictid", item.getDictId());
                bd.putString("entryid", item.getDataId());
                // Detail URL built from the web root, app id and user id, plus the item's
                // dictionary and entry ids.
                bd.putString("url", MetaUtils.getWebRoot(getActivity()) + "MobileDetail/InfoById?AppId=" + MetaUtils.getAppId(getActivity()) + "&UserId=" + MetaUtils.getUserId() + "&DictId=" + item.getDictId() + "&EntryId=" + item.getDataId());
                intent.putExtras(bd);
                startActivity(intent);
            } catch (Exception ex) {
                // Any failure, including a position with no matching row, is only printed, so the
                // tap opens nothing.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reloads the first page and replaces the whole list with it.
     */
    private class GetHeaderDataTask extends AsyncTask<Void, Void, String> {

        private int pageIndex;
        private int pageSize;
        // A reload shows its first rows: this task does not move the selection to the last row.
        private boolean flag = false;
        public GetHeaderDataTask(int pageIndex, int pageSize) {
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }

        @Override
    	protected String doInBackground(Void ... params) {
            // Runs off the UI thread and reads values when the task runs, so a later search can
            // change what an earlier-queued task sends.
            ApiRequest ar = new ApiRequest(action, model, addPagingNames(this.pageIndex, this.pageSize), addPagingValues(this.pageIndex, this.pageSize));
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
                Type type = new TypeToken<RatingPage>() {
                }.getType();
                RatingPage newpage = gson.fromJson(ret, type);
                if (newpage!=null&&newpage.getDataTable()!=null&&newpage.getDataTable().size() > 0) {
                    // Fewer than five rows counts as the last page: 3 rows set isend and leave
                    // pull-down only, while 10 rows leave both directions open.
                    if(newpage.getDataTable().size()<5){
                        isend = true;
                        lvPull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // A fresh page and adapter replace the old ones, which drops earlier rows and
                    // appended pages; later appends go into this new page.
                    page = new RatingPage();
                    for (int i = 0; i < newpage.getDataTable().size(); i++) {
                        RatingItem item = newpage.getDataTable().get(i);
                        page.getDataTable().add(item);
                    }
                    adapter = new RatingAdapter(getActivity(), page);
                    if (listView != null) {
                        listView.setAdapter(adapter);
                        if (page.getDataTable() != null && page.getDataTable().size() > 0) {
                            // Moves the list back to the top so the reloaded rows are seen from
                            // the start.
                            listView.setSelection(0);
                            listView.setSelectionAfterHeaderView();
                            listView.smoothScrollToPosition(0);
                        }
                    } else {
                        System.out.println("listview is NULL");
                    }
                } else if (this.pageIndex == 1) {
                    page = new RatingPage();
                    adapter = new RatingAdapter(getActivity(), page);
                    listView.setAdapter(adapter);
                }
            } else if (this.pageIndex == 1) {
                page = new RatingPage();
                adapter = new RatingAdapter(getActivity(), page);
                listView.setAdapter(adapter);
            }
    		// Ends the refresh animation whether or not any rows arrived.
    		lvPull.onRefreshComplete();
            //如果调整到最后一项
            if (flag)
                //调用ListView的setSelection()方法
                listView.setSelection(listView.getCount() - 1);
    		lvPull.onRefreshComplete();
    		super.onPostExecute(ret);
    	}
    }

    /**
     * Loads one more page and appends its rows to the current page.
     */
    private class GetBottomDataTask extends AsyncTask<Void, Void, String> {

        private int pageIndex;
        private int pageSize;
        private boolean flag = true;
        public GetBottomDataTask(int pageIndex, int pageSize) {
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }
        public GetBottomDataTask(int pageIndex, int pageSize,boolean flag) {
            this.flag=flag;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }
        @Override
    	protected String doInBackground(Void ... params) {
            // Sends the same request shape as the reload, differing only in the page index it was
            // given.
            ApiRequest ar = new ApiRequest(action, model, addPagingNames(this.pageIndex, this.pageSize), addPagingValues(this.pageIndex, this.pageSize));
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
                Type type = new TypeToken<RatingPage>() {
                }.getType();
                RatingPage newpage = gson.fromJson(ret, type);
                if (newpage!=null&&newpage.getDataTable()!=null&&newpage.getDataTable().size() > 0) {
                    // Rows go into the page that the current adapter wraps, so notifying it is
                    // enough to show them.
                    for (int i = 0; i < newpage.getDataTable().size(); i++) {
                        RatingItem item = newpage.getDataTable().get(i);
                        page.getDataTable().add(item);
                    }
                    if (listView != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        System.out.println("listview is NULL");
                    }
                } else {
                    // Nothing was added: the next pull-up asks for this page again.
                    PageIndex = this.pageIndex - 1;
                }
            } else {
                // A failed call steps the index back too, e.g. a pull-up that asked for page 3
                // leaves PageIndex at 2.
                PageIndex = this.pageIndex - 1;
            }
    		// Stops the pull-up animation in every case, including an empty or failed load.
    		lvPull.onRefreshComplete();
    		super.onPostExecute(ret);
    	}
    }
}
