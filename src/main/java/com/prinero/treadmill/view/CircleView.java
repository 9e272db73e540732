/*
 * Draws a circular weight gauge made of four parts: a background ring bitmap, a BMI caption, the
 * weight value with its unit in the centre, and a progress bitmap clipped to a pie wedge whose
 * sweep grows with the value. setProgress and setBMI store their values and call invalidate.
 * onDraw sizes the circle once after each layout and reads the unit preference on every draw.
 * recycle frees both bitmaps, so call it only after the last draw.
 */
package com.prinero.treadmill.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.prinero.treadmill.R;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.util.DataUtil;

@SuppressLint("NewApi")
public class CircleView extends View {
	/**
	 * Width in degrees of the empty gap centred at the bottom of the ring. mRangAngle is derived
	 * from it only when the fields are initialised, so change both together.
	 */
	private float mBlankAngle = 52;
	private boolean mCanTapInCircle = false; // 是否点击在饼状圆内的标志
	private RectF mCircleRect = null;
	private float mCurrentAngle = 0;
	/**
	 * Sweep used once progress reaches 180. It caps the wedge just below the full 308-degree
	 * range.
	 */
	private float mHundredPercent = 307.9999f;
	private boolean mInit = false;
	private Drawable mLightCircleBackground = null;
	private Drawable mLightCircleProgress = null;
	private Paint mIMGPaint = null;
	private Paint mPaintText_P = null;
	private Path mPath = null;
	private float mProgress = 0;
	private Typeface mTypeface;

	private String mBMI = "BMI:"+"0";
	private int mProgressTextSize = 55;
	private int mProgressTypeSize = 30;
	private int mRadius = 0;
	/**
	 * Usable sweep, 360 - 52 = 308 degrees.
	 */
	private float mRangAngle = 360f - mBlankAngle;
	private int mTouchOuter = 80; // 触摸时的外圆
	private int mXCenterPosition = 0;
	private int mYCenterPosition = 0;

	public CircleView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Software rendering, so clipPath on the canvas is honoured on older hardware pipelines.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/th.ttf");
		// Each gauge decodes bitmaps of its own, so recycle() never frees the ones that the
		// resources cache shares with other gauges.
		this.mLightCircleBackground = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.lights_circle_bg));
		this.mLightCircleProgress = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.lights_circle));
		mProgressTextSize = getResources().getDimensionPixelSize(
				R.dimen.circie_progress_size);
		mProgressTypeSize = getResources().getDimensionPixelSize(
				R.dimen.circie_type_size);
		this.mIMGPaint = new Paint();
		mIMGPaint.setAntiAlias(true);
		mIMGPaint.setColor(Color.RED);
		mIMGPaint.setAntiAlias(true);
		mIMGPaint.setStyle(Paint.Style.FILL);
		mIMGPaint.setStrokeCap(Paint.Cap.ROUND);
		mCircleRect = new RectF();
		this.mPath = new Path();
		mPaintText_P = new Paint();
		mPaintText_P.setAntiAlias(true);
		this.mPaintText_P.setStrokeWidth(0.0f);
		mPaintText_P.setTypeface(mTypeface);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		String unit = PreferenceUtil.getString(getContext(), "key_unit", "kg");

		if (getResources().getDisplayMetrics().densityDpi * mTouchOuter >= mTouchOuter)
			mTouchOuter = getResources().getDisplayMetrics().densityDpi
					* mTouchOuter;

		// Runs on the first draw after each layout, because onLayout clears mInit. The radius is
		// the smaller of half the view size and half the background bitmap's width. For example, a
		// 600x400 view with a 300-pixel bitmap gives min(300, 200) = 200, which is then capped to
		// 150.
		if (!mInit) {
			mInit = true;
			mXCenterPosition = getMeasuredWidth() / 2;
			mYCenterPosition = getMeasuredHeight() / 2;
			int bgWidth = ((BitmapDrawable) this.mLightCircleBackground)
					.getIntrinsicWidth();
			int minWidth = Math.min(mXCenterPosition, mYCenterPosition);
			if (minWidth > bgWidth / 2)
				minWidth = bgWidth / 2;
			mRadius = minWidth;
			mCircleRect.left = (mXCenterPosition - this.mRadius);
			mCircleRect.top = (this.mYCenterPosition - this.mRadius);
			mCircleRect.right = (this.mXCenterPosition + this.mRadius);
			mCircleRect.bottom = (this.mYCenterPosition + this.mRadius);
		}
		// Smooths scaled bitmaps.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		String curTitle = mBMI;
		Bitmap circleBg = ((BitmapDrawable) this.mLightCircleBackground)
				.getBitmap();
		Bitmap circleProgress = ((BitmapDrawable) this.mLightCircleProgress)
				.getBitmap();
		int titleLength = curTitle.length();

		// The caption uses the default typeface while the value and unit use the custom font, so
		// the typeface is switched on every draw.
		mPaintText_P.setTypeface(null);
		mPaintText_P.setColor(getResources().getColor(R.color.weight_blue));
		mPaintText_P.setTextSize(mProgressTypeSize);

		float titleWidth = mPaintText_P.measureText(curTitle, 0, titleLength);
		float titleLeft = mXCenterPosition - titleWidth / 2.0f;
		// The caption baseline sits half a radius below the centre.
		float titleBootom = mRadius / 2.0f + mYCenterPosition;
		canvas.drawText(curTitle, titleLeft, titleBootom, mPaintText_P);

		float weight = mProgress;
		// Only the displayed number is converted when the unit preference contains "lb". mProgress
		// and getProgress keep the unconverted value.
		if (unit.contains("lb")) {
			weight = DataUtil.getPound(mProgress);
		}
		String progressStr = String.valueOf(weight);
		Rect progressStrRect = new Rect();
		mPaintText_P.setTypeface(mTypeface);
		mPaintText_P.setTextSize(mProgressTextSize);
		mPaintText_P.getTextBounds(progressStr, 0, progressStr.length(),
				progressStrRect);
		mPaintText_P.setColor(getResources().getColor(R.color.gray_more_3));
		float progressText_wigth = mPaintText_P.measureText(progressStr, 0,
				progressStr.length());

		canvas.drawBitmap(circleBg, null, mCircleRect, mIMGPaint);
		canvas.drawText(progressStr, mXCenterPosition
				- progressText_wigth / 2.0f, mYCenterPosition, mPaintText_P);
		// The unit text is one third of the value text size. Its baseline is one font height below
		// the centre line on which the value sits.
		mPaintText_P.setTextSize(mProgressTextSize / 3);
		mPaintText_P.setColor(getResources().getColor(R.color.weight_blue));
		Paint.FontMetrics perFontMetrics = mPaintText_P.getFontMetrics();
		// unit text height
		float perStrHeight = Math.abs(perFontMetrics.top - perFontMetrics.bottom);
		float unit_wigth = mPaintText_P.measureText(unit, 0, unit.length());
		canvas.drawText(unit, mXCenterPosition - unit_wigth / 2.0f,
				mYCenterPosition + perStrHeight / 1.0f, mPaintText_P);

		// clip to the progress sector, starting at the lower edge of the blank gap
		this.mPath.reset();
		// Builds a pie wedge. It starts at the centre and goes out to the circle at 90 + 26 = 116
		// degrees; canvas angles run clockwise from the right, so this is the left edge of the
		// bottom gap. It then follows the arc for mCurrentAngle degrees and closes back to the
		// centre.
		this.mPath.moveTo(this.mXCenterPosition, this.mYCenterPosition);
		double disX = this.mRadius
				* Math.cos(Math.PI
						* (90.0F + this.mBlankAngle / 2.0F) / 180.0D);
		double disY = this.mRadius
				* Math.sin(Math.PI
						* (90.0F + this.mBlankAngle / 2.0F) / 180.0D);
		this.mPath.lineTo((float) (this.mXCenterPosition + disX),
				(float) (this.mYCenterPosition + disY));
		this.mPath.arcTo(this.mCircleRect, 90.0F + this.mBlankAngle / 2.0F,
				this.mCurrentAngle);
		this.mPath.close();
		// save and restore confine the clip to the progress bitmap, so later drawing on this
		// canvas is not clipped.
		canvas.save();
		canvas.clipPath(mPath);
		canvas.drawBitmap(circleProgress, null, this.mCircleRect,
				this.mIMGPaint);
		canvas.restore();
		super.onDraw(canvas);
	}

	/**
	 * Assumes a BitmapDrawable. It clears the callback before recycling the bitmap.
	 */
	private void resycleBtmap(Drawable drawable) {
		if (drawable != null) {
			drawable.setCallback(null);
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}

	public double getProgress() {
		return this.mProgress;
	}

	/**
	 * Only reports the flag given to setTappable; nothing in this class sets it from touches.
	 */
	public boolean isCanTap() {
		return this.mCanTapInCircle;
	}

	@Override
	protected void onLayout(boolean changed, int left,
			int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mInit = false;
		// Resets the value that onDraw scales, so it starts from 80 again after each layout.
		mTouchOuter = 80;
		invalidate();
	}

	/**
	 * Call only once the gauge will no longer draw, since onDraw keeps drawing both bitmaps.
	 */
	public void recycle() {
		resycleBtmap(this.mLightCircleBackground);
		resycleBtmap(this.mLightCircleProgress);
	}

	public void setProgress(float progress) {
		this.mProgress = progress;
		// Maps 0 to 180 onto the 308-degree sweep. For example, progress 90 gives 90 / 180 * 308 =
		// 154 degrees. Values at or above 180 use mHundredPercent instead.
		this.mCurrentAngle = (progress / 180.0F * this.mRangAngle);
		if (progress >= 180.0F)
			this.mCurrentAngle = this.mHundredPercent;
		invalidate();
	}

	public void setBMI(String bmi) {
		// Drawn as given, so the caller supplies any "BMI:" prefix, as the default "BMI:0" has.
		this.mBMI = bmi;
		invalidate();
	}

	public void setTappable(boolean tappable) {
		this.mCanTapInCircle = tappable;
	}
}
