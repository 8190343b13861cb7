/*
 * Hosts the four tab fragments in one container. All four are added once in onCreate and switched
 * by hiding and showing them, with currentFragment tracking the visible one. The device tab is a
 * MainListFragment or a MainBlockFragment, as the app's showList setting says; switching the view
 * or returning from search replaces it in place. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, opens the add screen, refreshes tabs, or vibrates and plays the alarm
 * sound. Successful results from the add and search screens refresh the device tab and the alarm
 * tab.
 */
package com.tutk.sample;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.fragment.AlarmDeviceFragment;
import com.tutk.fragment.MainBlockFragment;
import com.tutk.fragment.MainListFragment;
import com.tutk.fragment.MineFragment;
import com.tutk.fragment.PhotoFragment;

/**
 * The main screen: the devices, alarms, photos and mine tabs under one title bar.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes that onActivityResult tells apart.
	 */
	private static final int REQUEST_ADD_DEVICE = 1;
	private static final int REQUEST_SEARCH = 2;

	private Fragment deviceFragment = null;
	private AlarmDeviceFragment alarmDeviceFragment = null;
	private PhotoFragment photoFragment = null;
	private MineFragment mineFragment = null;
	private Fragment currentFragment = null;

	private TextView txtTitle = null;
	private TextView txtChoose = null;
	private View titleDeviceControls = null;

	/**
	 * Runs on the main thread for the four actions registered in onCreate. It uses the fragments
	 * created there, so it is registered only after they exist.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Common.getAddDeviceAction().equals(action)) {
				startActivityForResult(new Intent(MainActivity.this, AddDeviceActivity.class), REQUEST_ADD_DEVICE);
			} else if (Common.getUpdateDeviceInfoAction().equals(action)) {
				// deviceFragment is always one of the two device views, so anything that is not
				// the list fragment is cast to the block fragment.
				if (deviceFragment instanceof MainListFragment) {
					((MainListFragment) deviceFragment).notifyDataSetChanged();
				} else {
					((MainBlockFragment) deviceFragment).notifyDataSetChanged();
				}
			} else if (Common.getUpdateAlarmInfoAction().equals(action)) {
				alarmDeviceFragment.update();
			} else if (Common.getAlarmInfoAction().equals(action)) {
				// Each reaction is gated by its own system-info setting: a 500 ms vibration, and
				// one play of the app's alarm sound with the arguments 1, 1, 0, 0, 1.
				if (getApp().getSystemInfo().isVibrate()) {
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
				}
				if (getApp().getSystemInfo().isAlarmVoice()) {
					getApp().getSp().play(getApp().getMusic(), 1, 1, 0, 0, 1);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getApp().addActivity(this);

		txtTitle = findViewById(R.id.txt_title);
		txtChoose = findViewById(R.id.txt_choose);
		titleDeviceControls = findViewById(R.id.layout_device_controls);
		txtChoose.setOnClickListener(this);
		findViewById(R.id.img_add).setOnClickListener(this);
		findViewById(R.id.img_search).setOnClickListener(this);
		findViewById(R.id.txt_switch_view).setOnClickListener(this);
		findViewById(R.id.tab_device).setOnClickListener(this);
		findViewById(R.id.tab_alarm).setOnClickListener(this);
		findViewById(R.id.tab_photo).setOnClickListener(this);
		findViewById(R.id.tab_mine).setOnClickListener(this);

		deviceFragment = newDeviceFragment();
		alarmDeviceFragment = new AlarmDeviceFragment();
		photoFragment = new PhotoFragment();
		mineFragment = new MineFragment();
		// All tabs are added in one transaction and three are hidden at once. Switching tabs then
		// only hides and shows, so each fragment keeps its state; the device fragment stays
		// visible.
		getFragmentManager().beginTransaction()
				.add(R.id.layout_content, deviceFragment)
				.add(R.id.layout_content, alarmDeviceFragment).hide(alarmDeviceFragment)
				.add(R.id.layout_content, photoFragment).hide(photoFragment)
				.add(R.id.layout_content, mineFragment).hide(mineFragment)
				.commit();
		// Must match the visible fragment, because showTab and replaceDeviceFragment hide or
		// replace whatever this points to.
		currentFragment = deviceFragment;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Common.getAddDeviceAction());
		filter.addAction(Common.getUpdateDeviceInfoAction());
		filter.addAction(Common.getUpdateAlarmInfoAction());
		filter.addAction(Common.getAlarmInfoAction());
		// Stays registered for the activity's whole life. An action missing from this filter never
		// reaches onReceive.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches a destroyed activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_add) {
			startActivityForResult(new Intent(this, AddDeviceActivity.class), REQUEST_ADD_DEVICE);
		} else if (id == R.id.img_search) {
			startActivityForResult(new Intent(this, SearchActivity.class), REQUEST_SEARCH);
		} else if (id == R.id.txt_switch_view) {
			switchDeviceView();
		} else if (id == R.id.txt_choose) {
			// Toggles the photo tab's edit mode first, so the label then reads Cancel while
			// editing and Choose otherwise.
			photoFragment.changeShowStatus();
			txtChoose.setText(getString(photoFragment.isEditMode() ? R.string.btnCancel : R.string.choose));
		} else if (id == R.id.tab_device) {
			showTab(deviceFragment, R.string.tab_device);
		} else if (id == R.id.tab_alarm) {
			showTab(alarmDeviceFragment, R.string.tab_alarm);
		} else if (id == R.id.tab_photo) {
			showTab(photoFragment, R.string.tab_photo);
		} else if (id == R.id.tab_mine) {
			showTab(mineFragment, R.string.tab_mine);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen changes nothing, so neither tab is refreshed.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_ADD_DEVICE) {
			// After one device is added, the existing device fragment reloads in place instead of
			// being rebuilt.
			if (deviceFragment instanceof MainListFragment) {
				((MainListFragment) deviceFragment).update();
			} else {
				((MainBlockFragment) deviceFragment).update();
			}
		} else if (requestCode == REQUEST_SEARCH) {
			// Several cameras may have been added: the device tab is built anew from the app's list.
			replaceDeviceFragment(newDeviceFragment());
		}
		// Both successful requests also refresh the alarm tab.
		alarmDeviceFragment.update();
	}

	public TextView getTxtChoose() {
		return txtChoose;
	}

	/**
	 * Hides the current fragment and shows the target in one transaction, then sets the title. The
	 * add, search and switch controls show only on the device tab, and the choose button only on
	 * the photo tab.
	 */
	private void showTab(Fragment fragment, int titleId) {
		getFragmentManager().beginTransaction().hide(currentFragment).show(fragment).commit();
		currentFragment = fragment;
		txtTitle.setText(getString(titleId));
		titleDeviceControls.setVisibility(fragment == deviceFragment ? View.VISIBLE : View.GONE);
		txtChoose.setVisibility(fragment == photoFragment ? View.VISIBLE : View.GONE);
	}

	/**
	 * Flips the flag in memory, stores it through DatabaseUtil (which needs the app's version
	 * code), then rebuilds the device tab in the new view. If the package lookup throws, the flip
	 * still holds in memory but is not stored.
	 */
	private void switchDeviceView() {
		boolean showList = !getApp().getSystemInfo().isShowList();
		getApp().getSystemInfo().setShowList(showList);
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			new DatabaseUtil(this, versionCode).updateSystemShowList(showList);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		replaceDeviceFragment(newDeviceFragment());
	}

	/** The device tab in the chosen view, list or blocks. */
	private Fragment newDeviceFragment() {
		return getApp().getSystemInfo().isShowList() ? new MainListFragment() : new MainBlockFragment();
	}

	/**
	 * Removes the old device fragment and adds the new one in one transaction. If the device tab
	 * is showing, the new one becomes current; otherwise it is added hidden, so the visible tab
	 * does not change. deviceFragment is set last, so the receiver and showTab then reach the new
	 * fragment.
	 */
	private void replaceDeviceFragment(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction().remove(deviceFragment).add(R.id.layout_content, fragment);
		if (currentFragment == deviceFragment) {
			currentFragment = fragment;
		} else {
			transaction.hide(fragment);
		}
		transaction.commit();
		deviceFragment = fragment;
	}

	/**
	 * The application object is cast to MyApplication for the shared settings and sound.
	 */
	private MyApplication getApp() {
		return (MyApplication) getApplication();
	}
}
