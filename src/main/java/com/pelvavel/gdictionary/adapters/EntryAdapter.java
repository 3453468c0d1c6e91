/*
 * Binds each EntryItem of an EntryPage to a list row with a web view for the headword and a text
 * view for the secondary line. getView first normalizes the item's titles in place, then reuses
 * the recycled row's ViewHolder or inflates a new row. The headword is rendered from the item's
 * own HTML when GDictInfo reports a database file for its dictionary, and from a server page built
 * from the app, dictionary and entry ids otherwise. The secondary line is reduced to plain text
 * through getXmlText, and toText then decodes that result.
 */
package com.pelvavel.gdictionary.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.dalneto.api.web.MetaUtils;

import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.EntryPage;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.views.MyWebView;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class EntryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Every count, item and row lookup reads this page's data table by position.
	 */
	private EntryPage page;
	private Context context;

	public EntryAdapter(Context context, EntryPage page) {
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

	/**
	 * Decodes the five predefined XML entities and maps null to an empty string. Because "&amp;"
	 * is replaced first, "&amp;lt;" becomes "&lt;" and then "<", so doubly escaped text is fully
	 * decoded in one pass.
	 */
	String toText(String txt) {
		if (txt == null) {
			return "";
		}
		txt = txt.replace("&amp;", "&");
		txt = txt.replace("&lt;", "<");
		txt = txt.replace("&gt;", ">");
		txt = txt.replace("&quot;", "\"");
		txt = txt.replace("&apos;", "'");
		return txt;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it does not follow an item if the data table changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		EntryItem item = page.getDataTable().get(position);

		// Decoded values are written back into the EntryItem, so a later getView for the same
		// position decodes the stored result again.
		if (item.getTitle() != null) {
			item.setTitle(toText(item.getTitle()));
		}
		if (item.getEtitle() != null) {
			item.setEtitle(toText(item.getEtitle()));
		}

		// Keeps only the text before the first backslash, so "abc\def" becomes "abc".
		if (item.getTitle() != null) {
			if (item.getTitle().contains("\\")) {
				int nIndex = item.getTitle().indexOf("\\");
				if (nIndex != -1) {
					item.setTitle(item.getTitle().substring(0, nIndex));
				}
			}
		}
		if (item.getTitle() != null) {
			item.setTitle(item.getTitle().replace('\\', '/'));
		}
		if (item.getEtitle() != null) {
			item.setEtitle(item.getEtitle().replace('\\', '/'));
		}

		// A recycled row is rebuilt when it has no holder, or when its holder id is missing or
		// differs from the item's title.
		boolean needCreate = false;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();

			if (holder == null
					|| holder.id == null
					|| !holder.id.equals(page.getDataTable().get(position)
							.getTitle())) {
				needCreate = true;
			}
		}

		if ((convertView == null) || needCreate) {
			convertView = mInflater.inflate(R.layout.listitem_entry, null);
			holder = new ViewHolder();
			holder.etitle = convertView.findViewById(R.id.etitle);
			holder.title = convertView.findViewById(R.id.title);
			holder.titleWeb = convertView.findViewById(R.id.titleWeb);
			// The font is loaded from assets for each newly inflated row and applied to both text
			// views.
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"DroidSansFallback.ttf");
			holder.etitle.setTypeface(tf);
			holder.title.setTypeface(tf);
			convertView.setTag(holder);
		}

		// Used only when there is no local database file for the item's dictionary.
		String weburl = MetaUtils.getWebRoot(context)
				+ "MobileDetail/SpecialWordById?AppId=" 
				+ MetaUtils.getAppId(context)
				+ "&DictId=" 
				+ item.getDictId()
				+ "&EntryId=" 
				+ item.getEntryid();

		// Titles with markup render item.getSpecial(), and plain titles render the title itself.
		// Both load into the web view as GBK-encoded HTML, and exceptions are caught only in this
		// markup branch.
		if (item.getTitle() != null && item.getTitle().contains("<")) {
			holder.title.setVisibility(View.GONE);
			holder.titleWeb.setVisibility(View.VISIBLE);
			try {
				if (GDictInfo.hasDBFile(context, item.getDictId()))
				{
					holder.titleWeb.loadDataWithBaseURL(null, item.getSpecial(), "text/html", "gbk", null);	
				}else
					holder.titleWeb.loadUrl(weburl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			holder.title.setVisibility(View.GONE);
			holder.titleWeb.setVisibility(View.VISIBLE);
			if (GDictInfo.hasDBFile(context, item.getDictId()))
			{
				System.out.println("has db");
				holder.titleWeb.loadDataWithBaseURL(null, item.getTitle(), "text/html", "gbk", null);
			}
			else
			{	
				System.out.println("not has db");
				holder.titleWeb.loadUrl(weburl);
			}
		}

		// Dictionaries other than RC, CE and EC show the etitle, stripped only when it holds
		// markup. Those three always show the stripped body instead. For example, an etitle of
		// "<b>x</b>" is wrapped as "<content><b>x</b></content>" and yields "x".
		if (!item.getDictId().equals("RC")  && !item.getDictId().equals("CE") && !item.getDictId().equals("EC")) {
			if (item.getEtitle() != null && item.getEtitle().contains("<")) {
				holder.etitle.setText(toText(getXmlText("<content>"
						+ item.getEtitle() + "</content>")));
			} else {
				holder.etitle.setText(item.getEtitle());
			}
		} else {
			holder.etitle.setText(toText(getXmlText("<content>"
					+ item.getBody() + "</content>")));
		}

		return convertView;
	}

	/**
	 * Views of one inflated row, stored as the row's tag. id is compared during the reuse check.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView etitle;
		public MyWebView titleWeb;
		public String id;
	}

	// Concatenates the text of the root element's children; returns the input unchanged if it cannot be parsed.
	public String getXmlText(String xmlstr) {
		try {
			// The parse is non-validating. Only the text held directly in each child of the
			// wrapper is collected, so "<content>a<b>x<i>y</i></b></content>" gives "x".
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
