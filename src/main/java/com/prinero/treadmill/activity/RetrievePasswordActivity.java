/*
 * Password-reset screen that takes a phone number, a new password and an SMS code, asks the server
 * to text a code, and posts a forgotPassword call. Requesting a code starts a one-second ticker on
 * a background executor; each tick posts to the handler, which counts timeSpan down on the code
 * button and enables the button again at zero. A reset that succeeds saves nothing and leaves the
 * screen open; only a server error text or a failed request is reported. onDestroy stops the
 * ticker, clears queued ticks and removes the screen from GVariable.activityList.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class RetrievePasswordActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "RetrievePasswordActivity";
    private EditText retrieve_phone;
    private EditText retrieve_password;
    private EditText retrieve_verifycode;
    private Button get_verifycode_btn;
    private Button retrieve_btn;
    /**
     * A fresh executor is made for each code request. It is shut down when the countdown hits zero
     * or when the screen is destroyed.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * The number of seconds still to wait before the code button works again. queryVerifycode
     * resets it and the handler decrements it.
     */
    private int timeSpan;

    /**
     * Each message marks one elapsed second, and the handler runs on the thread that built the
     * activity, so it can touch the button. From 60, the first tick shows (59), and the sixtieth
     * reaches 0, shuts the executor down and restores the button text.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            timeSpan--;
            if (timeSpan == 0) {
                if (scheduledExecutorService != null) {
                    scheduledExecutorService.shutdown();
                }
                get_verifycode_btn.setEnabled(true);
                get_verifycode_btn.setText("获取验证码");
            } else {
                get_verifycode_btn.setText("重新获取" + "(" + timeSpan + ")");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is listed so that other code walking GVariable.activityList can finish it;
        // onDestroy takes it off again.
        GVariable.activityList.add(this);
        setContentView(R.layout.retrieve_password_activity);

        initAliIcon();
        retrieve_phone = (EditText) findViewById(R.id.retrieve_phone);
        retrieve_password = (EditText) findViewById(R.id.retrieve_password);
        retrieve_verifycode = (EditText) findViewById(R.id.retrieve_verifycode);
        get_verifycode_btn = (Button) findViewById(R.id.get_verifycode_btn);
        retrieve_btn = (Button) findViewById(R.id.retrieve_btn);

        get_verifycode_btn.setOnClickListener(this);
        retrieve_btn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        GVariable.activityList.remove(this);
        // The null check covers a screen where no code was requested, so no executor was ever
        // made.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        // Ticks that were posted before the shutdown are dropped, so they cannot change the button
        // after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initAliIcon() {
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        AliIconUtil.initIcon(this, button_back);
    }

    @Override
    public void onClick(View v) {
        // The back view only finishes this screen; the other ids send the code or reset requests.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.get_verifycode_btn:
                queryVerifycode();
                break;
            case R.id.retrieve_btn:
                retrievePassword();
                break;
        }
    }

    // 获得验证码
    private void queryVerifycode() {
        // Only an empty field is refused here; any other problem with the number comes back as
        // error text from the server.
        String phone = retrieve_phone.getText().toString();
        if (phone == null || phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The button is locked and the countdown started before the request goes out, so a failed
        // request still leaves a 60-tick wait.
        timeSpan = 60;
        get_verifycode_btn.setEnabled(false);
        scheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        // Ticks start one second after scheduling and repeat every second on the executor thread.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // The run only posts an empty message; the handler does all the countdown work on
                // its own thread.
                handler.obtainMessage().sendToTarget();
            }
        }, 1, 1, TimeUnit.SECONDS);

        // This is the same sendSms GET used on the registration screen: the application id as
        // requestId plus the phone number.
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("method", "sendSms");
        params.put("mobile", phone);

        HttpUtil.get(Urls.address, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void setRequestURI(URI requestURI) {
                        LogUtil.i(TAG, "queryVerifycode/setRequestURI", requestURI.toString());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        LogUtil.i(TAG, "queryVerifycode/onSuccess", response.toString());
                        // A missing error key gives an empty string, and a JSON null gives the
                        // text "null"; both are treated as success, and any other text is shown.
                        String error = response.optString("error");
                        if (TextUtils.isEmpty(error) == false && error.equals("null") == false) {
                            Toast.makeText(RetrievePasswordActivity.this, error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 验证码只发到手机上, 由服务器在找回密码时校验
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(RetrievePasswordActivity.this,
                                "获取验证码失败，请检查网络是否可用", Toast.LENGTH_SHORT)
                                .show();
                    }

                });
    }

    /**
     * The fields are checked in order, phone, password and code, and the method stops at the first
     * empty one. Only then is forgotPassword posted.
     */
    private void retrievePassword() {
        String phone = retrieve_phone.getText().toString();
        String password = retrieve_password.getText().toString();
        String verifycode = retrieve_verifycode.getText().toString();

        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (verifycode.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The new password, the phone number and the typed code go out by POST, with the same
        // requestId as the code request.
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("method", "forgotPassword");
        params.put("password", password);
        params.put("mobile", phone);
        params.put("verifycode", verifycode);
        HttpUtil.post(Urls.address, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void setRequestURI(URI requestURI) {
                        // 请求参数中含有密码，只记录路径
                        LogUtil.i(TAG, "retrievePassword/setRequestURI", String.valueOf(requestURI.getPath()));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        LogUtil.i(TAG, "retrievePassword/onSuccess", response.toString());
                        // This uses the same error rule as the code request. On success there is
                        // no toast and no navigation, and the screen stays open with its fields
                        // filled.
                        String error = response.optString("error");
                        if (TextUtils.isEmpty(error) == false && error.equals("null") == false) {
                            Toast.makeText(RetrievePasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (RetrievePasswordActivity.this == null) {
                            return;
                        }
                        // This toast only appears for network or HTTP failures; errors reported by
                        // the server arrive through onSuccess.
                        Toast.makeText(RetrievePasswordActivity.this,
                                "找回密码失败，请检查网络是否可用", Toast.LENGTH_SHORT)
                                .show();

                    }
                });
    }

}
