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

/**
 * Background service that retries device connections every five seconds, one thread per device
 * that still lacks a channel.
 */
public class DeviceConnectService extends Service {
	
	private volatile boolean bThreadRunning = true;
	/**
	 * Devices whose connection thread still runs, across restarts of this service: a connection
	 * can take longer than the five-second poll, and must not be started twice.
	 */
	private static final Set<DeviceItem> connecting = Collections.synchronizedSet(new HashSet<DeviceItem>());
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is unsupported; the service is only started.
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
											if(sid < 0){
												connecting.remove(device);
												return;
											}
											//通过sessionID连接设备
											int nRet = IOTCAPIs.IOTC_Connect_ByUID_Parallel(device.getUuid(), sid);
											if(nRet<0){
												// The session is closed on connect or channel
												// failure so its id is not held.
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
											connecting.remove(device);
											//更新设备在列表中的信息
											Intent intent = new Intent();
											intent.putExtra("action", Common.getUpdateDeviceInfoAction());
											// Receivers register by action, so the action is set
											// on the intent as well as in the extra.
											intent.setAction(Common.getUpdateDeviceInfoAction());
											sendBroadcast(intent);
											
											// 命令 0，无负载
											final int seqNo = getApp().getSeqNo();
											Common.Packets packets = new Common.Packets(Common.GET_DEVICE_INFO,seqNo , null ,0);
									        Common.PackSlice p = new Common.PackSlice(packets.getSeqNo(),1,0, packets.packContent(),packets.packContent().length);
									        getApp().avSendIOCtrl(avIndex, seqNo , p);
									        
									        // Commands 11 and 25 are sent only for devices with
									        // motion warning on; they go to the channel index
									        // stored above.
									        if(device.isMotionWarn()){
									        	//开启报警
										        Common.AlarmPushParam alarmPushParam = new Common.AlarmPushParam(getApp().getTokenDeviceID());
										        int alarmSeq = getApp().getSeqNo();
										        Common.Packets alarmPush = new Common.Packets(Common.OPEN_ALARM_PUSH,alarmSeq , 
										        		alarmPushParam.packContent() , alarmPushParam.packContent().length);
										        Common.PackSlice alarmSlice = new Common.PackSlice(alarmPush.getSeqNo(), 1, 0, alarmPush.packContent(), alarmPush.packContent().length);
										        getApp().avSendIOCtrl(device.getAvIndex(), alarmSeq, alarmSlice);
										        
										        // 命令 25，无负载
										        int trackSeq = getApp().getSeqNo();
										        Common.Packets trackPacket = new Common.Packets(Common.OPEN_ALARM_CALLBACK, trackSeq , null , 0);
										        Common.PackSlice trackSlice = new Common.PackSlice(trackPacket.getSeqNo(), 1, 0, trackPacket.packContent(), trackPacket.packContent().length);
										        getApp().avSendIOCtrl(device.getAvIndex(), trackSeq , trackSlice);
									        }
									        
									        // 命令 15，无负载
									        final int registerSeqNo = getApp().getSeqNo();
									        Common.Packets registerPacket = new Common.Packets(Common.GET_VERIFICATION, registerSeqNo,null,0);
									        Common.PackSlice registerSlice = new Common.PackSlice( registerPacket.getSeqNo(),1, 0, registerPacket.packContent(), registerPacket.packContent().length);
									        getApp().avSendIOCtrl(device.getAvIndex(), registerSeqNo , registerSlice);
									        
									        // 命令 17，无负载
									        final int netSeqNo = getApp().getSeqNo();
									        Common.Packets netPacket = new Common.Packets(Common.GET_STORAGE_STATUS, netSeqNo,null,0);
									        Common.PackSlice netSlice = new Common.PackSlice( netPacket.getSeqNo(),1, 0, netPacket.packContent(), netPacket.packContent().length);
									        getApp().avSendIOCtrl(device.getAvIndex(), netSeqNo , netSlice);
									        
									        // 命令 18，无负载
									        final int gprsSeqNo = getApp().getSeqNo();
									        Common.Packets gprsPacket = new Common.Packets(Common.GET_TIME_ZONE, gprsSeqNo,null,0);
									        Common.PackSlice gprsSlice = new Common.PackSlice( gprsPacket.getSeqNo(),1, 0, gprsPacket.packContent(), gprsPacket.packContent().length);
									        getApp().avSendIOCtrl(device.getAvIndex(), gprsSeqNo , gprsSlice);
										}
									}).start();
								}
							}
						}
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
		// This stops the polling loop after its current pass; connection threads already started
		// still run to the end.
		bThreadRunning = false;
		super.onDestroy();
	}
	
	private MyApplication getApp(){
		return (MyApplication)this.getApplication();
	}
}
