package com.prinero.treadmill.view.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.prinero.treadmill.R;

/**
 * 开关按钮: a rounded track with a round knob, blue with the knob on the right when on, grey with
 * the knob on the left when off. A tap toggles it through CompoundButton.performClick, which calls
 * the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must be clickable so taps reach performClick and toggle the state.
		setClickable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// onDraw takes the colour and knob side from isChecked, so every change needs a redraw.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Wraps to 50×28 dp, which is 100×56 px at density 2. Exact sizes from the layout win.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float radius = getHeight() / 2f;
		mPaint.setColor(isChecked() ? getResources().getColor(R.color.blue_light) : Color.LTGRAY);
		mRect.set(0, 0, width, getHeight());
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob sits one radius in from the end, at 80% of the track's half-height, leaving a
		// rim.
		canvas.drawCircle(isChecked() ? width - radius : radius, radius, radius * 0.8f, mPaint);
	}
}
