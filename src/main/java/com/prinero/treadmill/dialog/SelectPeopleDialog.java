/*
 * Lets the user pick one stored person record. onCreate inflates the layout, wires cancel and
 * calls initListView, which loads every row from the PeopleDataSupport instance. When rows exist,
 * it binds a PeopleListAdapter and registers item clicks; otherwise it shows a toast and leaves
 * the list unbound. A row tap takes the String[] at that position, passes it to the callback if
 * one is set, and closes the dialog.
 */
package com.prinero.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinero.treadmill.R;
import com.prinero.treadmill.adapter.PeopleListAdapter;
import com.prinero.treadmill.db.PeopleDataSupport;

import java.util.ArrayList;

/**
 * 选择个人对话框
 */
public class SelectPeopleDialog extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener{
	
	private Activity mActivity;
	private SelectPeopleListener mSelectPeople;
	private TextView btn_cancle;
	private ListView peopleListView;
	private PeopleListAdapter mPeopleListAdapter;
	/**
	 * Replaced by the query result in initListView. onItemClick indexes into it by row position,
	 * so it must keep the same order as the adapter's rows.
	 */
	private ArrayList<String[]> peopleDataList = new ArrayList<String[]>();
	
	public interface SelectPeopleListener{
		public void peopleInfo(String[]peopleInfo);
	}
	
	public SelectPeopleDialog(Activity activity, SelectPeopleListener selectPeople){
		super(activity, R.style.MyDialog2);
		mActivity = activity;
		mSelectPeople = selectPeople;
	}
	
	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
	      super.onCreate(savedInstanceState);  
	      View outerView = getLayoutInflater().inflate(R.layout.select_people_dialog, null);  
	      outerView.setVisibility(View.VISIBLE);  
	      setContentView(outerView);  
	      btn_cancle = (TextView)findViewById(R.id.btn_cancle);
	      btn_cancle.setOnClickListener(this);
	      peopleListView = (ListView)findViewById(R.id.people_list);
	      initListView();
	 }  
	 
	 private void initListView() {
		 PeopleDataSupport peopleSupport = PeopleDataSupport.getInstance(mActivity);
		 // The query runs each time onCreate runs, so the list reflects the stored data at that
		 // moment.
		 peopleDataList = peopleSupport.queryAllData();
		 // In the empty case no adapter or click listener is set, so only cancel can close the
		 // dialog.
		 if(peopleDataList.size()==0){
			 Toast.makeText(mActivity, "请添加人员", Toast.LENGTH_SHORT).show();
		 }else{
			 mPeopleListAdapter = new PeopleListAdapter(mActivity, peopleDataList);
			 peopleListView.setAdapter(mPeopleListAdapter);
			 peopleListView.setOnItemClickListener(SelectPeopleDialog.this);
		 }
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
		// The position maps straight to a list index because the adapter was built from this same
		// list.
		String[] people = peopleDataList.get(position);
		// With no callback the record is dropped, but the dialog still closes.
		if(mSelectPeople!=null){
			mSelectPeople.peopleInfo(people);
		}
		dismiss();
	}
}
