/*
 * Settings screen that loads stored preferences into four switches and a unit label, writes each
 * toggle or unit choice back under fixed PreferenceUtil keys, and routes taps on rows to other
 * screens. Login state is judged only by whether the "key_token" string is empty. onResume uses it
 * to show or hide the logout button, and the modify-password and feedback rows use it to send the
 * user to LoginActivity instead of their target screen. The activity adds itself to
 * GVariable.activityList in onCreate and removes itself in onDestroy, so logout can finish each
 * listed activity, clear the token and open the login screen. When started with the "isResult"
 * extra set to true, both back paths set RESULT_OK before closing.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinero.treadmill.R;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.dialog.ComSelectDialog;
import com.prinero.treadmill.dialog.LogoutDialog;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.view.button.SwitchButton;

import java.util.ArrayList;

/**
 * 设置activity
 *
 */
public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SettingActivity";
    private Button logout_button;
    private TextView text_unit;
    private SwitchButton update_app_button;
    private SwitchButton remember_password_button;
    private SwitchButton auto_login_button;
    private SwitchButton message_notify_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets the logout callback finish this screen along with the others;
        // onDestroy removes the entry again.
        GVariable.activityList.add(this);
        setContentView(R.layout.setting_activity);
        // 阿里图标字体
        initAliIcon();
        // 消息推送提醒
        message_notify_button = (SwitchButton) findViewById(R.id.message_notify_button);

        // 自动更新
        update_app_button = (SwitchButton) findViewById(R.id.update_app_button);
        remember_password_button = (SwitchButton) findViewById(R.id.remember_password_button);
        auto_login_button = (SwitchButton) findViewById(R.id.auto_login_button);

        // All four switches share one listener; onCheckedChanged tells them apart by view id.
        message_notify_button.setOnCheckedChangeListener(this);
        update_app_button.setOnCheckedChangeListener(this);
        remember_password_button.setOnCheckedChangeListener(this);
        auto_login_button.setOnCheckedChangeListener(this);

        logout_button = (Button) findViewById(R.id.logout_button);
        logout_button.setOnClickListener(this);
        text_unit = (TextView) findViewById(R.id.text_unit);
        // Falls back to "kg" when no unit has been stored yet; the unit dialog callback writes
        // this same key.
        text_unit.setText(PreferenceUtil.getString(this, "key_unit", "kg"));
        
        // 初始化开关按钮
        initSwitchButton();
        // 初始化下方页面布局
        initButtonLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only in onCreate, so the logout button's visibility is
        // refreshed on returning from LoginActivity.
        String msgToken = PreferenceUtil.getString(this, "key_token", "");
        if (TextUtils.isEmpty(msgToken)) {
            logout_button.setVisibility(View.GONE);
        } else {
            logout_button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        GVariable.activityList.remove(this);
        super.onDestroy();
    }

    /**
     * 初始化开关按钮
     */
    private void initSwitchButton() {
        // 消息推送提醒
        boolean isMessageNotify = PreferenceUtil.getBoolean(this, "message_notify", true);
        // Defaults when a key is absent: notifications and auto update start on, remember password
        // and auto login start off.
        if (isMessageNotify) {
            message_notify_button.setChecked(true);
        } else {
            message_notify_button.setChecked(false);
        }

        // 软件自动更新
        boolean isCheckAppAuto = PreferenceUtil.getBoolean(this, "auto_check_update", true);
        if (isCheckAppAuto) {
            update_app_button.setChecked(true);
        } else {
            update_app_button.setChecked(false);
        }

        // 记住密码
        boolean isRememberPwd = PreferenceUtil.getBoolean(this, "is_remember_password", false);
        if (isRememberPwd) {
            remember_password_button.setChecked(true);
        } else {
            remember_password_button.setChecked(false);
        }

        // 自动登录
        boolean isAutoLogin = PreferenceUtil.getBoolean(this, "is_auto_login", false);
        if (isAutoLogin) {
            auto_login_button.setChecked(true);
        } else {
            auto_login_button.setChecked(false);
        }
    }

    /**
     * 阿里图标
     */
    private void initAliIcon() {
        // Only the back arrow gets a click listener; the four right arrows are just passed to
        // AliIconUtil.initIcon.
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        TextView unit_right_arrow = (TextView) findViewById(R.id.unit_right_arrow);
        TextView modify_pwd_right_arrow = (TextView) findViewById(R.id.modify_pwd_right_arrow);
        TextView feedback_right_arrow = (TextView) findViewById(R.id.feedback_right_arrow);
        TextView about_us_right_arrow = (TextView) findViewById(R.id.about_us_right_arrow);
        AliIconUtil.initIcon(this, button_back);
        AliIconUtil.initIcon(this, unit_right_arrow);
        AliIconUtil.initIcon(this, modify_pwd_right_arrow);
        AliIconUtil.initIcon(this, feedback_right_arrow);
        AliIconUtil.initIcon(this, about_us_right_arrow);
    }

    /**
     * 初始化下方页面布局
     */
    private void initButtonLayout() {
        // Each row's clicks go to onClick, which dispatches on the row's id.
        RelativeLayout layout_unit = (RelativeLayout) findViewById(R.id.layout_unit);
        layout_unit.setOnClickListener(this);
        RelativeLayout layout_modify_pwd = (RelativeLayout) findViewById(R.id.layout_modify_pwd);
        layout_modify_pwd.setOnClickListener(this);
        RelativeLayout layout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);
        layout_feedback.setOnClickListener(this);
        RelativeLayout layout_about_us = (RelativeLayout) findViewById(R.id.layout_about_us);
        layout_about_us.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set only for callers that passed isResult=true; otherwise the result is
        // left as it was.
        if (getIntent().getBooleanExtra("isResult", false)) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Read once per click and shared by the modify-password and feedback branches.
        String msgToken = PreferenceUtil.getString(this, "key_token", "");
        switch (v.getId()) {
            case R.id.button_back:
                if (getIntent().getBooleanExtra("isResult", false)) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
                
            case R.id.layout_unit:
                final ArrayList<String> itemList = new ArrayList<>();
                itemList.add("kg");
                itemList.add("lb");
                // The preselected index must match itemList order: a label of "lb" gives 1, and
                // any other text, including "kg", gives 0.
                int index = 0;
                if (text_unit.getText().toString().equals("lb")) {
                    index = 1;
                }
                // 选择单位
                ComSelectDialog selectDialog = new ComSelectDialog(SettingActivity.this, "选择单位", itemList,
                        index, "", new ComSelectDialog.SelectListener() {

                            @Override
                            public void unitName(String name) {
                                // Updates the label and the stored key together, so the chosen
                                // unit is shown again the next time onCreate runs.
                                text_unit.setText(name);
                                PreferenceUtil.setString(SettingActivity.this, "key_unit", name);
                            }
                        });
                selectDialog.show();
                break;
                
            case R.id.layout_modify_pwd:
                // With no token, LoginActivity is opened with isResult=true in place of
                // ModifyPasswordActivity.
                if (TextUtils.isEmpty(msgToken)) {
                    Intent intent2 = new Intent(this, LoginActivity.class);
                    intent2.putExtra("isResult", true);
                    startActivity(intent2);
                } else {
                    Intent intent2 = new Intent(this, ModifyPasswordActivity.class);
                    startActivity(intent2);
                }

                break;
            case R.id.layout_feedback:
                // Uses the same login gate as modify password, opening FeedBackActivity only when
                // a token is stored.
                if (TextUtils.isEmpty(msgToken)) {
                    Intent intent4 = new Intent(this, LoginActivity.class);
                    intent4.putExtra("isResult", true);
                    startActivity(intent4);
                } else {
                    Intent intent4 = new Intent(this, FeedBackActivity.class);
                    startActivity(intent4);
                }
                break;
            case R.id.layout_about_us:
                // About us is reachable without a token, unlike the two rows above.
                Intent intent5 = new Intent(this, AboutActivity.class);
                startActivity(intent5);
                break;
            case R.id.logout_button:
                LogoutDialog logoutDialog = new LogoutDialog(this, new LogoutDialog.LogoutListener() {

                    @Override
                    public void logout() {
                        // The loop walks the list by index and calls finish() on each non-null
                        // activity, this one included. Removal from the list happens in each
                        // activity's onDestroy, which runs only after finish() has been processed,
                        // so the list does not shrink during this loop.
                        for (int i = 0; i < GVariable.activityList.size(); i++) {
                            Activity activity = GVariable.activityList.get(i);
                            if (activity != null) {
                                activity.finish();
                            }
                        }

                        // Clearing the token makes the token checks in onResume and onClick treat
                        // the user as logged out. LoginActivity is then started from this screen
                        // even though it is already finishing.
                        PreferenceUtil.setString(SettingActivity.this, "key_token", "");
                        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                        startActivity(intent);

                    }
                });
                logoutDialog.show();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case writes the same key that initSwitchButton reads, so renaming a key means
        // changing both places or the switch will stop restoring.
        switch (buttonView.getId()) {
        case R.id.message_notify_button:
            PreferenceUtil.setBoolean(this, "message_notify", isChecked);
            break;
            
        case R.id.update_app_button:
            PreferenceUtil.setBoolean(this, "auto_check_update", isChecked);
            break;
            
        case R.id.remember_password_button:
            PreferenceUtil.setBoolean(this, "is_remember_password", isChecked);
            break;
            
        case R.id.auto_login_button:
            PreferenceUtil.setBoolean(this, "is_auto_login", isChecked);
            break;
            
        default:
            break;
        }
    }

}
