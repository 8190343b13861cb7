/*
 * Lets the user rename one saved device. It shows the current name of the device picked by the
 * "selectIndex" extra and checks the edited text. It writes the new name to the database under the
 * device's UUID. Once that write succeeds, it updates the shared in-memory device list and returns
 * the new name to the caller under "deviceName". The back button closes the screen without setting
 * any result.
 */
package com.tutk.sample;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;

public class EditNameActivity extends Activity {
    private ImageView imgBack = null, imgDone = null;
    /**
     * Index into the application's device list. The caller must put "selectIndex" in the intent;
     * with no extras at all getExtras() returns null and onCreate throws.
     */
    private int selectIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        getApp().addActivity(this);

        selectIndex = getIntent().getExtras().getInt("selectIndex");
        DeviceItem selectItem = getApp().getDeviceItems().get(selectIndex);
        TextView txtDeviceName = findViewById(R.id.txt_device_name);
        txtDeviceName.setText(selectItem.getName());
        imgBack = findViewById(R.id.img_back);
        imgDone = findViewById(R.id.img_done);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView txtDeviceName = findViewById(R.id.txt_device_name);
                    String newName = txtDeviceName.getText().toString().trim();
                    // Length counts bytes in the platform default charset (UTF-8 on Android), not
                    // characters: 24 ASCII letters pass, but nine three-byte characters make 27
                    // bytes and fail.
                    int length = newName.getBytes().length;
                    if (newName.equals("")) {
                        Common.tutkToast(EditNameActivity.this, getString(R.string.name_is_null));
                        return;
                    } else if (length > 24) {
                        Common.tutkToast(EditNameActivity.this, getString(R.string.length_wrong));
                        return;
                    } else if (Common.containsSpecialChar(newName)) {
                        Common.tutkToast(EditNameActivity.this, getString(R.string.input_wrong));
                        return;
                    }

                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    DatabaseUtil dbUtil = new DatabaseUtil(EditNameActivity.this, packageInfo.versionCode);
                    // The database is written first, and the in-memory item changes only after
                    // updateName reports at least one changed row, so a failed save leaves both
                    // copies on the old name.
                    if (dbUtil.updateName(newName, getApp().getDeviceItems().get(selectIndex).getUuid()) <= 0) {
                        Common.tutkToast(EditNameActivity.this, getString(R.string.save_device_name_failed));
                        return;
                    }

                    getApp().getDeviceItems().get(selectIndex).setName(newName);
                    Intent data = new Intent();
                    data.putExtra("deviceName", newName);
                    setResult(RESULT_OK, data);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }
}
