/*
 * Shows the user's collected dictionary entries as a paged list fetched from the web API with the
 * AppCollect model and get action, filtered by a dictionary id and a search keyword. A pull from
 * the top, a new search or a text change reloads page 1 through GetHeaderDataTask, which swaps in
 * a fresh page and adapter. A pull from the bottom asks GetBottomDataTask for the next page and
 * appends its rows to the current page. Both tasks build their query from the shared names and
 * values arrays plus paging fields, and share PageIndex and isend with the refresh listener.
 * Tapping a row opens DetailActivity for that entry.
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
import com.pelvavel.gdictionary.adapters.CollectAdapter;
import com.pelvavel.gdictionary.models.CollectItem;
import com.pelvavel.gdictionary.models.CollectPage;
import com.pelvavel.gdictionary.panels.SearchBoxPanel;
import com.pelvavel.gdictionary.rc.R;

import java.lang.reflect.Type;

public class CollectFragment extends Fragment  {

    private View rootView;


    private String title;

    private String model;
    private String action;
    /**
     * names and values are parallel arrays: names[i] is the query field whose value is values[i],
     * with DictId first and Keyword second.
     */
    private String[] names;
    private String[] values;

    SearchBoxPanel searchBoxPanel;

    PullToRefreshListView lvPull;
    ListView listView=null;
    CollectPage page;

    private CollectAdapter adapter;

    /**
     * Only seeds values at creation; a search puts its keyword straight into values, so this field
     * stays empty.
     */
    private String keyword="";
    private String dictid="";

    /**
     * PageIndex is the page the next request asks for, and PageSize is the row count per request.
     * Each task copies both when it is constructed, so later changes don't reach a request already
     * in flight.
     */
    int PageIndex=1;int PageSize=10;
    /**
     * Set only when a reload returns fewer than five rows, and cleared by every reload or search;
     * while it is true, a pull-up shows a toast instead of loading.
     */
    public boolean isend=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_search, null);

        action="get";
        model="AppCollect";
        names=new String[]{"DictId", "Keyword"};
        dictid="";
        values=new String[]{dictid,keyword};


        // The overrides read lvPull, which is assigned below, so the panel must not call them
        // while it is being built. Each override puts the current dictid and the new keyword into
        // values, reloads from page 1 and turns pull-up back on. Every text change starts its own
        // request.
        searchBoxPanel=new SearchBoxPanel(getActivity(),rootView) {
            @Override
            public void beginSearch(String keyword) {
                values=new String[]{dictid,keyword};
                PageIndex=1;
                isend=false;
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                new GetHeaderDataTask(PageIndex,PageSize).execute();
                super.beginSearch(keyword);
            }

            @Override
            public void onMyTextChanged(String keyword) {
                values=new String[]{dictid,keyword};
                PageIndex=1;
                isend=false;
                lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                new GetHeaderDataTask(PageIndex,PageSize).execute();
                super.onMyTextChanged(keyword);
            }
        };


        lvPull = rootView.findViewById(R.id.pull_list);
        lvPull.setMode(PullToRefreshBase.Mode.BOTH);

        // 设置下拉刷新文本
        lvPull.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
        lvPull.getLoadingLayoutProxy(true, false).setPullLabel("");
        lvPull.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
        lvPull.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");

        // 设置上拉刷新文本
        lvPull.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
        lvPull.getLoadingLayoutProxy(false, true).setPullLabel("");
        lvPull.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        lvPull.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");

        lvPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // getCurrentMode tells which end the user pulled: the start reloads page 1 and the
                // end loads the next page.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
                {

                    //获取最新的几条数据
                    PageIndex=1;
                    isend=false;
                    lvPull.setMode(PullToRefreshBase.Mode.BOTH);
                    new GetHeaderDataTask(PageIndex,PageSize).execute();
                }
                // 上拉刷新
                else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // The index advances on every pull from the bottom, even past the end; a pull that
                    // adds nothing steps it back, and a head refresh or new search sets it to 1.
                    PageIndex+=1;
                    if(isend){//页面到底时
                        Toast.makeText(CollectFragment.this.getActivity() , "已到最后一页！", Toast.LENGTH_LONG).show();
                    }else{
                        new GetBottomDataTask(PageIndex,PageSize).execute();
                    }


                }
                else
                {Log.d("activity_log", "no mode");
                }
            }
        });

        // The inner ListView is kept so the reload task can set its adapter and scroll it
        // directly.
        listView = lvPull.getRefreshableView();

        // The list starts with an empty page, and page 1 is filled by the appending task. Only a
        // reload sets isend, so this first load leaves isend false whatever its size.
        page=new CollectPage();
        adapter=new CollectAdapter(getActivity(),page);
        lvPull.setAdapter(adapter);
        lvPull.setOnItemClickListener(new EntryItemClickListener());
        new GetBottomDataTask(PageIndex,PageSize).execute();

        return rootView;
    }





    /**
     * Reloads the list and replaces its contents instead of appending; every caller here sets
     * PageIndex to 1 before creating it.
     */
    private class GetHeaderDataTask extends AsyncTask<Void, Void, String>
    {
        private int pageIndex;
        private int pageSize;
        // A reload shows its first rows: this task does not move the selection to the last row.
        private boolean flag=false;

        public GetHeaderDataTask(int pageindex,int pageSize)
        {
            this.pageIndex=pageindex;
            this.pageSize=pageSize;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Runs off the main thread, so it only builds the request from the shared values and
            // returns the raw response text. Parsing and view updates wait for onPostExecute on
            // the main thread.
            ApiRequest ar=new ApiRequest(action,model,addPagingNames(pageIndex,pageSize),addPagingValues(pageIndex,pageSize));
            return AppManager.getInstance().getWebApiServer().callApi(ar);
        }

        @Override
        protected void onPostExecute(String ret) {
            // The screen was left before the answer came: there is nothing to show it on.
            if (getActivity() == null) {
                return;
            }
            if(ret!=null){System.out.println(ret);
                Gson gson=new Gson();
                Type type=new TypeToken<CollectPage>(){}.getType();
                CollectPage newpage = gson.fromJson(ret,type);
                if(newpage!=null&&newpage.getDataTable()!=null&&newpage.getDataTable().size()>0){//返回数据非空的情况,则
                    // PULL_FROM_START hides pull-up. For example, with PageSize 10 a reload that
                    // returns 3 rows leaves only pull-down available.
                    if(newpage.getDataTable().size()<5){//返回数据量少于5条,视为已到最后一页,下次刷新要取消
                        isend=true;
                        lvPull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // A new page and adapter replace the fields, so later bottom loads append to
                    // the page the list now shows.
                    page=new CollectPage();

                    for(int i=0;i<newpage.getDataTable().size();i++){//添加列表,更新
                        System.out.println(newpage.getDataTable().get(i).getTitle());
                        CollectItem item = newpage.getDataTable().get(i);
                        page.getDataTable().add(item);
                    }
                    adapter=new CollectAdapter(getActivity(),page);
                    if(listView!=null)
                    {
                        listView.setAdapter(adapter);

                        if(page.getDataTable()!=null&&page.getDataTable().size()>0){
                            // Moves the list back to its top so the reloaded first rows are in
                            // view.
                            listView.setSelection(0);
                            listView.setSelectionAfterHeaderView();
                            listView.smoothScrollToPosition(0);
                        }

                    }else{
                        System.out.println("listview is NULL");
                    }
                } else{//返回的是空,判断是否是有实际的东西
                    // An empty answer for page 1 means no collected entry matches, so an empty
                    // page replaces the old rows.
                    if(pageIndex==1){
                        page=new CollectPage();
                        adapter=new CollectAdapter(getActivity(),page);
                        listView.setAdapter(adapter);
                    }
                }
            }else{//返回的是空,判断是否是有实际的东西
                // A failed call, which gives null text, is handled the same way as an empty
                // result.
                if(pageIndex==1){
                    page=new CollectPage();
                    adapter=new CollectAdapter(getActivity(),page);
                    listView.setAdapter(adapter);
                }
            }

            // Ends the refresh animation whether or not any data arrived.
            lvPull.onRefreshComplete();
            if(flag)
            {
                listView.setSelection(listView.getCount()-1);//设置选中项
            }
            lvPull.onRefreshComplete();
            super.onPostExecute(ret);
        }
    }

    /**
     * Loads one page and appends its rows to the current page, keeping the earlier rows.
     */
    private class GetBottomDataTask extends AsyncTask<Void, Void, String>
    {
        private int pageIndex;
        private int pageSize;
        private boolean flag=true;

        public GetBottomDataTask(int pageindex,int pageSize)
        {
            this.pageIndex=pageindex;
            this.pageSize=pageSize;
        }

        public GetBottomDataTask(int pageindex,int pageSize,boolean flag)
        {
            this.flag=flag;
            this.pageIndex=pageindex;
            this.pageSize=pageSize;
        }

        @Override
        protected String doInBackground(Void... params) {

            ApiRequest ar=new ApiRequest(action,model,addPagingNames(pageIndex,pageSize),addPagingValues(pageIndex,pageSize));
            return AppManager.getInstance().getWebApiServer().callApi(ar);
        }

        @Override
        protected void onPostExecute(String ret) {
            if (getActivity() == null) {
                return;
            }
            if(ret!=null){System.out.println(ret);
                Gson gson=new Gson();
                Type type=new TypeToken<CollectPage>(){}.getType();
                CollectPage newpage = gson.fromJson(ret,type);

                if(newpage!=null&&newpage.getDataTable()!=null&&newpage.getDataTable().size()>0){//返回数据非空的情况,则
                    for(int i=0;i<newpage.getDataTable().size();i++){//添加列表,更新
                        CollectItem item = newpage.getDataTable().get(i);
                        page.getDataTable().add(item);
                    }
                    if(listView!=null)
                    {
                        // The adapter already wraps page, so notifying it is enough to draw the
                        // appended rows without building a new adapter.
                        adapter.notifyDataSetChanged();
                    }else{
                        System.out.println("listview is NULL");
                    }
                }else{
                    // Nothing was added: the next pull-up asks for this page again.
                    PageIndex=pageIndex-1;
                }
            }else{
                // A failed call also steps the index back. For example, a pull-up moves PageIndex
                // from 2 to 3, the request returns null, and PageIndex goes back to 2, so the next
                // pull asks for page 3 again.
                PageIndex=pageIndex-1;
            }
            lvPull.onRefreshComplete();
            super.onPostExecute(ret);
        }
    }

    /**
     * Appends the two paging field names after names, in the same order addPagingValues appends
     * their values, so the two arrays stay aligned index by index.
     */
    private String[] addPagingNames(int pageIndex, int pageSize)
    {
        String[] ns=new String[names.length+2];
        for(int i=0;i<names.length;i++)
        {
            ns[i]=names[i];
        }
        ns[names.length]="PageIndex";
        ns[names.length+1]="PageSize";
        return ns;
    }

    /**
     * For example, values {"", "cat"} with page 2 and size 10 give {"", "cat", "2", "10"}, which
     * match DictId, Keyword, PageIndex and PageSize.
     */
    private String[] addPagingValues(int pageIndex, int pageSize)
    {
        String[] vs=new String[values.length+2];
        for(int i=0;i<values.length;i++)
        {
            vs[i]=values[i];
        }
        vs[values.length]=pageIndex+"";
        vs[values.length+1]=pageSize+"";
        return vs;
    }

    private class EntryItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions are taken as one ahead of the page's rows, so a tap on position 1 reads
            // index 0. Any lookup that fails lands in the catch below and opens nothing.
            position=position-1;
            try {
                CollectItem item = page.getDataTable().get(position);
                Intent intent = new Intent();
                intent.setClass(getActivity(), DetailActivity.class);
                Bundle bd = new Bundle();
                bd.putString("title", "单词详情");
                bd.putString("term", item.getData());
                bd.putString("dictid", item.getDictId());
                bd.putString("entryid", item.getDataId());
                // The detail URL adds the app id, user id, dictionary id and entry id as query
                // parameters after the web root.
                bd.putString("url", MetaUtils.getWebRoot(getActivity())+"MobileDetail/InfoById?AppId="+MetaUtils.getAppId(getActivity())+"&UserId="+MetaUtils.getUserId()+"&DictId="+item.getDictId()+"&EntryId="+item.getDataId());

                intent.putExtras(bd);
                CollectFragment.this.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }



}
