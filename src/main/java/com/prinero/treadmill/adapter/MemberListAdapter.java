/*
 * Binds a list of MemberInfo objects to list rows built from the member_list_item layout, showing
 * avatar, nickname, sex and height. getView reuses recycled rows through a ViewHolder kept in each
 * row's tag and rebinds every field on each call, loading the avatar through the shared
 * ImageLoader.
 */
package com.prinero.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.bean.MemberInfo;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter{
	private ArrayList<MemberInfo> mItemList;
	private LayoutInflater mInflator;
	public MemberListAdapter(Context context,ArrayList<MemberInfo> itemList) {
		// The caller's list is kept, not copied, so clear() empties the caller's list as well.
		mItemList = itemList;
		mInflator = LayoutInflater.from(context);
	}
	
	/**
	 * Does not notify observers; the caller must call notifyDataSetChanged afterwards for the list
	 * to redraw.
	 */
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
		// The id is the position, so ids shift when earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final MemberInfo peopleInfo = mItemList.get(position);
		final ViewHolder viewHolder;
		if (view == null) {
			view = mInflator.inflate(R.layout.member_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.member_photo = (ImageView) view
					.findViewById(R.id.member_photo);
			viewHolder.member_nick = (TextView) view
					.findViewById(R.id.member_nick);
			viewHolder.member_sex = (TextView) view
					.findViewById(R.id.member_sex);
			viewHolder.member_height = (TextView) view
					.findViewById(R.id.member_height);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		ImageLoader.getInstance().displayImage(peopleInfo.getAvatar(), viewHolder.member_photo, HkApplication.options(R.drawable.user_defult_photo));
		// A null field shows as the text "null" after the label, because of string concatenation.
		viewHolder.member_nick.setText("昵称："+peopleInfo.getNick());
		viewHolder.member_sex.setText("性别："+peopleInfo.getSex());
		viewHolder.member_height.setText("身高："+peopleInfo.getHeight());
		return view;
	}

	static class ViewHolder {
		ImageView member_photo;
		TextView member_nick,member_sex,member_height;
	}
}
