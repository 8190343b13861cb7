/*
 * Shows the settings screen by inflating fragment_setting into its container; it holds no state
 * and has no other logic.
 */
package com.tutk.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tutk.sample.R;

public class SettingFragment extends Fragment{

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}
	
}
