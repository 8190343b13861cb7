/*
 * Shows the recording state and the total and remaining storage of the device chosen by the
 * "selectIndex" extra, using values already cached in its DeviceItem. It then sends a
 * storage-status request with no payload to that device. The back button returns "storage_status",
 * which is true when the record status is 0.
 */
package com.tutk.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

public class StorageActivity extends Activity {

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		getApp().addActivity(this);
		final int selectIndex = getIntent().getExtras().getInt("selectIndex");
		findViewById(R.id.img_back)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Reads the item again on leaving, so the result reflects any change to
						// its record status since the screen opened; status 0 means recording.
						setResult(RESULT_OK, new Intent().putExtra("storage_status", getApp().getDeviceItems().get(selectIndex).getRecordStatus() == 0));
						finish();
					}
				});
		DeviceItem deviceItem = getApp().getDeviceItems().get(selectIndex);
		((TextView) findViewById(R.id.txt_storage_status))
				.setText(getString(getApp().getDeviceItems().get(selectIndex)
						.getRecordStatus() == 0 ? R.string.recording
						: R.string.record_stop));
		((TextView) findViewById(R.id.txt_total))
				.setText(Double.toString(getApp().getDeviceItems()
						.get(selectIndex).getTotalCapacity())
						+ " M");
		((TextView) findViewById(R.id.txt_remain))
				.setText(Double.toString(getApp().getDeviceItems()
						.get(selectIndex).getSurplusCapacity())
						+ " M");
		// The request gets a fresh sequence number and goes out as a single slice; the labels
		// above keep the values they read at creation.
		int seqNo = getApp().getSeqNo();
		Common.Packets packets = new Common.Packets(
				Common.GET_STORAGE_STATUS, seqNo,
				null, 0);
		Common.PackSlice slice = new Common.PackSlice(packets.getSeqNo(),
				1, 0, packets.packContent(),
				packets.packContent().length);
		getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo,
				slice);
	}

	private MyApplication getApp() {
		return (MyApplication) getApplication();
	}
}
