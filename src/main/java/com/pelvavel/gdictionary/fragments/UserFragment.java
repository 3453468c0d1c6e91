/*
 * Shows the user menu as a list of seven icon-and-title rows and opens a screen for the tapped
 * row. The row position alone picks the action, so the two menu arrays and the chain of position
 * checks must stay in the same order. Offline data needs a purchase, and the about page needs a
 * network connection, before their screens open.
 */
package com.pelvavel.gdictionary.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.MetaUtils;

import com.pelvavel.gdictionary.activities.DownloadActivity;
import com.pelvavel.gdictionary.activities.LearnActivity;
import com.pelvavel.gdictionary.activities.Offline2Activity;
import com.pelvavel.gdictionary.activities.OfflineActivity;
import com.pelvavel.gdictionary.activities.WebViewActivity;
import com.pelvavel.gdictionary.activities.pay.PayActivity;
import com.pelvavel.gdictionary.adapters.UserMenuAdapter;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.ProductCheckUtils;

public class UserFragment extends Fragment {
    private View rootView;

    private ListView listView;

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * whether the active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if(context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, null);

        this.listView = rootView.findViewById(R.id.listview);

        // Icons and titles are parallel arrays: index k of each makes row k, and row k runs the
        // branch for i == k below.
        int[] menu_icons = new int[]{
                R.drawable.icon_love, R.drawable.icon_history, R.drawable.icon_download, R.drawable.icon_offline, R.drawable.icon_feedback, R.drawable.icon_pay, R.drawable.icon_help};
        String[] menu_titles = new String[]{
                "我的收藏", "浏览记录", "下载词条", "离线数据", "APP反馈", "购买此产品", "关于APP"};

        UserMenuAdapter userMenuAdapter = new UserMenuAdapter(this.getActivity(), menu_icons, menu_titles);
        listView.setAdapter(userMenuAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Each position is tested on its own, so at most one branch runs for a tap.
                if (i == 0)
                {
                    Intent myIntent = new Intent(UserFragment.this.getActivity(), LearnActivity.class);
                    Bundle bd = new Bundle();
                    // Rows 0 and 1 both open LearnActivity; only this "cat" extra differs, 2 for
                    // the first row and 1 for the second.
                    bd.putInt("cat", 2);
                    myIntent.putExtras(bd);
                    UserFragment.this.startActivity(myIntent);
                }

                if (i == 1)
                {
                    Intent myIntent =new Intent(UserFragment.this.getActivity(), LearnActivity.class);
                    Bundle bd = new Bundle();
                    bd.putInt("cat", 1);
                    myIntent.putExtras(bd);
                    UserFragment.this.startActivity(myIntent);
                }

                if (i == 2)
                {
                    Intent myIntent =new Intent(UserFragment.this.getActivity(), DownloadActivity.class);
                    Bundle bd = new Bundle();
                    myIntent.putExtras(bd);
                    UserFragment.this.startActivity(myIntent);
                }

                if (i == 3)
                {
                    // Without a purchase only a toast is shown and no screen opens.
                    if(!ProductCheckUtils.isBuy(UserFragment.this.getActivity())) {
                        Toast.makeText(UserFragment.this.getActivity(), "购买产品后才能下载离线包!", Toast.LENGTH_SHORT).show();
                    } else {
                        // One particular app id gets Offline2Activity; every other app id gets
                        // OfflineActivity.
                        if(MetaUtils.getAppId(UserFragment.this.getActivity()).equals("EarthScienceDict")) {
                            Intent myIntent = new Intent(UserFragment.this.getActivity(), Offline2Activity.class);
                            UserFragment.this.startActivity(myIntent);
                        } else {
                            Intent myIntent = new Intent(UserFragment.this.getActivity(), OfflineActivity.class);
                            UserFragment.this.startActivity(myIntent);
                        }
                    }
                }

                if (i == 4)
                {
                    try
                    {
                        Intent mIntent = new Intent(UserFragment.this.getActivity(), WebViewActivity.class);
                        Bundle bd = new Bundle();
                        bd.putString("title", "APP反馈");
                        // The feedback page URL carries both the app id and the user id.
                        bd.putString("url", MetaUtils.getWebRoot(UserFragment.this.getActivity()) + "MobileFeedback/SubmitApp?AppId=" + MetaUtils.getAppId(UserFragment.this.getActivity()) +"&UserId="+MetaUtils.getUserId());
                        mIntent.putExtras(bd);
                        UserFragment.this.startActivity(mIntent);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                if (i == 5)
                {
                    Intent myIntent =new Intent(UserFragment.this.getActivity(), PayActivity.class);
                    Bundle bd = new Bundle();
                    myIntent.putExtras(bd);
                    UserFragment.this.startActivity(myIntent);
                }

                if (i == 6)
                {
                    try
                    {
                        // Without an available network only a toast is shown, because the about
                        // page is loaded from the web.
                        if(!isNetworkConnected(UserFragment.this.getActivity())) {
                            Toast.makeText(UserFragment.this.getActivity(), "请连接网络后查看App介绍!", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent mIntent = new Intent(UserFragment.this.getActivity(), WebViewActivity.class);
                            Bundle bd = new Bundle();
                            bd.putString("title", "关于APP");
                            // The about URL carries the app id but no user id.
                            bd.putString("url", MetaUtils.getWebRoot(UserFragment.this.getActivity()) + "MobileFeedback/About?AppId=" + MetaUtils.getAppId(UserFragment.this.getActivity()) + "&Device=0");
                            mIntent.putExtras(bd);
                            UserFragment.this.startActivity(mIntent);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });

        return rootView;
    }
}
