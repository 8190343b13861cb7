/*
 * Holds process-wide state for a camera client in one Android Application subclass. onCreate
 * installs the crash handler and records system info in the database. It then starts the response
 * and command services and loads a key sound. Screens and services share, through this object, the
 * device list, the activity list, the audio recorder and player, packet and record maps, and a
 * queue of outgoing command slices keyed by sequence number. uninit tears the services and every
 * device's AV client and session down before deinitializing the AV and IOTC libraries.
 */
package com.tutk.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;

import com.lordetra.RecordDataExistTimeSegment;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.bll.CrashHandler;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.CaptureItem;
import com.tutk.model.DeviceItem;
import com.tutk.model.SystemInfo;
import com.tutk.sample.R;
import com.tutk.service.DeviceConnectService;
import com.tutk.service.RecvResponseService;
import com.tutk.service.SendCmdService;
import com.tutk.service.SendTalkDataService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {

    /**
     * Instance field rather than a constant, so it is read through getTAG.
     */
    private String TAG = "TUTKCLOUD_TAG";

    /**
     * The address and port come from JVM system properties when set, otherwise from the fallback
     * strings, and are fixed once the application object is built.
     */
    private String networkIP = System.getProperty("network.ip", "203.0.113.10");                     // CGI IP
    private String networkPort = System.getProperty("network.port", "443");                             // CGI Port

    public String getTAG() {
        return TAG;
    }

    /**
     * Only addActivity puts activities here, since onActivityCreated below is empty; removal
     * happens automatically on destroy.
     */
    private List<Activity> activityList = new LinkedList<Activity>();   // Save activity

    private ArrayList<DeviceItem> deviceItems = new ArrayList<>();      // DeviceItem list

    /**
     * Twenty-four entries one hour apart, so index i is the offset i - 11 hours; for example index
     * 19 gives "GMT +08:00".
     */
    private String[] timezoneList = {        // Camera time zone list
            "GMT -11:00",
            "GMT -10:00",
            "GMT -09:00",
            "GMT -08:00",
            "GMT -07:00",
            "GMT -06:00",
            "GMT -05:00",
            "GMT -04:00",
            "GMT -03:00",
            "GMT -02:00",
            "GMT -01:00",
            "GMT +00:00",
            "GMT +01:00",
            "GMT +02:00",
            "GMT +03:00",
            "GMT +04:00",
            "GMT +05:00",
            "GMT +06:00",
            "GMT +07:00",
            "GMT +08:00",
            "GMT +09:00",
            "GMT +10:00",
            "GMT +11:00",
            "GMT +12:00"
    };

    /**
     * Each Intent is built on first start and reused, so the matching stop method names the same
     * service; a stop before any start does nothing.
     */
    private Intent recvService = null;      // Receive CMD service
    private Intent connectService = null;   // Device connect service
    private Intent recvFrameService = null; // Receive frame data service
    private Intent sendIntercomDataService = null;  // Send intercom service
    private Intent sendCmdService = null;   // Send CMD service
    /**
     * sp is created in onCreate and music holds the sound id returned by load, which getMusic
     * hands to callers that play it through getSp.
     */
    private SoundPool sp = null;
    private int music = 0;
    public SoundPool getSp() {
        return sp;
    }
    public int getMusic() {
        return music;
    }

    private int openRecordResult = 0;

    /**
     * Read and advanced only through getSeqNo.
     */
    private int seqNo = 0;

    public void setOpenRecordResult(int openRecordResult) {
        this.openRecordResult = openRecordResult;
    }

    public int getOpenRecordResult() {
        return openRecordResult;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before the rest of setup so it is in place while the database and services
        // start.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // An activity leaves the list once it is destroyed, finished or recreated.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });

        try {

            // If the package lookup fails, the database steps are skipped and systemInfo stays
            // null.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            DatabaseUtil databaseUtil = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
            databaseUtil.saveSystem();
            setSystemInfo(databaseUtil.getSystemInfo());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the response and command services start here; the connect and intercom services
        // wait for their own start calls.
        startRecvService();

        startSendCmdService();

        // Up to 10 simultaneous streams on the music stream type; SoundPool.load is asynchronous,
        // so the sound may not play until loading has finished.
        sp = new SoundPool(10, getStreamType(), 0);
        music = sp.load(this, R.raw.key_sound, 1);
    }

    @Override
    public void onTerminate() {
        uninit();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Services are stopped first, then each device's AV client index is stopped before its session
     * id is closed, and AV is deinitialized before IOTC.
     */
    public void uninit() {
        stopConnectService();
        stopRecvService();
        stopSendCmdService();

        DeviceItem deviceItem;
        for (int i = 0; i < deviceItems.size(); i++) {
            deviceItem = deviceItems.get(i);
            AVAPIs.avClientStop(deviceItem.getAvIndex());
            IOTCAPIs.IOTC_Session_Close(deviceItem.getSessionId());
        }

        AVAPIs.avDeInitialize();
        IOTCAPIs.IOTC_DeInitialize();
    }

    public void startConnectService() {
        if (connectService == null) {
            connectService = new Intent(getApplicationContext(), DeviceConnectService.class);
        }
        startService(connectService);
    }

    public void stopConnectService() {
        if (connectService != null) {
            stopService(connectService);
        }
    }

    public void startSendCmdService() {
        if (sendCmdService == null) {
            sendCmdService = new Intent(getApplicationContext(), SendCmdService.class);
        }
        startService(sendCmdService);
    }

    public void stopSendCmdService() {
        if (sendCmdService != null) {
            stopService(sendCmdService);
        }
    }

    public void startRecvService() {
        if (recvService == null) {
            recvService = new Intent(getApplicationContext(), RecvResponseService.class);
        }
        this.startService(recvService);
    }

    public void stopRecvService() {
        if (recvService != null) {
            stopService(recvService);
        }
    }

    public void startIntercomService() {
        if (sendIntercomDataService == null) {
            sendIntercomDataService = new Intent(getApplicationContext(), SendTalkDataService.class);
        }
        this.startService(sendIntercomDataService);
    }

    public void stopIntercomService() {
        if (sendIntercomDataService != null) {
            stopService(sendIntercomDataService);
        }
    }

    /**
     * Activities must call this themselves to be closed later by finishActivity or exit.
     */
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * finishActivity asks every listed activity to finish, and the finally block kills the process
     * whether or not that threw.
     */
    public void exit() {
        try {
            finishActivity();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        System.exit(1);
    }

    public void finishActivity() {
        // Activities that are finishing but not yet destroyed are still in the list and are
        // skipped here.
        for (Activity activity : activityList) {
            // The null check covers a null passed to addActivity.
            if (null != activity) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Compares only the language part of the current locale, so both "zh" with any region or
     * script match.
     */
    public boolean isZh() {
        Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    public String getNetworkIP() {
        return networkIP;
    }

    public String getNetworkPort() {
        return networkPort;
    }

    /**
     * Empties the list held until now, unless the caller passes that same list back, so anyone
     * still holding it from getDeviceItems sees it empty, then keeps the caller's list itself
     * rather than a copy.
     */
    public void setDeviceItems(ArrayList<DeviceItem> deviceItems) {
        if (this.deviceItems != deviceItems) {
            this.deviceItems.clear();
        }
        this.deviceItems = deviceItems;
    }

    public ArrayList<DeviceItem> getDeviceItems() {
        return deviceItems;
    }

    /**
     * Reports whether this package holds the permission, falling back to a JELLY_BEAN_MR2 target
     * when the package lookup fails.
     */
    public boolean selfPermissionGranted(Context context, String permission) {
        boolean result = false;     // default as fail
        int targetSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // On Android 6.0 and later, apps targeting 23 or higher use the runtime check; older
        // targets go through the support library PermissionChecker, which also reports a
        // permission denied through app ops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // 23 or high
                result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                // <23
                result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            // Before Android 6.0, permissions are granted at install, so a plain check of the
            // calling or own process is enough.
            result = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public String[] getTimezoneList() {
        return timezoneList;
    }

    /**
     * Post-increment: the first call returns 0, the next 1, and so on; past Integer.MAX_VALUE the
     * int wraps to negative values.
     */
    public int getSeqNo() {
        int seq = seqNo;
        seqNo++;
        return seq;
    }

    // Audio --------------------------------------------------------------------
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack;
    /**
     * Keyed by sequence number; addPacket replaces any earlier data stored under the same number.
     */
    private HashMap<Integer, byte[]> packetHashMap = new HashMap<Integer, byte[]>();
    /**
     * This class only appends; any removal goes through the list getIntercomBuffer returns.
     */
    private ArrayList<ByteBuffer> intercomBuffers = new ArrayList<ByteBuffer>();

    private void setAudioRecord(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
    }
    public AudioRecord getAudioRecord() {
        return audioRecord;
    }
    public AudioTrack getAudioTrack() {
        return audioTrack;
    }
    /**
     * Does nothing when a recorder already exists; since chkNewDev returns true, the
     * VOICE_COMMUNICATION source is the one used.
     */
    public void initAudioRecord() {
        if (getAudioRecord() == null) {
            if (chkNewDev()) {
                setAudioRecord(new AudioRecord(getAudioSource_2(), getSampleRateInHz(), getChannelConfig(), getAudioFormat(), getBufferSizeInBytes()));
            } else {
                setAudioRecord(new AudioRecord(getAudioSource(), getSampleRateInHz(), getChannelConfig(), getAudioFormat(), getBufferSizeInBytes()));
            }
            // Recording starts right after construction, so callers may read from getAudioRecord
            // as soon as this returns.
            audioRecord.startRecording();
        }
    }
    /**
     * Exceptions from stop or release are printed and not rethrown.
     */
    public void releaseAudioRecord() {
        try {
            if (getAudioRecord() != null) {
                getAudioRecord().stop();
                getAudioRecord().release();
                setAudioRecord(null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public boolean chkNewDev() {
        return true;
    }
    public int getAudioSource_2() {		// for VOICE_COMMUNICATION
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }
    public int getAudioSource() {     	// for MIC
        return MediaRecorder.AudioSource.MIC;
    }
    public int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }
    public int getSampleRateInHz() {
        return 8000;
    }
    public int getChannelConfig() {
        return AudioFormat.CHANNEL_CONFIGURATION_MONO;
    }
    public int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }
    /**
     * At 8000 Hz, mono, 16-bit PCM (16000 bytes per second), 5120 bytes hold 320 ms of audio.
     */
    public int getBufferSizeInBytes() {
        return 5120;
    }
    public int getMode() {
        return AudioTrack.MODE_STREAM;
    }
    public short getNumOfSample() {			// 160 for 8KHz,
        return (short) (getSampleRateInHz() * 0.02);
    }
    /**
     * Calling initAudioRecord first matters: only then is the recorder's audio session id passed
     * to the track; otherwise the track gets its own session.
     */
    public void initAudioTrack() {
        try {
            if (audioTrack == null) {
                if (chkNewDev() && getAudioRecord() != null) {
                    // Buffer is 160 samples times 4 = 640 bytes, which at 2 bytes per mono sample
                    // is 320 samples, or 40 ms at 8000 Hz.
                    audioTrack = new AudioTrack(getStreamType(), getSampleRateInHz(), getChannelConfig(), getAudioFormat(), getNumOfSample() * 4, getMode(), getAudioRecord().getAudioSessionId());
                } else {
                    audioTrack = new AudioTrack(getStreamType(), getSampleRateInHz(), getChannelConfig(), getAudioFormat(), getNumOfSample() * 4, getMode());
                }
                audioTrack.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public ArrayList<ByteBuffer> getIntercomBuffer() {
        return intercomBuffers;
    }

    public void addIntercomBuffer(ByteBuffer byteBuffer) {
        intercomBuffers.add(byteBuffer);
    }

    public HashMap<Integer, byte[]> getPacketHashMap() {
        return packetHashMap;
    }

    public void addPacket(Integer seqNo, byte[] data) {
        this.packetHashMap.put(seqNo, data);
    }

    private HashMap<Integer, Integer> countHashMap = new HashMap<Integer, Integer>();

    /**
     * Callers should check containCountByKey first, because an absent key yields null and unboxing
     * it to int throws NullPointerException.
     */
    public int getCountValue(Integer key) {
        return countHashMap.get(key);
    }

    public void addCount(Integer key, Integer value) {
        countHashMap.put(key, value);
    }

    public void removeCount(Integer key) {
        this.countHashMap.remove(key);
    }

    public boolean containCountByKey(Integer key) {
        return this.countHashMap.containsKey(key);
    }

    /**
     * Maps a string key to its recorded time segments; addRecordHashMap replaces any list already
     * under that key.
     */
    private HashMap<String, List<RecordDataExistTimeSegment>> recordHashMap = new HashMap<String, List<RecordDataExistTimeSegment>>();

    public HashMap<String, List<RecordDataExistTimeSegment>> getRecordHashMap() {
        return recordHashMap;
    }

    public void addRecordHashMap(String key, List<RecordDataExistTimeSegment> list) {
        recordHashMap.put(key, list);
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> recordKey = new HashMap<Integer, String>();

    public HashMap<Integer, String> getRecordKey() {
        return recordKey;
    }

    /**
     * Swaps in the caller's map itself, so maps returned earlier by getRecordKey no longer reflect
     * this field.
     */
    public void setRecordKey(HashMap<Integer, String> recordKey) {
        this.recordKey = recordKey;
    }

    public static final int VIDEO_BUF_SIZE = 409600;
    public static final int FRAME_INFO_SIZE = 16;
    public static byte[] mPixel = new byte[6291456];

    /**
     * Example: with storage mounted and date "abc", the result is the external storage root plus
     * "/DCIM/Camera/Capture/abc/"; an empty date stops at "Capture/". date must not be null, since
     * equals is called on it.
     */
    private String capturePath(String date) {
        String path;
        String folderPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getPath();
            folderPath = path + "/DCIM/Camera/Capture/";
        } else {
            // Without mounted storage the folder is the root-level "/DCIM/Camera/" with no Capture
            // subfolder.
            path = "/DCIM/Camera/";
            folderPath = path;
        }
        if (!date.equals("")) {
            folderPath = folderPath + date + "/";
        }
        return folderPath;
    }

    /**
     * Same layout as capturePath but under "Alarm/", sharing the same unmounted fallback folder.
     */
    private String alarmPath(String date) {
        String path;
        String folderPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getPath();
            folderPath = path + "/DCIM/Camera/Alarm/";
        } else {
            path = "/DCIM/Camera/";
            folderPath = path;
        }
        if (!date.equals("")) {
            folderPath = folderPath + date + "/";
        }
        return folderPath;
    }

    /**
     * Picks the capture or alarm folder, creates it with parents if needed, and returns "" when
     * that creation fails.
     */
    public String getPicturePath(boolean capture, String date) {
        String path;
        if (capture) {
            path = capturePath(date);
        } else {
            path = alarmPath(date);
        }
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return "";
            }
        }

        // A CaptureItem with this path and date is saved on every successful call, even when the
        // folder already existed; database errors are printed and the path is still returned.
        CaptureItem captureItem = new CaptureItem();
        captureItem.setPath(path);
        captureItem.setDate(date);
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            DatabaseUtil databaseUtil = new DatabaseUtil(getApplicationContext(), packageInfo.versionCode);
            databaseUtil.saveCapture(captureItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private SystemInfo systemInfo = null;

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    private String tokenDeviceID;

    public String getTokenDeviceID() {
        return tokenDeviceID;
    }

    public void setTokenDeviceID(String tokenDeviceID) {
        this.tokenDeviceID = tokenDeviceID;
    }

    private HashMap<String, Integer> alarmListCount = new HashMap<String, Integer>();

    public HashMap<String, Integer> getAlarmListCount() {
        return alarmListCount;
    }

    /**
     * A LinkedHashMap, so iteration follows first insertion order; putting an existing seqNo
     * replaces the value but keeps its old position.
     */
    private HashMap<Integer, CmdPackage> cmdPackages = new LinkedHashMap<Integer, CmdPackage>();

    public HashMap<Integer, CmdPackage> getCmdPackages() {
        return cmdPackages;
    }

    /**
     * Stores the slice under the key seqNo instead of sending anything, replacing any earlier
     * entry with the same key, and always returns 0.
     */
    public int avSendIOCtrl(int avIndex, int seqNo, Common.PackSlice packSlice) {
        CmdPackage cmdPackage = new CmdPackage();
        cmdPackage.setAvIndex(avIndex);
        cmdPackage.setPackSlice(packSlice);
        cmdPackages.put(seqNo, cmdPackage);
        return 0;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to this application object;
     * it pairs an AV channel index with the slice to send on it.
     */
    public class CmdPackage {
        private int avIndex;
        private Common.PackSlice packSlice;

        public Common.PackSlice getPackSlice() {
            return packSlice;
        }

        public void setPackSlice(Common.PackSlice packSlice) {
            this.packSlice = packSlice;
        }

        public int getAvIndex() {
            return avIndex;
        }

        public void setAvIndex(int avIndex) {
            this.avIndex = avIndex;
        }
    }
}
