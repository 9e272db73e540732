/*
 * Shows a titled list of strings and returns the one the user taps. The constructor captures the
 * items, a preselected index, a unit string and a callback. onCreate inflates the layout, sets the
 * title, wires cancel and calls initListView. initListView builds a ComListAdapter over the same
 * list and scrolls to the index. A row tap reads the string back from the adapter, passes it to
 * the callback if one is set, and closes the dialog. Cancel closes the dialog without calling
 * back.
 */
package com.prinero.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinero.treadmill.R;
import com.prinero.treadmill.adapter.ComListAdapter;

import java.util.ArrayList;

/**
 * 通用选择框
 *
 */
public class ComSelectDialog extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ComListAdapter mUnitListAdapter;
	private SelectListener mSelectListener;
	private Activity mActivity;
	private TextView btn_cancle;
	private ListView unit_listview;
	/**
	 * The constructor replaces this with the caller's own list reference, not a copy.
	 */
	private ArrayList<String> mItemList = new ArrayList<String>();
	/**
	 * Row to preselect. It is passed to the adapter and also to setSelection, so a value of 3
	 * brings the fourth row into view.
	 */
	private int mIndex = 0;
	private String mTitle = "";
	private String mUnit = "";
	
	
	public interface SelectListener {
		public void unitName(String name);
	}
	
	public ComSelectDialog(Activity activity, String title, ArrayList<String> itemList, int index, String unit, SelectListener unitListener){
		super(activity, R.style.MyDialog2);
		mActivity = activity;
		mSelectListener = unitListener;
		mItemList = itemList;
		mIndex = index;
		mTitle = title;
		mUnit = unit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        View outerView = getLayoutInflater().inflate(R.layout.com_select_dialog, null);
        outerView.setVisibility(View.VISIBLE);
        setContentView(outerView);
        TextView text_title = (TextView)findViewById(R.id.text_title);
        text_title.setText(mTitle);
        btn_cancle = (TextView)findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);
        unit_listview = (ListView) findViewById(R.id.unit_listview);
        initListView();
	}
	
	
	private void initListView() {
		mUnitListAdapter = new ComListAdapter(mActivity, mItemList,mIndex, mUnit);
		unit_listview.setAdapter(mUnitListAdapter);
		unit_listview.setOnItemClickListener(ComSelectDialog.this);
		// Scrolls the list so that row mIndex is positioned at the top when the dialog opens.
		unit_listview.setSelection(mIndex);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The value is taken from the adapter at the tapped position rather than from mItemList.
		// The cast requires the adapter's items to be strings.
		Adapter adapter = parent.getAdapter();
		String name = (String)adapter.getItem(position);
		// With no callback the selection is dropped, but the dialog still closes.
		if(mSelectListener!=null){
			mSelectListener.unitName(name);
		}
		dismiss();
	}


}
