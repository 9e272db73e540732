/*
 * Asks the user for one piece of text under a caller-supplied title. onCreate inflates the layout
 * and calls initView, which sets the title, finds the EditText and routes both buttons here. OK
 * passes the current text to OptListener.input and then dismisses, while cancel only dismisses.
 */
package com.prinero.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinero.treadmill.R;

public class InputDialog extends Dialog implements android.view.View.OnClickListener{

	private OptListener mOptListener;
	
	private TextView btn_ok;
	private TextView btn_cancle;
	private TextView tv_title;
	private EditText edit_text_input;
	/**
	 * Starts empty and is replaced by the constructor's title, which initView applies.
	 */
	private String mTitle="";
	
	public interface OptListener {
		public void input(String str);
	}
	
	public InputDialog(Activity activity, String title, OptListener optListener){
		super(activity, R.style.MyDialog2);
		mOptListener = optListener;
		mTitle = title;
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
         super.onCreate(savedInstanceState);  
         View view = getLayoutInflater().inflate(R.layout.input_dialog, null);
         setContentView(view);  
         initView();
    }  
    
    private void initView(){
    	tv_title = (TextView) findViewById(R.id.tv_title);
    	tv_title.setText(mTitle);
    	edit_text_input = (EditText) findViewById(R.id.edit_text_input);
    	btn_ok = (TextView) findViewById(R.id.btn_ok);
    	btn_ok.setOnClickListener(this);
    	btn_cancle = (TextView) findViewById(R.id.btn_cancle);
    	btn_cancle.setOnClickListener(this);
    	
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The text is passed exactly as typed, with no trimming or checking, so an empty field
			// reaches the callback as an empty string.
			mOptListener.input(edit_text_input.getText().toString());
			dismiss();
			break;
        // Cancel leaves the callback uncalled, so the caller gets nothing back.
        case R.id.btn_cancle:
        	dismiss();
			break;
		default:
			break;
		}
	}
}
