/*
 * Shows the installed app's version name and lets the user check a server for a newer build, open
 * the contact screen, or go back. onCreate binds the views and registers the activity in the
 * shared GVariable.activityList; onDestroy removes it again. onCreate then fills the version label
 * and runs checkUpdate(true). That silent check only toggles the new-version badge. Tapping the
 * update row runs checkUpdate(false), which shows an update dialog or a toast instead. Both calls
 * send the same device and version query to Urls.address and read result.versionCheck from the
 * JSON reply.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.UpdateCilent;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 帮助中心
 * 
 * 
 */
public class AboutActivity extends Activity implements OnClickListener {
	private TextView appVersion;
	// 版本检测
	private RelativeLayout layout_update_app;
	/**
	 * Badge marking that a newer build exists. Only the silent check changes its visibility.
	 */
	private TextView flag_new_app;
	protected static final String TAG = "AboutActivity";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must stay paired with the remove in onDestroy, or the shared list keeps a reference to a
		// destroyed activity.
		GVariable.activityList.add(this);
		setContentView(R.layout.about_activity);
		appVersion = (TextView) findViewById(R.id.app_version);
		flag_new_app = (TextView) findViewById(R.id.flag_new_app);
		layout_update_app = (RelativeLayout) findViewById(R.id.layout_update_app);
		layout_update_app.setOnClickListener(this);
		
		RelativeLayout layout_contact_us = (RelativeLayout) findViewById(R.id.layout_contact_us);
		layout_contact_us.setOnClickListener(this);
		
		RelativeLayout layout_use_explain = (RelativeLayout) findViewById(R.id.layout_use_explain);
		layout_use_explain.setOnClickListener(this);
		

		
		initView();
		getVersionInfo();
		// Runs after flag_new_app is bound, because the silent callback toggles that view. A
		// silent check never opens a dialog or shows a toast, even on failure.
		checkUpdate(true);
	}
	@Override
	protected void onDestroy() {
		GVariable.activityList.remove(this);
		super.onDestroy();
	}
	private void initView(){
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this); 
		TextView update_right_arrow = (TextView) findViewById(R.id.update_right_arrow);
		TextView use_right_arrow = (TextView) findViewById(R.id.use_right_arrow);
		TextView contact_right_arrow = (TextView) findViewById(R.id.contact_right_arrow);
		
		AliIconUtil.initIcon(this, button_back);
		AliIconUtil.initIcon(this, update_right_arrow);
		AliIconUtil.initIcon(this, use_right_arrow);
		AliIconUtil.initIcon(this, contact_right_arrow);
		AliIconUtil.initIcon(this, flag_new_app);
		
	}
	/**
	 * Builds the label as the app_name string, a full-width colon and "V" plus versionName, giving
	 * for example "<name>：V1.2". If the package lookup fails, the label keeps its layout text.
	 */
	private void getVersionInfo() {
		try {
			PackageManager pManager = getPackageManager();
			PackageInfo packageInfo = pManager
					.getPackageInfo(getPackageName(), 0);
			String versionName = packageInfo.versionName;
			appVersion.setText(getResources().getString(R.string.app_name) + "："
					+ "V" + versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 本地手机版本
	 */
	private int getVersion() {
		// Returns the integer versionCode, or 0 if the lookup fails. The server receives this
		// code, not the version name.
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
	 * The use-explain row also has this listener, but it has no case here, so a tap on it falls to
	 * default and does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back: // 返回
			finish();
			break;
		case R.id.layout_update_app: // 版本更新
			checkUpdate(false); // 检查新版本
			break;
			
		case R.id.layout_contact_us: // 联系我们
		{
			Intent intent = new Intent(AboutActivity.this, ContactUsActivity.class);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

//version更新
	private void checkUpdate(final boolean isCheckFlag) {
		// isCheckFlag true means a silent background check; false means the user tapped the update
		// row and expects visible feedback.
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		params.put("requestId", requestId);
		// TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission.
		params.put("deviceId", tm.getDeviceId()); //获取设备id
		params.put("method", "start");
		// The integer code becomes a string, so a versionCode of 12 is sent as "12".
		params.put("appVersion", getVersion() + "");
		params.put("deviceModel", Build.MODEL);
		params.put("platType", "A");
		params.put("platDesc", Build.VERSION.RELEASE);
		// The request is asynchronous, so these callbacks run after checkUpdate has already
		// returned.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "checkUpdate/" + "setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				LogUtil.i(TAG, "checkUpdate/" + "onSuccess",
						response.toString());
				JSONObject result = response.optJSONObject("result");
				// If result or versionCheck is missing, nothing is shown, even for a manual check.
				if (result != null) {
					JSONObject versionCheck = result
							.optJSONObject("versionCheck");
					if (versionCheck != null) {
						String needUpdate = versionCheck.optString("needUpdate");
						String allowSkip = versionCheck.optString("allowSkip");
						String verDesc = versionCheck.optString("verDesc");
						String httpurl = versionCheck.optString("downloadUrl");
						// Only the exact string "Y" counts. optString returns "" for a missing
						// key, so a missing key, or "y", is treated as up to date.
						if (needUpdate != null && needUpdate.equals("Y")) { // 如果需要更新
							
							if(isCheckFlag){// 如果是静默检查的
								flag_new_app.setVisibility(View.VISIBLE);
							}else{
								Map<String, String> map = new HashMap<String, String>();
								// "N" means the update cannot be skipped, so the dialog gets the
								// status "force". Any other value, including a missing one, gives
								// "recommend". UpdateCilent reads the status, url and info keys.
								if (allowSkip != null && allowSkip.equals("N")) {
									map.put("status", "force");
								} else {
									map.put("status", "recommend");
								}
								map.put("url", httpurl);
								map.put("info", verDesc);
								UpdateCilent.getUpdateClient().showDialog(AboutActivity.this, map, true);
							}

						} else { // 不需要更新
							
							if(isCheckFlag){// 如果是静默检查的
								flag_new_app.setVisibility(View.GONE);
							}else{
								Toast.makeText(AboutActivity.this, "您当前已经是最新版本", Toast.LENGTH_SHORT)
								.show();
							}

						}
						LogUtil.i(TAG, "checkUpdate/" + "onSuccess", httpurl);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				
				// A failed manual check gets a network-error toast; a failed silent check stays
				// quiet.
				if(!isCheckFlag){// 如果不是静默检查的
					Toast.makeText(AboutActivity.this, "更新失败，请检查网络是否可用", Toast.LENGTH_SHORT)
					.show();
				}

			}
		});
	}

	
}
