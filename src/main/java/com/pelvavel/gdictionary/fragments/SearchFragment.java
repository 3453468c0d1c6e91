/*
 * Shows paged search results for one dictionary in a pull-to-refresh list, loading each page from
 * a web API on a background task. The fields are shared state: values holds the dictionary id and
 * current keyword, PageIndex the page being asked for, isend whether a short page has been seen,
 * and page the rows the current adapter shows. A new search, a text change or a pull from the top
 * resets paging and runs GetHeaderDataTask, which replaces page and the adapter. A pull from the
 * bottom runs GetBottomDataTask, which appends rows to page and notifies the adapter. Tapping a
 * row opens the detail screen for that entry.
 */
package com.pelvavel.gdictionary.fragments;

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
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.adapters.EntryAdapter;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.EntryPage;
import com.pelvavel.gdictionary.panels.SearchBoxPanel;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.ProductCheckUtils;

import java.lang.reflect.Type;

public class SearchFragment extends Fragment {
    private View rootView;
    PullToRefreshListView lvPull;
    SearchBoxPanel searchBoxPanel;
    private EntryAdapter adapter;
    EntryPage page;
    ListView listView = null;
    /**
     * Parameter names and values form parallel arrays: index k of names pairs with index k of
     * values, and the paging helpers append two more slots to each.
     */
    private String[] names;
    private String[] values;

    private String action;
    private String model;
    /**
     * Only the first values array reads this field; the search callbacks receive the keyword as a
     * parameter, which shadows it.
     */
    private String keyword = "";
    private String dictid = "";

    /**
     * Pages are counted from 1, and every reset sets this back to 1.
     */
    int PageIndex = 1;
    int PageSize = 10;

    /**
     * Set only by GetHeaderDataTask when a reload returns a short page; cleared by every reset to
     * page 1.
     */
    public boolean isend = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, null);

        // 创建调用API
        action = "post";
        model = "SearchDict";
        names = new String[] { "DictId", "Keyword" };
        // The fragment must be created with an arguments Bundle, or getArguments returns null and
        // this call throws.
        dictid = this.getArguments().getString("DictId");

        values = new String[] { dictid, keyword };

        // Set up the search box panel
        searchBoxPanel = new SearchBoxPanel(this.getContext(), rootView) {
            @Override
            public void beginSearch(String keyword) {
                values = new String[] { dictid, keyword };

                PageIndex = 1;

                isend = false;
                // A short page may have limited the list to pulling from the start, so each new
                // search turns pull-up back on.
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);

                new GetHeaderDataTask(PageIndex, PageSize).execute();

                super.beginSearch(keyword);
            }

            @Override
            public void onMyTextChanged(String keyword) {
                values = new String[] { dictid, keyword };

                PageIndex = 1;

                isend = false;
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);

                new GetHeaderDataTask(PageIndex, PageSize).execute();

                super.onMyTextChanged(keyword);
            }
        };

        lvPull = rootView.findViewById(R.id.pull_list);
        lvPull.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout startLabels = lvPull.getLoadingLayoutProxy(true, false);
        startLabels.setLastUpdatedLabel("下拉刷新");
        startLabels.setPullLabel("");
        startLabels.setRefreshingLabel("正在刷新");
        startLabels.setReleaseLabel("放开以刷新");

        ILoadingLayout endLabels = lvPull.getLoadingLayoutProxy(false, true);
        endLabels.setLastUpdatedLabel("上拉加载");
        endLabels.setPullLabel("");
        endLabels.setRefreshingLabel("正在加载...");
        endLabels.setReleaseLabel("放开以加载");

        lvPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // Without a purchase, a pull only stops the spinner and loads nothing.
                if(!ProductCheckUtils.isBuy(getActivity())) {
                    lvPull.onRefreshComplete();
                } else {
                    if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        PageIndex = 1;

                        isend = false;
                        lvPull.setMode(PullToRefreshBase.Mode.BOTH);

                        new GetHeaderDataTask(PageIndex, PageSize).execute();
                    } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                        // The page index advances before the isend check. A pull-up that adds
                        // nothing steps it back; a pull from start or a new search sets it to 1.
                        PageIndex++;

                        if (isend) {
                            Toast.makeText(SearchFragment.this.getActivity(), "已到最后一页！", Toast.LENGTH_LONG).show();
                        } else {
                            // The task receives the page index that was just advanced, so the
                            // request asks for the next page.
                            new GetBottomDataTask(PageIndex, PageSize).execute();
                        }
                    } else {
                        Log.d("activity_log", "no mode");
                    }
                }
            }
        });

        // GetHeaderDataTask swaps adapters on this inner ListView directly.
        this.listView = lvPull.getRefreshableView();
        page = new EntryPage();
        adapter = new EntryAdapter(SearchFragment.this.getActivity(), page);
        lvPull.setAdapter(adapter);

        lvPull.setOnItemClickListener(new EntryItemClickListener());

        // The first load appends page 1 into the empty page built just above, so it goes through
        // the append task, not the reload task.
        new GetBottomDataTask(PageIndex, PageSize).execute();

        return rootView;
    }

    /**
     * Returns the names with two slots added, for example {"DictId", "Keyword"} becomes {"DictId",
     * "Keyword", "PageIndex", "PageSize"}.
     */
    private String[] addPagingNames(int PageIndex, int PageSize) {
        String[] t = new String[names.length + 2];
        for (int k = 0; k < names.length; k++) {
            t[k] = names[k];
        }

        t[names.length] = "PageIndex";
        t[names.length + 1] = "PageSize";
        return t;
    }

    /**
     * Builds values to match addPagingNames slot for slot. For example, values {dictid,
     * "abc"} with page 2 and size 10 give {dictid, "abc", "2", "10"}.
     */
    private String[] addPagingValues(int PageIndex, int PageSize) {
        String[] t = new String[values.length + 2];
        for (int k = 0; k < values.length; k++) {
            t[k] = values[k];
        }
        t[values.length] = "" + PageIndex;
        t[values.length + 1] = "" + PageSize;
        return t;
    }

    /**
     * Reloads the list from the page it was given, replacing page and the adapter rather than
     * appending.
     */
    private class GetHeaderDataTask extends AsyncTask<Void, Void, String> {
        // A reload shows its first rows: this task does not move the selection to the last row.
        private boolean flag = false;
        private int pageIndex = 0;
        private int pageSize = 0;

        public GetHeaderDataTask(int PageIndex, int PageSize) {
            this.pageIndex = PageIndex;
            this.pageSize = PageSize;
        }

        protected String doInBackground(Void... params) {
            // The request is built and sent on the worker thread from this task's own page index
            // and size.
            ApiRequest ar = new ApiRequest(action, model, addPagingNames(pageIndex, pageSize), addPagingValues(pageIndex, pageSize));
            return AppManager.getInstance().getWebApiServer().callApi(ar);
        }

        protected void onPostExecute(String ret) {
            // The screen was left before the answer came: there is nothing to show it on.
            if (getActivity() == null) {
                return;
            }
            if (ret != null) {
                System.out.println(ret);
                Gson gson = new Gson();

                Type type = new TypeToken<EntryPage>() {
                }.getType();
                EntryPage newpage = gson.fromJson(ret, type);

                // A null result, a missing table and an empty table all count as no rows.
                if (newpage == null || newpage.getDataTable() == null || newpage.getDataTable().size() <= 0) {
                    // Only a first-page load clears the list; for example, a search with no
                    // matches leaves an empty list behind.
                    if (this.pageIndex == 1) {
                        page = new EntryPage();
                        adapter = new EntryAdapter(SearchFragment.this.getActivity(), page);
                        listView.setAdapter(adapter);
                    }

                    Toast.makeText(SearchFragment.this.getActivity(), "已无更多内容", Toast.LENGTH_LONG).show();
                } else {
                    // Fewer than 5 rows counts as the last page even though PageSize is 10; for
                    // example 4 rows set isend and allow only pulling from the start, while 7 rows
                    // leave pull-up on.
                    if (newpage.getDataTable().size() < 5) {
                        isend = true;
                        lvPull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        Toast.makeText(SearchFragment.this.getActivity(), "已到最后一页！", Toast.LENGTH_LONG).show();
                    }

                    // The rows are copied into a fresh page, and each one is tagged with the
                    // dictionary id so that the detail screen can read it from the item.
                    page = new EntryPage();
                    for (int i = 0; i < newpage.getDataTable().size(); i++) {
                        System.out.println(newpage.getDataTable().get(i).getTitle());

                        EntryItem item = newpage.getDataTable().get(i);
                        item.setDictId(dictid);
                        page.getDataTable().add(item);
                    }

                    // This adapter replaces the one the append task notifies, so later pull-ups
                    // add rows to this new page.
                    adapter = new EntryAdapter(SearchFragment.this.getActivity(), page);
                    if (listView != null) {
                        listView.setAdapter(adapter);
                        if (page.getDataTable() != null && page.getDataTable().size() > 0) {
                            listView.setSelection(0); //滚动到顶部
                            listView.setSelectionAfterHeaderView();
                            listView.smoothScrollToPosition(0); //上滑动画
                        }
                    } else {
                        System.out.println("listview is NULL");
                    }
                }
            } else {
                // 请求异常
                if (this.pageIndex == 1) {
                    page = new EntryPage();
                    adapter = new EntryAdapter(SearchFragment.this.getActivity(), page);
                    listView.setAdapter(adapter);
                }

                Toast.makeText(SearchFragment.this.getActivity(), "无内容", Toast.LENGTH_LONG).show();
            }

            lvPull.onRefreshComplete();
            if (this.flag) {
                listView.setSelection(listView.getCount() - 1);
            }

            lvPull.onRefreshComplete();
            super.onPostExecute(ret);
        }
    }

    /**
     * Appends one page of results to the rows already shown and leaves the adapter in place.
     */
    private class GetBottomDataTask extends AsyncTask<Void, Void, String> {
        private boolean flag = true;
        private int pageIndex = 0;
        private int pageSize = 0;

        public GetBottomDataTask(int PageIndex, int PageSize) {
            this.pageIndex = PageIndex;
            this.pageSize = PageSize;
        }

        public GetBottomDataTask(int PageIndex, int PageSize, boolean flag) {
            this.flag = flag;
            this.pageIndex = PageIndex;
            this.pageSize = PageSize;
        }

        protected String doInBackground(Void... params) {

            ApiRequest ar = new ApiRequest(action, model, addPagingNames(pageIndex, pageSize), addPagingValues(pageIndex, pageSize));
            return AppManager.getInstance().getWebApiServer().callApi(ar);
        }

        protected void onPostExecute(String ret) {
            if (getActivity() == null) {
                return;
            }
            if (ret != null) {
                System.out.println(ret);
                Gson gson = new Gson();
                Type type = new TypeToken<EntryPage>() {
                }.getType();
                EntryPage newpage = gson.fromJson(ret, type);

                if (newpage == null || newpage.getDataTable() == null || newpage.getDataTable().size() <= 0) {
                    // Nothing was added: the next pull-up asks for this page again.
                    PageIndex = this.pageIndex - 1;
                    Toast.makeText(SearchFragment.this.getActivity(), "已无更多内容", Toast.LENGTH_LONG).show();
                } else {
                    for (int i = 0; i < newpage.getDataTable().size(); i++) {
                        System.out.println(newpage.getDataTable().get(i).getTitle());

                        EntryItem item = newpage.getDataTable().get(i);
                        item.setDictId(dictid);
                        // The rows go into the page the current adapter wraps, so
                        // notifyDataSetChanged is enough to draw them.
                        page.getDataTable().add(item);
                    }

                    if (listView != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        System.out.println("listview is NULL");
                    }
                }
            } else {
                // A failed request rolls the index back as well; for example, a pull-up that
                // raised PageIndex to 3 sets it back to 2.
                PageIndex = this.pageIndex - 1;
                Toast.makeText(SearchFragment.this.getActivity(), "已无更多内容", Toast.LENGTH_LONG).show();
            }

            lvPull.onRefreshComplete();
            super.onPostExecute(ret);
        }
    }

    private class EntryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The pull-to-refresh header occupies the first position
            i = i - 1;

            try {
                // A tap that maps outside the list, such as the header at -1, throws here, and the
                // catch below swallows it.
                EntryItem item = page.getDataTable().get(i);

                Intent mIntent = new Intent(SearchFragment.this.getActivity(), DetailActivity.class);
                Bundle bd = new Bundle();
                bd.putString("title", "单词详情");
                bd.putString("term", item.getTitle());
                bd.putString("dictid", item.getDictId());
                bd.putString("entryid", item.getEntryid());
                // The detail URL is built from the web root plus query parameters for app, user,
                // dictionary and entry id.
                bd.putString("url", MetaUtils.getWebRoot(SearchFragment.this.getActivity()) + "MobileDetail/InfoById?AppId=" + MetaUtils.getAppId(SearchFragment.this.getActivity()) + "&UserId=" + MetaUtils.getUserId() + "&DictId=" + item.getDictId() + "&EntryId=" + item.getEntryid());
                // The whole item travels as JSON so the detail screen gets every field.
                bd.putString("model", new Gson().toJson(item));
                mIntent.putExtras(bd);
                startActivity(mIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
