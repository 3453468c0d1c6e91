package com.pelvavel.gdictionary.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.MetaUtils;

import com.pelvavel.gdictionary.fragments.LearnFragment;
import com.pelvavel.gdictionary.fragments.SearchAZFragment2;
import com.pelvavel.gdictionary.fragments.SearchFragment;
import com.pelvavel.gdictionary.fragments.UserFragment;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.stat.SessionAddApi;
import com.pelvavel.gdictionary.utils.ProductCheckUtils;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;

/**
 * The launcher: a header with the dictionary name and the update button, and four tabs (search,
 * letter index, learn, user) that replace main_container.
 */
public class MainActivity extends FragmentActivity {

	private static final int[] TAB_IDS = new int[] { R.id.tab_search, R.id.tab_az, R.id.tab_learn, R.id.tab_user };

	private String dictId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.mainColor);

		// WebApiServer.callApi casts the AppManager context to an Activity, so this one is passed.
		AppManager.newInstance(this);
		new SessionAddApi(this).call();

		View header = findViewById(R.id.main_header);
		// btnRight stays invisible until a newer version is found.
		ProductCheckUtils.CheckVersion(this, header);

		dictId = GDictInfo.getDictIdByAppId(MetaUtils.getAppId(this))[0];

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int tab = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}

		showTab(0);
	}

	private void showTab(int tab) {
		Fragment fragment;
		Bundle args = new Bundle();
		if (tab == 0) {
			fragment = new SearchFragment();
			args.putString("DictId", dictId);
		} else if (tab == 1) {
			fragment = new SearchAZFragment2();
			args.putString("DictId", dictId);
		} else if (tab == 2) {
			fragment = new LearnFragment();
		} else {
			fragment = new UserFragment();
		}
		fragment.setArguments(args);

		// The letter index adds the chosen letter to this title; the other tabs show the name only.
		((TextView) findViewById(R.id.act_title)).setText(GDictInfo.getDictName(this, dictId));

		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
		markTab(tab);
	}

	private void markTab(int tab) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			TextView tv = findViewById(TAB_IDS[i]);
			tv.setSelected(i == tab);
			tv.setTextColor(i == tab ? ContextCompat.getColor(this, R.color.mainColor) : Color.GRAY);
		}
	}
}
