/*
 * Hosts the main screen: a bottom bar switches among four fragments inside content_frame. It
 * finishes at once on devices without Bluetooth LE, and otherwise tries to switch Bluetooth on.
 * All four fragments are created up front, but only home is added at start. fragmentList records
 * which ones are already added, so changeFragment adds a fragment on its first visit and later
 * only shows it, hiding the rest. Back must be pressed twice within two seconds to end the
 * process. Unless disabled in preferences, startup sends device details to the server and may show
 * an update dialog.
 */
package com.prinero.treadmill.activity;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.fragment.BaseFragment;
import com.prinero.treadmill.fragment.DiscoveryFragment;
import com.prinero.treadmill.fragment.HomeFragment;
import com.prinero.treadmill.fragment.MineFragment;
import com.prinero.treadmill.fragment.PlanFragment;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.UpdateCilent;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed for the anonymous Handler held in mHandler.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	protected static final String TAG = "MainActivity";
	
	// 四个模块
	private HomeFragment mHomeFragment;
	private PlanFragment mPlanFragment;
	private DiscoveryFragment mDiscoveryFragment;
	private MineFragment mMineFragment;
	// 存储已打开的fragment
    private ArrayList<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Entry kept for LoginActivity, which finishes every listed activity; removed again in
    	// onDestroy.
    	GVariable.activityList.add(this);
		setContentView(R.layout.activity_main);
		
        LinearLayout home_layout = (LinearLayout) findViewById(R.id.home_layout);
        LinearLayout share_layout = (LinearLayout) findViewById(R.id.share_layout);
        LinearLayout plan_layout = (LinearLayout) findViewById(R.id.plan_layout);
        LinearLayout discovery_layout = (LinearLayout) findViewById(R.id.discovery_layout);
        LinearLayout mine_layout = (LinearLayout) findViewById(R.id.mine_layout);
        
        home_layout.setOnClickListener(this);
        share_layout.setOnClickListener(this);
        plan_layout.setOnClickListener(this);
        discovery_layout.setOnClickListener(this);
        mine_layout.setOnClickListener(this);
        
        // Without BLE the activity finishes and returns before any fragment is created or the
        // update check runs.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 检查蓝牙状态
        checkBleState();
        
        // 默认显示首页
        mHomeFragment = new HomeFragment();
        mPlanFragment = new PlanFragment();
        mDiscoveryFragment = new DiscoveryFragment();
        mMineFragment = new MineFragment();
		// Home is the only fragment added here; the other three are added on their first tab visit
		// through changeFragment.
		getFragmentManager().beginTransaction().add(R.id.content_frame, mHomeFragment).commit();
		// Recorded so that hideFragment hides it and changeFragment treats it as already added.
		fragmentList.add(mHomeFragment);
        
        // Defaults to true, so only a stored false under auto_check_update skips the check.
        if (PreferenceUtil.getBoolean(this, "auto_check_update", true)) {
        	checkUpdate();
        }
	}
	
	@Override
	protected void onDestroy() {
		GVariable.activityList.remove(this);
		super.onDestroy();
	}
	
	private void checkBleState() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// Enables only from STATE_OFF; turning on, on and turning off are left alone, and a device
		// with no adapter is skipped.
		if(mBluetoothAdapter != null && mBluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF){
			mBluetoothAdapter.enable();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		// share_layout has a listener but no case, so its clicks reach default and do nothing.
		switch (v.getId()) {
		case R.id.home_layout:
			changeSelectButton(0);
			changeFragment(mHomeFragment);
			// The home tab also calls updateViewPage on each selection, not just the first.
			mHomeFragment.updateViewPage();
			break;
			
		case R.id.plan_layout:
			changeSelectButton(1);
			changeFragment(mPlanFragment);
			break;
			
		case R.id.discovery_layout:
			changeSelectButton(2);
			changeFragment(mDiscoveryFragment);
			break;
			
		case R.id.mine_layout:
			changeSelectButton(3);
			// Refreshes Mine only when it was added before; on its first visit changeFragment
			// simply adds it.
			if (fragmentList.contains(mMineFragment)) {
				mMineFragment.updateAccountLayout();
				mMineFragment.updateMemberList();
			}
			changeFragment(mMineFragment);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 跳转到指定的fragment
	 */ 
	public void changeFragment(BaseFragment fragment) {
		// Hides every recorded fragment, then adds or shows the target in the same transaction, so
		// the target ends visible and all others hidden.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		hideFragment(transaction);
		// A null fragment leaves the transaction uncommitted and nothing changes.
		if (fragment != null) {
			if (!fragmentList.contains(fragment)) {
				// Added to the list after the hide loop has run, so the new fragment is not hidden
				// in this transaction.
				fragmentList.add(fragment);
				transaction.add(R.id.content_frame, fragment);
			} else {
				transaction.show(fragment);
			}
			transaction.commit();
		}
	}
	
	/**
	 * hidden all exist fragment
	 */
	public void hideFragment(FragmentTransaction transaction) {
		for (int i=0; i<fragmentList.size(); i++) {
			transaction.hide(fragmentList.get(i));
		}
	}
	
	/** 切换底部按钮选中状态 */
	private void changeSelectButton(int type) {
        // The tab views are looked up again on each call rather than kept in fields.
        ImageView home_img = (ImageView) findViewById(R.id.home_img);
        ImageView plan_img = (ImageView) findViewById(R.id.plan_img);
        ImageView discovery_img = (ImageView) findViewById(R.id.discovery_img);
        ImageView mine_img = (ImageView) findViewById(R.id.mine_img);
        
        TextView home_text = (TextView) findViewById(R.id.home_text);
        TextView plan_text = (TextView) findViewById(R.id.plan_text);
        TextView discovery_text = (TextView) findViewById(R.id.discovery_text);
        TextView mine_text = (TextView) findViewById(R.id.mine_text);
        int resColor = getResources().getColor(R.color.gray_more_8);
        int selectedColor = getResources().getColor(R.color.blue_light);
        
        // All four tabs are reset to the unselected icon and gray before one is highlighted; a
        // type outside 0 to 3 leaves every tab unselected.
        home_img.setImageResource(R.drawable.bootom_unsel_home);
        home_text.setTextColor(resColor);
        plan_img.setImageResource(R.drawable.bootom_unsel_plan);
        plan_text.setTextColor(resColor);
        discovery_img.setImageResource(R.drawable.bootom_unsel_discovery);
        discovery_text.setTextColor(resColor);
        mine_img.setImageResource(R.drawable.bootom_unsel_mine);
        mine_text.setTextColor(resColor);
        //下方被点击控件图标和颜色变化
        switch(type){
        case 0:
        	home_img.setImageResource(R.drawable.bootom_sel_home);
        	home_text.setTextColor(selectedColor);
        	break;
        case 1:
        	plan_img.setImageResource(R.drawable.bootom_sel_plan);
        	plan_text.setTextColor(selectedColor);
        	break;
        case 2:
        	discovery_img.setImageResource(R.drawable.bootom_sel_discovery);
        	discovery_text.setTextColor(selectedColor);
        	break;
        case 3:
        	mine_img.setImageResource(R.drawable.bootom_sel_mine);
        	mine_text.setTextColor(selectedColor);
        	break;
        	
        }
	}
	
	/** 退出按钮 */
    private boolean isExit = false;
	/**
	 * The only message sent is the delayed one from confirmExit, and any message clears isExit.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        isExit = false;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so this activity is never finished by it directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void confirmExit() {
		// Example: Back at 0 s sets the flag and posts a reset for 2000 ms; Back again at 1.5 s
		// exits, but at 2.5 s the flag was already cleared and the toast shows again.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次返回键关闭程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			exitApp();
		}
	}
	
	private void exitApp() {
		// Ends the whole process at once, so activity onDestroy callbacks do not run.
		System.exit(0);
	}
	
	/** 获取版本信息 */
	private void checkUpdate() {
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		params.put("requestId", requestId);
		// The device id comes from TelephonyManager.getDeviceId.
		params.put("deviceId", tm.getDeviceId());
		params.put("method", "start");
		// The versionCode integer is sent as text; it is "0" when the package lookup fails.
		params.put("appVersion", getVersion() + "");
		params.put("deviceModel", Build.MODEL);
		params.put("platType", "A");
		params.put("platDesc", Build.VERSION.RELEASE);
		// No failure callback is overridden, so a failed check shows nothing from this code.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler(){
			
			
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "checkUpdate/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				LogUtil.i(TAG, "checkUpdate/onSuccess", response.toString());
				JSONObject result = response.optJSONObject("result");
				if (result != null) {
					JSONObject versionCheck = result.optJSONObject("versionCheck");
					if (versionCheck != null) {
						String needUpdate = versionCheck.optString("needUpdate");
						String allowSkip = versionCheck.optString("allowSkip");
						
						String verDesc = versionCheck.optString("verDesc");// 更新的简介
						String httpurl = versionCheck.optString("downloadUrl");
						// Only an exact "Y" triggers the dialog. allowSkip "N" marks it force; any
						// other value, missing included, gives recommend.
						if(needUpdate != null && needUpdate.equals("Y")){
							Map<String, String> map = new HashMap<String, String>();
							if(allowSkip != null && allowSkip.equals("N")){
								map.put("status", "force");// 强制更新
				    		}else{
				    			map.put("status", "recommend");
				    		}
							
							map.put("url", httpurl);
							map.put("info", verDesc);
							// The dialog receives the status, the download url and the description
							// text through this map.
							UpdateCilent.getUpdateClient().showDialog(MainActivity.this, map, true);
						}
					}
				}
			}
        });
	}
	
	private int getVersion() {
		int version = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Uses the integer versionCode, not the version name.
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
