/*
 * Shows an error text passed in the launching Intent under the "error" extra and lets the user
 * submit it to the server or cancel. onCreate stores the text and displays it below the
 * bug_explain string. The submit button calls submitBug, which sends the text with method
 * recordError, together with the app id, device id, version code, model and OS release. A reply
 * that has a result object and an empty top-level error closes the screen after a success toast. A
 * reply with a non-empty error shows that text and keeps the screen open.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class BugReportActivity extends Activity implements OnClickListener{
	protected static final String TAG = "BugReportActivity";
	/**
	 * Read once in onCreate. It is both displayed and sent by submitBug.
	 */
	private String errorInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_report_activity);
		
		errorInfo = getIntent().getStringExtra("error");
		
		TextView btn_submit = (TextView) findViewById(R.id.btn_submit);
		TextView btn_cancle = (TextView)findViewById(R.id.btn_cancle);
		TextView text_bug = (TextView)findViewById(R.id.text_bug);
		
		String sorry = this.getResources().getString(R.string.bug_explain);
		// If the Intent has no "error" extra, errorInfo is null and string concatenation shows the
		// word "null" after the newline.
		text_bug.setText(sorry+"\n"+errorInfo);
		
		btn_submit.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// 发送bug
			submitBug();
			break;
		case R.id.btn_cancle:
			finish();
			break;
		}
	}
	/**
	 * 本地手机版本
	 */
	private int getVersion() {
		// Falls back to 0 when the package lookup fails.
		int versionCode = 0;
		try {
			PackageManager pManager = getPackageManager();
			PackageInfo packageInfo = pManager
					.getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Each tap sends a new request, because nothing blocks repeated submissions while one is
	 * pending.
	 */
	private void submitBug(){
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		params.put("requestId", requestId);
		params.put("deviceId", tm.getDeviceId()); //获取设备id
		params.put("method", "recordError");
		params.put("appVersion", getVersion() + "");
		params.put("deviceModel", Build.MODEL);
		params.put("platType", "A");
		params.put("platDesc", Build.VERSION.RELEASE);
		params.put("error", errorInfo);
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "submitBug/" + "setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				LogUtil.i(TAG, "submitBug/" + "onSuccess",
						response.toString());
				// The error string is read from the top level of the response, not from result. A
				// reply without result produces no toast at all.
				JSONObject result = response.optJSONObject("result");
				if (result != null) {
					String error = response.optString("error");
					if (TextUtils.isEmpty(error)) {
						Toast.makeText(BugReportActivity.this, "提交成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(BugReportActivity.this, error, Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A network failure keeps the screen open, so the user can tap submit again.
				Toast.makeText(BugReportActivity.this, "提交失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
			}
		});
	
	}
}
