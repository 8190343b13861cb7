/*
 * Registers a new device by uid, entered by typing or by scanning a code with CaptureActivity. The
 * done button validates the uid and checks it against both the application's in-memory list and
 * the database. It then saves a DeviceItem with default flags, reloads the application's list and
 * returns RESULT_OK. Scanning first needs the camera permission, so the permission answer and the
 * scan result each come back through their own callback.
 */
package com.tutk.sample;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sweep.capture.CaptureActivity;
import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;

public class AddDeviceActivity extends Activity {
	
	/**
	 * Request code for the camera permission prompt, matched in onRequestPermissionsResult; the
	 * scanner activity itself uses request code 0.
	 */
	private static int SEND_CAMERA_REQUEST_CODE = 1;
	private ImageView imgBack   = null;
	private ImageView imgDone   = null;
	private ImageView imgSweep  = null;
	private EditText txtUuid     = null;
	private EditText txtUserName = null;
	private EditText txtPassword = null;
	private TextView txtWifiSetting = null;
	/**
	 * Holds the text after the colon of the last scan; it is reset to empty at the start of each
	 * successful scan result and when parsing fails.
	 */
	private String strSerial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		getApp().addActivity(this);
		
		// Must run before the click setup methods, which attach listeners to the views it looks
		// up.
		initView();
		backClick();
		doneClick();
		sweepClick();
		wifiSettingClick();
	}
	
	private void initView() {
		imgBack     = findViewById(R.id.img_back);
		imgDone     = findViewById(R.id.img_done);
		imgSweep    = findViewById(R.id.img_sweep);
		imgBack.setBackgroundResource(R.mipmap.back);
		
		txtWifiSetting  = findViewById(R.id.txt_wifi_setting);
		txtWifiSetting.setVisibility(View.GONE);
		
		txtUuid = findViewById(R.id.txt_uuid);
		txtUserName = findViewById(R.id.txt_user_name);
		txtPassword = findViewById(R.id.txt_password);
		// With the password field hidden and the user name field never read, the saved DeviceItem
		// carries only the uid and the default flags.
		txtPassword.setVisibility(View.GONE);
	}
	
	private void backClick(){
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void doneClick() {
		imgDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String uuid = txtUuid.getText().toString().trim();
				
				// Checks run in order: empty, more than 24 bytes, then special characters. The
				// length is counted in bytes, so 24 ASCII characters pass while 9 three-byte
				// characters (27 bytes) are rejected.
				if (uuid.equals("")) {
					Common.tutkToast(AddDeviceActivity.this, getString(R.string.uuid_empty));
				}
				else if (uuid.getBytes().length > 24 ) {
					Common.tutkToast(AddDeviceActivity.this, getString(R.string.length_wrong));
				}
				else if (Common.containsSpecialChar(uuid)) {
					Common.tutkToast(AddDeviceActivity.this, getString(R.string.input_wrong));
				}
				else {
					// The in-memory duplicate check runs first; the database check below catches a
					// uid stored but missing from the application's list, and both show the same
					// toast.
					for (int i=0; i<getApp().getDeviceItems().size(); i++) {
						if (getApp().getDeviceItems().get(i).getUuid().equals(uuid)) {
							Common.tutkToast(AddDeviceActivity.this, getString(R.string.exists_device));
							return;
						}
					}

					try {
						PackageManager pm = getPackageManager();
						PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
						DatabaseUtil dbUtil = new DatabaseUtil(AddDeviceActivity.this, pi.versionCode);
						DeviceItem deviceItem = new DeviceItem();
						deviceItem.setUuid(txtUuid.getText().toString().trim());
						// New devices start with voice capture, voice recording and motion
						// warnings on, and decoding off.
						deviceItem.setCapVoice(true);
						deviceItem.setRecordVoice(true);
						deviceItem.setMotionWarn(true);
						deviceItem.setDecode(false);

						if (!dbUtil.existsDevice(deviceItem.getUuid())) {
							deviceItem = dbUtil.saveDevice(deviceItem);
							// A save counts as successful only when a DeviceItem comes back with a
							// positive id; otherwise the screen stays open with a failure toast.
							if (deviceItem != null && deviceItem.getId() > 0) {
								Common.tutkToast(AddDeviceActivity.this, getString(R.string.add_success));
								// Reloads the whole list from the database so the application's
								// copy includes the new row with its id.
								getApp().setDeviceItems(dbUtil.getAllDevice());
								// Blocks the click handler for one second before returning
								// RESULT_OK and finishing.
								Thread.sleep(1000);

								setResult(RESULT_OK);
								finish();
							}
                            else {
                                Common.tutkToast(AddDeviceActivity.this, getString(R.string.add_failed));
                            }
						}
						else {
							Common.tutkToast(AddDeviceActivity.this, getString(R.string.exists_device));
						}

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void sweepClick() {
		imgSweep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// With the permission already held, the scanner starts at once; otherwise it
					// is launched from onRequestPermissionsResult after the user grants access.
					if (getApp().selfPermissionGranted(AddDeviceActivity.this, android.Manifest.permission.CAMERA)) {
						Intent it = new Intent(AddDeviceActivity.this, CaptureActivity.class);
						startActivityForResult(it, 0);
					}
					else {
						ActivityCompat.requestPermissions(AddDeviceActivity.this, new String[] { android.Manifest.permission.CAMERA },
								SEND_CAMERA_REQUEST_CODE);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == SEND_CAMERA_REQUEST_CODE) {
			// An empty grantResults array, as on a cancelled prompt, is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent it = new Intent(AddDeviceActivity.this, CaptureActivity.class);
				startActivityForResult(it, 0);
			} else {
				Common.tutkToast(AddDeviceActivity.this, getString(R.string.no_camera_permission));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
			try {
				strSerial = "";
				String res = data.getExtras().getString("result");

				// The scan must read "uid:serial". For "ABC123:9876" the uid field becomes ABC123
				// and strSerial becomes 9876, and the user still has to tap done. For "ABC:",
				// split drops the trailing empty part, so parts[1] throws and the catch below
				// clears the field.
				if (res.equals("") || !res.contains(":")) {
					Common.tutkToast(AddDeviceActivity.this, getString(R.string.valid_device));
					return;
				}

				String[] parts = res.split(":");
				String strUuid = parts[0];
				strSerial = parts[1];
				txtUuid.setText(strUuid);
			} catch (Exception ex) {
                // Also reached when data or its "result" extra is null, leaving the same cleared
                // state and toast.
                ex.printStackTrace();
				strSerial = "";
				txtUuid.setText("");
				Common.tutkToast(AddDeviceActivity.this, getString(R.string.valid_device));
			}
		}
	}
	
	private void wifiSettingClick() {
		txtWifiSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	private MyApplication getApp() {
		// The cast requires the app's Application class to be MyApplication.
		return (MyApplication) getApplication();
	}
}
