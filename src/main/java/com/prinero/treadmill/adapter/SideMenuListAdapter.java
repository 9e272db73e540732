/*
 * Fills the side menu rows from maps whose "flag" key holds the icon text and whose "name" key
 * holds the label. Both the icon and the right arrow are drawn with an icon font from the app
 * assets, so their text shows as glyphs of that font. Rows are recycled through a ViewHolder in
 * the view tag.
 */
package com.prinero.treadmill.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinero.treadmill.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SideMenuListAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> mItemList;
	private LayoutInflater mInflator;
	private Context mContext;
	public SideMenuListAdapter(Context context,ArrayList<HashMap<String, String>> itemList) {
		mItemList = itemList;
		mInflator = LayoutInflater.from(context);
		// Kept only to reach the assets when loading the icon font.
		mContext=context;
	}
	
	public void clear(){
		mItemList.clear();
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		HashMap<String, String> itemMap = mItemList.get(position);
		final ViewHolder viewHolder;
		if (view == null) {
			view = mInflator.inflate(R.layout.side_menu_item, null);
			viewHolder = new ViewHolder();
			viewHolder.item_icon = (TextView) view.findViewById(R.id.item_icon);
			viewHolder.item_name = (TextView) view
					.findViewById(R.id.item_name);
			viewHolder.right_arrow= (TextView) view
					.findViewById(R.id.right_arrow);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// The font file is loaded again on every getView call, for new and recycled rows alike,
		// before it is set on the two icon views.
		Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "iconfont/iconfont.ttf");
		viewHolder.right_arrow.setTypeface(typeface);
		viewHolder.item_icon.setTypeface(typeface);
		viewHolder.item_icon.setText(itemMap.get("flag"));
		viewHolder.item_name.setText(itemMap.get("name"));
		return view;
	}

	static class ViewHolder {
		TextView item_icon,item_name,right_arrow;
	}
}
