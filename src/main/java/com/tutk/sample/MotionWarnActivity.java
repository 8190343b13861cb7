/*
 * Shows and toggles the motion-warning setting of one device, picked from the app's device list by
 * the "selectIndex" extra. A tap on the switch, if the device has a valid AV index, shows a wait
 * dialog and sends two IO-control packets from a background thread. The screen never flips the
 * setting itself. A receiver registered in onCreate waits for the motion-warn update broadcast,
 * then rereads the device item, redraws the icon, closes the dialog and stores the new state as
 * the activity result.
 */
package com.tutk.sample;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

public class MotionWarnActivity extends Activity {
	private ImageView imgBack = null;
	private ImageView imgChangeStatus = null;
	/**
	 * Position in the app's device list; the click handler and the receiver both use it to look up
	 * the current item again.
	 */
	private int selectIndex = -1;
	/**
	 * Cached item; only the receiver refreshes it, while the send thread reads isMotionWarn and
	 * the AV index from this copy.
	 */
	private DeviceItem deviceItem = null;
	private MotionReceiver motionReceiver = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_status);
		getApp().addActivity(this);
		// The index must be in range for getDeviceItems(), since it is used with get() just below
		// and again on every tap and broadcast.
		selectIndex = getIntent().getExtras().getInt("selectIndex");
		imgBack = findViewById(R.id.img_back);
		imgChangeStatus = findViewById(R.id.img_change_status);
		deviceItem = getApp().getDeviceItems().get(selectIndex);
		// The icon starts from the state stored in the item when the screen opens.
		if (deviceItem.isMotionWarn()) {
			imgChangeStatus.setBackgroundResource(R.mipmap.open);
		} else {
			imgChangeStatus.setBackgroundResource(R.mipmap.close);
		}
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		imgChangeStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A negative AV index counts as offline: a toast is shown, and no dialog or packet
				// follows.
				if (getApp().getDeviceItems().get(selectIndex).getAvIndex() < 0) {
					Common.tutkToast(MotionWarnActivity.this,
							getString(R.string.device_offline_tip));
				} else {
					// The dialog can be cancelled; otherwise the receiver closes it when the
					// update broadcast arrives, or onDestroy does.
					progressDialog = ProgressDialog
							.show(MotionWarnActivity.this,
									MotionWarnActivity.this
											.getString(R.string.holdtip),
									MotionWarnActivity.this
											.getString(R.string.modify_warn),
									true, true);
					// Packets are sent off the main thread, and the result comes back only through
					// the broadcast.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Turning off sends the payload-less callback command first, then the
							// push-close carrying the token device ID. Turning on sends the
							// push-open first and the callback second. Each packet takes its own
							// fresh sequence number.
							if (deviceItem.isMotionWarn()) {
								int seqNo = getApp().getSeqNo();
								Common.Packets packets = new Common.Packets(
										Common.CLOSE_ALARM_CALLBACK, seqNo, null, 0);
								// The packed packet is wrapped in a slice that carries the same
								// sequence number and the full packed content.
								Common.PackSlice slice = new Common.PackSlice(
										packets.getSeqNo(),
										1, 0,
										packets.packContent(),
										packets.packContent().length);
								getApp().avSendIOCtrl(
										deviceItem.getAvIndex(),
										seqNo, slice);
								Common.AlarmPushParam param = new Common.AlarmPushParam(
										getApp().getTokenDeviceID());
								int seqNoAlarm = getApp().getSeqNo();
								Common.Packets packetsAlarm = new Common.Packets(
										Common.CLOSE_ALARM_PUSH, seqNoAlarm, param
												.packContent(), param
												.packContent().length);
								Common.PackSlice sliceAlarm = new Common.PackSlice(
										packetsAlarm.getSeqNo(),
										1, 0,
										packetsAlarm.packContent(),
										packetsAlarm.packContent().length);
								getApp().avSendIOCtrl(
										deviceItem.getAvIndex(),
										seqNoAlarm, sliceAlarm);

							} else {
								Common.AlarmPushParam param = new Common.AlarmPushParam(
										getApp().getTokenDeviceID());
								int seqNoAlarm = getApp().getSeqNo();
								Common.Packets packetsAlarm = new Common.Packets(
										Common.OPEN_ALARM_PUSH, seqNoAlarm, param
												.packContent(), param
												.packContent().length);
								Common.PackSlice sliceAlarm = new Common.PackSlice(
										packetsAlarm.getSeqNo(),
										1, 0,
										packetsAlarm.packContent(),
										packetsAlarm.packContent().length);
								getApp().avSendIOCtrl(
										deviceItem.getAvIndex(),
										seqNoAlarm, sliceAlarm);
								int seqNo = getApp().getSeqNo();
								Common.Packets packets = new Common.Packets(
										Common.OPEN_ALARM_CALLBACK, seqNo, null, 0);
								Common.PackSlice slice = new Common.PackSlice(
										packets.getSeqNo(),
										1, 0,
										packets.packContent(),
										packets.packContent().length);
								getApp().avSendIOCtrl(
										deviceItem.getAvIndex(),
										seqNo, slice);
							}
						}
					}).start();
				}
			}
		});
		// Registered once here and removed in onDestroy, so the receiver lives exactly as long as
		// the activity.
		if (motionReceiver == null) {
			motionReceiver = new MotionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Common.getUpdateMotionWarnAction());
			registerReceiver(motionReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(motionReceiver);
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
	}

	private MyApplication getApp() {
		return (MyApplication) getApplication();
	}

	class MotionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast that reaches the receiver closes the dialog, even when the "action"
			// extra does not match.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			String action = intent.getExtras().getString("action");
			if (action != null
					&& action.equals(Common.getUpdateMotionWarnAction())) {
				// The item is read again from the application's list because the change is made
				// outside this activity.
				deviceItem = getApp().getDeviceItems().get(selectIndex);
				if (deviceItem.isMotionWarn()) {
					imgChangeStatus.setBackgroundResource(R.mipmap.open);
				} else {
					imgChangeStatus.setBackgroundResource(R.mipmap.close);
				}
				// The caller receives "device_status" with the final motion-warn state, whichever
				// way the toggle ended.
				MotionWarnActivity.this.setResult(RESULT_OK, new Intent().putExtra("device_status", deviceItem.isMotionWarn()));
			}
		}
	}
}
