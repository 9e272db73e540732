/*
 * Shows saved people as rows of photo and name from people_list_item, reading each entry as a
 * String[] whose index 0 is the name and index 1 the photo value handed to PhotoUtil. This is the
 * same order PeopleDataSupport.queryAllData builds its arrays in, so its result can be passed in
 * directly. Recycled rows are rebound through a ViewHolder in the view tag.
 */
package com.prinero.treadmill.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinero.treadmill.R;
import com.prinero.treadmill.util.PhotoUtil;

import java.util.ArrayList;

public class PeopleListAdapter extends BaseAdapter{
	private ArrayList<String[]> mItemList;
	private LayoutInflater mInflator;
	public PeopleListAdapter(Context context,ArrayList<String[]> itemList) {
		// The list is held by reference; clear() also empties the caller's list and does not
		// notify observers.
		mItemList = itemList;
		mInflator = LayoutInflater.from(context);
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
		final String[] peopleInfo = mItemList.get(position);
		final ViewHolder viewHolder;
		if (view == null) {
			view = mInflator.inflate(R.layout.people_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.people_photo = (ImageView) view
					.findViewById(R.id.people_photo);
			viewHolder.people_name = (TextView) view
					.findViewById(R.id.people_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// With no bitmap the row shows the default photo, also when it is recycled.
		Bitmap photo = PhotoUtil.getPhotoBitmap(peopleInfo[1]);
		if(photo!=null)
			viewHolder.people_photo.setImageBitmap(photo);
		else
			viewHolder.people_photo.setImageResource(R.drawable.user_defult_photo);
		// Entries need at least two elements, since index 1 is read above.
		viewHolder.people_name.setText(peopleInfo[0]);
		return view;
	}

	static class ViewHolder {
		ImageView people_photo;
		TextView people_name;
	}
}
