/*
 * Scans nearby Wi-Fi networks and fills a spinner with their SSIDs. A tap on the scan button,
 * which is also clicked once when the view is built, first checks location permission. If it is
 * granted, the tap turns Wi-Fi on, shows a cancellable progress dialog and starts a background
 * thread that scans, stores the results and posts message 0 to mHandler. If permission must be
 * requested, onRequestPermissionsResult runs the same steps once it is granted. The handler
 * dismisses the dialog and builds the spinner adapter, so the dialog, thread and result list are
 * state shared by the tap path, the permission callback, the worker thread and the handler.
 */
package com.tutk.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.bll.WifiAdmin;
import com.tutk.sample.R;

import java.util.ArrayList;
import java.util.List;

public class WifiFragment extends Fragment {

    /**
     * Sent with the permission request and matched in onRequestPermissionsResult so that other
     * request results are ignored.
     */
    private static final int SEND_WIFI_REQUEST_CODE = 0;
    private Spinner spinnerWifi = null;
    private TextView txtPassword = null;
    private Button btnScan = null;
    /**
     * Static, so it is shared by every instance of this fragment; the handler dismisses it and
     * onDestroy clears it.
     */
    private static ProgressDialog progressDialog;
    private WifiAdmin wifiAdmin = null;
    /**
     * Written by the scan thread and read by the handler only after message 0 arrives.
     */
    private List<ScanResult> mScanResults;
    /**
     * Kept so the dialog's cancel listener can interrupt the scan thread; interrupt only sets the
     * thread's interrupt flag.
     */
    private Thread wifiThread = null;
    /**
     * Nothing in this file changes it, so each refresh selects the first network again.
     */
    private int selectIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wifi, container, false);

        wifiAdmin = new WifiAdmin(getActivity());
        spinnerWifi = v.findViewById(R.id.spinner_wifi);
        txtPassword = v.findViewById(R.id.txt_password);
        btnScan = v.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result means a request was just made, and the scan then starts from
                // onRequestPermissionsResult instead of here.
                if(checkPermission()) {
                    wifiAdmin.openWifi();
                    progressDialog = ProgressDialog.show(getActivity(), getString(R.string.holdtip), getString(R.string.picture_image_loading), true);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (wifiThread != null) {
                                wifiThread.interrupt();
                                wifiThread = null;
                            }
                        }
                    });

                    // The scan runs off the UI thread; only the handler touches views, after the
                    // results are stored.
                    wifiThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            wifiAdmin.startScan();
                            mScanResults = wifiAdmin.getWifiList();
                            mHandler.sendEmptyMessage(0);
                        }
                    });

                    wifiThread.start();
                }
            }
        });

        // Starts the first scan as soon as the view exists, without waiting for a tap.
        btnScan.performClick();

        return v;
    }

    /**
     * Collects the fine and coarse location permissions not yet granted. On Android M and later a
     * non-empty list is requested and false is returned; below M it returns true even when the
     * list is not empty. For example, with fine granted and coarse missing, one permission is
     * requested and the method returns false.
     */
    private boolean checkPermission() {
        List<String> needPermissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (needPermissionList.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(needPermissionList.toArray(new String[needPermissionList.size()]), SEND_WIFI_REQUEST_CODE);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SEND_WIFI_REQUEST_CODE) {
            // Only the first result is checked, so the outcome follows the first permission in the
            // request; a cancelled request gives empty arrays and falls to the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The same steps as the scan button's path: open Wi-Fi, show the dialog, then scan
                // on a new thread.
                wifiAdmin.openWifi();
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.holdtip), getString(R.string.picture_image_loading), true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (wifiThread != null) {
                            wifiThread.interrupt();
                            wifiThread = null;
                        }
                    }
                });

                wifiThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wifiAdmin.startScan();
                        mScanResults = wifiAdmin.getWifiList();
                        mHandler.sendEmptyMessage(0);
                    }
                });

                wifiThread.start();
            } else {
                Common.tutkToast(getActivity(), getString(R.string.no_permission));
            }
        }
    }

    /**
     * Created with the no-argument constructor while the fragment is constructed, so it delivers
     * messages on that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A scan that ends after the screen has gone finds no dialog and no activity.
            if (getActivity() == null) {
                return;
            }
            // The dialog is closed before the list is filled, whatever the message.
            progressDialog.dismiss();

            switch (msg.what) {
                case 0:
                    // One entry per scan result, in list order; an empty result list gives an
                    // empty spinner.
                    String[] spinnerItems = new String[mScanResults.size()];
                    for (int i = 0; i < mScanResults.size(); i++) {
                        spinnerItems[i] = mScanResults.get(i).SSID;
                    }

                    ArrayAdapter<String> spinnerAdapter=new ArrayAdapter<String>(getActivity(), R.layout.custom_spiner_text_item, spinnerItems);
                    spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                    spinnerWifi.setAdapter(spinnerAdapter);
                    spinnerWifi.setSelection(selectIndex);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Drops queued scan messages; one that a running scan sends later finds no activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Cleared after super.onDestroy so the static field no longer holds this fragment's
        // dialog.
        progressDialog = null;
    }
}
