/*
 * Settings hub for one device, chosen by its position in MyApplication's device list through the
 * "settingIndex" extra. Each row opens a sub-screen with that position passed as "selectIndex".
 * Name, status, timezone and storage are started for result, and onActivityResult updates the
 * matching label from the returned extras; info and encryption expect no result. Delete removes
 * the database row and, when motion warnings are on and the device has a non-negative AV index,
 * sends two control packets through the application before returning RESULT_OK.
 */
package com.tutk.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;

public class DeviceInfoActivity extends Activity {
	
	private RelativeLayout layoutModifyName  = null;
	private RelativeLayout layoutDeviceInfo  = null;
	private RelativeLayout layoutDeviceStatus  = null;
	private RelativeLayout layoutTimezone  = null;
	private RelativeLayout layoutEncryption  = null;
	private RelativeLayout layoutStorage  = null;
	private RelativeLayout layoutDelete = null;
	
	private TextView txtDeviceName  = null;
	private TextView txtDeviceStatus  = null;
	private TextView txtTimezone  = null;
	private TextView txtStorage  = null;
	private ImageView imgBack = null;
	
	private DeviceItem deviceItem = null;
	/**
	 * Position in getApp().getDeviceItems(); -1 until onCreate reads the incoming extra.
	 */
	private int selectIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		
		getApp().addActivity(this);
		
		Bundle bundle = getIntent().getExtras();
		// A missing "settingIndex" makes getInt return 0, selecting the first device; the value
		// must lie within the list's bounds, or the get below throws.
		selectIndex = bundle.getInt("settingIndex");
		// Read once at creation; later changes to the application's list are not picked up by this
		// screen.
		deviceItem = getApp().getDeviceItems().get(selectIndex);
		
		// initView reads deviceItem.getName(), so deviceItem must be assigned first.
		initView();
		editName();
		deviceInfo();
		changeDeviceStatus();
		changeTimezone();
		videoEncryption();
		changeStorageStatus();
		deleteDevice();
		backClick();

		txtDeviceName.setText(deviceItem.getName());
	}
	
	private MyApplication getApp() {
		return (MyApplication) getApplication();
	}
	
	private void backClick() {
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initView() {
		layoutModifyName = findViewById(R.id.layout_modify_name);
		layoutDeviceInfo = findViewById(R.id.layout_device_info);
		layoutDeviceStatus = findViewById(R.id.layout_device_status);
		layoutTimezone = findViewById(R.id.layout_timezone);
		layoutEncryption = findViewById(R.id.layout_encrypt);
		layoutStorage = findViewById(R.id.layout_storage);
		layoutDelete = findViewById(R.id.layout_delete_device);
		
		txtDeviceName = findViewById(R.id.txt_device_name);
		txtDeviceStatus = findViewById(R.id.txt_status);
		txtTimezone = findViewById(R.id.txt_timezone);
		txtStorage = findViewById(R.id.txt_storage);
		imgBack = findViewById(R.id.img_back);
		
		txtDeviceName.setText(deviceItem.getName());
	}
	
	private void editName() {
		layoutModifyName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("selectIndex", selectIndex);
				it.setClass(DeviceInfoActivity.this, EditNameActivity.class);
				// Request codes are 0 for name, 2 for status, 3 for timezone and 5 for storage,
				// and onActivityResult branches on the same values.
				startActivityForResult(it, 0);
			}
		});
	}
	
	private void deviceInfo() {
		layoutDeviceInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("selectIndex", selectIndex);
				it.setClass(DeviceInfoActivity.this, InformationActivity.class);
				startActivity(it);
			}
		});
	}
	
	private void changeDeviceStatus() {
		layoutDeviceStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("selectIndex", selectIndex);
				it.setClass(DeviceInfoActivity.this, MotionWarnActivity.class);
				startActivityForResult(it, 2);
			}
		});
	}
	
	private void changeTimezone() {
		layoutTimezone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("selectIndex", selectIndex);
				it.setClass(DeviceInfoActivity.this, TimezoneActivity.class);
				startActivityForResult(it, 3);
			}
		});
	}
	
	private void videoEncryption() {
		layoutEncryption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("selectIndex", selectIndex);
				it.setClass(DeviceInfoActivity.this, EncryptionActivity.class);
				startActivity(it);
			}
		});
	}
	
	private void changeStorageStatus() {
		layoutStorage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("selectIndex", selectIndex);
				it.setClass(DeviceInfoActivity.this, StorageActivity.class);
				startActivityForResult(it, 5);
			}
		});
	}
	
	private void deleteDevice() {
		layoutDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DeviceInfoActivity.this)
				.setTitle(getString(R.string.suggest_delete))
				.setMessage(R.string.whether_to_delete)
				.setPositiveButton(getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
					 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							PackageManager pm = getPackageManager();
							PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
							DatabaseUtil dbUtil = new DatabaseUtil(DeviceInfoActivity.this, pi.versionCode);
							// Only the database row is removed here; this activity does not change
							// the application's in-memory device list.
							dbUtil.deleteDevice(deviceItem.getUuid());

							// When motion warnings are off or the AV index is negative, deletion
							// is local and no command is sent.
							if (deviceItem.isMotionWarn() && deviceItem.getAvIndex() >= 0) {
								// send push control commands (26, then 12 with the token) to the device
								int seqNo = getApp().getSeqNo();
								// The first packet has no payload (null content, length 0).
								Common.Packets setMotion    = new Common.Packets(Common.CLOSE_ALARM_CALLBACK, seqNo, null, 0);
								Common.PackSlice setMotionSlice = new Common.PackSlice(setMotion.getSeqNo(), 1,
										0, setMotion.packContent(), setMotion.packContent().length);
								getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, setMotionSlice);

								seqNo = getApp().getSeqNo();
								// The second packet carries an AlarmPushParam built from the
								// application's token device id.
								Common.AlarmPushParam alarm = new Common.AlarmPushParam(getApp().getTokenDeviceID());
								Common.Packets setAlarm = new Common.Packets(Common.CLOSE_ALARM_PUSH, seqNo, alarm.packContent(), alarm.packContent().length);
								Common.PackSlice setAlarmSlice = new Common.PackSlice(setAlarm.getSeqNo(), 1,
										0, setAlarm.packContent(), setAlarm.packContent().length);
								getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, setAlarmSlice);
                            }

							// Reached after a successful delete whether or not the commands were
							// sent; the Cancel button passes a null listener, so it only closes
							// the dialog.
							setResult(RESULT_OK);
							finish();

						} catch (PackageManager.NameNotFoundException e) {
							// If the package lookup fails, nothing is deleted and the activity
							// stays open.
							e.printStackTrace();
						}
					}
            	}).setNegativeButton(getString(R.string.btnCancel), null).show();
            }
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each branch reads extras from data, so every sub-screen must attach an Intent with its
		// key whenever it returns RESULT_OK.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String deviceName = data.getExtras().getString("deviceName");
				txtDeviceName.setText(deviceName);
			}
		}
		else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				boolean status = data.getExtras().getBoolean("device_status");
				// true shows the alarm_open text and false shows alarm_close.
				txtDeviceStatus.setText(getString(status ? R.string.alarm_open : R.string.alarm_close));
			}
		}
		else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				String timezone = data.getExtras().getString("timezone");
				txtTimezone.setText(timezone);
			}
		}
		else if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				boolean status = data.getExtras().getBoolean("storage_status");
				// true shows the recording text and false shows record_stop.
				txtStorage.setText(getString(status ? R.string.recording : R.string.record_stop));
			}
		}
	}
}
