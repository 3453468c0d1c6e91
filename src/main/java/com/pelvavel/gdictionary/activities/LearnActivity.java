/*
 * Builds a screen with a back-button header and one list fragment picked from the launching
 * intent. The fragment is placed in learn_container only on a fresh start.
 */
package com.pelvavel.gdictionary.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvavel.gdictionary.fragments.subfragments.BrowseFragment;
import com.pelvavel.gdictionary.fragments.subfragments.CollectFragment;
import com.pelvavel.gdictionary.fragments.subfragments.RatingFragment;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;

/**
 * Shows one list under a header: extra "cat" 1 is the browse history, 2 the ratings, anything
 * else the collect list.
 */
public class LearnActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to be requested before setContentView, because Android rejects it afterwards;
		// the layout's own header then takes the place of the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_learn);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.mainColor);

		View header = findViewById(R.id.myHeader);
		header.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		header.findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
		TextView tvTitle = header.findViewById(R.id.fragment_tag);

		// A missing extra reads as 0, so it falls through to the collect list like every value
		// other than 1 or 2.
		int cat = getIntent().getIntExtra("cat", 0);
		Fragment fragment;
		if (cat == 1) {
			fragment = new BrowseFragment();
			tvTitle.setText("浏览记录");
		} else if (cat == 2) {
			fragment = new RatingFragment();
			tvTitle.setText("我的收藏");
		} else {
			fragment = new CollectFragment();
			tvTitle.setText("收藏词条");
		}
		fragment.setArguments(new Bundle());

		// After a configuration change the fragment manager restores the earlier fragment itself,
		// and adding it again would stack a second copy. In that case the fragment built above is
		// simply dropped.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.learn_container, fragment).commit();
		}
	}
}
