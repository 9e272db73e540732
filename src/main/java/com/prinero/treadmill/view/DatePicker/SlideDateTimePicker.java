/*
 * The Builder fills a single SlideDateTimePicker with the fragment manager, listener, initial date
 * and clock mode. show copies these into a new SlideDateTimeDialogFragment and shows it under TAG.
 * The fragment builds its dialog in code: a ScrollView holding date and time pickers stacked
 * vertically and set to the initial date. OK combines both pickers into a Date for onDateTimeSet;
 * the cancel button and the back key both end in onCancel.
 */
package com.prinero.treadmill.view.DatePicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择: a dialog with a date picker and a time picker opened on the initial date. OK hands
 * the chosen date and time to the listener's onDateTimeSet; cancel calls onDateTimeCancel.
 */
public class SlideDateTimePicker {
	private static final String TAG = "SlideDateTimePicker";
	private FragmentManager mFragmentManager;
	private SlideDateTimeListener mListener;
	private Date mInitialDate;
	/**
	 * Stays false, meaning a 12-hour picker, unless the builder sets it.
	 */
	private boolean mIs24HourTime;

	public void show() {
		// Each call creates a new fragment, so one built picker can be shown more than once.
		SlideDateTimeDialogFragment dialog = new SlideDateTimeDialogFragment();
		dialog.mListener = mListener;
		dialog.mInitialDate = mInitialDate;
		dialog.mIs24HourTime = mIs24HourTime;
		dialog.show(mFragmentManager, TAG);
	}

	public static class Builder {
		private SlideDateTimePicker mPicker = new SlideDateTimePicker();

		/**
		 * Every setter writes into this one picker, and build returns that same object, so setter
		 * calls made after build still change it.
		 */
		public Builder(FragmentManager fm) {
			mPicker.mFragmentManager = fm;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			mPicker.mListener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			mPicker.mInitialDate = initialDate;
			return this;
		}

		public Builder setIs24HourTime(boolean is24HourTime) {
			mPicker.mIs24HourTime = is24HourTime;
			return this;
		}

		/**
		 * Nothing is checked here. An initial date and a listener are both needed, because
		 * onCreateDialog reads the date and both buttons call the listener.
		 */
		public SlideDateTimePicker build() {
			return mPicker;
		}
	}

	public static class SlideDateTimeDialogFragment extends DialogFragment {
		private SlideDateTimeListener mListener;
		private Date mInitialDate;
		private boolean mIs24HourTime;

		public SlideDateTimeDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH is zero-based, which is the form DatePicker.updateDate expects, so it
			// is passed unchanged.
			calendar.setTime(mInitialDate);
			final DatePicker datePicker = new DatePicker(getActivity());
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			final TimePicker timePicker = new TimePicker(getActivity());
			timePicker.setIs24HourView(mIs24HourTime);
			// HOUR_OF_DAY (0–23) is used even in 12-hour view, because setCurrentHour always takes
			// the 24-hour value.
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(datePicker);
			layout.addView(timePicker);
			ScrollView scrollView = new ScrollView(getActivity());
			scrollView.addView(layout);
			return new AlertDialog.Builder(getActivity())
					.setView(scrollView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// getInstance starts from the current time, and set() only replaces
							// year through minute, so the result keeps the current seconds and
							// milliseconds.
							Calendar chosen = Calendar.getInstance();
							chosen.set(datePicker.getYear(), datePicker.getMonth(),
									datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
							mListener.onDateTimeSet(chosen.getTime());
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// cancel rather than dismiss, so onCancel runs and the listener hears
							// of it.
							dialog.cancel();
						}
					})
					.create();
		}

		// Reached by the cancel button and by the back key.
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			mListener.onDateTimeCancel();
		}
	}
}
