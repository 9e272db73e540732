/*
 * Registration screen that takes a phone number, password and SMS code, asks the server to text a
 * code, and then posts the registration. Requesting a code starts a one-second ticker on a
 * background executor; each tick posts to the handler, which counts timeSpan down on the code
 * button and enables the button again at zero. A successful registration saves the returned token,
 * starts MainActivity and finishes each activity in GVariable.activityList, which onCreate and
 * onDestroy keep in step with this screen. onDestroy also stops the ticker and drops queued
 * messages, so no tick reaches the button after teardown.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.prinero.treadmill.db.PreferenceUtil;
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
 * 注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";
    private EditText register_phone;
    private EditText register_password;
    private EditText register_verifycode;
    private Button get_verifycode_btn;
    private Button register_btn;
    /**
     * A new executor is created on each code request. It is shut down either when the countdown
     * reaches zero or in onDestroy.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Seconds left before the code button is enabled again. It is set by queryVerifycode and
     * decremented only by the handler.
     */
    private int timeSpan;

    /**
     * The handler is bound to the thread that builds the activity, so the background ticker can
     * change the button through it. Each message stands for one second: starting from 60, the
     * first tick shows (59), and the sixtieth brings it to 0, stops the executor and restores the
     * button.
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
        // The screen is tracked here so that a successful registration can finish it along with
        // the other tracked screens; onDestroy removes it again.
        GVariable.activityList.add(this);
        setContentView(R.layout.register_activity);

        // This has to run after setContentView, because it looks up the back view in the inflated
        // layout.
        initAliIcon();
        register_phone = (EditText) findViewById(R.id.register_phone);
        register_password = (EditText) findViewById(R.id.register_password);
        register_verifycode = (EditText) findViewById(R.id.register_verifycode);
        get_verifycode_btn = (Button) findViewById(R.id.get_verifycode_btn);
        register_btn = (Button) findViewById(R.id.register_btn);

        get_verifycode_btn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        GVariable.activityList.remove(this);
        // This stops a countdown that is still running when the screen closes. The null check
        // covers a visit where no code was ever requested.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        // Ticks queued before the shutdown would otherwise still reach handleMessage and update
        // the button of a destroyed screen.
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
        // Back only closes this screen; the other two ids start the network calls below.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.get_verifycode_btn:
                queryVerifycode();
                break;
            case R.id.register_btn:
                register();
                break;
        }
    }

    // 获得验证码
    private void queryVerifycode() {
        // Only emptiness is checked here; the server judges the number's format, and its error
        // text is shown in onSuccess.
        String phone = register_phone.getText().toString();
        if (phone == null || phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The countdown and the disabled button start before the request is sent, so they run even
        // when the request fails.
        timeSpan = 60;
        get_verifycode_btn.setEnabled(false);
        // The first tick fires after one second, and one more follows each second until the
        // handler shuts the executor down.
        scheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // This runs on the executor thread, so it only posts an empty message and leaves
                // every view change to the handler.
                handler.obtainMessage().sendToTarget();
            }
        }, 1, 1, TimeUnit.SECONDS);

        // sendSms goes out as a GET carrying the phone number and the application's id as
        // requestId.
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("method", "sendSms");
        params.put("mobile", phone);

        HttpUtil.get(Urls.address, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void setRequestURI(URI requestURI) {
                        // The full URI is logged here; its query holds only the id, the method and
                        // the phone number.
                        LogUtil.i(TAG, "queryVerifycode/setRequestURI", requestURI.toString());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        LogUtil.i(TAG, "queryVerifycode/onSuccess", response.toString());
                        // optString returns an empty string for a missing key and the text "null"
                        // for a JSON null, so both count as no error. Any other text is shown to
                        // the user.
                        String error = response.optString("error");
                        if (TextUtils.isEmpty(error) == false && error.equals("null") == false) {
                            Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 验证码只发到手机上, 由服务器在注册时校验
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(RegisterActivity.this,
                                "获取验证码失败，请检查网络是否可用", Toast.LENGTH_SHORT)
                                .show();
                    }

                });
    }

    /**
     * The three fields are checked in order, and the method stops at the first empty one with a
     * prompt. Only then is the register call posted.
     */
    private void register() {
        String phone = register_phone.getText().toString();
        String password = register_password.getText().toString();
        String verifycode = register_verifycode.getText().toString();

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
        // The request uses the same requestId as the code request and adds the password, phone
        // number and typed code.
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("method", "register");
        params.put("password", password);
        params.put("mobile", phone);
        params.put("verifycode", verifycode);
        HttpUtil.post(Urls.address, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void setRequestURI(URI requestURI) {
                        // 请求参数中含有密码，只记录路径
                        LogUtil.i(TAG, "register/setRequestURI", String.valueOf(requestURI.getPath()));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        LogUtil.i(TAG, "register/onSuccess", response.toString());
                        // If the response has no result object, its error text is shown and
                        // nothing is stored.
                        JSONObject result = response.optJSONObject("result");
                        if (result == null) {
                            Toast.makeText(RegisterActivity.this,
                                    response.optString("error"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A non-empty msgToken is the only case treated as success. It is saved
                        // under key_token before MainActivity is started.
                        String msgToken = result.optString("msgToken");
                        if (TextUtils.isEmpty(msgToken) == false) {
                            PreferenceUtil.setString(RegisterActivity.this, "key_token", msgToken);
                            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            //关闭所有已经打开的activity
                            for (int i = 0; i < GVariable.activityList.size(); i++) {
                                Activity activity = GVariable.activityList.get(i);
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this,
                                    response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (RegisterActivity.this == null) {
                            return;
                        }
                        // This toast is for network or HTTP failures; errors reported by the
                        // server arrive through onSuccess.
                        Toast.makeText(RegisterActivity.this,
                                "注册失败，请检查网络是否可用", Toast.LENGTH_SHORT)
                                .show();

                    }
                });
    }

}
