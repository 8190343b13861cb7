/*
 * Shows the settings page: switches for capture sound, alarm sound and vibration, links to the
 * version and serial-scan screens, and an exit confirmation popup. Each switch flips its flag in
 * the application's system info, writes the new value through a DatabaseUtil opened with the app's
 * version code, and then sets the switch image to open or close. At start only enabled flags get
 * the open image; the rest keep the layout's default. The alarm-sound row is made invisible, and
 * isShowExitWin keeps the exit popup to one instance at a time.
 */
package com.tutk.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.sample.R;
import com.tutk.sample.SweepSerialActivity;
import com.tutk.sample.VersionActivity;

public class MineFragment extends Fragment {

	private PopupWindow exitPopupWindow = null;
	/**
	 * True while the exit popup is up. Confirm, cancel, a background tap and any dismissal clear
	 * it.
	 */
	private boolean isShowExitWin = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		
		if (getApp().getSystemInfo().isCaptureVoice())
		{
			view.findViewById(R.id.img_cap_sound).setBackgroundResource(R.mipmap.open);
		}
		if (getApp().getSystemInfo().isAlarmVoice())
		{
			view.findViewById(R.id.img_alarm_sound).setBackgroundResource(R.mipmap.open);
		}
		if (getApp().getSystemInfo().isVibrate())
		{
			view.findViewById(R.id.img_vibrate).setBackgroundResource(R.mipmap.open);
		}
		RelativeLayout layoutAlarmSound = view.findViewById(R.id.layout_alarm_sound);
		// Hidden here, although it still gets a click listener below.
		layoutAlarmSound.setVisibility(View.INVISIBLE);
		RelativeLayout layoutCapSound = view.findViewById(R.id.layout_cap_sound);
		RelativeLayout layoutVibrate = view.findViewById(R.id.layout_vibrate);
		RelativeLayout layoutWifiSetting = view.findViewById(R.id.layout_wifi_setting);
		RelativeLayout layoutAbout = view.findViewById(R.id.layout_about);
		RelativeLayout layoutLogout = view.findViewById(R.id.layout_logout);
		RelativeLayout layoutUpdate = view.findViewById(R.id.layout_update);
		
		layoutAbout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), VersionActivity.class);
				startActivity(intent);
			}
		});
		
		// Opens the same version screen as the about row.
		layoutUpdate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(getActivity(), VersionActivity.class));
			}
		});
		
		layoutWifiSetting.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(getActivity(), SweepSerialActivity.class));
			}
		});
		
		layoutAlarmSound.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// The flag is flipped in memory first. If the package lookup fails, the stored
				// value stays as it was while the image still shows the new state.
				getApp().getSystemInfo().setAlarmVoice(!getApp().getSystemInfo().isAlarmVoice());
				
				PackageInfo info;
				try {
					info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					DatabaseUtil du = new DatabaseUtil(getActivity(), info.versionCode);
					du.updateSystemAlarmVoice(getApp().getSystemInfo().isAlarmVoice());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 
				
				if (getApp().getSystemInfo().isAlarmVoice())
				{
					getView().findViewById(R.id.img_alarm_sound).setBackgroundResource(R.mipmap.open);
				}
				else
				{
					getView().findViewById(R.id.img_alarm_sound).setBackgroundResource(R.mipmap.close);
				}
			}
		});
		
		layoutCapSound.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Same flip, store and redraw steps as the alarm switch, for the capture sound
				// flag.
				getApp().getSystemInfo().setCaptureVoice(!getApp().getSystemInfo().isCaptureVoice());
				
				PackageInfo info;
				try {
					info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					DatabaseUtil du = new DatabaseUtil(getActivity(), info.versionCode);
					du.updateSystemCaptureVoice(getApp().getSystemInfo().isCaptureVoice());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 
				if (getApp().getSystemInfo().isCaptureVoice())
				{
					getView().findViewById(R.id.img_cap_sound).setBackgroundResource(R.mipmap.open);
				}
				else
				{
					getView().findViewById(R.id.img_cap_sound).setBackgroundResource(R.mipmap.close);
				}
			}
		});
		
		layoutVibrate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Same flip, store and redraw steps, for the vibrate flag.
				getApp().getSystemInfo().setVibrate(!getApp().getSystemInfo().isVibrate());
				
				PackageInfo info;
				try {
					info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					DatabaseUtil du = new DatabaseUtil(getActivity(), info.versionCode);
					du.updateSystemVibrate(getApp().getSystemInfo().isVibrate());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 
				
				if (getApp().getSystemInfo().isVibrate())
				{
					getView().findViewById(R.id.img_vibrate).setBackgroundResource(R.mipmap.open);
				}
				else
				{
					getView().findViewById(R.id.img_vibrate).setBackgroundResource(R.mipmap.close);
				}
				
			}
		});
		
		layoutLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops a second tap from stacking another exit popup. Confirm and any dismissal
				// clear the flag.
				if (!isShowExitWin)
				{
					isShowExitWin = true;
					LayoutInflater popWinInflater = LayoutInflater.from(getActivity());
					View vPopWin = popWinInflater.inflate(R.layout.exit_pop_win, null);
					Button btnConfirm = vPopWin.findViewById(R.id.btn_confirm);
					btnConfirm.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							isShowExitWin = false;
							// Exits through the application without dismissing the popup first.
							getApp().exit();
						}
					});
					Button btnCancel = vPopWin.findViewById(R.id.btn_cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							isShowExitWin = false;
							exitPopupWindow.dismiss();
						}
					});
					
					// The full-screen background closes the popup when it is tapped outside the
					// buttons.
					RelativeLayout layoutParent = vPopWin.findViewById(R.id.layout_parent);
					layoutParent.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							if (exitPopupWindow != null)
							{
								if (exitPopupWindow.isShowing())
								{
									isShowExitWin = false;
									exitPopupWindow.dismiss();
								}
							}
						}
					});
					exitPopupWindow = new PopupWindow(vPopWin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					exitPopupWindow.setOutsideTouchable(true);
					exitPopupWindow.setAnimationStyle(R.style.take_photo_anim);
					exitPopupWindow.update();
					exitPopupWindow.setTouchable(true);
					exitPopupWindow.setFocusable(true);
					// The back key and an outside touch dismiss the popup too.
					exitPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							isShowExitWin = false;
						}
					});
					// Shown at the bottom of the window that holds the logout row.
					exitPopupWindow.showAtLocation((View) getView().findViewById(R.id.layout_logout), Gravity.BOTTOM, 0, 0);
				}
				
			}
		});
		
		return view;
	}
	
	/**
	 * Casts the activity's application on each call, so the fragment must be attached to an
	 * activity.
	 */
	private MyApplication getApp()
	{
		return (MyApplication) getActivity().getApplication();
	}
}
