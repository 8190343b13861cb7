/*
 * Runs a background loop that polls every connected device for control responses and routes what
 * arrives. Each pass restarts the connection service if it is not running, then calls avRecvIOCtrl
 * on each device with a 200 ms timeout. Responses split into slices are reassembled in the
 * application's packet and count maps, keyed by sequence number. Device info, storage, time zone,
 * verification and record-search results are written straight into shared application state. Alarm
 * logs, command results and disconnections are posted to mHandler, which saves alarms, shows
 * notifications and toasts, and sends update broadcasts. onDestroy clears the running flag so the
 * loop ends after its current pass.
 */
package com.tutk.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.AlarmItem;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;
import com.tutk.sample.alarm.AlarmListActivity;

public class RecvResponseService extends Service {
    /**
     * Read by the poll thread at the top of each pass and cleared by onDestroy; volatile so the
     * cleared value is seen on the other thread.
     */
    private volatile boolean bThreadRunning = true;
    /**
     * Fetched from the application each time a background alarm notification is built in
     * handleMessage.
     */
    private NotificationManager notificationManager;
    /**
     * Handler message code for a device-offline toast, kept apart from code 0 (alarm record) and
     * code 1 (command result).
     */
    private final int OFFLINE_TIP = 2;

    /**
     * Binding is not supported: a bindService caller gets UnsupportedOperationException, so the
     * service only runs when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets the flag in case a previous instance's onDestroy left the field false before this
        // thread starts.
        bThreadRunning = true;
        // The thread object is not kept; the only way to stop it is clearing bThreadRunning, which
        // is checked once per full pass over the devices.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (bThreadRunning) {
                    try {
                        // While the app is in the background an extra 500 ms is added, so a pass
                        // waits about 1 s in total instead of 0.5 s, plus the receive timeouts.
                        if (Common.isBackground(getApplicationContext())) {
                            Thread.sleep(500);
                        }
                        // The service is looked up by this class-name string, so renaming or
                        // moving that service means updating the string too.
                        if (!Common.isServiceWork(getApplicationContext(), "com.tutk.service.DeviceConnectService")) {
                            getApp().startConnectService();
                        }
                        // One buffer is shared by all devices in a pass; each successful receive
                        // overwrites it, so it is parsed right away before the next device is
                        // polled.
                        byte[] data = new byte[Common.AV_MAX_IOCTRL_DATA_SIZE];
                        // One-element array used as an out parameter for the received message
                        // type; its value is never read here.
                        int[] msgType = new int[1];
                        // The list size is read again on each iteration because the device list
                        // lives in the application and is shared with other code.
                        for (int i = 0; i < getApp().getDeviceItems().size(); i++) {
                            DeviceItem ditem = getApp().getDeviceItems().get(i);
                            // A negative AV index marks a device with no AV channel; the
                            // disconnect branch below sets it to -1, so dropped devices are
                            // skipped until something reconnects them.
                            if (ditem.getAvIndex() < 0) {
                                continue;
                            }
                            // Blocks for up to 200 ms per device, so with three idle devices a
                            // foreground pass takes about 3 × 200 + 500 = 1100 ms.
                            int ret = AVAPIs.avRecvIOCtrl(ditem.getAvIndex(), msgType, data, Common.AV_MAX_IOCTRL_DATA_SIZE, 200);
                            // A positive return is a byte count. The three disconnect codes are
                            // handled below; any other zero or negative result, such as a timeout,
                            // is ignored for this pass.
                            if (ret > 0) {
                                Common.PackSlice item = new Common.PackSlice();
                                // The whole buffer is parsed, not just the ret bytes received; the
                                // slice header carries its own length.
                                item.parseContent(data);

                                // A packet that fits in one slice is dispatched at once and never
                                // touches the reassembly maps.
                                if (item.getSliceCount() == 1) {
                                    Common.Packets packet = new Common.Packets();
                                    packet.parseContent(item.getData());
                                    switch (packet.getCmd()) {
                                        // Copies the parsed device description into the device's
                                        // item, broadcasts the update so screens refresh, then
                                        // saves the item to the database.
                                        case Common.GET_DEVICE_INFO: {
                                            Common.GetDeviceInfoResponse response = new Common.GetDeviceInfoResponse();
                                            response.parseContent(packet.getContent());
                                            Common.DeviceInfo deviceInfo = new Common.DeviceInfo();
                                            deviceInfo.parseContent(response.getDeviceInfo());
                                            getApp().getDeviceItems().get(i).setSerial(deviceInfo.getSerialNumber());
                                            getApp().getDeviceItems().get(i).setDiskCount(deviceInfo.getDiskCount());
                                            getApp().getDeviceItems().get(i).setType(deviceInfo.getDeviceType());
                                            getApp().getDeviceItems().get(i).setChannelCount(deviceInfo.getChCount());
                                            getApp().getDeviceItems().get(i).setAlarmInCount(deviceInfo.getAICount());
                                            getApp().getDeviceItems().get(i).setAlarmOutCount(deviceInfo.getAOCount());
                                            getApp().getDeviceItems().get(i).setMAC(deviceInfo.getMacAddr());
                                            getApp().getDeviceItems().get(i).setICVersion(deviceInfo.getSoftwareVersion());
                                            // The action is set both as the intent action and as
                                            // an "action" extra, so receivers may match on either
                                            // one.
                                            Intent intent = new Intent();
                                            intent.putExtra("action", Common.getUpdateDeviceInfoAction());
                                            intent.setAction(Common.getUpdateDeviceInfoAction());
                                            sendBroadcast(intent);
                                            try {
                                                // Database failures are only printed, so a failed
                                                // save does not stop the poll loop; the in-memory
                                                // item keeps the new values either way.
                                                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(RecvResponseService.this.getPackageName(), 0);
                                                DatabaseUtil db = new DatabaseUtil(getApplicationContext(), info.versionCode);
                                                db.updateDevice(getApp().getDeviceItems().get(i));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            break;
                                        }
                                        // A single-slice alarm log carries one entry; it is posted
                                        // as what=0 with the device uuid in the bundle, so the
                                        // database write and notification run on the handler's
                                        // thread.
                                        case Common.GET_ALARM_LOG: {
                                            Common.AlarmLogParam param = new Common.AlarmLogParam();
                                            param.parseContent(packet.getContent());
                                            Message message = new Message();
                                            message.what = 0;
                                            Bundle b = new Bundle();
                                            b.putString("uuid", ditem.getUuid());
                                            message.setData(b);
                                            message.obj = param;
                                            mHandler.sendMessage(message);
                                            break;
                                        }
                                        case Common.GET_STORAGE_STATUS: {
                                            Common.GetStorageStatusResponse response = new Common.GetStorageStatusResponse();
                                            response.parseContent(packet.getContent());
                                            // Fields change only on a success code; on any other
                                            // code the item keeps its previous storage values.
                                            if (response.getErrorCode() == Common.ERROR_CODE_SUCC) {
                                                getApp().getDeviceItems().get(i).setRecordStatus(response.getStatus());
                                                getApp().getDeviceItems().get(i).setTotalCapacity(response.getTotalCapacity());
                                                getApp().getDeviceItems().get(i).setSurplusCapacity(response.getRemainingCapacity());
                                            }
                                            break;
                                        }
                                        case Common.GET_TIME_ZONE: {
                                            Common.GetTimeZoneResponse response = new Common.GetTimeZoneResponse();
                                            response.parseContent(packet.getContent());
                                            if (response.getErrorCode() == Common.ERROR_CODE_SUCC) {
                                                getApp().getDeviceItems().get(i).setTimezone(response.getTimeZone());
                                            }
                                            break;
                                        }
                                        case Common.GET_VERIFICATION: {
                                            Common.GetVerificationResponse response = new Common.GetVerificationResponse();
                                            response.parseContent(packet.getContent());
                                            if (response.getErrorCode() == Common.ERROR_CODE_SUCC) {
                                                getApp().getDeviceItems().get(i).setVerification(response.getVerification());
                                            }
                                            break;
                                        }
                                        case Common.FILE_SEARCH: {
                                            // The sequence number maps back to the record key of
                                            // the search that asked for it. A response whose
                                            // sequence number has no key is parsed and then
                                            // dropped.
                                            Common.RecordSearchResponse response = new Common.RecordSearchResponse(item.getSeqNo(), getApp());
                                            response.parseContent(packet.getContent());
                                            if (getApp().getRecordKey().containsKey(item.getSeqNo())) {
                                                String key = getApp().getRecordKey().get(item.getSeqNo());
                                                if (getApp().getRecordHashMap().containsKey(key)) {
                                                    // Any older result under the same key is replaced.
                                                    // Removing the sequence entry afterwards means a
                                                    // second response with that number is ignored.
                                                    getApp().getRecordHashMap().remove(key);
                                                    System.gc();
                                                }
                                                getApp().addRecordHashMap(key, response.getRecordDataExistTimeSegments());
                                                getApp().getRecordKey().remove(item.getSeqNo());
                                            }
                                            break;
                                        }
                                        // Every other command is treated as a plain
                                        // acknowledgement: posted as what=1, with arg1 the
                                        // command, arg2 the error code, and obj the device index
                                        // boxed as an Integer.
                                        default: {
                                            Common.CommonResponse response = new Common.CommonResponse();
                                            response.parseContent(packet.getContent());
                                            Message message = new Message();
                                            message.what = 1;
                                            message.arg1 = packet.getCmd();
                                            message.arg2 = response.getErrorCode();
                                            message.obj = i;
                                            mHandler.sendMessage(message);
                                            break;
                                        }
                                    }
                                    // Skips the reassembly code below, which is only for packets
                                    // split across more than one slice.
                                    continue;
                                }

                                // Multi-slice packet: collect slices per sequence number until all have arrived
                                if (item.getSliceCount() <= 0 || item.getSliceNo() < 0 || item.getSliceNo() >= item.getSliceCount()
                                        || (long) item.getSliceCount() * Common.MAX_PACK_SLICE_CONTENT_LENGTH > Integer.MAX_VALUE
                                        || item.getLength() < 0 || item.getLength() > Common.MAX_PACK_SLICE_CONTENT_LENGTH
                                        || item.getData() == null || item.getLength() > item.getData().length) {
                                    // Drops slices whose header is inconsistent. Examples: a slice
                                    // number equal to the slice count (3 of 3), a length larger
                                    // than one slice, or a slice count whose buffer size would
                                    // overflow an int, which the long multiply checks before any
                                    // allocation.
                                    continue;
                                }
                                // Becomes the zero-based arrival count for this sequence number: 0
                                // for the first slice that arrives, then one more than the stored
                                // value.
                                int segmentNo = 0;
                                byte[] dataContent;
                                // The first slice of a sequence allocates sliceCount ×
                                // MAX_PACK_SLICE_CONTENT_LENGTH bytes. For 3 slices, slice k is
                                // copied at offset k × MAX; later slices reuse the stored buffer.
                                if (getApp().getPacketHashMap().containsKey(item.getSeqNo())) {
                                    dataContent = getApp().getPacketHashMap().get(item.getSeqNo());
                                } else {
                                    dataContent = new byte[item.getSliceCount() * Common.MAX_PACK_SLICE_CONTENT_LENGTH];
                                }
                                // Later slices may declare a different slice count than the one
                                // that sized the buffer, so their offset plus length is checked
                                // against the actual buffer, in long arithmetic.
                                if (dataContent == null || (long) item.getSliceNo() * Common.MAX_PACK_SLICE_CONTENT_LENGTH + item.getLength() > dataContent.length) {
                                    continue;
                                }
                                // The count map holds the arrival index of the last slice. Trace
                                // for 3 slices: first arrival has no entry, so 0, stored 0; second
                                // gives 1, stored 1; third gives 2, which equals 3 − 1, so the
                                // packet is complete.
                                if (getApp().containCountByKey(item.getSeqNo())) {
                                    segmentNo = getApp().getCountValue(item.getSeqNo());
                                    segmentNo++;
                                }
                                // The slice number only sets where the bytes land, so slices can
                                // arrive in any order. Completion below is decided by the number
                                // of arrivals.
                                System.arraycopy(item.getData(), 0, dataContent, item.getSliceNo() * Common.MAX_PACK_SLICE_CONTENT_LENGTH, item.getLength());
                                // Stores the buffer under its sequence number so the next slice of
                                // the same packet finds it.
                                getApp().addPacket(item.getSeqNo(), dataContent);
                                if (segmentNo == item.getSliceCount() - 1) {
                                    Common.Packets packet = new Common.Packets();
                                    // The whole buffer is parsed, including any zero padding after
                                    // the last slice's bytes; the packet header sets how much
                                    // content is used.
                                    packet.parseContent(dataContent);
                                    switch (packet.getCmd()) {
                                        // Same handling as a single-slice device-info response.
                                        case Common.GET_DEVICE_INFO: {
                                            Common.GetDeviceInfoResponse response = new Common.GetDeviceInfoResponse();
                                            response.parseContent(packet.getContent());
                                            Common.DeviceInfo deviceInfo = new Common.DeviceInfo();
                                            deviceInfo.parseContent(response.getDeviceInfo());
                                            getApp().getDeviceItems().get(i).setSerial(deviceInfo.getSerialNumber());
                                            getApp().getDeviceItems().get(i).setDiskCount(deviceInfo.getDiskCount());
                                            getApp().getDeviceItems().get(i).setType(deviceInfo.getDeviceType());
                                            getApp().getDeviceItems().get(i).setChannelCount(deviceInfo.getChCount());
                                            getApp().getDeviceItems().get(i).setAlarmInCount(deviceInfo.getAICount());
                                            getApp().getDeviceItems().get(i).setAlarmOutCount(deviceInfo.getAOCount());
                                            getApp().getDeviceItems().get(i).setMAC(deviceInfo.getMacAddr());
                                            getApp().getDeviceItems().get(i).setICVersion(deviceInfo.getSoftwareVersion());
                                            Intent intent = new Intent();
                                            intent.putExtra("action", Common.getUpdateDeviceInfoAction());
                                            intent.setAction(Common.getUpdateDeviceInfoAction());
                                            sendBroadcast(intent);
                                            try {
                                                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(RecvResponseService.this.getPackageName(), 0);
                                                DatabaseUtil db = new DatabaseUtil(getApplicationContext(), info.versionCode);
                                                db.updateDevice(getApp().getDeviceItems().get(i));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            break;
                                        }
                                        // Same record-key handling as a single-slice search
                                        // response.
                                        case Common.FILE_SEARCH: {
                                            Common.RecordSearchResponse response = new Common.RecordSearchResponse(item.getSeqNo(), getApp());
                                            response.parseContent(packet.getContent());
                                            if (getApp().getRecordKey().containsKey(item.getSeqNo())) {
                                                String key = getApp().getRecordKey().get(item.getSeqNo());
                                                if (getApp().getRecordHashMap().containsKey(key)) {
                                                    getApp().getRecordHashMap().remove(key);
                                                    System.gc();
                                                }
                                                getApp().addRecordHashMap(key, response.getRecordDataExistTimeSegments());
                                                getApp().getRecordKey().remove(item.getSeqNo());
                                            }
                                            break;
                                        }
                                        case Common.GET_ALARM_LOG: {
                                            Common.GetAlarmLogResponse response = new Common.GetAlarmLogResponse();
                                            response.parseContent(packet.getContent());
                                            // The handler takes one alarm a message, as from a
                                            // single slice.
                                            for (Common.AlarmLogParam param : response.getLog()) {
                                                Message message = new Message();
                                                message.what = 0;
                                                Bundle b = new Bundle();
                                                b.putString("uuid", ditem.getUuid());
                                                message.setData(b);
                                                message.obj = param;
                                                mHandler.sendMessage(message);
                                            }
                                            break;
                                        }
                                        // Other commands that arrive in several slices are not
                                        // posted to the handler, unlike the single-slice default
                                        // case.
                                        default:
                                            break;
                                    }
                                    // Runs for every completed packet whatever its command, so the
                                    // sequence number can be reused and its buffer released.
                                    getApp().removeCount(item.getSeqNo());
                                    getApp().getPacketHashMap().remove(item.getSeqNo());
                                } else {
                                    // Saves the new arrival index for the next slice of this
                                    // sequence.
                                    getApp().addCount(item.getSeqNo(), segmentNo);
                                }
                            } else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE || ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT || ret == AVAPIs.AV_ER_INVALID_SID) {
                                // On these three disconnect codes the session is closed and the
                                // item reset, so the device is skipped by the AV-index check until
                                // it reconnects.
                                IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(i).getSessionId());
                                getApp().getDeviceItems().get(i).setAvIndex(-1);
                                getApp().getDeviceItems().get(i).setSessionId(-1);
                                getApp().getDeviceItems().get(i).setOnline(false);
                                // The offline toast is posted to the handler with the device index
                                // in arg1, because a toast needs a looper thread rather than this
                                // worker thread.
                                Message message = new Message();
                                message.what = OFFLINE_TIP;
                                message.arg1 = i;
                                mHandler.sendMessage(message);
                                // Broadcast so screens showing the device's online state refresh.
                                Intent intent = new Intent();
                                intent.putExtra("action", Common.getUpdateDeviceInfoAction());
                                intent.setAction(Common.getUpdateDeviceInfoAction());
                                sendBroadcast(intent);
                            }
                        }
                        // Pause between passes; its placement inside the try means an exception
                        // also skips it, and the next pass starts at once.
                        Thread.sleep(500L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // The thread sees the cleared flag only after finishing the pass it is in, including its
        // receive timeouts and sleeps.
        bThreadRunning = false;
        // Drops messages still queued, so no alarm saves, notifications or toasts run after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Created at field initialisation with the no-argument constructor, so it uses the looper of
     * the thread that constructs the service, the main thread for a service.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 0 is one alarm entry: it is saved to the database, an alarm-update broadcast is
            // sent, a notification is shown if the app is in the background, and finally an
            // alarm-info broadcast is sent.
            if (msg.what == 0) {
                try {
                    Common.AlarmLogParam param = (Common.AlarmLogParam) msg.obj;
                    String uuid = msg.getData().getString("uuid");
                    PackageInfo info = getPackageManager().getPackageInfo(RecvResponseService.this.getPackageName(), 0);
                    DatabaseUtil db = new DatabaseUtil(getApplicationContext(), info.versionCode);
                    AlarmItem aitem = new AlarmItem();
                    aitem.setUuid(uuid);
                    aitem.setSno(param.getIndex());
                    aitem.setChannel(param.getCh());
                    aitem.setTime(param.getTime().getTimeInMillis());
                    // The row id returned by saveAlarm is narrowed to int before being stored back
                    // on the item.
                    int aid = (int) db.saveAlarm(aitem);
                    aitem.setAid(aid);
                    Intent intent1 = new Intent();
                    intent1.putExtra("action", Common.getUpdateAlarmInfoAction());
                    intent1.setAction(Common.getUpdateAlarmInfoAction());
                    getApp().sendBroadcast(intent1);
                    if (Common.isBackground(getApp())) {
                        notificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);
                        DeviceItem ditem = null;
                        int idx = 0;
                        // Finds the device whose uuid sent the alarm; idx is passed to the alarm
                        // list as selectIndex. If no uuid matches, idx ends equal to the list size
                        // and ditem stays null.
                        for (; idx < getApp().getDeviceItems().size(); idx++) {
                            DeviceItem candidate = getApp().getDeviceItems().get(idx);
                            if (candidate.getUuid().equals(uuid)) {
                                ditem = candidate;
                                break;
                            }
                        }
                        // Running per-device alarm count shown as the notification number: with 1
                        // stored for a uuid, the next alarm makes it 2.
                        int count = 0;
                        if (getApp().getAlarmListCount().containsKey(uuid)) {
                            count = getApp().getAlarmListCount().get(uuid);
                        }
                        count = count + 1;
                        getApp().getAlarmListCount().remove(uuid);
                        getApp().getAlarmListCount().put(uuid, count);
                        Intent intent = new Intent();
                        intent.putExtra("selectIndex", idx);
                        intent.setClass(getApp(), AlarmListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The alarm's index is the request code, so different alarms get separate
                        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when an index
                        // repeats.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApp(), param.getIndex(),
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Falls back to the uuid when the database holds no name for the device.
                        String name = db.getDeviceNameByUuid(uuid);
                        if (name == null || name.equals("")) {
                            name = uuid;
                        }
                        String deviceTitle = getApp().getString(R.string.device) + ":" + name;
                        Bitmap largeBmp = ((BitmapDrawable) getApp().getResources().getDrawable(R.mipmap.logo)).getBitmap();
                        Notification.Builder builder = new Notification.Builder(getApp());
                        builder.setContentTitle(getApp().getString(R.string.motion)).setContentText(deviceTitle).setNumber(count)
                                .setSmallIcon(R.mipmap.icon1).setLargeIcon(largeBmp)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setAutoCancel(true).setContentIntent(pendingIntent);
                        // The device id is the notification id, so each new alarm replaces that
                        // device's previous notification while the number shows the running total.
                        notificationManager.notify(ditem.getId(), builder.build());
                    }
                    // Sent for every saved alarm, whether or not the app is in the background.
                    Intent alarmIntent = new Intent();
                    alarmIntent.putExtra("action", Common.getAlarmInfoAction());
                    alarmIntent.setAction(Common.getAlarmInfoAction());
                    sendBroadcast(alarmIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 1) {
                // Only the explicit failure code takes this branch; success and any other error
                // code go to the else branch.
                if (msg.arg2 == Common.ERROR_CODE_FAIL) {
                    // Unboxes the device index that the poll thread stored as an Integer.
                    int idx = (int) msg.obj;
                    String name = getApp().getDeviceItems().get(idx).getName();
                    if (name == null || name.equals("")) {
                        name = getApp().getDeviceItems().get(idx).getUuid();
                    }
                    switch (msg.arg1) {
                        case Common.OPEN_RECORD_PLAY:
                            // The application's open-record result is set to -1 here and to 1 on
                            // success, so code waiting on that value can tell the outcome.
                            getApp().setOpenRecordResult(-1);
                            Common.tutkToast(getApplicationContext(), getString(R.string.open_replay_failed) + "[" + name + "]");
                            break;
                        case Common.CLOSE_RECORD_PLAY:
                            Common.tutkToast(getApplicationContext(), getString(R.string.close_replay_failed) + "[" + name + "]");
                            break;
                        case Common.OPEN_ALARM_PUSH:
                            // A failed request puts the motion-warning flag back to the state it
                            // had before the request: still off after a failed open, still on
                            // after a failed close.
                            getApp().getDeviceItems().get(idx).setMotionWarn(false);
                            Common.tutkToast(getApplicationContext(), getString(R.string.open_alarm_push_failed) + "[" + name + "]");
                            break;
                        case Common.CLOSE_ALARM_PUSH:
                            getApp().getDeviceItems().get(idx).setMotionWarn(true);
                            Common.tutkToast(getApplicationContext(), getString(R.string.close_alarm_push_failed) + "[" + name + "]");
                            break;
                        default:
                            break;
                    }
                } else {
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(RecvResponseService.this.getPackageName(), 0);
                        DatabaseUtil db = new DatabaseUtil(getApplicationContext(), info.versionCode);
                        int idx = ((int) msg.obj);
                        // On success, only the alarm-push commands change state: they update the
                        // flag in memory, save it by uuid and broadcast the change; the play
                        // commands only log.
                        switch (msg.arg1) {
                            case Common.OPEN_REALTIME_PLAY:
                                Common.tutkLogi("OPEN_REALTIME_PLAY success");
                                break;
                            case Common.CLOSE_REALTIME_PLAY:
                                Common.tutkLogi("CLOSE_REALTIME_PLAY success");
                                break;
                            case Common.OPEN_RECORD_PLAY:
                                getApp().setOpenRecordResult(1);
                                Common.tutkLogi("OPEN_RECORD_PLAY success");
                                break;
                            case Common.CLOSE_RECORD_PLAY:
                                Common.tutkLogi("CLOSE_RECORD_PLAY success");
                                break;
                            case Common.OPEN_ALARM_PUSH:
                                getApp().getDeviceItems().get(idx).setMotionWarn(true);
                                db.updateMotionMain(true, getApp().getDeviceItems().get(idx).getUuid());
                                Intent intent = new Intent();
                                intent.putExtra("action", Common.getUpdateMotionWarnAction());
                                intent.setAction(Common.getUpdateMotionWarnAction());
                                sendBroadcast(intent);
                                break;
                            case Common.CLOSE_ALARM_PUSH:
                                getApp().getDeviceItems().get(idx).setMotionWarn(false);
                                db.updateMotionMain(false, getApp().getDeviceItems().get(idx).getUuid());
                                Intent intent1 = new Intent();
                                intent1.putExtra("action", Common.getUpdateMotionWarnAction());
                                intent1.setAction(Common.getUpdateMotionWarnAction());
                                sendBroadcast(intent1);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == OFFLINE_TIP) {
                // arg1 holds the device index set by the disconnect branch of the poll loop.
                int idx = msg.arg1;
                String name = getApp().getDeviceItems().get(idx).getName();
                if (name == null || name.equals("")) {
                    name = getApp().getDeviceItems().get(idx).getUuid();
                }
                Common.tutkToast(getApplicationContext(), getApplicationContext().getString(R.string.device) + "[" + name + "]" + getApplicationContext().getString(R.string.been_offline));
            }
        }
    };

    /**
     * The running Application is cast to the app's own class, which holds the shared device list
     * and the reassembly and record maps.
     */
    private MyApplication getApp() {
        return (MyApplication) this.getApplication();
    }
}
