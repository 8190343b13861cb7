package com.tutk.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tutk.sample.R;

/**
 * The first step of the Wi-Fi setup wizard: tells the user to have the camera's serial number ready.
 */
public class SerialFragment extends Fragment{

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_serial, container, false);
	}
	
}
