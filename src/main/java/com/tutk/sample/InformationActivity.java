/*
 * Shows a read-only summary of the device chosen by the "selectIndex" extra, taken from the
 * in-memory DeviceItem as it stands when the screen opens. It then asks the device for fresh
 * information by sending a GET_DEVICE_INFO control command from a background task. The fields on
 * screen are not refreshed by this activity after onCreate.
 */
package com.tutk.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InformationActivity extends Activity {

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        getApp().addActivity(this);

        ImageView imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int selectIndex = getIntent().getExtras().getInt("selectIndex");
        DeviceItem selectItem = getApp().getDeviceItems().get(selectIndex);
        TextView txtDeviceType = findViewById(R.id.txt_device_type);
        // Any type other than DVR, NVR or IPC is shown as "DEC".
        if (selectItem.getType() == Common.DEVICE_TYPE_DVR) {
            txtDeviceType.setText("DVR");
        } else if (selectItem.getType() == Common.DEVICE_TYPE_NVR) {
            txtDeviceType.setText("NVR");
        } else if (selectItem.getType() == Common.DEVICE_TYPE_IPC) {
            txtDeviceType.setText("IPC");
        } else {
            txtDeviceType.setText("DEC");
        }

        TextView txtModel = findViewById(R.id.txt_model);
        TextView txtSerial = findViewById(R.id.txt_serial);
        txtSerial.setText(selectItem.getUuid());
        TextView txtVersion = findViewById(R.id.txt_version);
        txtVersion.setText(selectItem.getICVersion());
        TextView txtChCount = findViewById(R.id.txt_ch_count);
        txtChCount.setText(Integer.toString(selectItem.getChannelCount()));
        TextView txtInAlarm = findViewById(R.id.txt_ai_count);
        txtInAlarm.setText(Integer.toString(selectItem.getAlarmInCount()));
        TextView txtOutAlarm = findViewById(R.id.txt_ao_count);
        txtOutAlarm.setText(Integer.toString(selectItem.getAlarmOutCount()));
        TextView txtMAC = findViewById(R.id.txt_mac);
        txtMAC.setText(selectItem.getMAC());
        TextView txtRecordStatus = findViewById(R.id.txt_record_status);
        // A record status of 0 shows the recording text; every other value shows the stopped text.
        txtRecordStatus.setText(getString(getApp().getDeviceItems().get(selectIndex).getRecordStatus() == 0 ?
                R.string.recording : R.string.record_stop));
        TextView txtDiskCount = findViewById(R.id.txt_disk_count);
        txtDiskCount.setText(Integer.toString(selectItem.getDiskCount()));

        // Each onCreate builds a new cached pool and runs one task on it, so the send happens off
        // the main thread.
        ExecutorService executorService = Executors.newCachedThreadPool();
        new GetInformationTask(selectIndex).executeOnExecutor(executorService);
    }

    @SuppressLint("StaticFieldLeak")
    private class GetInformationTask extends AsyncTask<Void, Void, Void> {
        int selectIndex = 0;

        GetInformationTask(int selectIndex) {
            super();
            this.selectIndex = selectIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DeviceItem selectDevice = getApp().getDeviceItems().get(selectIndex);
            int seqNo = getApp().getSeqNo();
            // The info request has no body, so null with length 0 is packed. The packet then goes
            // out as one slice on the device's current AV index, using the same sequence number.
            Common.Packets packets = new Common.Packets(Common.GET_DEVICE_INFO, seqNo, null, 0);
            Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
            getApp().avSendIOCtrl(selectDevice.getAvIndex(), seqNo, packSlice);
            return null;
        }
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }
}
