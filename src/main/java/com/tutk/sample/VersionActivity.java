/*
 * Shows the installed version and, on request, checks for a newer build, downloads it and hands it
 * to the system installer. The button starts a worker that fetches UpdateInfo into the shared info
 * field and then always signals mHandler. mHandler shows a dialog only when the fetch succeeded
 * and the remote version code is higher than the installed one. Confirming downloads the package
 * on another thread into app-private storage while a progress dialog counts the bytes. down then
 * posts back to the main thread to close the dialog and call update. onDestroy clears the shared
 * pBar field, so a download that finishes after the screen closes opens no installer.
 */
package com.tutk.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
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

/*******************************************************
 * 版本信息
 ******************************************************/
public class VersionActivity extends Activity {

    /**
     * The worker thread writes this field and the main thread reads it after mHandler's message;
     * it stays null until a fetch succeeds.
     */
    private UpdateInfo info;

    private ProgressDialog pBar;

    private ImageView imgBack = null;

    private Button btnVersion = null;

    private TextView txtVersion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        getApp().addActivity(this);

        imgBack = findViewById(R.id.img_back);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnVersion = findViewById(R.id.btn_version);
        txtVersion = findViewById(R.id.txt_version);
        // If the package lookup fails, getVersionName returns an empty name and the label shows
        // only the version prefix.
        txtVersion.setText(getString(R.string.version) + getVersionName());
        btnVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts its own thread, so the network fetch never runs on the main
                // thread.
                new Thread(new UpdateThread()).start();
            }
        });
    }

    /**
     * 显示更新内容
     */
    private void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_save);

        // An empty size string leaves the size out of the title. For example, version 2.1 with
        // size 5M gives the update tip followed by 2.1(5M).
        if (info.getSize().equals(""))
            builder.setTitle(getString(R.string.update_tip) + info.getVersion());
        else
            builder.setTitle(getString(R.string.update_tip) + info.getVersion() + "(" + info.getSize() + ")");

        String content = "";

        // A newline follows each description line, so three lines give a message that ends with
        // one trailing line break.
        for (int i = 0; i < info.getDescription().size(); i++) {
            content += info.getDescription().get(i) + "\n";
        }

        builder.setMessage(content);
        // The dialog cannot be dismissed without a choice, so the user must press one of its two
        // buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The download starts only when external storage reports MEDIA_MOUNTED; otherwise
                // a toast is shown and nothing is fetched.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    downFile(info.getUrl());
                } else {
                    Common.tutkToast(VersionActivity.this, getString(R.string.SD));
                }
            }
        });
        // Cancel only closes the dialog, and the check can be run again from the button.
        builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message arrives whether or not the fetch succeeded, so a fetch that left info
            // null shows no dialog.
            if (info != null && isNeedUpdate()) {
                showUpdateDialog();
            }
        }
    };

    public class UpdateThread implements Runnable {
        @Override
        public void run() {
            try {
                UpdateInfoService service = new UpdateInfoService();
                info = service.getUpdateInfo(getApp());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is sent outside the try block, so the main thread hears back even when
            // getUpdateInfo throws.
            mHandler.sendEmptyMessage(0);
        }
    }

    private boolean isNeedUpdate() {
        int versionCode = info.getVersionCode();
        int currentVersion = getVersion();
        // The comparison is strictly greater, so equal codes mean no update. When getVersion fails
        // it returns -1, so any remote code of 0 or more counts as newer.
        return versionCode > currentVersion;
    }

    /**
     * 获取当前版本号
     */
    private int getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取版本名称
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    void downFile(final String url) {

        pBar = new ProgressDialog(this);
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setTitle(getString(R.string.download));
        pBar.setMessage(getString(R.string.holdtip));
        pBar.setProgress(0);
        pBar.setCancelable(false);
        pBar.setProgressDrawable(getResources().getDrawable(R.drawable.player_setting_bright_progressbar));
        pBar.show();
        // The thread keeps its own dialog, since onDestroy clears pBar while a download may still run.
        final ProgressDialog bar = pBar;
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new HttpUtil().getCustomClient(VersionActivity.this);
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // getContentLength is negative when the length is unknown, and the int cast
                    // truncates sizes above Integer.MAX_VALUE, so the bar maximum matches the file
                    // only for known sizes below about 2 GB.
                    int length = (int) entity.getContentLength();
                    bar.setMax(length);
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {

                        // The package is kept in the app's own folder, where no other app can replace it before it is installed.
                        File file = new File(getFilesDir(), "android_tutk_icloud.apk");
                        if (file.exists()) {
                            file.delete();
                        }

                        fileOutputStream = new FileOutputStream(file);
                        int count = 0;
                        // The stream is read in chunks of up to 1000 bytes, and count adds each
                        // chunk's real size. For example, 2500 bytes can arrive as 1000, 1000 and
                        // 500, taking the bar to 2500.
                        byte[] buf = new byte[1000];
                        while (true) {
                            int numRead = is.read(buf);
                            if (numRead == -1) {
                                break;
                            }
                            fileOutputStream.write(buf, 0, numRead);
                            count += numRead;
                            // Progress updates stop once the dialog is no longer showing, for
                            // example after onDestroy dismissed it, but the file is still written
                            // to the end.
                            if (bar.isShowing())
                                bar.setProgress(count);
                        }
                        is.close();
                    }

                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    // down is reached only on the success path, after the stream has been flushed
                    // and closed.
                    down();
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bar.cancel();
                            Common.tutkToast(VersionActivity.this, getString(R.string.download_failed));
                        }
                    });
                }
            }
        }.start();
    }

    void down() {
        // Posting to mHandler runs the runnable on the main thread without going through
        // handleMessage, so the update dialog is not shown again.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The screen is gone (onDestroy cleared pBar): nothing is handed to the installer.
                if (pBar == null) return;
                pBar.cancel();
                update();
            }
        });
    }

    void update() {
        // From Android 7, a file Uri passed to another app is refused, so the package is shared
        // through the FileProvider whose authority is the package name plus .FileProvider. The
        // flag lets the installer read that one Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = getApplicationContext().getPackageName();
            Uri apkUri = FileProvider.getUriForFile(this, packageName + ".FileProvider", new File(getFilesDir(), "android_tutk_icloud.apk"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Before Android 7 the installer reads the file itself: it may read it, but not change it.
            new File(getFilesDir(), "android_tutk_icloud.apk").setReadable(true, false);
            intent.setDataAndType(Uri.fromFile(new File(getFilesDir(), "android_tutk_icloud.apk")), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pBar != null) pBar.dismiss();
        // down checks for this null value and skips the installer once the screen is gone.
        pBar = null;
    }

    private MyApplication getApp() {
        return (MyApplication) getApplication();
    }

}
