/*
 * Shows a paged, pull-to-refresh list of dictionary entries for one dictionary, filtered by a
 * starting letter from the fragment arguments or by a keyword typed into the search box. Every
 * query is built from the shared action, model, names and values fields plus two paging pairs;
 * GetHeaderDataTask reloads a page and replaces the list, while GetBottomDataTask fetches a page
 * and appends it. PageIndex and isend are shared by the refresh listener and both tasks, and the
 * bottom task steps PageIndex back when no rows arrive. Pulling the list needs
 * ProductCheckUtils.isBuy to pass, otherwise a purchase prompt appears, and tapping a row opens
 * DetailActivity for that entry.
 */
package com.pelvavel.gdictionary.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.pelvavel.gdictionary.activities.pay.PayActivity;
import com.pelvavel.gdictionary.adapters.EntryAdapter;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.EntryPage;
import com.pelvavel.gdictionary.panels.SearchBoxPanel;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.ProductCheckUtils;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;

import java.io.FileInputStream;
import java.lang.reflect.Type;

import org.apache.http.util.EncodingUtils;

public class SearchAZFragment extends Fragment {

    private View rootView;
    SearchBoxPanel searchBoxPanel;
    ListView listView = null;
    PullToRefreshListView lvPull;
    private ProgressDialog progressDlg;

    private String keyword = "";
    private String dictid = "";
    private EntryAdapter adapter;
    /**
     * Rows on screen; the header task swaps in a fresh object, and the bottom task appends to
     * whichever object is current at that moment.
     */
    EntryPage page;

    /**
     * 1-based number of the last requested page: pull-down resets it to 1, and pull-up raises it
     * before sending the request.
     */
    int PageIndex = 1;
    int PageSize = 10;
    /**
     * Set when a reload returns fewer than 5 rows; while it is true, a pull-up shows the last-page
     * toast instead of fetching.
     */
    public boolean isend = false;

    private String model;
    private String action;
    /**
     * Index-aligned with names: dictionary id, keyword and letter, in that order.
     */
    private String[] values;
    private String[] names;
    private String title;

    private String letter = "\u0410";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search, null);

        // SearchAZFragment2 passes an empty string here for its A-Z choice, and a letter
        // otherwise.
        letter = getArguments().getString("Letter");

        action = "put";
        model = "SearchDict";
        // DictId, Keyword and PY pair with dictid, keyword and letter; a later search or text
        // change rebuilds values with an empty PY, so a keyword search is sent without the letter.
        names = new String[]{"DictId", "Keyword", "PY"};
        dictid = getArguments().getString("DictId");
        values = new String[]{dictid, keyword, letter};

        // Both overrides read lvPull, which is assigned further down, so they work only once
        // onCreateView has run. Each resets paging to page one, re-enables pulling both ways and
        // starts a reload; only beginSearch shows the progress dialog, but the reload hides it
        // either way.
        searchBoxPanel = new SearchBoxPanel(getContext(), rootView) {
            @Override
            public void beginSearch(String keyword) {
                letter = "";
                values = new String[]{dictid, keyword, letter};
                PageIndex = 1;
                isend = false;
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                showProgress();
                new GetHeaderDataTask(PageIndex, PageSize).execute();
                super.beginSearch(keyword);
            }

            @Override
            public void onMyTextChanged(String keyword) {
                letter = "";
                values = new String[]{dictid, keyword, letter};
                PageIndex = 1;
                isend = false;
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                new GetHeaderDataTask(PageIndex, PageSize).execute();
                super.onMyTextChanged(keyword);
            }
        };

        lvPull = rootView.findViewById(R.id.pull_list);
        lvPull.setMode(PullToRefreshBase.Mode.BOTH);
        // The (true, false) proxies label the pull-down header, and the (false, true) proxies
        // label the pull-up footer.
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

                // Without a purchase, the refresh is completed at once so the loading indicator
                // stops, and the purchase prompt is offered instead of any request.
                if (!ProductCheckUtils.isBuy(getActivity())) {
                    lvPull.onRefreshComplete();
                    popBuyWindow();
                } else {
                    // Pull-down starts over from page one and clears isend; pull-up asks for the
                    // next page, e.g. after pages 1 and 2 are shown, the next pull-up requests
                    // page 3.
                    if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        PageIndex = 1;
                        isend = false;
                        lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                        new GetHeaderDataTask(PageIndex, PageSize).execute();

                    } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                        // A pull-up that adds nothing steps the index back (GetBottomDataTask).
                        PageIndex++;
                        // While isend is set, no request is made and PageIndex keeps its raised
                        // value.
                        if (isend) {
                            Toast.makeText(getActivity(), "已到最后一页！", Toast.LENGTH_LONG).show();
                        } else
                            new GetBottomDataTask(PageIndex, PageSize).execute();
                    } else {
                        Log.d("activity_log", "no mode");
                    }
                }


            }
        });

        // The inner ListView of the pull-to-refresh wrapper; the tasks set adapters and the
        // selection on it directly.
        listView = lvPull.getRefreshableView();

        page = new EntryPage();
        adapter = new EntryAdapter(getActivity(), page);
        lvPull.setAdapter(adapter);
        lvPull.setOnItemClickListener(new EntryItemClickListener());

        // The first page is loaded by the appending task onto the empty page, using the letter
        // from the arguments and an empty keyword.
        new GetBottomDataTask(PageIndex, PageSize).execute();

        return rootView;
    }

    /**
     * Reads the private file ispaied as UTF-8 text and shows the purchase dialog unless its
     * content is exactly "true"; a missing or unreadable file leaves ispay empty, so the dialog
     * still appears.
     */
    void popBuyWindow() {
        try {
            String ispay = "";
            FileInputStream inStream = null;
            try {
                inStream = getActivity().openFileInput("ispaied");
                int lenght = inStream.available();
                byte[] buffer = new byte[lenght];
                inStream.read(buffer);
                ispay = EncodingUtils.getString(buffer, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d("ispay", ispay);

            if (ispay == null || !ispay.equals("true")) {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                builder.setMessage("是否转到购买页面？");
                builder.setTitle("提示");
                builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("立刻购买", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The purchase button opens PayActivity with an empty extras bundle and
                        // then closes the dialog.
                        Intent intent = new Intent(getActivity(), PayActivity.class);
                        Bundle bd = new Bundle();
                        intent.putExtras(bd);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

                builder.create().show();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One dialog is created lazily and reused; it is cancelable, so the user can close it while
     * the reload still runs.
     */
    void showProgress() {
        if (progressDlg == null) {
            progressDlg = new ProgressDialog(getActivity());
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setTitle("正在查询...");
            progressDlg.setMessage("请耐心等待...");
            progressDlg.setIndeterminate(false);
            progressDlg.setCancelable(true);
        }
        progressDlg.show();
    }

    void hideProgress() {
        // hide keeps the dialog object, so the next showProgress shows the same instance again.
        if (progressDlg != null)
            progressDlg.hide();
    }

    /**
     * Appends "PageIndex" and "PageSize" so the names line up with the two values added by
     * addPagingValues. Three names become five.
     */
    private String[] addPagingNames(int pi, int ps) {
        String[] ns = new String[names.length + 2];

        for (int i = 0; i < names.length; i++) {
            ns[i] = names[i];
        }
        //add PageIndex and PageSize
        ns[names.length] = "PageIndex";
        ns[names.length + 1] = "PageSize";

        return ns;
    }

    /**
     * Example: values {"7", "", "B"} with pi 2 and ps 10 gives {"7", "", "B", "2", "10"}, which
     * lines up with the five names from addPagingNames.
     */
    private String[] addPagingValues(int pi, int ps) {
        String[] vs = new String[values.length + 2];

        for (int i = 0; i < values.length; i++) {
            vs[i] = values[i];
        }
        //add PageIndex and PageSize
        vs[values.length] = "" + pi;
        vs[values.length + 1] = "" + ps;

        return vs;
    }

    /**
     * Loads one page and replaces the list contents with its rows, scrolling back to the top.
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

            // The values field is read when doInBackground runs, so the request uses whatever
            // keyword and letter were set before execute.
            ApiRequest ar = new ApiRequest(action, model, addPagingNames(pageIndex, pageSize), addPagingValues(pageIndex, pageSize));

            return AppManager.getInstance().getWebApiServer().callApi(ar);
        }

        @Override
        protected void onPostExecute(String ret) {
            // The screen was left before the answer came: there is nothing to show it on.
            if (getActivity() == null) {
                hideProgress();
                return;
            }

            if (ret != null) {
                System.out.println(ret);
                Gson gson = new Gson();
                Type type = new TypeToken<EntryPage>() {
                }.getType();

                EntryPage newpage = gson.fromJson(ret, type);

                if (newpage != null && newpage.getDataTable() != null && newpage.getDataTable().size() > 0) {

                    // Fewer than 5 rows marks the end: e.g. 3 rows on a page of 10 sets isend,
                    // limits the list to pull-down and shows the last-page toast, while 5 or more
                    // rows keep pull-up enabled.
                    if (newpage.getDataTable().size() < 5) {
                        isend = true;
                        lvPull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        Toast.makeText(getActivity(), "已到最后一页！", Toast.LENGTH_LONG).show();
                    }

                    // A new EntryPage and adapter replace the old ones, so rows from earlier pages
                    // are dropped and later appends from GetBottomDataTask land in this new page.
                    page = new EntryPage();

                    for (int i = 0; i < newpage.getDataTable().size(); i++) {
                        System.out.println(newpage.getDataTable().get(i).getTitle());
                        EntryItem item = newpage.getDataTable().get(i);
                        // Each row is stamped with this fragment's dictionary id, which the click
                        // handler later reads back to build the detail request.
                        item.setDictId(dictid);

                        page.getDataTable().add(item);
                    }

                    adapter = new EntryAdapter(getActivity(), page);
                    if (listView != null) {
                        listView.setAdapter(adapter);

                        if (page.getDataTable() != null && page.getDataTable().size() > 0) {
                            // Selection and smooth scroll both target row 0, so a reload starts at
                            // the top of the list.
                            listView.setSelection(0);
                            listView.setSelectionAfterHeaderView();
                            listView.smoothScrollToPosition(0);
                        }

                    } else {
                        System.out.println("listview is NULL");
                    }
                } else {
                    // A reply that parses to no rows empties the list only when it was for page
                    // one; for later pages the old rows stay.
                    if (pageIndex == 1) {
                        page = new EntryPage();
                        adapter = new EntryAdapter(getActivity(), page);
                        listView.setAdapter(adapter);
                    }
                    Toast.makeText(getActivity(), "已无更多内容", Toast.LENGTH_LONG).show();
                }
            } else {
                // A null reply is handled like an empty one: page one clears the list, and later
                // pages keep their rows.
                if (pageIndex == 1) {
                    page = new EntryPage();
                    adapter = new EntryAdapter(getActivity(), page);
                    listView.setAdapter(adapter);
                }

                Toast.makeText(getActivity(), "无内容", Toast.LENGTH_LONG).show();


            }

            lvPull.onRefreshComplete();
            if (flag) {
                listView.setSelection(listView.getCount() - 1);
            }
            lvPull.onRefreshComplete();

            // The progress dialog shown by beginSearch is hidden here, whichever branch ran.
            hideProgress();
            super.onPostExecute(ret);
        }
    }

    /**
     * Fetches one page and appends its rows to the current page without resetting the scroll
     * position.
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

            ApiRequest ar = new ApiRequest(action, model, addPagingNames(pageIndex, pageSize), addPagingValues(pageIndex, pageSize));

            return AppManager.getInstance().getWebApiServer().callApi(ar);
        }

        @Override
        protected void onPostExecute(String ret) {
            // When the fragment is detached, the reply is dropped without touching the list or
            // PageIndex.
            if (getActivity() == null) {
                return;
            }

            if (ret != null) {
                System.out.println(ret);
                Gson gson = new Gson();
                Type type = new TypeToken<EntryPage>() {
                }.getType();

                EntryPage newpage = gson.fromJson(ret, type);

                if (newpage != null && newpage.getDataTable() != null && newpage.getDataTable().size() > 0) {

                    for (int i = 0; i < newpage.getDataTable().size(); i++) {
                        System.out.println(newpage.getDataTable().get(i).getTitle());
                        EntryItem item = newpage.getDataTable().get(i);
                        item.setDictId(dictid);
                        // Rows go into the shared page object that the current adapter also holds,
                        // so notifyDataSetChanged is enough to show them.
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
                // A null reply rolls back in the same way: a failed fetch of page 3 sets PageIndex
                // to 2.
                PageIndex = pageIndex - 1;
            }

            // The pull indicator is released whether or not rows arrived.
            lvPull.onRefreshComplete();
            super.onPostExecute(ret);
        }
    }

    /**
     * Opens DetailActivity for the tapped row, passing its title, its ids, a detail URL and the
     * row serialized to JSON by Gson.
     */
    private class EntryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // the list has a header row, so shift the position by one
            position = position - 1;
            try {
                // A position outside the rows throws here; the catch below prints the stack trace,
                // and nothing opens.
                EntryItem item = page.getDataTable().get(position);

                Intent intent = new Intent(getActivity(), DetailActivity.class);
                Bundle bd = new Bundle();
                bd.putString("title", "单词详情");
                bd.putString("term", item.getTitle());
                bd.putString("dictid", item.getDictId());
                bd.putString("entryid", item.getEntryid());
                // The query carries the app id and user id from MetaUtils plus the row's
                // dictionary and entry ids, appended to the web root.
                bd.putString("url", MetaUtils.getWebRoot(getActivity()) + "MobileDetail/InfoById?AppId=" + MetaUtils.getAppId(getActivity()) + "&UserId=" + MetaUtils.getUserId() + "&DictId=" + item.getDictId() + "&EntryId=" + item.getEntryid());
                bd.putString("model", new Gson().toJson(item));

                intent.putExtras(bd);
                startActivity(intent);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
