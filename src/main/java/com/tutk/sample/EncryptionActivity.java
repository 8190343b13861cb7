/*
 * Sends a new verification value to the selected device as a SET_VERIFICATION control command over
 * its AV channel, then stores it on the in-memory device item and closes. The text field opens
 * filled with the item's current verification value.
 */
package com.tutk.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

public class EncryptionActivity extends Activity {
    private ImageView imgBack, imgDone;
    private EditText txtEncryption;
    private int selectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryption);
        getApp().addActivity(this);

        selectIndex = getIntent().getExtras().getInt("selectIndex");
        imgBack = findViewById(R.id.img_back);
        imgDone = findViewById(R.id.img_done);
        txtEncryption = findViewById(R.id.txt_encryption);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative AV index marks the device as not connected, so nothing is sent and
                // only a toast is shown.
                if (getApp().getDeviceItems().get(selectIndex).getAvIndex() < 0) {
                    Common.tutkToast(EncryptionActivity.this, getString(R.string.device_offline_tip));
                    return;
                }

                String verification = txtEncryption.getText().toString().trim();
                // Blank input returns silently and leaves the screen open.
                if (verification.equals("")) {
                    return;
                }

                // The payload is wrapped twice: the parameter's bytes become the body of a packet
                // tagged with the command and sequence number, and that packet's bytes become a
                // single slice. The same seqNo is handed to avSendIOCtrl.
                Common.VerificationParam command = new Common.VerificationParam(verification);
                int seqNo = getApp().getSeqNo();
                Common.Packets packets = new Common.Packets(Common.SET_VERIFICATION, seqNo, command.packContent(),
                        command.packContent().length);
                Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
                getApp().avSendIOCtrl(getApp().getDeviceItems().get(selectIndex).getAvIndex(), seqNo, packSlice);
                // The local value is updated as soon as the send call returns; no device reply is
                // awaited here.
                getApp().getDeviceItems().get(selectIndex).setVerification(verification);
                finish();
            }
        });

        txtEncryption.setText(getApp().getDeviceItems().get(selectIndex).getVerification());
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }
}
