/*
 * Runs the sign-in screen: it restores the saved phone number and, depending on two stored flags,
 * the password, then signs in either by password or through a third-party social sign-in. Both
 * paths send a request to the shared server address. When the JSON reply carries a non-empty
 * msgToken, they store it under key_token and replace this screen with MainActivity. On creation
 * it finishes every other activity in GVariable.activityList and empties that list. Links open
 * password recovery, registration, or MainActivity without signing in.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;

import social.SocialSignIn;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	protected static final String TAG = "LoginActivity";
	
	// 输入手机号码
	private EditText login_telephone;
	// 输入密码
	private EditText login_password;
	// 登陆按钮
	private Button login_btn;
	
	// 找回密码
	private TextView forgetpass_text;
	// 注册
	private TextView register_text;
	// 跳过登陆
	private TextView skip_login;
	
	// QQ
	private LinearLayout qq_login_button;
	// 微信
	private LinearLayout weixin_login_button;
	// 新浪
	private LinearLayout sina_login_button;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Registers this screen in the shared activity list, but initView, run at the end of
    	// onCreate, clears that list again, this entry included.
    	GVariable.activityList.add(this);

		setContentView(R.layout.login_activity);
		
        login_telephone = (EditText) findViewById(R.id.login_telephone);
        login_password = (EditText) findViewById(R.id.login_password);
        login_btn = (Button) findViewById(R.id.login_btn);
        forgetpass_text = (TextView) findViewById(R.id.forgetpass_text);
        register_text = (TextView) findViewById(R.id.register_text);
        skip_login = (TextView) findViewById(R.id.skip_login);
        
        qq_login_button = (LinearLayout) findViewById(R.id.qq_login_button);
        weixin_login_button = (LinearLayout) findViewById(R.id.weixin_login_button);
        sina_login_button = (LinearLayout) findViewById(R.id.sina_login_button);
        
        login_btn.setOnClickListener(this);
        forgetpass_text.setOnClickListener(this);
        register_text.setOnClickListener(this);
        skip_login.setOnClickListener(this);
        qq_login_button.setOnClickListener(this);
        weixin_login_button.setOnClickListener(this);
        sina_login_button.setOnClickListener(this);
        
        // Must run after the views are found and listeners set, because it may fill the fields and
        // call login() at once.
        initView();
	}
	
	@Override
	protected void onDestroy() {
		// Has no effect when initView already cleared the list, since remove just finds no match.
		GVariable.activityList.remove(this);
		super.onDestroy();
	}
	
	private void initView() {
        // finish() does not destroy an activity on the spot, so the remove in each one's onDestroy
        // does not shrink the list while this loop indexes it.
        for (int i=0; i<GVariable.activityList.size(); i++) {
        	Activity activity = GVariable.activityList.get(i);
        	if (activity!=null && !activity.equals(this)) {
        		activity.finish();
        	}
        }
        // Clearing also drops this activity's own entry added in onCreate.
        GVariable.activityList.clear();
        String account =  PreferenceUtil.getString(this, "user_account", "");
        String password =  PreferenceUtil.getString(this, "user_password", "");
        // The account is always restored, as an empty string when none was saved; the password
        // only when remember-password is on.
        login_telephone.setText(account);
		boolean remPassword = PreferenceUtil.getBoolean(this, "is_remember_password", false);
		if (remPassword) {
	        login_password.setText(password);
		}
		boolean isLoginAto = PreferenceUtil.getBoolean(this, "is_auto_login", false);
		// Needs the flag plus a saved account and password. login() stores the password only when
		// remember or auto-login is on, so with both flags off the stored password is empty and
		// this never fires. The field is filled here even with remember-password off because
		// login() reads the field, not the preference.
		if (isLoginAto && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			login_password.setText(password);
			login();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			login();
			break;
			
		case R.id.forgetpass_text:
			Intent intent = new Intent(this, RetrievePasswordActivity.class);
			startActivity(intent);
			break;
			
		case R.id.register_text:
			Intent intent1 = new Intent(this, RegisterActivity.class);
			startActivity(intent1);
			break;
			
		// Opens the main screen without storing any token and finishes this one, so Back does not
		// return here.
		case R.id.skip_login:
			Intent intent2 = new Intent(this, MainActivity.class);
			startActivity(intent2);
			finish();
			break;

		case R.id.qq_login_button:
			// Each social button feeds the result of SocialSignIn.signIn straight into thirdLogin,
			// and the same platform string is sent as platForm.
			thirdLogin(SocialSignIn.signIn(this, "QQ"), "QQ");
			break;

		case R.id.weixin_login_button:
			thirdLogin(SocialSignIn.signIn(this, "Wechat"), "Wechat");
			break;

		case R.id.sina_login_button:
			thirdLogin(SocialSignIn.signIn(this, "SinaWeibo"), "SinaWeibo");
			break;

		default:
			break;
		}
	}
	
	/** 登录 */
	private void login() {
		// Reads the visible fields, so auto-login works only because initView copied the stored
		// values into them first.
		String phone = login_telephone.getText().toString();
		String password = login_password.getText().toString();
		// Phone is checked before password; only the first missing field gets a toast and no
		// request is sent.
		if (phone.isEmpty()) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (password.isEmpty()) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
	        // The account is saved before the request, so it is kept even when sign-in fails.
	        PreferenceUtil.setString(this, "user_account", phone);
			// 只在记住密码或自动登录打开时保存密码
			boolean keepPassword = PreferenceUtil.getBoolean(this, "is_remember_password", false)
					|| PreferenceUtil.getBoolean(this, "is_auto_login", false);
	        // Example: remember off and auto-login off stores an empty string, overwriting any
	        // password saved earlier.
	        PreferenceUtil.setString(this, "user_password", keepPassword ? password : "");
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "login");
			params.put("password", password);
			params.put("username", phone);
			// Sent by POST with the phone number as username.
			HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler(){
				
				@Override
				public void setRequestURI(URI requestURI) {
					// 请求参数中含有密码，只记录路径
					LogUtil.i(TAG, "login/setRequestURI", requestURI.getPath());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					LogUtil.i(TAG, "login/onSuccess", response.toString());
					// optJSONObject gives null when result is absent or not an object, which leads
					// to the error toast below.
					JSONObject result = response.optJSONObject("result");
					if(result != null){
						String error = response.optString("error");
						String msgToken = result.optString("msgToken");
						// A result without a non-empty msgToken counts as failure; the toast shows
						// the top-level error text, which optString returns as empty when absent.
						if (!TextUtils.isEmpty(msgToken)) {
							// The token stored under key_token is what ModifyPasswordActivity
							// reads before it sends any request.
							PreferenceUtil.setString(LoginActivity.this, "key_token", msgToken);
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LoginActivity.this, response.optString("error"), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					if (LoginActivity.this != null) {
						// Both failure overloads show the same network toast; the handler calls
						// one or the other depending on whether the error body parsed as a JSON
						// object or array.
						Toast.makeText(LoginActivity.this, "登录失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					if (LoginActivity.this != null) {
						Toast.makeText(LoginActivity.this, "登录失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
					}
				}
	        });
		}
	}
	
	/** 第三方登录 */
	private void thirdLogin(MemberInfo info, final String platform) {
		// Third-party users are sent with method register rather than login. The platform's user
		// id becomes the username, the profile fields go with it, and no password is sent.
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "register");
		params.put("username", info.getId());
		params.put("nickName", info.getNick());
		params.put("gender", info.getSex());
		// 头像url有误
		String headImg = info.getAvatar().replace("：", ":");
		params.put("userImg", headImg);
		params.put("platForm", platform);
		// Sent by GET, unlike password sign-in; setRequestURI below logs the full URI, query
		// included.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler(){
			
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "thirdLogin/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (LoginActivity.this != null) {
					LogUtil.i(TAG, "thirdLogin/onSuccess", response.toString());
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					// The error counts as absent when it is empty or the literal text "null";
					// otherwise it is shown as a long toast.
					if (!TextUtils.isEmpty(error) && !error.equals("null")) {
						Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
					} else {
						String msgToken = result.optString("msgToken");
						// With no error and no token nothing is shown and the user stays on this
						// screen.
						if (!TextUtils.isEmpty(msgToken)) {
							PreferenceUtil.setString(LoginActivity.this, "key_token", msgToken);
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (LoginActivity.this != null) {
					Toast.makeText(LoginActivity.this, "登录失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				if (LoginActivity.this != null) {
					Toast.makeText(LoginActivity.this, "登录失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
				}
			}
        });
	}
	
}
