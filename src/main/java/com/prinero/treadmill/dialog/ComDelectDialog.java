/*
 * Confirmation dialog whose title and message come from the caller. The constructor stores the
 * texts and the callback, and onCreate inflates the layout and calls initView. initView copies the
 * texts into the views and routes both buttons to this dialog's onClick. OK calls delect() and
 * then closes the dialog, while cancel only closes it.
 */
package com.prinero.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinero.treadmill.R;

/**
 * 通用删除对话框
 *
 */
public class ComDelectDialog extends Dialog implements android.view.View.OnClickListener{
	
	private TextView btn_ok;
	private TextView btn_cancle;
	/**
	 * Callback fired once for each OK press, before the dialog is dismissed.
	 */
	private DelectListener mDelectListener;
	private String mTitle;
	private String mContent;
	
	public interface DelectListener{
		public void delect();
	}
	
	/**
	 * Title and content are only stored here and reach the views in initView, so text changed
	 * after the dialog is first created is not shown.
	 */
	public ComDelectDialog(Activity activity, String title, String content, DelectListener delectListener){
		super(activity, R.style.MyDialog2);
		mDelectListener = delectListener;
		mTitle = title;
		mContent = content;
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
         super.onCreate(savedInstanceState);  
         View view = getLayoutInflater().inflate(R.layout.com_delect_member_dialog, null);
         setContentView(view);  
         initView();
    }  
    
    private void initView(){
    	TextView tv_title = (TextView) findViewById(R.id.tv_title);
    	TextView text_content = (TextView) findViewById(R.id.text_content);
    	tv_title.setText(mTitle);
    	text_content.setText(mContent);
    	
    	btn_ok = (TextView) findViewById(R.id.btn_ok);
    	btn_ok.setOnClickListener(this);
    	btn_cancle = (TextView) findViewById(R.id.btn_cancle);
    	btn_cancle.setOnClickListener(this);
    	
    }

	@Override
	public void onClick(View v) {
		// Only btn_ok and btn_cancle register this listener, so the default branch does nothing
		// for them.
		switch (v.getId()) {
		case R.id.btn_ok:
			mDelectListener.delect();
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
