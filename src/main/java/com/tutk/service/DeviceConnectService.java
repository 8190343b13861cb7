/*
 * Keeps the devices in the application's device list connected. A background loop scans the list
 * every five seconds. For each device with no open channel and no attempt under way, it starts a
 * separate thread. That thread opens a session, connects by the device's UID, starts an audio or
 * video channel, stores the result on the device, broadcasts an update and sends a fixed series of
 * query commands. The loop and these threads share the static connecting set, and the loop ends
 * once onDestroy clears the running flag.
 */
package com.tutk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DeviceConnectService extends Service {
	
	/**
	 * Volatile so the loop thread sees the false that onDestroy writes from another thread.
	 */
	private volatile boolean bThreadRunning = true;
	/**
	 * Devices whose connection thread still runs, across restarts of this service: a connection
	 * can take longer than the five-second poll, and must not be started twice.
	 */
	private static final Set<DeviceItem> connecting = Collections.synchronizedSet(new HashSet<DeviceItem>());
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so the service can only be started, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		bThreadRunning = true;
		new Thread(new Runnable(){
			public void run() {
				while(bThreadRunning){
					try{
						//当应用程序的设备列表有设备时候进入
						if(getApp().getDeviceItems().size()>0){
							// The size is read again on each step, so a device added during a pass
							// is still reached.
							for (int i = 0; i < getApp().getDeviceItems().size(); i++) {
								final DeviceItem device = getApp().getDeviceItems().get(i);
								// Only devices without an open channel (negative index) and no
								// connection under way get a connection attempt, and the index is
								// stored only after both session and channel succeed.
								if(device.getAvIndex() <  0 && connecting.add(device)){
									new Thread(new Runnable(){
										public void run() {
											int avIndex = -1;
											//获取一个sessionID
											int sid = IOTCAPIs.IOTC_Get_SessionID();
											// No session exists yet, so there is nothing to close;
											// dropping the mark lets the next poll retry this
											// device.
											if(sid < 0){
												connecting.remove(device);
												return;
											}
											//通过sessionID连接设备
											int nRet = IOTCAPIs.IOTC_Connect_ByUID_Parallel(device.getUuid(), sid);
											if(nRet<0){
												// Once a session exists, each failure closes it
												// before clearing the mark, so a retry begins with a
												// fresh session.
												IOTCAPIs.IOTC_Session_Close(sid);
												connecting.remove(device);
												return;
											}
											//通过sessionID开启一条视频或者音频通道
											avIndex = AVAPIs.avClientStart2(sid, "TUTK","ANTS", 10, new int[1], 0, new int[]{-1});
											if(avIndex < 0){
												IOTCAPIs.IOTC_Session_Close(sid);
												connecting.remove(device);
												return;
											}
											// The device itself, not its list slot: the list may have
											// changed while this thread connected.
											device.setSessionId(nRet);
											device.setAvIndex(avIndex);
											device.setOnline(true);
											// After the index is stored, later polls skip the
											// device by its non-negative index rather than by this
											// mark.
											connecting.remove(device);
											//更新设备在列表中的信息
											Intent intent = new Intent();
											// The extra and the broadcast action carry the same
											// value.
											intent.putExtra("action", Common.getUpdateDeviceInfoAction());
											intent.setAction(Common.getUpdateDeviceInfoAction());
											sendBroadcast(intent);
											
											// 命令 0，无负载
											final int seqNo = getApp().getSeqNo();
											Common.Packets packets = new Common.Packets(Common.GET_DEVICE_INFO,seqNo , null ,0);
									        Common.PackSlice slice = new Common.PackSlice(packets.getSeqNo(),1,0, packets.packContent(),packets.packContent().length);
									        // Each command takes its own sequence number from the
									        // application and goes out as one slice built from the
									        // packed packet.
									        getApp().avSendIOCtrl(avIndex, seqNo , slice);
									        
									        // Alarm push and alarm callback are turned on only for
									        // devices with motion warning set; the push payload
									        // carries the application's token device ID.
									        if(device.isMotionWarn()){
									        	//开启报警
										        Common.AlarmPushParam alarmPushParam = new Common.AlarmPushParam(getApp().getTokenDeviceID());
										        int alarmSeq = getApp().getSeqNo();
										        Common.Packets alarmPush = new Common.Packets(Common.OPEN_ALARM_PUSH,alarmSeq , 
										        		alarmPushParam.packContent() , alarmPushParam.packContent().length);
										        Common.PackSlice alarmSlice = new Common.PackSlice(alarmPush.getSeqNo(), 1, 0, alarmPush.packContent(), alarmPush.packContent().length);
										        getApp().avSendIOCtrl(device.getAvIndex(), alarmSeq, alarmSlice);
										        
										        // 命令 25，无负载
										        int callbackSeq = getApp().getSeqNo();
										        Common.Packets callbackPacket = new Common.Packets(Common.OPEN_ALARM_CALLBACK, callbackSeq , null , 0);
										        Common.PackSlice callbackSlice = new Common.PackSlice(callbackPacket.getSeqNo(), 1, 0, callbackPacket.packContent(), callbackPacket.packContent().length);
										        getApp().avSendIOCtrl(device.getAvIndex(), callbackSeq , callbackSlice);
									        }
									        
									        // 命令 15，无负载
									        final int verificationSeqNo = getApp().getSeqNo();
									        Common.Packets verificationPacket = new Common.Packets(Common.GET_VERIFICATION, verificationSeqNo,null,0);
									        Common.PackSlice verificationSlice = new Common.PackSlice( verificationPacket.getSeqNo(),1, 0, verificationPacket.packContent(), verificationPacket.packContent().length);
									        getApp().avSendIOCtrl(device.getAvIndex(), verificationSeqNo , verificationSlice);
									        
									        // 命令 17，无负载
									        final int storageSeqNo = getApp().getSeqNo();
									        Common.Packets storagePacket = new Common.Packets(Common.GET_STORAGE_STATUS, storageSeqNo,null,0);
									        Common.PackSlice storageSlice = new Common.PackSlice( storagePacket.getSeqNo(),1, 0, storagePacket.packContent(), storagePacket.packContent().length);
									        getApp().avSendIOCtrl(device.getAvIndex(), storageSeqNo , storageSlice);
									        
									        // 命令 18，无负载
									        final int timeZoneSeqNo = getApp().getSeqNo();
									        Common.Packets timeZonePacket = new Common.Packets(Common.GET_TIME_ZONE, timeZoneSeqNo,null,0);
									        Common.PackSlice timeZoneSlice = new Common.PackSlice( timeZonePacket.getSeqNo(),1, 0, timeZonePacket.packContent(), timeZonePacket.packContent().length);
									        getApp().avSendIOCtrl(device.getAvIndex(), timeZoneSeqNo , timeZoneSlice);
										}
									}).start();
								}
							}
						}
						// The pause follows the scan, so the first scan runs right after onCreate.
						// An exception skips the pause, and the next scan starts at once.
						Thread.sleep(5000);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onDestroy() {
		// This ends the scan loop once its current pass or sleep finishes; connection threads
		// already started run on to their end.
		bThreadRunning = false;
		super.onDestroy();
	}
	
	private MyApplication getApp(){
		// The cast throws ClassCastException unless the running application is a MyApplication.
		return (MyApplication)this.getApplication();
	}
}
