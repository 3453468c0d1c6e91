/*
 * Shows a page of RatingItem entries as list rows with a headword, subtitle, dictionary name, add
 * time, star bar and a text control that removes the rating. A recycled row is reused only when
 * its ViewHolder id equals the item's rating id. Otherwise a row is inflated, fonts are applied
 * and the remove listener is attached. Removal asks for confirmation, then sends a CaseApiHandler
 * "delete" call on AppRating. The item leaves the page's data table only when the returned case
 * code is 1, and the list is refreshed either way. Headwords with markup load a server page, and
 * the rest show as plain text.
 */
package com.pelvavel.gdictionary.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.dalneto.api.web.MetaUtils;
import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;

import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.models.RatingItem;
import com.pelvavel.gdictionary.models.RatingPage;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;
import com.pelvavel.gdictionary.views.MyWebView;
import com.pelvavel.gdictionary.views.RatingBar;

import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class RatingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private RatingPage page;
	private Context context;

	public RatingAdapter(Context context, RatingPage page) {
		mInflater = LayoutInflater.from(context);
		this.page = page;
		this.context = context;
	}

	@Override
	public int getCount() {
		return page.getDataTable().size();
	}

	@Override
	public Object getItem(int position) {
		return page.getDataTable().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		final RatingItem item = page.getDataTable().get(position);

		boolean needCreate = false;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();

			// The reuse check is keyed on the rating id, which is assigned on every bind below.
			if (holder == null
					|| holder.id == null
					|| !holder.id.equals(page.getDataTable().get(position)
							.getRatingId())) {
				needCreate = true;
			}
		}

		if ((convertView == null) || needCreate) {
			convertView = mInflater.inflate(R.layout.listitem_rating, null);
			holder = new ViewHolder();
			holder.etitle = convertView.findViewById(R.id.etitle);
			holder.title = convertView.findViewById(R.id.title);
			holder.titleWeb = convertView.findViewById(R.id.titleWeb);
			holder.deltext = convertView.findViewById(R.id.del_text);
			holder.dict = convertView.findViewById(R.id.dict);
			holder.addtime = convertView.findViewById(R.id.addtime);
			holder.rb = convertView.findViewById(R.id.rb);
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"DroidSansFallback.ttf");
			holder.etitle.setTypeface(tf);
			holder.title.setTypeface(tf);
			holder.deltext.setTypeface(tf);
			holder.dict.setTypeface(tf);
			holder.addtime.setTypeface(tf);
			// The listener is attached only when a row is inflated and captures this call's item.
			// It stays valid because a row is only reused for an item with the same rating id.
			holder.deltext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							context);
					builder.setMessage("是否取消收藏？");
					builder.setTitle("提示");
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The rating id is sent as the RatingId parameter. onReturnCase
								// removes this exact item object only on code 1, but always calls
								// notifyDataSetChanged. The dialog is dismissed once call()
								// returns.
								new CaseApiHandler(context, "delete",
										"AppRating", new String[] { "RatingId" },
										new String[] { item.getRatingId() }) {
									@Override
									public void onReturnCase(Case mcase) {
										super.onReturnCase(mcase);
										if (mcase.getCode() == 1) {
											page.getDataTable().remove(item);
										}

										notifyDataSetChanged();
									}
								}.call();

								dialog.dismiss();
							}       
                          });
                        
                        builder.create().show();
					}
			});

			convertView.setTag(holder);
		}

		// Set on every bind so the next reuse check compares against the rating this row now
		// shows.
		holder.id = item.getRatingId();
		holder.title.setText(item.getData());
		holder.etitle.setText(item.getSubTitle());

		holder.addtime.setText(SysUtils.toDateTimeWithNoT(item.getAddTime()));
		// The cast requires the adapter's context to be an Activity, and any other context throws
		// ClassCastException here.
		holder.dict.setText(GDictInfo.getDictName((Activity) context,
				item.getDictId()));

		// The word is URL-encoded as UTF-8 so markup survives in the query: "<b>" becomes
		// "%3Cb%3E" and spaces become "+".
		if (item.getData().contains("<")) {
			holder.title.setVisibility(View.GONE);
			holder.titleWeb.setVisibility(View.VISIBLE);

			try {

				String weburl = MetaUtils.getWebRoot(context)
						+ "MobileDetail/SpecialWord?AppId="
						+ MetaUtils.getAppId(context) + "&DictId="
						+ item.getDictId() + "&Word="
						+ URLEncoder.encode(item.getData(), "utf-8");
				Log.d("weburl", weburl);
				holder.titleWeb.loadUrl(weburl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// Visibility is reset here because a reused row may have been switched to the web
			// view.
			holder.title.setVisibility(View.VISIBLE);
			holder.titleWeb.setVisibility(View.GONE);
			holder.title.setText(item.getData());
		}

		holder.rb.setStar(item.getRating());

		// A null subtitle was already written at the bind above and is left as is. Non-null
		// subtitles are stripped through getXmlText only when they hold markup, except in RC, CE
		// and EC, where they are always stripped. No entity decoding follows, unlike in
		// EntryAdapter.
		if (item.getSubTitle() != null) {
			if (!item.getDictId().equals("RC") && !item.getDictId().equals("CE") && !item.getDictId().equals("EC")) {
				if (item.getSubTitle().contains("<")) {
					holder.etitle.setText(getXmlText("<content>"
							+ item.getSubTitle() + "</content>"));
				} else {
					holder.etitle.setText(item.getSubTitle());
				}
			} else {
				holder.etitle.setText(getXmlText("<content>"
						+ item.getSubTitle() + "</content>"));
			}
		}

		return convertView;

	}

	public final class ViewHolder {
		public TextView title;
		public TextView etitle;
		public TextView deltext;
		public MyWebView titleWeb;
		/**
		 * Rating id of the item last bound to this row.
		 */
		public String id;
		public TextView addtime;
		public TextView dict;
		public RatingBar rb;
	}

	// Concatenates the text of the root element's children; returns the input unchanged if it cannot be parsed.
	public String getXmlText(String xmlstr) {
		try {
			// Only text held directly in the wrapper's child elements is kept, so a subtitle of
			// "plain" wrapped as "<content>plain</content>" has no children and yields "".
			// Unparseable input is returned unchanged, wrapper included.
			SAXBuilder builder = new SAXBuilder(false);
			Reader reader = new StringReader(xmlstr);
			Document doc = builder.build(reader);
			Element root = doc.getRootElement();
			List<Element> allChildren = root.getChildren();
			String xmltext = "";
			for (int i = 0; i < allChildren.size(); i++) {

				Element child = allChildren.get(i);
				xmltext = xmltext + child.getText();

			}
			return xmltext;
		} catch (Exception ex) {
			ex.printStackTrace();
			return xmlstr;
		}
	}
}
