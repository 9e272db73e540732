/*
 * Builds its view in code rather than from a layout: one centred TextView holding the tab's name.
 * The inflater, container and saved state are not used.
 */
package com.prinero.treadmill.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 发现页: shows the tab's name only.
 */
public class DiscoveryFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setGravity(Gravity.CENTER);
		view.setText("发现");
		return view;
	}
}
