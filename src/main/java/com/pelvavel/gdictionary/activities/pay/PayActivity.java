/*
 * Lets the user place a purchase order for the current app. The name, logo and price shown come
 * from the app id in the metadata. The buy button sends that id with the AppPay call. When the
 * reply carries data, that data is written to the order file before the base handler's own
 * handling runs.
 */
package com.pelvavel.gdictionary.activities.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.dalneto.api.web.MetaUtils;
import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;

import com.pelvavel.gdictionary.models.GAppInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the app's name, logo and price. The buy button asks the server for an order and keeps
 * the order id in <data root>/order/<AppId>/id.dat, where ProductCheckUtils.isBuy looks for it.
 */
public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pay);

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
		((TextView) header.findViewById(R.id.fragment_tag)).setText("购买此产品");

		// Read once and captured by the button handler, so every order is placed for the app this
		// screen was opened for.
		final String appId = MetaUtils.getAppId(this);
		((TextView) findViewById(R.id.pay_name)).setText(GAppInfo.getAppNameById(appId));
		((ImageView) findViewById(R.id.pay_logo)).setImageResource(GAppInfo.getAppImageById(appId));
		((TextView) findViewById(R.id.pay_price)).setText("价格：" + GAppInfo.getAppPriceById(appId) + " 元");

		findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CaseApiHandler(PayActivity.this, "post", "AppPay", new String[] { "AppId" }, new String[] { appId }) {
					@Override
					public void onReturnCase(Case c) {
						// A reply without data writes nothing, so any earlier order file stays in
						// place.
						if (c.getData() != null) {
							try {
								File orderRoot = new File(SysUtils.getDataRoot() + "/order/" + appId);
								if (!orderRoot.exists()) {
									// Creates the per-app folder, with any missing parents, on the
									// first purchase.
									orderRoot.mkdirs();
								}
								// The stream replaces any earlier id.dat, so the file holds only
								// the latest order id.
								FileOutputStream fos = new FileOutputStream(new File(orderRoot, "id.dat"));
								fos.write(c.getData().getBytes("utf-8"));
								fos.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Shows the server's info as a toast.
						super.onReturnCase(c);
					}
				}.call();
			}
		});
	}
}
