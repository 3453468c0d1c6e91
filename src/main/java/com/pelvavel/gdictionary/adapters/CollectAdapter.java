/*
 * Binds the favourites held by a CollectPage to list rows and lets the user remove one after
 * confirming. A recycled row is reused only when its tag holder carries the CollectId of the entry
 * at that position; otherwise a new row is inflated. The row shows the dictionary name, the time,
 * the headword, either as plain text or as a server page in a web view when it contains '<', and a
 * subtitle flattened from markup where needed. Confirming removal sends a remote delete and, on
 * code 1, drops the entry from the page's shared list.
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

import com.pelvavel.gdictionary.models.CollectItem;
import com.pelvavel.gdictionary.models.CollectPage;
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

public class CollectAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	/**
	 * The same list object is read by getCount, getItem and getView and changed by the remove
	 * callback.
	 */
	private CollectPage page;

	private Context context;

	public CollectAdapter(Context context, CollectPage page) {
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
	 * The position is returned as the id, so ids are not stable across removals.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final CollectItem item = page.getDataTable().get(position);
		boolean needCreate = false;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A row is rebuilt whenever it has no holder, no id, or an id different from this
			// entry's CollectId.
			if (holder == null
					|| holder.id == null
					|| !holder.id.equals(page.getDataTable()
							.get(position).getCollectId())) {
				needCreate = true;
			}
		}
		if (convertView == null || needCreate) {
			// Inflated with no parent; the holder built below becomes the row's tag at the end of
			// this block.
			convertView = mInflater.inflate(R.layout.listitem_collect, null);
			holder = new ViewHolder();
			holder.etitle = convertView.findViewById(R.id.etitle);
			holder.title = convertView.findViewById(R.id.title);
			holder.titleWeb = convertView
					.findViewById(R.id.titleWeb);
			holder.dict = convertView.findViewById(R.id.dict);
			holder.addtime = convertView.findViewById(R.id.addtime);
			holder.deltext = convertView.findViewById(R.id.del_text);

			// 设置字体
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"DroidSansFallback.ttf");
			holder.etitle.setTypeface(tf);
			holder.title.setTypeface(tf);
			holder.deltext.setTypeface(tf);
			holder.dict.setTypeface(tf);
			holder.addtime.setTypeface(tf);

			// The listener is bound once per built row; since reuse requires the same CollectId,
			// the captured item still names the displayed entry.
			holder.deltext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CustomDialog.Builder builder = new CustomDialog.Builder(context);
					builder.setMessage("是否取消该收藏记录？");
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
									// Sends a "delete" on AppCollect with the CollectId field set
									// to this entry's id.
									new CaseApiHandler(context,
											"delete",
											"AppCollect", new String[] {
													"CollectId", },
											new String[] { item.getCollectId() }) {

										public void onReturnCase(Case c) {
											super.onReturnCase(c);
											// Code 1 means success and removes the item; any other
											// code leaves the list as is, but the view still
											// refreshes.
											if (c.getCode() == 1) {
												page.getDataTable().remove(item);
											}
											notifyDataSetChanged();
										};

									}.call();

									// Dismissal does not wait for the server reply.
									dialog.dismiss();
								}
							});

					builder.create().show();
				}
			});

			convertView.setTag(holder);
		}
		// Recording the id here is what lets the next getView decide whether this row can be
		// reused.
		holder.id = item.getCollectId();
		holder.title.setText(item.getData());
		holder.etitle.setText(item.getSubTitle());
		holder.addtime.setText(SysUtils.toDateTimeWithNoT(item.getAddTime()));
		holder.dict.setText(GDictInfo.getDictName((Activity) context,
				item.getDictId()));

		// A '<' in the headword switches to the web view, loading MobileDetail/SpecialWord with
		// the app id, dictionary id and UTF-8-encoded word.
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
			holder.title.setVisibility(View.VISIBLE);
			holder.titleWeb.setVisibility(View.GONE);
			holder.title.setText(item.getData());
		}
		// RC, CE and EC subtitles always go through getXmlText; other dictionaries' subtitles go
		// through it only when they contain '<'.
		if (item.getDictId().equals("RC")||item.getDictId().equals("CE")||item.getDictId().equals("EC")) {
			holder.etitle.setText(getXmlText("<content>" + item.getSubTitle()
					+ "</content>"));
		} else {
			if (item.getSubTitle().contains("<")) {
				holder.etitle.setText(getXmlText("<content>" + item.getSubTitle()
						+ "</content>"));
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
	 * Returns the concatenated own text of the root's direct children. Loose text under the root
	 * and deeper nested text are left out, so "<content>x<b>y</b></content>" gives "y". On any
	 * exception it returns the input string unchanged.
	 */
	public String getXmlText(String str) {
		String ret = "";
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				// Resolves every external entity to an empty string.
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
