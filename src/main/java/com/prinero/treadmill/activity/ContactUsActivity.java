/*
 * Offers two contact actions plus back. The hotline row opens the phone dialer prefilled with a
 * fixed number, and the website row opens a fixed web address in whichever app handles it. The
 * activity adds itself to GVariable.activityList on create and removes itself on destroy.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinero.treadmill.R;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.util.AliIconUtil;

/**
 * 联系我们
 * 
 */
public class ContactUsActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GVariable.activityList.add(this);
		setContentView(R.layout.contactus_activity);
		initAliIcon();
		RelativeLayout layout_telphone = (RelativeLayout) findViewById(R.id.layout_telphone);
		layout_telphone.setOnClickListener(this);
		RelativeLayout layout_guanwang = (RelativeLayout) findViewById(R.id.layout_guanwang);
		layout_guanwang.setOnClickListener(this);
		
	}
	@Override
	protected void onDestroy() {
		GVariable.activityList.remove(this);
		super.onDestroy();
	}
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		TextView rexian_right_arrow = (TextView) findViewById(R.id.rexian_right_arrow);
		TextView guanwang_right_arrow = (TextView) findViewById(R.id.guanwang_right_arrow);
		AliIconUtil.initIcon(this, button_back);
		AliIconUtil.initIcon(this, rexian_right_arrow);
		AliIconUtil.initIcon(this, guanwang_right_arrow);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.layout_telphone: // 拨打热线
			Intent intent = new Intent();
			// ACTION_DIAL only fills in the dialer; the user still confirms the call, so no call
			// permission is needed.
			intent.setAction(Intent.ACTION_DIAL); // 调用android拨号程序。
				intent.setData(Uri.parse("tel:"
						+ "4000000000"));
				startActivity(intent);

			break;
		case R.id.layout_guanwang:
		{
			Uri uri = Uri.parse("http://www.treadmill-vendor.example");
			// startActivity throws ActivityNotFoundException if no installed app can handle
			// ACTION_VIEW for this URI.
			Intent siteIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(siteIntent); 
		}
			break;

		default:
			break;
		}
	}
}
