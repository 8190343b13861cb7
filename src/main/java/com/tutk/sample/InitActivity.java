/*
 * Start-up screen that shows the app version and opens the database helper. On a worker thread it
 * sets up the IOTC and AV libraries, loads saved devices into the application and starts the
 * connection service. After a 2 s pause it tells the main-thread handler to open MainActivity; if
 * either library fails to start, the handler exits the app instead. Alongside this it asks for
 * READ_PHONE_STATE and, once granted, stores the phone's device ID as the app's token. It also
 * holds an update flow: downFile streams a package into the app's files folder behind a progress
 * dialog, down hands over on the main thread, and update passes the file to the system installer.
 */
package com.tutk.sample;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.UpdateInfo;
import com.tutk.service.UpdateInfoService;
import com.tutk.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class InitActivity extends Activity {
    private ProgressDialog pBar;
    private UpdateInfo info;
    private DatabaseUtil dbUtil = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                getApp().exit();
            } else {
                Intent intent = new Intent();
                intent.setClass(InitActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an already running task is brought to the front, this new instance closes at once
        // so start-up does not run a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_init);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView txtVersion = findViewById(R.id.tv_version);
            txtVersion.setText(getString(R.string.version) + packageInfo.versionName);
            // If the package lookup throws, dbUtil stays null and the version text is not set.
            dbUtil = new DatabaseUtil(this, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getApp().addActivity(this);
        TextView txtInitTip = findViewById(R.id.tv_init_tip);
        txtInitTip.setText(getString(R.string.check_update));

        // Start-up work runs off the main thread, while the permission request below goes ahead at
        // the same time.
        new Thread(new InitTutkThread()).start();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Below Android 6 no runtime request is made here, so the token is set only when the
            // check above already reports the permission as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }else {
            TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String strTokenDeviceID = phoneManager.getDeviceId();
            getApp().setTokenDeviceID(strTokenDeviceID);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults, so every request code
        // is handled the same way and a denial just leaves the token unset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String strTokenDeviceID = phoneManager.getDeviceId();
        getApp().setTokenDeviceID(strTokenDeviceID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages and runnables already queued, such as a pending message 1 or a posted
        // install step.
        mHandler.removeCallbacksAndMessages(null);
        if (pBar != null) pBar.dismiss();
        pBar = null;
    }

    private class InitTutkThread implements Runnable {
        @Override
        public void run() {
            // Clear the shared pixel buffer in parallel
            for (int i = 0; i < 6; i++) {
                final int index = i;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = index; j < (index + 1) * 1024 * 1024; j++) {
                            MyApplication.mPixel[j] = 0x00;
                        }
                    }}).start();
            }

            // IOTC is configured and initialized before AV. The network-detect timeout is 1000 *
            // 10 = 10,000 ms.
            IOTCAPIs.IOTC_Set_Max_Session_Number(32);
            IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(1000 * 10);
            int result = IOTCAPIs.IOTC_Initialize2(0);
            if (result < 0) {
                mHandler.sendEmptyMessage(0);
                return;
            }

            // avInitialize is given 32 * 2 = 64.
            int ret = AVAPIs.avInitialize(32 * 2);
            if (ret < 0) {
                // When AV start-up fails, IOTC is shut down again before message 0 exits the app.
                IOTCAPIs.IOTC_DeInitialize();
                mHandler.sendEmptyMessage(0);
                return;
            }

            // 1024 * 2048 = 2,097,152 is passed as the client's maximum buffer size.
            AVAPIs.avClientSetMaxBufSize(1024 * 2048);
            // The saved devices are placed in the application before the connection service is
            // started.
            getApp().setDeviceItems(dbUtil.getAllDevice());
            getApp().startConnectService();
            try {
                // Holds the start screen for 2 s before message 1 opens MainActivity; an interrupt
                // only shortens the wait.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(1);
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_save);
        if (info.getSize().equals("")) {
            builder.setTitle(getString(R.string.update_tip) + info.getVersion());
        } else {
            builder.setTitle(getString(R.string.update_tip) + info.getVersion() + "(" + info.getSize() + ")");
        }
        String description = "";
        for (int i = 0; i < info.getDescription().size(); i++) {
            description = description + info.getDescription().get(i) + "\n";
        }
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    downFile(info.getUrl());
                } else {
                    Common.tutkToast(InitActivity.this, getString(R.string.SD));
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private boolean isNeedUpdate() {
        return info.getVersionCode() > getVersion();
    }

    private int getVersion() {
        int versionCode = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private String getVersionName() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    void downFile(final String url) {
        pBar = new ProgressDialog(this);
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setTitle(getString(R.string.download));
        pBar.setMessage(getString(R.string.holdtip));
        pBar.setProgress(0);
        // The dialog cannot be cancelled by the user while the download runs; its maximum is set
        // later from the response's content length, cast to int.
        pBar.setCancelable(false);
        pBar.show();
        // The thread keeps its own dialog, since onDestroy clears pBar while a download may still run.
        final ProgressDialog bar = pBar;
        new Thread() {
            public void run() {
                FileOutputStream fos = null;
                HttpUtil httpUtil = new HttpUtil();
                HttpClient client = httpUtil.getCustomClient(InitActivity.this);

                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    // Runs on this plain thread with a client from HttpUtil. The body is read in
                    // chunks of up to 1000 bytes, and the running total drives the progress bar:
                    // after three full reads it shows 3000.
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    int length = (int) entity.getContentLength();
                    bar.setMax(length);
                    InputStream is = entity.getContent();
                    if (is != null) {
                        // The package is kept in the app's own folder, where no other app can replace it before it is installed.
                        File file = new File(getFilesDir(), "android_i8cloud.apk");
                        // Any earlier package is deleted first, so the new download starts from an
                        // empty file.
                        if (file.exists())
                            file.delete();
                        fos = new FileOutputStream(file);
                        int count = 0, numRead;
                        byte[] buf = new byte[1000];
                        while ((numRead = is.read(buf)) != -1) {
                            fos.write(buf, 0, numRead);
                            count += numRead;
                            // Progress is written only while the dialog is still showing.
                            if (bar.isShowing())
                                bar.setProgress(count);
                        }
                        is.close();
                    }
                    // fos is null when the entity had no content stream; down() is still called in
                    // that case.
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    down();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The dialog cancel and failure toast are posted to the main-thread handler
                    // because this code runs on the download thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            bar.cancel();
                            Common.tutkToast(InitActivity.this, getString(R.string.download_failed));
                        }
                    });
                }
            }
        }.start();
    }

    void down() {
        // Posted to the handler so the dialog is closed and the installer started on the main
        // thread.
        mHandler.post(new Runnable() {
            public void run() {
                // The screen is gone (onDestroy cleared pBar): nothing is handed to the installer.
                if (pBar == null) return;
                pBar.cancel();
                update();
            }
        });
    }

    void update() {
        // From Android 7 the package is shared through a content URI from the FileProvider whose
        // authority is the package name plus ".FileProvider", with read access granted to the
        // installer. Earlier versions pass a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(getFilesDir(), "android_i8cloud.apk");
            Uri contentUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".FileProvider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(getFilesDir(), "android_i8cloud.apk");
            // Before Android 7 the installer reads the file itself: it may read it, but not change it.
            file.setReadable(true, false);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    private class UpdateThread implements Runnable {
        @Override
        public void run() {
            try {
                UpdateInfoService ser = new UpdateInfoService();
                info = ser.getUpdateInfo(getApp());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }
}
