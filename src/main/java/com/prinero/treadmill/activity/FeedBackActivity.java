/*
 * Lists the user's past feedback with its replies and lets the user send new feedback. Both
 * actions depend on a login token stored in preferences under "key_token". onCreate attaches the
 * adapter to questionDataList, then calls queryFeedBack. That call fetches method myguestbook and
 * refills the list in place from result.listGuestBook as question/answer maps. submitQuestion
 * sends the typed text with method guestbook and clears the input on success. In both calls, a
 * reply without a result object counts as an error, and its top-level error string is shown as a
 * toast.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.adapter.FeedBackListAdapter;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 意见反馈
 * 
 *
 */
public class FeedBackActivity extends Activity implements OnClickListener {
	protected static final String TAG = "FeedBackActivity";
	private ListView question_listview;
	private FeedBackListAdapter mFeedBackListAdapter;
	private TextView button_send;
	/**
	 * The adapter keeps this same list object, so the list must be cleared and refilled in place,
	 * never replaced.
	 */
	private ArrayList<HashMap<String, String>> questionDataList = new ArrayList<HashMap<String, String>>();
	private EditText text_feed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GVariable.activityList.add(this);
		setContentView(R.layout.feed_back_activity);
		initAliIcon();
		question_listview = (ListView) findViewById(R.id.question_listview);
		text_feed = (EditText) findViewById(R.id.text_feed);
		button_send = (TextView) findViewById(R.id.button_send);
		button_send.setOnClickListener(this);
		// The adapter must exist before queryFeedBack, because its success callback calls
		// notifyDataSetChanged.
		initQuestionListView();
		
		queryFeedBack();
	}
	@Override
	protected void onDestroy() {
		GVariable.activityList.remove(this);
		super.onDestroy();
	}
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		
		AliIconUtil.initIcon(this, button_back);

	}
	//设置listView的Adapter
	private void initQuestionListView() {
		mFeedBackListAdapter = new FeedBackListAdapter(this, questionDataList);
		question_listview.setAdapter(mFeedBackListAdapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_send:
			//submit
			submitQuestion();
			break;
		case R.id.button_back:
			finish();
			break;
		}
	}
	
	private void queryFeedBack(){
		// With no stored token, the user only gets a login prompt toast and no request is sent.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "myguestbook");
			params.put("msgToken", msgToken);
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					// the query string carries msgToken, so only the path is logged
					LogUtil.i(TAG, "queryFeedBack/" + "setRequestURI",
							String.valueOf(requestURI.getPath()));
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					LogUtil.i(TAG, "queryFeedBack/" + "onSuccess",
							response.toString());
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					
					// When the error field is absent, optString gives "" and the toast is empty.
					if(result == null){
						Toast.makeText(FeedBackActivity.this, error, Toast.LENGTH_SHORT).show();
					}else{
						JSONArray listGuestBook = result.optJSONArray("listGuestBook");
						// If listGuestBook is absent, the old entries stay, and the adapter is
						// still notified below.
						if(listGuestBook != null){
							// Clearing first keeps a repeated query from appending duplicate
							// entries.
							questionDataList.clear();
							for(int i=0; i<listGuestBook.length(); i++){
								JSONObject guestJSONObject = listGuestBook.optJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								// An entry such as {"content":"A","reply":""} becomes question "A"
								// with an empty answer. A missing key also gives "".
								map.put("question", guestJSONObject.optString("content"));
								map.put("answer", guestJSONObject.optString("reply"));
								questionDataList.add(map);
							}
							
						}
						mFeedBackListAdapter.notifyDataSetChanged();
					}
					
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if(FeedBackActivity.this != null){
						Toast.makeText(FeedBackActivity.this, "获取意见反馈失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
	}
	
	
	
	/**
	 * 發送消息
	 */
	private void submitQuestion(){
		// Without a token this method returns quietly; unlike queryFeedBack, it shows no login
		// toast.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (!TextUtils.isEmpty(msgToken)) {
			String feed = text_feed.getText().toString();
			// Blocks sending an empty message. Whitespace-only text still passes this check.
			if(TextUtils.isEmpty(feed)){
				Toast.makeText(this, "请输入意见", Toast.LENGTH_SHORT).show();
				return ;
			}
			
			
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "guestbook");
			params.put("msgToken", msgToken);
			// The feedback text travels as a query parameter of a GET request.
			params.put("content", feed);
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					// the query string carries msgToken, so only the path is logged
					LogUtil.i(TAG, "submitQuestion/" + "setRequestURI",
							String.valueOf(requestURI.getPath()));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					LogUtil.i(TAG, "submitQuestion/" + "onSuccess",
							response.toString());
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					
					if(result == null){
						Toast.makeText(FeedBackActivity.this, error, Toast.LENGTH_SHORT).show();
					}else{
						// The input is cleared only on success. The list is not fetched again, so
						// the new entry appears only when queryFeedBack runs again in a new
						// onCreate.
						text_feed.setText("");
						Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if(FeedBackActivity.this != null){
						Toast.makeText(FeedBackActivity.this, "发送失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
}
