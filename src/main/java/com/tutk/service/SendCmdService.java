/*
 * Runs a background worker that drains the application's shared command map one entry per pass and
 * sends each entry as an AV IO-control message to the device item whose av index matches. The
 * worker starts in onCreate and loops until onDestroy clears a volatile flag. When a send reports
 * that the remote session is gone, the worker closes that device's session and marks the device
 * offline, so later commands for that av index find no device.
 */
package com.tutk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Description:发送Cmd执行程序
 */
public class SendCmdService extends Service {

	public SendCmdService() {
	}
	/**
	 * Volatile so that the write in onDestroy becomes visible to the worker thread, which then
	 * ends after finishing its current pass.
	 */
	private volatile boolean bThreadRunning = true;
	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so the service can only be used through startService.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	public void onCreate() {

		super.onCreate();
		bThreadRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (bThreadRunning) {
					// The worker polls an empty map every 40 ms rather than waiting to be
					// notified.
					if (getApp().getCmdPackages().size() == 0) {
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						try {
							// 每次只处理队列中的第一个命令
							Iterator<Map.Entry<Integer,MyApplication.CmdPackage>> it = getApp().getCmdPackages().entrySet().iterator();
							if (it.hasNext()) {
								final int nKey = it.next().getKey();
								MyApplication.CmdPackage cmdPackage = getApp().getCmdPackages().get(nKey);
								int nAvIndex = cmdPackage.getAvIndex();
								int deviceIndex = -1;
								Common.PackSlice packSlice = cmdPackage.getPackSlice();

								// The first device item with an equal av index is chosen.
								for (int i = 0;i < getApp().getDeviceItems().size();i ++) {
									if (getApp().getDeviceItems().get(i).getAvIndex() == nAvIndex) {
										deviceIndex = i;
										break;
									}
								}
								// If no device item has this av index (its device was deleted or
								// went offline), the command is dropped unsent.
								if (deviceIndex >= 0) {
									long startTime = Calendar.getInstance().getTimeInMillis();
									// The call is timed only so that the duration can be logged
									// with its result code.
									int nRet = AVAPIs.avSendIOCtrl(nAvIndex,256,packSlice.packContent(),packSlice.packContent().length);
									long endTime = Calendar.getInstance().getTimeInMillis();

									Log.i(getApp().getTAG(),"AVAPIs.avSendIOCtrl time : " + (endTime - startTime) + "  result : " + nRet);

									try {
										// Each send is followed by a 100 ms pause, so successive
										// commands go out at least that far apart.
										Thread.sleep(100);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}

									// After these three errors the session is closed and the av
									// index and session id are set to -1. Later commands carrying
									// the old av index then match no device and are dropped.
									if (nRet == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT
											|| nRet == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE
											|| nRet == AVAPIs.AV_ER_INVALID_SID) {

										IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(deviceIndex).getSessionId());
										getApp().getDeviceItems().get(deviceIndex).setAvIndex(-1);
										getApp().getDeviceItems().get(deviceIndex).setSessionId(-1);
										getApp().getDeviceItems().get(deviceIndex).setOnline(false);
									}
								}
								// The command is removed whether it was sent, failed or dropped,
								// so it is never retried.
								getApp().getCmdPackages().remove(Integer.valueOf(nKey));
							}
						} catch (Exception e) {
							// An exception before the removal leaves the entry in the map, so it
							// is tried again on the next pass.
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	@Override
	public void onDestroy() {
		// This only stops the worker loop and does not wait for the thread to finish.
		bThreadRunning = false;


		super.onDestroy();
	}
	private MyApplication getApp(){
		return (MyApplication)getApplication();
	}
}
