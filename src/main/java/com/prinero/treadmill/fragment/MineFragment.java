/*
 * Shows the account page. The first entry of the shared GVariable.memberList appears as the
 * signed-in user's photo and nickname, and every later entry appears in a list. On creation it
 * fills the views from whatever the shared list already holds. If no token is stored under
 * key_token, it opens LoginActivity for a result. Every activity it starts uses request code 100,
 * and any return with that code calls queryUserInfo. That method reloads the member list from the
 * server into GVariable.memberList, then redraws both the account header and the list.
 */
package com.prinero.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.activity.AddMemberActivity;
import com.prinero.treadmill.activity.LoginActivity;
import com.prinero.treadmill.activity.SettingActivity;
import com.prinero.treadmill.adapter.MemberListAdapter;
import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements
		android.view.View.OnClickListener {
	protected static final String TAG = "MineFragment";
	private ImageView account_photo;
	private TextView account_nick;
	private ListView member_listview;
	private RelativeLayout layout_account_info;
	private LinearLayout layout_member_list;
	private MemberListAdapter mMemberListAdapter;
	/**
	 * Backing list of the adapter built in initUI. It is refilled in place by updateMemberList, so
	 * replacing the instance would detach it from the adapter.
	 */
	private ArrayList<MemberInfo> mMemberList = new ArrayList<MemberInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine_fragment, container, false);
		account_photo = (ImageView) view.findViewById(R.id.account_photo);
		account_nick = (TextView) view.findViewById(R.id.account_nick);
		member_listview = (ListView) view.findViewById(R.id.member_listview);

		ImageView button_setting = (ImageView) view
				.findViewById(R.id.button_setting);
		button_setting.setOnClickListener(this);
		layout_account_info = (RelativeLayout) view
				.findViewById(R.id.layout_account_info);
		layout_account_info.setOnClickListener(this);
		layout_member_list = (LinearLayout) view
				.findViewById(R.id.layout_member_list);

		// initUI must run first, because updateMemberList calls notifyDataSetChanged on the
		// adapter that initUI creates.
		initUI();
		updateAccountLayout();
		updateMemberList();

		// With no stored token the login screen opens for a result, and when it returns,
		// onActivityResult fetches the members.
		String msgToken = PreferenceUtil.getString(getActivity(), "key_token", "");
		if (TextUtils.isEmpty(msgToken)) { // 没有token
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("isResult", true);
			startActivityForResult(intent, 100);
		}

		return view;
	}

	private void initUI() {
		mMemberListAdapter = new MemberListAdapter(getActivity(), mMemberList);
		member_listview.setAdapter(mMemberListAdapter);
		member_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						AddMemberActivity.class);
				// Row positions line up with mMemberList, which skips the shared list's first
				// entry, so row 0 here is shared entry 1.
				intent.putExtra("memberInfo", mMemberList.get(position));
				intent.putExtra("isAddMember", false);
				startActivityForResult(intent, 100);
			}
		});
	}

	/**
	 * 刷新第一个联系人(自己)
	 */
	public void updateAccountLayout() {
		// Nothing changes when the shared list is empty, so the photo and nickname views keep
		// whatever they showed before.
		MemberInfo info = null;
		if (GVariable.memberList.size() > 0) {
			info = GVariable.memberList.get(0);
		}
		if (info != null) {
			String url = info.getAvatar();
			ImageLoader.getInstance().displayImage(url, account_photo,
					HkApplication.options(R.drawable.user_defult_photo));
			account_nick.setText(info.getNick());
		}
	}

	/**
	 * 刷新除了第一个联系人以外的其它联系人
	 */
	public void updateMemberList() {
		mMemberList.clear();
		// Copies entries 1 onward. For a shared list of three, entries 1 and 2 appear and the
		// section is shown, while a list of one or zero leaves it empty and hides the section.
		if (GVariable.memberList.size() > 1) {
			for (int i = 0; i < GVariable.memberList.size(); i++) {
				if (i != 0) {
					MemberInfo info = GVariable.memberList.get(i);
					mMemberList.add(info);
				}
			}
		}
		if (mMemberList.size() == 0) {
			layout_member_list.setVisibility(View.GONE);
		} else {
			layout_member_list.setVisibility(View.VISIBLE);
		}
		mMemberListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so even a cancelled screen triggers a reload, provided a
		// token is stored by then.
		if (requestCode == 100) {
			queryUserInfo();
		}
	}

	@Override
	public void onClick(View v) {
		// The token is read again on each click, so a login or logout made in another screen is
		// seen here.
		String msgToken = PreferenceUtil.getString(getActivity(), "key_token", "");
		switch (v.getId()) {
		case R.id.button_setting:
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			// The isResult flag is added only when no one is logged in; the screen opens for a
			// result either way.
			if (TextUtils.isEmpty(msgToken)) { // 没有登录
				intent.putExtra("isResult", true);
			}
			startActivityForResult(intent, 100);
			break;
		case R.id.layout_account_info:
			if (TextUtils.isEmpty(msgToken)) { // 没有token
				Intent intent1 = new Intent(getActivity(), LoginActivity.class);
				intent1.putExtra("isResult", true);
				startActivityForResult(intent1, 100);
				return;
			}

			// The first shared entry is the account owner. If the list is still empty, the editor
			// opens with isAdmin set but without a memberInfo extra.
			MemberInfo info = null;
			if (GVariable.memberList.size() > 0) {
				info = GVariable.memberList.get(0);
			}
			Intent infoIntent = new Intent(getActivity(),
					AddMemberActivity.class);
			infoIntent.putExtra("isAddMember", false);
			infoIntent.putExtra("isAdmin", true);
			if (info != null) {
				infoIntent.putExtra("memberInfo", info);
			}
			startActivityForResult(infoIntent, 100);
			break;

		default:
			break;
		}
	}

	/** 查询用户信息，获取联系人列表 */
	private void queryUserInfo() {
	String	msgToken = PreferenceUtil.getString(getActivity(), "key_token", "");
		// Without a token no request is made and both lists stay as they are.
		if (!TextUtils.isEmpty(msgToken)) {
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			
			params.put("requestId", requestId);
			params.put("method", "index");
			params.put("msgToken", msgToken);

			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					LogUtil.i(TAG, "queryUserInfo/setRequestURI",
							requestURI.toString());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (getActivity() == null) {
						return;
					}
					// The shared list is emptied before the response is checked. So an error
					// reply, or a reply without result or appUserInfoResults, leaves it empty, and
					// the views are not redrawn.
					GVariable.memberList.clear();
					LogUtil.i(TAG, "queryUserInfo/onSuccess",
							response.toString());
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					// Any error text containing 500 is handled as an expired token: the stored
					// token is cleared and the hosting activity is replaced by the login screen.
					if (error != null && error.contains("500")) {
						// token失效，重新登录
						PreferenceUtil.setString(getActivity(), "key_token","");
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(intent);
						getActivity().finish();
					} else if (result != null) {
						JSONArray userListJsonArr = result
								.optJSONArray("appUserInfoResults");
						if (userListJsonArr != null) {
							MemberInfo info;
							// Each array element becomes one MemberInfo in server order, and
							// absent fields come through as empty strings from optString.
							for (int i = 0; i < userListJsonArr.length(); i++) {
								JSONObject userJSONObject = userListJsonArr
										.optJSONObject(i);
								info = new MemberInfo();
								info.setId(userJSONObject.optString("msgToken"));
								info.setNick(userJSONObject.optString("nickName"));
								info.setAge(userJSONObject.optString("age"));
								info.setAvatar(userJSONObject.optString("userImg"));
								info.setHeight(userJSONObject.optString("height"));
								info.setWeight(userJSONObject.optString("weight"));
								info.setLastWeight(userJSONObject.optString("lastWeight"));
								info.setSex(userJSONObject.optString("gender"));
								info.setWaistline(userJSONObject.optString("waistline"));
								info.setHipline(userJSONObject.optString("hipline"));
								info.setTarget(userJSONObject.optString("targetWeight"));
								GVariable.memberList.add(info);
							}
							// Both views are redrawn only after the whole array is parsed, so the
							// first element becomes the account header.
							updateAccountLayout();
							updateMemberList();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// This check covers a reply that arrives after the fragment has left its
					// activity.
					if (MineFragment.this.getActivity() != null) {
						Toast.makeText(getActivity(), "获取信息失败，请检查网络是否可用",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
