/*
 * BaseAdapter over a string list that the caller keeps and does not have copied. Row views are
 * reused through a ViewHolder stored in the view's tag. The selection is fixed when the adapter is
 * built, so showing a different selection means building a new adapter.
 */
package com.prinero.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinero.treadmill.R;

import java.util.ArrayList;

/**
 * Rows show each item followed by the unit; the row at the selected index is shown in blue.
 */
public class ComListAdapter extends BaseAdapter{
	private ArrayList<String> mItemList;
	private LayoutInflater mInflator;
	private Context mContext;
	/**
	 * An index into mItemList; a value outside 0..size-1, such as -1, leaves every row grey.
	 */
	private int mSelected;
	private String mUnit;
	/**
	 * Nothing here is checked: a null list fails at getCount, and a null unit adds the text "null"
	 * to every row through string concatenation.
	 */
	public ComListAdapter(Context context,ArrayList<String> itemList, int selected, String unit) {
		mContext = context;
		mItemList = itemList;
		mSelected = selected;
		mUnit = unit;
		mInflator = LayoutInflater.from(context);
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
		final ViewHolder viewHolder;
		// A null view means there is no recycled row, so one is inflated and its TextView is kept
		// in the tag; later calls skip findViewById.
		if (view == null) {
			view = mInflator.inflate(R.layout.com_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.item_name = (TextView) view
					.findViewById(R.id.item_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// For example, item "60" with unit "kg" shows "60kg".
		viewHolder.item_name.setText(mItemList.get(position) + mUnit);
		viewHolder.item_name.setTextColor(mContext.getResources().getColor(
				position == mSelected ? R.color.blue_light : R.color.gray_more_3));
		return view;
	}

	static class ViewHolder {
		TextView item_name;
	}
}
