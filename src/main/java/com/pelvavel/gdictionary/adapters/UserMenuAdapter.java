/*
 * Fills a menu list from parallel icon and title arrays, one row per title, recycling rows through
 * a ViewHolder tag. Only the first three rows show a clear button, which opens a confirmation
 * dialog. On confirmation, rows 0 and 1 call the AppClean API through CaseApiHandler with an empty
 * RatingId or BrowseId parameter, and row 2 deletes all download items through AppDownloadApiUtils
 * and shows a toast with the outcome.
 */
package com.pelvavel.gdictionary.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;

import com.pelvavel.gdictionary.db.AppDownloadApiUtils;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;

public class UserMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The row count comes from this array, so the icon array needs at least as many entries, or
	 * getView throws ArrayIndexOutOfBoundsException.
	 */
	private String[] menu_titles;
	private int[] menu_icons;
	private int selectedPosition = 0;
	private Context context;

	public UserMenuAdapter(Context context, int[] icons, String[] titles) {
		mInflater = LayoutInflater.from(context);
		this.menu_titles = titles;
		this.context = context;
		this.menu_icons = icons;
	}

	@Override
	public int getCount() {
		return this.menu_titles.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId carry no data, so callers must work from the position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.v("MyListViewBase", "getView " + position + " " + convertView);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_usermenu, null);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.menuTitle);
			holder.icon = convertView.findViewById(R.id.menuIcon);
			holder.clearButton  = convertView.findViewById(R.id.menuGoto);
			holder.menuLayout = convertView.findViewById(R.id.menuLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Only the first three entries (ratings, browse history, downloads) offer "remove all"
		if(position >= 0 && position <= 2)
		{
			holder.clearButton.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.clearButton.setVisibility(View.GONE);
		}
		
		// A new listener is set on every bind and captures this position, so a recycled button
		// acts for the row it now shows.
		holder.clearButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				CustomDialog.Builder builder = new CustomDialog.Builder(
						context);
				if(position == 0)
				{
					builder.setMessage("是否移除所有收藏记录？");
				}
				if(position == 1)
				{
					builder.setMessage("是否移除所有浏览记录？");
				}
				if(position == 2)
				{
					builder.setMessage("是否移除所有下载记录？");
				}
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
							if(position == 0)
							{
								// Server replies go only to the base handler, and this adapter's
								// rows are not changed by them.
								new CaseApiHandler(context, "post",
										"AppClean", 
										new String[] { "RatingId" },new String[] { "" }) {
									@Override
									public void onReturnCase(Case mcase) {
										super.onReturnCase(mcase);
									}
								}.call();
							}
							if(position == 1)
							{
								new CaseApiHandler(context, "delete",
										"AppClean", 
										new String[] { "BrowseId" },new String[] { "" }) {
									@Override
									public void onReturnCase(Case mcase) {
										super.onReturnCase(mcase);
									}
								}.call();
							}
							if(position == 2)
							{
								// The cast requires an Activity context. The boolean returned by
								// deleteAllDownloadItem chooses which toast is shown.
								AppDownloadApiUtils dbHelper = new AppDownloadApiUtils(
										(Activity) context);
								boolean hasdelete = dbHelper.deleteAllDownloadItem();
								
								if (hasdelete) {
									Toast.makeText(context, "删除所有成功",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, "删除所有失败",
											Toast.LENGTH_SHORT).show();
								}
							}
							// Reached for every position, so the dialog closes after each
							// confirmed action.
							dialog.dismiss();
						}
                      });
                    
                    builder.create().show();
			}
		});
		

		holder.title.setText(menu_titles[position]);
		// Icons are indexed by the same position as titles, so both arrays must be in the same
		// order.
		holder.icon.setImageResource(menu_icons[position]);

		return convertView;
	}

	public final class ViewHolder {
		public TextView title;
		public ImageView icon;
		public ImageView clearButton;
		public LinearLayout menuLayout;
	}
}
