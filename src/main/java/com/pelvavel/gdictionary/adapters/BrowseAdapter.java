/*
 * Binds the browse-history entries held by a BrowsePage to list rows and lets the user delete one
 * after a confirmation dialog. getView reuses a recycled row only when its tagged holder carries
 * the BrowseId of the entry at that position; otherwise it inflates a new row. It then fills in
 * the dictionary name, time, headword and subtitle. A headword containing '<' is shown by loading
 * a server page into a web view. Subtitles are flattened through getXmlText for some dictionaries,
 * or whenever they contain markup.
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

import com.pelvavel.gdictionary.models.BrowseItem;
import com.pelvavel.gdictionary.models.BrowsePage;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;
import com.pelvavel.gdictionary.views.MyWebView;

import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BrowseAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	/**
	 * Backing list for getCount and getItem; the delete callback removes entries from this same
	 * list and then calls notifyDataSetChanged.
	 */
	private BrowsePage page;
	private Context context;

	public BrowseAdapter(Context context, BrowsePage page) {
		mInflater = LayoutInflater.from(context);
		this.page = page;
		this.context = context;
	}

	public int getCount() {
		return page.getDataTable().size();
	}

	public Object getItem(int position) {
		return page.getDataTable().get(position);
	}

	/**
	 * The id is the position, not the BrowseId, so ids after a removed entry shift down by one.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final BrowseItem item = page.getDataTable().get(position);
		boolean needCreate = false;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// Reuse needs a tag holder whose id equals this entry's BrowseId; a row last bound to
			// "A" and now asked to show "B" is rebuilt.
			if (holder == null
					|| holder.id == null
					|| !holder.id.equals(page.getDataTable().get(
							position).getBrowseId())) {
				needCreate = true;
			}
		}
		if (convertView == null || needCreate) {
			convertView = mInflater.inflate(R.layout.listitem_browse, null);
			holder = new ViewHolder();
			holder.etitle = convertView.findViewById(R.id.etitle);
			holder.title = convertView.findViewById(R.id.title);
			holder.titleWeb = convertView
					.findViewById(R.id.titleWeb);
			holder.deltext = convertView.findViewById(R.id.del_text);
			holder.dict = convertView.findViewById(R.id.dict);
			holder.addtime = convertView.findViewById(R.id.addtime);

			// 设置字体
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"DroidSansFallback.ttf");
			// A new Typeface is created from the asset each time a row is inflated.
			holder.etitle.setTypeface(tf);
			holder.title.setTypeface(tf);
			holder.deltext.setTypeface(tf);
			holder.dict.setTypeface(tf);
			holder.addtime.setTypeface(tf);

			// The listener is attached only when the row is built and captures this call's item;
			// because a row is reused only for the same BrowseId, the captured entry matches the
			// row.
			holder.deltext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CustomDialog.Builder builder = new CustomDialog.Builder(context);
					builder.setMessage("是否移除该浏览记录？");
					builder.setTitle("提示");
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends a "delete" on AppBrowse, keyed by the BrowseId field
									// with this entry's id; the result arrives in onReturnCase.
									new CaseApiHandler(context,
											"delete",
											"AppBrowse", new String[] {
													"BrowseId", },
											new String[] { item.getBrowseId() }) {

										public void onReturnCase(Case c) {
											super.onReturnCase(c);
											// Only result code 1 removes the entry locally; the
											// list is refreshed either way.
											if (c.getCode() == 1) {
												page.getDataTable().remove(item);
											}
											notifyDataSetChanged();
										};

									}.call();

									// The dialog closes as soon as call() returns, without waiting
									// for onReturnCase.
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			});

			convertView.setTag(holder);
		}
		
		// The id is stored on every bind, so the next reuse check compares against this entry.
		holder.id = item.getBrowseId();
		holder.title.setText(item.getData());
		holder.etitle.setText(item.getSubTitle());
		holder.addtime.setText(SysUtils.toDateTimeWithNoT(item.getAddTime()));
		holder.dict.setText(GDictInfo.getDictName((Activity) context,
				item.getDictId()));

		if (item.getData().contains("<")) {
			holder.title.setVisibility(View.GONE);
			holder.titleWeb.setVisibility(View.VISIBLE);
			try {
				// The word is URL-encoded as UTF-8, so "a<b>" is sent as "a%3Cb%3E".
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
			holder.title.setVisibility(View.VISIBLE);
			holder.titleWeb.setVisibility(View.GONE);
			holder.title.setText(item.getData());
		}

		// Subtitles from RC, CE and EC are always parsed, and those from other dictionaries only
		// if they contain '<'. The <content> wrapper gives the parser a single root, so several
		// sibling tags can be parsed together.
		if (item.getDictId().equals("RC")||item.getDictId().equals("CE")||item.getDictId().equals("EC")) {
			holder.etitle.setText(getXmlText("<content>"+item.getSubTitle()+"</content>"));
		} else {
			if (item.getSubTitle().contains("<")) {
				holder.etitle.setText(getXmlText("<content>"+item.getSubTitle()+"</content>"));
			} else {
				holder.etitle.setText(item.getSubTitle());
			}
		}
		return convertView;
	}

	public final class ViewHolder {
		public String id;
		public TextView title;
		public MyWebView titleWeb;
		public TextView etitle;
		public TextView deltext;
		public TextView dict;
		public TextView addtime;
	}
	
	/**
	 * Parses the string without validation and joins the own text of each direct child of the
	 * root, in order. Text directly under the root and text inside grandchildren is dropped, so
	 * "<content><b>cat</b> n. <i>猫</i></content>" gives "cat猫". If parsing fails, the input is
	 * returned unchanged, wrapper tags included.
	 */
	public String getXmlText(String str) {
		String ret = "";
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				// Every entity lookup gets an empty source, so a DOCTYPE or entity reference
				// expands to nothing.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Reader reader = new StringReader(str);
			Document doc = builder.build(reader);
			Element root = doc.getRootElement();
			List<Element> allChildren = root.getChildren();
			for (int i = 0; i < allChildren.size(); i++) {
				ret += allChildren.get(i).getText();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = str;
		}
		return ret;
	}
}
