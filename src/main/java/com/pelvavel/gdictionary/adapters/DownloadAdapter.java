/*
 * Binds the download entries of a DownloadEntryPage to rows of the favourites layout, with the
 * delete label set to "清除". A recycled row is reused only if its tag holder has the EntryId of the
 * entry at that position. A headword containing '<' is shown through a server page in a web view,
 * and plain headwords as text. Tapping the delete label sends a remote delete at once, with no
 * confirmation, and on code 1 removes the entry from the page's shared list and refreshes.
 */
package com.pelvavel.gdictionary.adapters;

import android.app.Activity;
import android.content.Context;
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

import com.pelvavel.gdictionary.models.DownloadEntryItem;
import com.pelvavel.gdictionary.models.DownloadEntryPage;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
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

public class DownloadAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	/**
	 * Holds the list that the adapter reads and that the delete callback mutates.
	 */
	private DownloadEntryPage page;

	private Context context;

	public DownloadAdapter(Context context, DownloadEntryPage page) {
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
	 * Ids are positions, not EntryIds, so they change after an entry is removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final DownloadEntryItem item = page.getDataTable().get(position);
		boolean needCreate = false;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A row is rebuilt unless its holder's id equals this entry's EntryId; for example, a
			// row last showing entry "A" is not reused for entry "B".
			if (holder == null
					|| holder.id == null
					|| !holder.id.equals(page
							.getDataTable().get(position).getEntryid())) {
				needCreate = true;
			}
		}
		if (convertView == null || needCreate) {
			// Uses the same row layout as the favourites list; the label text is replaced just
			// below.
			convertView = mInflater.inflate(R.layout.listitem_collect, null);
			holder = new ViewHolder();
			holder.etitle = convertView.findViewById(R.id.etitle);
			holder.title = convertView.findViewById(R.id.title);
			holder.titleWeb = convertView
					.findViewById(R.id.titleWeb);
			holder.deltext = convertView.findViewById(R.id.del_text);
			holder.dict = convertView.findViewById(R.id.dict);
			holder.addtime = convertView.findViewById(R.id.addtime);

			holder.deltext.setText("清除");

			// 设置字体
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"DroidSansFallback.ttf");
			holder.etitle.setTypeface(tf);
			holder.title.setTypeface(tf);
			holder.deltext.setTypeface(tf);
			holder.dict.setTypeface(tf);
			holder.addtime.setTypeface(tf);

			// The listener is bound when the row is built and keeps this call's item, which
			// matches the row because reuse requires the same EntryId.
			holder.deltext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends a "delete" on AppDownload with the EntryId field set to this entry's
					// id.
					new CaseApiHandler(context,
							"delete", "AppDownload",
							new String[] { "EntryId" },
							new String[] { item.getEntryid() }) {

						public void onReturnCase(Case c) {
							super.onReturnCase(c);
							// Only code 1 removes the entry; notifyDataSetChanged runs for every
							// reply.
							if (c.getCode() == 1) {
								page.getDataTable().remove(item);
							}
							notifyDataSetChanged();
						};

					}.call();
				}
			});

			convertView.setTag(holder);
		}
		// Storing the EntryId lets the next getView check whether this row can be reused.
		holder.id = item.getEntryid();
		holder.title.setText(item.getTitle());
		holder.etitle.setText(item.getEtitle());
		holder.addtime.setText(SysUtils.toDateTimeWithNoT(item.getAddtime()));
		holder.dict.setText(GDictInfo.getDictName((Activity) context,
				item.getDictId()));
		System.out.println("mtitle:" + item.getEtitle());
		// A '<' in the title switches to the web view, loading a URL that carries the app id, the
		// dictionary id and the UTF-8-encoded title.
		if (item.getTitle().contains("<")) {
			holder.title.setVisibility(View.GONE);
			holder.titleWeb.setVisibility(View.VISIBLE);
			try {
				String weburl = MetaUtils.getWebRoot(context)
						+ "MobileDetail/SpecialWord?AppId="
						+ MetaUtils.getAppId(context) + "&DictId="
						+ item.getDictId() + "&Word="
						+ URLEncoder.encode(item.getTitle(), "utf-8");
				Log.d("weburl", weburl);
				holder.titleWeb.loadUrl(weburl);
				holder.etitle.setText(item.getEtitle());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			holder.title.setVisibility(View.VISIBLE);
			holder.titleWeb.setVisibility(View.GONE);
			holder.title.setText(item.getTitle());
			holder.etitle.setText(item.getEtitle());
		}
		if (item.getDictId().equals("RC")||item.getDictId().equals("CE")||item.getDictId().equals("EC")) {
			holder.etitle.setText(getXmlText("<content>"+item.getEtitle()+"</content>"));
		} else {
			if (item.getEtitle().contains("<")) {
				holder.etitle.setText(getXmlText("<content>"+item.getEtitle()+"</content>"));
			} else {
				holder.etitle.setText(item.getEtitle());
			}
		}
		holder.etitle.setText(item.getEtitle());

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
	 * Joins the own text of each direct child of the root; loose text under the root and deeper
	 * nested text are not included. If parsing throws, the input is returned as is.
	 */
	public String getXmlText(String str) {
		String ret = "";
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				// Any entity the parser asks for resolves to an empty string.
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
