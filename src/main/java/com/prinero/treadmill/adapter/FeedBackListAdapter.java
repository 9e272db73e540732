package com.prinero.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinero.treadmill.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows show a map's "question" and its "answer"; the list is not copied, so notifyDataSetChanged
 * shows the caller's changes.
 */
public class FeedBackListAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> mItemList;
	private LayoutInflater mInflator;
	public FeedBackListAdapter(Context context,ArrayList<HashMap<String, String>> itemList) {
		mItemList = itemList;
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
		// Read before the view is set up. A missing key gives null, which the concatenation below
		// prints as "null", so an unanswered question needs an empty "answer" string to show only
		// the prefix.
		final HashMap<String, String> map = mItemList.get(position);
		final ViewHolder viewHolder;
		// Inflate only when there is no recycled row; otherwise reuse the TextViews kept in its
		// tag.
		if (view == null) {
			view = mInflator.inflate(R.layout.feed_back_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.text_question = (TextView) view
					.findViewById(R.id.text_question);
			viewHolder.text_answer = (TextView) view
					.findViewById(R.id.text_answer);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// The 问：/答： prefixes are added here. For example, question "秤不准" shows as "问：秤不准", and an
		// empty answer shows as "答：".
		viewHolder.text_question.setText("问："+map.get("question"));
		viewHolder.text_answer.setText("答："+map.get("answer"));
		return view;
	}

	static class ViewHolder {
		TextView text_question,text_answer;
	}
}
