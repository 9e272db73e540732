/*
 * Loads the icon font from assets/iconfont/iconfont.ttf on every call and sets it as the
 * TextView's typeface.
 */
package com.prinero.treadmill.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class AliIconUtil {

	public static void initIcon(Context context, TextView mTextView) {
		Typeface iconfont = Typeface.createFromAsset(context.getAssets(),
				"iconfont/iconfont.ttf");
		mTextView.setTypeface(iconfont);
	}
	
}
