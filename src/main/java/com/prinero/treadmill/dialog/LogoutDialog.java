/*
 * Two-button confirmation on a fixed layout that needs no caller text. onCreate inflates it, and
 * initView routes both buttons to onClick. OK calls logout() and then dismisses, while cancel only
 * dismisses.
 */
package com.prinero.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinero.treadmill.R;

/**
 * 退出对话框
 *
 */
public class LogoutDialog extends Dialog implements android.view.View.OnClickListener{

	/**
	 * Set once in the constructor and used only by the OK branch of onClick.
	 */
	private LogoutListener mLogoutListener;
	
	private TextView btn_ok;
	private TextView btn_cancle;
	
	public interface LogoutListener {
		public void logout();
	}
	
	/**
	 * The listener is not checked for null, so a null logoutListener makes the OK button throw.
	 */
	public LogoutDialog(Activity activity, LogoutListener logoutListener){
		super(activity, R.style.MyDialog2);
		mLogoutListener = logoutListener;
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
         super.onCreate(savedInstanceState);  
         View view = getLayoutInflater().inflate(R.layout.logout_dialog, null);
         setContentView(view);  
         initView();
    }  
    
    private void initView(){
    	btn_ok = (TextView) findViewById(R.id.btn_ok);
    	btn_ok.setOnClickListener(this);
    	btn_cancle = (TextView) findViewById(R.id.btn_cancle);
    	btn_cancle.setOnClickListener(this);
    	
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// logout() runs before dismiss(), so if the callback throws, the dialog is not closed.
			mLogoutListener.logout();
			dismiss();
			break;

        case R.id.btn_cancle:
        	dismiss();
			break;
		default:
			break;
		}
	}
	
}
