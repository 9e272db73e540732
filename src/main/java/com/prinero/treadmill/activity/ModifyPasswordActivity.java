/*
 * Shows the change-password screen for a signed-in user. The request needs the msgToken that
 * sign-in stored under key_token, and without it the submit button does nothing. Both fields must
 * be non-empty before the token and the old and new passwords are posted to the server. A reply
 * whose error is empty or the literal "null" counts as success; otherwise the server's error text
 * is shown.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

/** 修改密码页面 */
public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

	protected static final String TAG = "ModifyPasswordActivity";
	
	/** 原密码 */
	private EditText old_password;
	/** 新密码 */
	private EditText new_password;
	/** 提交按钮 */
	private Button submit_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password_activity);
		
		// Runs after setContentView because it looks up the back button in the inflated layout.
		initAliIcon();
		
		old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        submit_button = (Button) findViewById(R.id.submit_button);
        
        submit_button.setOnClickListener(this);
	}
	
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		// Icon setup for the back button is handed to AliIconUtil after its listener is set.
		AliIconUtil.initIcon(this, button_back);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
			
		case R.id.submit_button:
			modifyPassword();
			break;
		default:
			break;
		}
	}
	
	/** 修改密码 */
	private void modifyPassword() {
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		// Without a stored token the method returns silently: no toast and no request.
		if (!TextUtils.isEmpty(msgToken)) {
			String oldPwd = old_password.getText().toString();
			String newPwd = new_password.getText().toString();
			// The old password is checked first; only the first empty field gets a toast.
			if (oldPwd.isEmpty()) {
				Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
			} else if (newPwd.isEmpty()) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			} else {
				RequestParams params = new RequestParams();
				String requestId = HkApplication.application.getAppId();
				params.put("requestId", requestId);
				params.put("msgToken", msgToken);
				params.put("method", "passwordSubmit");
				params.put("origPwd", oldPwd);
				params.put("newPwd", newPwd);
				HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler(){
					
					
					@Override
					public void setRequestURI(URI requestURI) {
						// 请求参数中含有密码和令牌，只记录路径
						LogUtil.i(TAG, "modifyPassword/setRequestURI", requestURI.getPath());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						LogUtil.i(TAG, "modifyPassword/onSuccess", response.toString());
						String error = response.optString("error");
						// On success the fields are not cleared and the screen stays open.
						if (TextUtils.isEmpty(error) || error.equals("null")) {
							// 成功
							Toast.makeText(ModifyPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ModifyPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Only the JSON object failure overload is handled here.
						if (ModifyPasswordActivity.this != null) {
							Toast.makeText(ModifyPasswordActivity.this, "修改密码失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
						}
					}
		        });
			}
		}
	}
}
