/*
 * Fragment base whose showToast wraps a given view in a Toast and returns it unshown, for the
 * caller to show.
 */
package com.prinero.treadmill.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class BaseFragment extends Fragment{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public Toast showToast(View view){
		Toast toast = new Toast(getActivity());
		toast.setView(view);
    	return toast;
	}
	
}
