/*
 * Home screen that lists the account's members in a pager, takes weight readings from a Bluetooth
 * LE scale, and saves a reading for the selected member. onCreate loads the members from the
 * server with the stored token into the shared GVariable.memberList. updateViewPage then builds
 * one page per member, followed by an add page. On the Bluetooth side, initBlueTooth either scans
 * or asks for the adapter to be enabled; a scan result binds BluetoothLeService, and
 * setConnectState connects it to GVariable.deviceAddress. GATT broadcasts update the connection
 * text and feed updateWeight, which keeps mWeight for submitWeight. GVariable.curPageIndex is
 * shared between the page listener, updateViewPage and updateWeight.
 */
package com.prinero.treadmill.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.activity.AddMemberActivity;
import com.prinero.treadmill.activity.LoginActivity;
import com.prinero.treadmill.activity.WeightTrendActivity;
import com.prinero.treadmill.adapter.MemberViewPagerAdapter;
import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.service.BluetoothLeService;
import com.prinero.treadmill.service.ScanBleDevice;
import com.prinero.treadmill.util.DataUtil;
import com.prinero.treadmill.util.LogUtil;
import com.prinero.treadmill.view.CircleView;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements OnClickListener {
	private final static String TAG = "WeightFragment";
	private ImageView button_add_member;
	private TextView text_suggest;
	private TextView connect_state;
	private TextView button_weight_analyze;
	private TextView button_save;
	private ImageView button_page_left;
	private ImageView button_page_right;
	private ViewPager mViewPager;
	private ArrayList<View> mListViews;
	private CircleView mWeightView;
	private BluetoothLeService mBluetoothLeService;
	private BTBroadcastReceiver mBTReceiver;
	/**
	 * Holds the last non-zero reading as text. Empty means nothing has been measured yet, and
	 * submitWeight refuses to send in that case.
	 */
	private String mWeight = "";
	/**
	 * Read once in onCreate. When empty, queryUserInfo does nothing and submitWeight asks the user
	 * to log in.
	 */
	private String msgToken;
	// bindService 成功后为 true, 销毁时解绑
	private boolean isBound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Emptied so that getCurMember and updateWeight see no members until queryUserInfo's
		// response refills the list.
		GVariable.memberList.clear();
		msgToken = PreferenceUtil.getString(getActivity(), "key_token", "");

		queryUserInfo();
	}

	@Override
	public void onDestroy() {
		// Calling unbindService on a connection that was never bound throws
		// IllegalArgumentException, so the flag guards the call.
		if (isBound) {
			getActivity().unbindService(mServiceConnection);
			isBound = false;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_fragment, container, false);

		mViewPager = (ViewPager) v.findViewById(R.id.member_viewpage);

		mWeightView = (CircleView) v.findViewById(R.id.weight_Progress_Bar);
		button_add_member = (ImageView) v.findViewById(R.id.button_add_member);
		button_add_member.setOnClickListener(this);
		connect_state = (TextView) v.findViewById(R.id.connect_state);
		button_weight_analyze = (TextView) v
				.findViewById(R.id.button_weight_analyze);
		button_save = (TextView) v.findViewById(R.id.button_save);
		text_suggest = (TextView) v.findViewById(R.id.text_suggest);

		button_page_left = (ImageView) v.findViewById(R.id.button_page_left);
		button_page_right = (ImageView) v.findViewById(R.id.button_page_right);

		button_weight_analyze.setOnClickListener(this);
		button_save.setOnClickListener(this);

		button_page_left.setOnClickListener(this);
		button_page_right.setOnClickListener(this);

		// The gauge starts at zero and stays there until the first non-zero reading reaches
		// updateWeight.
		mWeightView.setProgress(0f);
		mWeightView.setBMI("BMI:0");

		// initViewPager hides the page arrows, so it must run after they are looked up above.
		initViewPager();
		initBlueTooth();
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add_member:
			// The token is read again from preferences rather than from the field, so a login made
			// after onCreate is seen here.
			String msgToken = PreferenceUtil.getString(getActivity(),
					"key_token", "");
			if (TextUtils.isEmpty(msgToken)) {
				Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent addMemberIntent = new Intent(getActivity(),
					AddMemberActivity.class);
			// Request code 1 makes onActivityResult reload the member list.
			startActivityForResult(addMemberIntent, 1);
			break;
		case R.id.button_weight_analyze:
			MemberInfo member = getCurMember();
			Intent intentanalyze = new Intent(getActivity(),
					WeightTrendActivity.class);
			// When the add page is showing there is no current member, so the activity starts
			// without the extra.
			if (member != null) {
				intentanalyze.putExtra("token", member.getId());
			}
			startActivity(intentanalyze);
			break;
		case R.id.button_save:
			submitWeight();
			break;
		case R.id.button_page_left:
			int left = mViewPager.getCurrentItem();
			// ViewPager clamps out-of-range indices, so pressing left on page 0 stays on page 0.
			mViewPager.setCurrentItem(left - 1);
			break;
		case R.id.button_page_right:
			int right = mViewPager.getCurrentItem();
			mViewPager.setCurrentItem(right + 1);
			break;
		}
	}

	/**
	 * Starts with only the add page; with a single page, neither arrow is useful, so both are
	 * hidden.
	 */
	private void initViewPager() {
		mListViews = new ArrayList<View>();

		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.member_viewpage_item_add, null);

		mListViews.add(initAddView(v));

		mViewPager.setAdapter(new MemberViewPagerAdapter(mListViews));

		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		button_page_left.setVisibility(View.GONE);
		button_page_right.setVisibility(View.GONE);
	}

	/**
	 * Page i shows memberList.get(i) and the add page always comes last. getCurMember and
	 * updateWeight depend on that order. For example, two members give three pages, and page 2 is
	 * the add page.
	 */
	public void updateViewPage() {
		mListViews.clear();
		mViewPager.removeAllViews();
		LogUtil.i(TAG, "updateViewPage", "memberList="
				+ GVariable.memberList.size());

		for (int i = 0; i < GVariable.memberList.size(); i++) {
			MemberInfo info = GVariable.memberList.get(i);
			mListViews.add(initMemberInfo(info));
		}

		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.member_viewpage_item_add, null);

		mListViews.add(initAddView(v));

		mViewPager.setAdapter(new MemberViewPagerAdapter(mListViews));

		// Restores the remembered page if it still exists. For example, a saved index of 3 with
		// only three pages falls back to 0.
		if (GVariable.curPageIndex < mListViews.size()) {
			mViewPager.setCurrentItem(GVariable.curPageIndex);
		} else {
			GVariable.curPageIndex = 0;
			mViewPager.setCurrentItem(0);
		}

		// With no members there is only one page, so both arrows end up hidden. On the last page,
		// which is the add page, only the left arrow shows.
		if (GVariable.curPageIndex == 0) {
			button_page_left.setVisibility(View.GONE);
			if (mListViews.size() > 1) {
				button_page_right.setVisibility(View.VISIBLE);
			} else {
				button_page_right.setVisibility(View.GONE);
			}
		} else if (GVariable.curPageIndex == mListViews.size() - 1) {
			button_page_left.setVisibility(View.VISIBLE);
			button_page_right.setVisibility(View.GONE);
		} else {
			button_page_right.setVisibility(View.VISIBLE);
			button_page_left.setVisibility(View.VISIBLE);
		}
	}

	private View initMemberInfo(MemberInfo info) {
		View view = null;
		// Returns null when the fragment has no activity, since no inflater is available.
		if (getActivity() != null) {
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.member_viewpage_list_item, null);
			ImageView member_photo = (ImageView) view
					.findViewById(R.id.member_photo);
			TextView member_nick = (TextView) view.findViewById(R.id.member_nick);
			TextView member_sex = (TextView) view.findViewById(R.id.member_sex);
			TextView member_height = (TextView) view
					.findViewById(R.id.member_height);
			TextView member_yaowei = (TextView) view
					.findViewById(R.id.member_yaowei);
			TextView member_last_weight = (TextView) view
					.findViewById(R.id.member_last_weight);

			// With an empty avatar URL, the layout's default image stays in place.
			if (!TextUtils.isEmpty(info.getAvatar())) {
				ImageLoader.getInstance().displayImage(info.getAvatar(),
						member_photo,
						HkApplication.options(R.drawable.user_defult_photo));
			}
			member_nick.setText("昵称：" + info.getNick());
			member_sex.setText("性别：" + info.getSex());
			member_height.setText("身高：" + info.getHeight() + "cm");
			member_yaowei.setText("腰围：" + info.getWaistline() + "cm");
			// The unit preference defaults to "kg", and its text is appended to the weight as it
			// is.
			String unit = PreferenceUtil.getString(getActivity(),
					"key_unit", "kg");
			String lastWeight = info.getLastWeight();
			// The stored last weight is taken to be in kilograms and is converted only for
			// display; a non-numeric value, such as "null", is shown as it is.
			if (unit.contains("lb") && !TextUtils.isEmpty(lastWeight) && DataUtil.isNum(lastWeight)) {
				float wKg = Float.parseFloat(lastWeight);
				lastWeight = String.valueOf(DataUtil.getPound(wKg));
			}
			member_last_weight.setText("上次体重：" + lastWeight + unit);
		}
		return view;
	}

	/**
	 * The add page's button also uses request code 1, so returning from AddMemberActivity
	 * refreshes the pages.
	 */
	private View initAddView(View view) {
		ImageView button_page_add = (ImageView) view
				.findViewById(R.id.button_page_add);

		button_page_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AddMemberActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code reloads the members, including a cancelled add.
		if (requestCode == 1) {
			queryUserInfo();
		}
	}

	/**
	 * Records each selected page in GVariable.curPageIndex, so updateViewPage can return to it
	 * after a refresh. It also shows only the arrows that lead to an existing page.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int page) {
			GVariable.curPageIndex = page;
			if (page == 0) {
				button_page_left.setVisibility(View.GONE);
			} else {
				button_page_left.setVisibility(View.VISIBLE);
			}
			// The last index is always the add page.
			if (page == mListViews.size() - 1) {
				button_page_right.setVisibility(View.GONE);
			} else {
				button_page_right.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	/**
	 * An index past the member list, meaning the add page, yields null, which callers treat as no
	 * member selected.
	 */
	private MemberInfo getCurMember() {
		MemberInfo info = null;
		int curIndex = mViewPager.getCurrentItem();
		if (curIndex < GVariable.memberList.size()) {
			info = GVariable.memberList.get(curIndex);
		}
		return info;
	}

	/**
	 * 更新体重显示，判断是否切换当前会员
	 * 
	 * @param data
	 */
	private void updateWeight(byte[] data) {
		float weight = DataUtil.getWeight(data);
		// A zero reading changes nothing: mWeight, the gauge and the BMI text keep their earlier
		// values.
		if (weight != 0) {
			mWeight = String.valueOf(weight);
			mWeightView.setProgress(weight);
			// A non-null match gets a BMI from its height, and the pager moves to the first member
			// with the same nickname. If no nickname matches, the page stays as it is. A null
			// match shows the BMI as unknown.
			MemberInfo peopleInfo = DataUtil.checkPeople(weight);
			if (peopleInfo != null) {
				float health = DataUtil.getHealth(peopleInfo.getHeight(), mWeight);
				mWeightView.setBMI("BMI:" + health
						+ DataUtil.getHealthSuggest(health));
				for (int i = 0; i < GVariable.memberList.size(); i++) {
					MemberInfo info = GVariable.memberList.get(i);
					if (peopleInfo.getNick().equals(info.getNick())) {
						if (GVariable.curPageIndex != i) {
							GVariable.curPageIndex = i;
							mViewPager.setCurrentItem(GVariable.curPageIndex);
						}
						return;
					}
				}
				return;
			}
			mWeightView.setBMI("BMI:未知");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receivers are registered in onStart and removed in onStop, so readings and
		// connection changes only reach the screen between those calls.
		registerBTReceiver();
		getActivity().registerReceiver(mGattUpdateReceiver,
				gattUpdateIntentFilter());

	}

	@Override
	public void onStop() {
		unregisterBTReceiver();
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		super.onStop();
	}

	private void initBlueTooth() {
		final BluetoothManager bManager = (BluetoothManager) getActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter mBluetoothAdapter = bManager.getAdapter();
		if (mBluetoothAdapter == null || !getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getActivity(), "您的设备不支持蓝牙4.0", Toast.LENGTH_SHORT)
					.show();
			// finish() does not return from this method, so return here before the adapter is read.
			getActivity().finish();
			return;
		}

		// When the adapter is off, this only requests enabling. The scan starts later, from
		// BTBroadcastReceiver, once STATE_ON arrives while that receiver is registered.
		if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			scanBleDevice();
		} else {
			// A Handler built without a looper posts to the current thread's looper, so enable()
			// runs after the current callback returns.
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.enable();
				}
			});
		}
	}

	private void scanBleDevice() {
		new ScanBleDevice(getActivity(), new ScanBleDevice.SearchListener() {
			@Override
			public void setStatus(final String status) {
				// setStatus may arrive off the UI thread and after the fragment is detached, so
				// the code checks the activity and switches to the UI thread.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connect_state.setText(status);
						}
					});
				}
			}

			@Override
			public void setAddress(String address) {
				// The address argument is not used. The connection later uses
				// GVariable.deviceAddress instead.
				initBleService();
			}
		});
	}

	private void initBleService() {
		Intent gattServiceIntent = new Intent(getActivity(),
				BluetoothLeService.class);
		boolean isBind = getActivity().bindService(gattServiceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE);
		// Stays true once any bind has succeeded, so onDestroy unbinds even if a later attempt
		// fails.
		isBound = isBound || isBind;
		Log.d(TAG, "Try to bindService=" + isBind);
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast requires the service to return its LocalBinder, which only works within the
			// same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "蓝牙初始化失败");
				Toast.makeText(getActivity(), "蓝牙初始化失败", Toast.LENGTH_LONG).show();
			}else{
				Log.v(TAG, "蓝牙初始化成功");
				// With mBluetoothLeService now set, this call starts connecting and shows the
				// connecting text.
				setConnectState(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	private static IntentFilter gattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// These action strings must match those compared in mGattUpdateReceiver. ACTION_UUID is
		// accepted but falls through every branch there.
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent inte) {
			final String action = inte.getAction();
			// Connecting alone only logs; the screen shows "connected" once services are
			// discovered.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				LogUtil.d(TAG, "onReceive", "ACTION_GATT_CONNECTED");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				LogUtil.d(TAG, "onReceive", "ACTION_GATT_DISCONNECTED");
				// A disconnect immediately starts a new connection attempt through
				// setConnectState(false).
				setConnectState(false);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				LogUtil.i(TAG, "onReceive", "ACTION_GATT_SERVICES_DISCOVERED");
				setConnectState(true);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				final byte[] data = inte
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				updateWeight(data);
			}

		}
	};

	/**
	 * false does more than update text. Without a service it binds one, and onServiceConnected
	 * then calls back here. With a service it reconnects to GVariable.deviceAddress.
	 */
	private void setConnectState(boolean isConn) {
		if (isConn) {
			connect_state.setText("已连接");
		} else {
			if (mBluetoothLeService == null) {
				initBleService();
			} else {
				mBluetoothLeService.connect(GVariable.deviceAddress);
				connect_state.setText("正在连接...");
			}
		}
	}

	public class BTBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only STATE_ON matters here; it starts a new scan.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_ON) {
					scanBleDevice();
				} else {
					state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				}
			}
		}

	}

	private void registerBTReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// A new receiver is made on every onStart, and the matching onStop unregisters that same
		// instance from the application context.
		mBTReceiver = new BTBroadcastReceiver();
		getActivity().getApplication().registerReceiver(mBTReceiver, filter);
	}

	private void unregisterBTReceiver() {
		getActivity().getApplication().unregisterReceiver(mBTReceiver);

	}

	private void queryUserInfo() {
		// Without a token no request is sent and the pager keeps its current pages.
		if (!TextUtils.isEmpty(msgToken)) {
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "index");
			params.put("msgToken", msgToken);
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI uri) {
					LogUtil.i(TAG, "getUserInfo/setRequestURI", uri.toString());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					// The response can arrive after the fragment is detached, so the activity is
					// checked before touching the UI or starting activities.
					if (getActivity() != null) {
						// Emptied before parsing so the response replaces the list rather than
						// adding to it. This happens even when the reply is an error.
						GVariable.memberList.clear();
						LogUtil.i(TAG, "getUserInfo/onSuccess",
								response.toString());
						JSONObject resultObj = response.optJSONObject("result");
						String error = response.optString("error");
						// optString gives "" rather than null when the key is missing. An error
						// text containing "500" clears the saved token and sends the user to
						// login.
						if (error != null && error.contains("500")) {
							PreferenceUtil.setString(getActivity(), "key_token",
									"");
							Intent loginIntent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(loginIntent);
							getActivity().finish();
						} else if (resultObj != null) {
							JSONArray userListJsonArr = resultObj
									.optJSONArray("appUserInfoResults");
							// Pages are rebuilt only when the array is present. An empty array
							// leaves just the add page.
							if (userListJsonArr != null) {
								for (int i = 0; i < userListJsonArr.length(); i++) {
									JSONObject userJSONObject = userListJsonArr
											.optJSONObject(i);
									MemberInfo member = new MemberInfo();
									// Each member's own msgToken becomes its id. submitWeight
									// sends it as msgToken, and the trend screen receives it as
									// "token".
									member.setId(userJSONObject.optString("msgToken"));
									member.setNick(userJSONObject
											.optString("nickName"));
									member.setAge(userJSONObject
											.optString("age"));
									member.setAvatar(userJSONObject
											.optString("userImg"));
									member.setHeight(userJSONObject
											.optString("height"));
									member.setWeight(userJSONObject
											.optString("weight"));
									member.setLastWeight(userJSONObject
											.optString("lastWeight"));
									member.setSex(userJSONObject
											.optString("gender"));
									member.setWaistline(userJSONObject
											.optString("waistline"));
									member.setHipline(userJSONObject
											.optString("hipline"));
									member.setTarget(userJSONObject
											.optString("targetWeight"));
									GVariable.memberList.add(member);
								}

								updateViewPage();
							}
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "获取信息失败，请检查网络是否可用",
								Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void submitWeight() {
		// The checks run in order: login first, then a reading, then a selected member, so only
		// the first failing one is reported.
		if (TextUtils.isEmpty(msgToken)) {
			Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mWeight == null || mWeight.isEmpty()) {
			Toast.makeText(getActivity(), "无效数据", Toast.LENGTH_SHORT).show();
			return;
		}
		MemberInfo member = getCurMember();
		if (member == null) {
			Toast.makeText(getActivity(), "请选择人员", Toast.LENGTH_SHORT).show();
			return;
		}
		// The member's last weight changes locally before the server answers and stays changed if
		// the request fails. The member page is not rebuilt here.
		member.setLastWeight(mWeight);
		// BMI is recomputed from the selected member's height, which can differ from the member
		// updateWeight matched.
		float health = DataUtil.getHealth(member.getHeight(), mWeight);
		mWeightView.setBMI("BMI:" + health + DataUtil.getHealthSuggest(health));

		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "recordWeight");
		// The selected member's own token is sent, not the account token held in msgToken.
		params.put("msgToken", member.getId());
		params.put("weight", mWeight);
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI uri) {
				LogUtil.i(TAG, "submitWeight/setRequestURI", uri.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "submitWeight/onSuccess", response.toString());
				JSONObject resultObj = response.optJSONObject("result");
				String error = response.optString("error");
				// org.json's optString turns a JSON null into the text "null", so that value also
				// counts as success.
				if (TextUtils.isEmpty(error) || error.equals("null")) {
					// Without a result object, the toast text is empty.
					String info = resultObj == null ? "" : resultObj.optString("info");
					Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Network or HTTP failures only show a toast. The local last weight set above is
				// kept.
				Toast.makeText(getActivity(), "保存失败，请检查网络是否可用",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
