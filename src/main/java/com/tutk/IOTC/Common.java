/*
 * Collects the constants, Android helper methods and fixed-layout message classes used to exchange
 * binary messages with devices. Message types that are sent build a byte array in packContent, and
 * types that are received fill their fields in parseContent. Each int field takes 4 bytes, written
 * or read through the Packet helpers at a fixed offset, and STimeDay's 24 bytes are nested inside
 * larger records. Packets wraps a payload with a command, sequence number and length, and
 * PackSlice wraps data with slice numbering; both clamp the declared length to the bytes actually
 * received. Several static helpers read system files, Build fields or ActivityManager state, and
 * return a default such as 0, null or an empty string when a read fails.
 */
package com.tutk.IOTC;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import com.lordetra.RecordDataExistTimeSegment;
import com.tutk.application.MyApplication;
import com.tutk.util.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static com.tutk.IOTC.Packet.byteArrayToInt_Little;
import static com.tutk.IOTC.Packet.byteArrayToShort_Little;
import static com.tutk.IOTC.Packet.intToByteArray_Little;

/**
 * Holds only static members and static nested classes, so it carries no per-instance state.
 */
public class Common {
	/**
	 * A PackSlice carrying this many data bytes packs to 1004 + 16 = 1020 bytes, because PackSlice
	 * adds a 16-byte header.
	 */
	public static final int MAX_PACK_SLICE_CONTENT_LENGTH = 1004;
	public static final int MAX_CLIENT_RECV_BUFF_SIZE = 4096;
	public static final int AV_MAX_IOCTRL_DATA_SIZE = 1024;
	/**
	 * Evaluates to 320000 bytes.
	 */
	public static final int MAX_VIDEO_BUFF_SIZE = 320 * 1000;
	public static final byte AUDIO_BACK_CHANNEL = 1;
	public static final int SESSION_ALIVE_TIMEOUT = 5;
	public static final String DISCOVERY_REQUEST = "TUTK_DEVICE_DISCOVERY";
	public static final String TUTK_DEVICE_LOGIN_NAME = "TUTK";
	public static final String TUTK_DEVICE_LOGIN_PASS = "YOUR_DEVICE_LOGIN_PASS";
	public static final int TIMEOUT = 200;
	public static final int MAX_DEVICE_NUM = 32;
	/**
	 * The four SPLIT values are the squares 1, 4, 9 and 16.
	 */
	public static final int SPLIT1 = 1;
	public static final int SPLIT4 = 4;
	public static final int SPLIT9 = 9;
	public static final int SPLIT16 = 16;
	public static final int CONDITION_AND = 1;
	public static final int CONDITION_OR = 2;
	/**
	 * Record-type values. All except DELAY_REC (3) and MANUAL_REC (4) are single bits (1, 2, 8,
	 * 16, 32), so those can be combined with bitwise OR.
	 */
	public static final int UNDEFINED_REC = 1;
	public static final int PREV_REC = 2;
	public static final int DELAY_REC = 3;
	public static final int MANUAL_REC = 4;
	public static final int ALARM_REC = 32;
	public static final int SCHEDULE_REC = 8;
	public static final int MOTION_REC = 16;
	/**
	 * 59 is 1 + 2 + 8 + 16 + 32, the OR of UNDEFINED_REC, PREV_REC, SCHEDULE_REC, MOTION_REC and
	 * ALARM_REC. In binary it is 111011, so the 4 bit of MANUAL_REC is not set.
	 */
	public static final int ALL_REC = 59;
	public static final int DEVICE_TYPE_DVR = 0x01;
	public static final int DEVICE_TYPE_NVR = 0x02;
	public static final int DEVICE_TYPE_IPC = 0x03;
	public static final int DEVICE_TYPE_DEC = 0x04;
	public static final int ERROR_CODE_SUCC = 0x00;
	public static final int ERROR_CODE_FAIL = 0x01;
	public static final int ERROR_CODE_INVALID_ARG = 0x02;
	public static final int STORAGE_STATUS_NORMAL = 0x00;
	public static final int STORAGE_STATUS_EXCEPTION = 0x01;
	public static final byte ROOT_CHANNEL = 0x00;
	/**
	 * Command codes are spread across this list. Together, the constants from GET_DEVICE_INFO (0)
	 * to CLOSE_ALARM_CALLBACK (26) take each value from 0 to 26 exactly once.
	 */
	public static final int OPEN_REALTIME_PLAY = 1;
	public static final int CLOSE_REALTIME_PLAY = 2;
	public static final int OPEN_RECORD_PLAY = 7;
	public static final int CLOSE_RECORD_PLAY = 8;
	public static final int PTZ_CTRL = 0x05;
	public static final int OPEN_INTERCOM = 3;
	public static final int CLOSE_INTERCOM = 4;
	public static final int OPEN_ALARM_PUSH = 11;
	public static final int CLOSE_ALARM_PUSH = 12;
	public static final int FILE_SEARCH = 6;
	public static final int RECORD_PLAY_SEEK_TIME = 9;
	public static final int CLOSE_RECORD_PLAY_EX = 21;
	/**
	 * One more than the highest command code, 26, so an array indexed by command code needs 27
	 * slots.
	 */
	public static final int MAX_COMMAND_COUNT = 27;
	public static final int GET_TIME_ZONE = 18;
	/**
	 * Field widths for the byte layouts of the nested classes. The private ones can only be used
	 * inside Common.
	 */
	private static final int MAX_UID_LENGTH = 32;
	private static final int MAX_VERIFICATION_LENGTH = 64;
	static final int MAX_PHONE_ID_LENGTH = 128;
	private static final int SERIAL_NUMBER_LENGTH = 64;
	private static final int SOFTWARE_VERSION_LENGTH = 64;
	private static final int MAC_ADDR_LENGTH = 32;
	public static final int GET_VERIFICATION = 15;
	public static final int SET_VERIFICATION = 16;
	public static final int OPEN_ALARM_CALLBACK = 25;
	public static final int CLOSE_ALARM_CALLBACK = 26;
	public static final int GET_ALARM_LOG = 13;
	public static final int GET_ALARM_PICTURE = 14;
	
	/**
	 * The data-type values 1 to 4 reuse numbers that are also command codes; they form a separate
	 * numbering.
	 */
	public static final int REALTIME_DATA = 1;
	public static final int GET_DEVICE_INFO = 0;
	public static final int OPEN_RECORD_PLAY_EX = 20;
	public static final int RECORD_DATA = 2;
	/**
	 * The PTZ values shown here are 1 to 10 for movement and stop, and 17 to 22 for zoom, focus
	 * and iris.
	 */
	public static final int PTZ_MOVE_UP = 1;
	public static final int PTZ_MOVE_DOWN = 2;
	public static final int PTZ_MOVE_LEFT = 3;
	public static final int PTZ_MOVE_RIGHT = 4;
	public static final int PTZ_MOVE_LEFT_UP = 5;
	public static final int PTZ_MOVE_LEFT_DOWN = 6;
	public static final int PTZ_MOVE_RIGHT_UP = 7;
	public static final int PTZ_MOVE_RIGHT_DOWN = 8;
	public static final int PTZ_FOCUS_FAR = 20;
	public static final int PTZ_FOCUS_NEAR = 19;
	public static final int PTZ_IRIS_OPEN = 21;
	public static final int PTZ_IRIS_CLOSE = 22;
	public static final int PTZ_ZOOM_IN = 17;
	public static final int PTZ_ZOOM_OUT = 18;
	public static final int PTZ_MOVE_AUTO = 9;
	public static final int PTZ_MOVE_STOP = 10;
	/**
	 * Shares the value 10 with PTZ_MOVE_STOP; the two belong to different numberings.
	 */
	public static final int RECORD_PLAY_SET_KEY_FRAME = 10;
	public static final int RECORD_PLAY_SET_KEY_FRAME_EX = 23;
	public static final int INTERCOM_DATA = 3;
	public static final int PICTURE_DATA = 4;
	public static final int SEARCH_FILE_EX = 24;
	public static final int RECORD_PLAY_SEEK_TIME_EX = 22;
	public static final int SHOW_MAX_WIN_COUNT = 4;
	public static final int SET_TIME_ZONE = 19;
	public static final int GET_STORAGE_STATUS = 17;
	public static final int MAIN_STREAM = 1;
    public static final int SUB_STREAM = 2;
    /**
     * Not final, so any code can change this value at runtime.
     */
    public static int MAX_ALARM_LENGTH = 1000;

    /**
     * Returns the fixed value 30000 on every call, whatever the state.
     */
    public static long getVideoOffsetTime() {
        return 30000;
    }
    /**
     * Has an empty body, so every message passed here is discarded, including the one logged in
     * RecordSearchResponse.parseContent.
     */
    public static void tutkLogi(String msg) {
    }
    /**
     * Returns true when str contains at least one character from the set in limitEx. For example
     * "cam#1" gives true and "cam_01" gives false, since letters, digits, underscore and hyphen
     * are not in the set.
     */
    public static boolean containsSpecialChar(String str){
         boolean tag = true;
         // A single character class of ASCII punctuation plus full-width and CJK punctuation.
         // Because find() searches rather than matching the whole string, one such character
         // anywhere is enough.
         String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
         Pattern pattern=Pattern.compile(limitEx);
         Matcher  m=pattern.matcher(str);
         if (m.find()) {
             tag = true;
         }else{
             tag = false;
         }
        return tag;
    }
    /**
     * These cpufreq paths read core cpu0 only. The kernel reports the values in these files in
     * kHz.
     */
    private static final String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String kCpuInfoMinFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    private static final String kCpuInfoCurFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    /**
     * These getters return fixed action strings, so code that compares actions must use the same
     * getter on both sides. Note that getUpdateAlarmInfoAction has a different prefix from the
     * others.
     */
    public static String getAddDeviceAction() {
        return "com.tutk.sample.adddeviceaction";
    }

    public static String getAlarmInfoAction() {
        return "com.tutk.sample.getalarminfoaction";
    }

    public static String getUpdateAlarmInfoAction() {
        return "com.tutk.fragment.alarmdevicefragment";
    }

    public static String getUpdateDeviceInfoAction() {
        return "com.tutk.sample.updatedeviceinfo";
    }
    public static String getUpdateMotionWarnAction() {
        return "com.tutk.recv.motion.warn";
    }

    /**
     * Decodes the whole file at filePath. It returns null if the file can't be opened or any
     * exception is raised, and BitmapFactory itself returns null for data it can't decode. The
     * stream is closed in finally whatever the outcome.
     */
    public static Bitmap getBitmap(String filePath, boolean isThumbnail) {
        FileInputStream fileInputStream = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // Thumbnails use 2 bytes per pixel (RGB_565) and a sample size of 10. BitmapFactory
            // rounds the sample size down to a power of two (8), so a 1920x1080 image decodes to
            // about 240x135.
            if (isThumbnail) {
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inSampleSize = 10;
            }
            // A full decode, not a bounds-only pass, so pixel data is returned.
            opt.inJustDecodeBounds = false;
            fileInputStream = new FileInputStream(filePath);
            return BitmapFactory.decodeStream(fileInputStream, null, opt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Scans the platform codec list for a MediaCodec element whose first attribute starts with
     * "OMX." but not with "OMX.google.". For example, "OMX.abc.video.decoder" makes the result
     * true, while "OMX.google.h264.decoder" does not.
     */
    public static boolean isSupportMediaCodecHardDecoder() {
        File file = new File("/system/etc/media_codecs.xml");
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (Exception e) {
        }
        // The open failure above is swallowed, so a null stream is the only sign that the file is
        // missing or unreadable; in that case the answer is false.
        if (in == null) {
            return false;
        } else {
            boolean hasMediaCodec = false;
            try {
                XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
                pullParser.setInput(in, "UTF-8");
                int event = pullParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName is null for events that are not tags; the constant-first equals
                    // below handles that without throwing.
                    String tagName = pullParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("MediaCodec".equals(tagName)) {
                                // The attribute is taken by index 0, not by name, so the name must
                                // be the first attribute listed. Any MediaCodec tag counts,
                                // whether it declares an encoder or a decoder.
                                String name = pullParser.getAttributeValue(0);
                                if (name.startsWith("OMX.") && !name.startsWith("OMX.google.")) {
                                    hasMediaCodec = true;
                                }
                            }
                            break;
                    }
                    event = pullParser.next();
                }
                // The finally block below still closes the stream before this value reaches the
                // caller.
                return hasMediaCodec;
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // a parse error keeps whatever was found before it
            return hasMediaCodec;
        }
    }

    /**
     * 判断程序是否在后台运行
     *
     */
    public static boolean isBackground(Context context) {
        // Finds this app's process by matching processName to the package name. Any importance
        // other than IMPORTANCE_FOREGROUND, for example a visible or service process, counts as
        // background. If no process matches, the result is false, the same as foreground.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                // Only the first matching process decides the result.
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    /**
     * True if any running service's component class name equals serviceName exactly, so
     * serviceName must be the fully qualified class name. At most 1000 running services are
     * checked, and an empty or null list gives false.
     */
    public static boolean isServiceWork(Context context, String serviceName) {
        boolean isWork = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1000);
        if (serviceList == null || serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            String className = serviceList.get(i).service.getClassName();
            if (className.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
    /**
     * Does the same check as isServiceWork, but asks for up to Integer.MAX_VALUE services and
     * returns as soon as one matches.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                return true;
            }
        }
        return false;

    }
    /**
     * Shows a long toast only while isBackground reports the app as foreground; when it is in the
     * background the notice is dropped without any signal.
     */
    public static void tutkToast(Context context, String notice) {
        if (!Common.isBackground(context)) {
            Toast.makeText(context, notice, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取基带版本号
     */
    public static String getBaseband_Ver() {
        // Calls SystemProperties.get(key, default) through reflection. It returns "no message"
        // when the baseband property is unset, and the empty string when any reflective step
        // throws.
        String version = "";
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Object invoker = cl.newInstance();
            Method m = cl.getMethod("get", new Class[]{String.class, String.class});
            // get is static, so invoke ignores the instance passed as its first argument.
            version = (String) m.invoke(invoker, new Object[]{"gsm.version.baseband", "no message"});
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * 获取内核版本号
     */
    public static String getLinuxCore_Ver() {
        // Runs cat /proc/version, joins all output lines and returns the word after the first
        // "version ". For output "Linux version 5.4.0-abc (gcc ...)" the text after the keyword is
        // "5.4.0-abc (gcc ...)", and cutting at the next space leaves "5.4.0-abc".
        Process process = null;
        String kernelVersion = "";
        try {
            process = Runtime.getRuntime().exec("cat /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // get the output line
        InputStream outs = process.getInputStream();
        InputStreamReader isrout = new InputStreamReader(outs);
        BufferedReader brout = new BufferedReader(isrout, 8 * 1024);

        String result = "";
        String line;
        // get the whole standard output string
        try {
            // Lines are appended without separators, so output spread over several lines merges
            // into one string.
            while ((line = brout.readLine()) != null) {
                result += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // also closes the process's pipes
        process.destroy();

        try {
            if (result != "") {
                String keyword = "version ";
                int index = result.indexOf(keyword);
                line = result.substring(index + keyword.length());
                index = line.indexOf(" ");
                kernelVersion = line.substring(0, index);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return kernelVersion;
    }

    /**
     * 获取系统版本号
     */
    public static String getInner_Ver() {
        // Prefers Build.DISPLAY when it already contains the incremental build string, since it
        // then carries that string and more; otherwise it returns INCREMENTAL alone.
        String inner_Ver;
        if (Build.DISPLAY.contains(Build.VERSION.INCREMENTAL)) {
            inner_Ver = Build.DISPLAY;
        } else {
            inner_Ver = Build.VERSION.INCREMENTAL;
        }
        return inner_Ver;
    }


    /**
     * 获取全信息
     */
    public static String getPhoneInfo() {
        // Each entry after the first starts with ", " and every entry ends with a newline, so each
        // line after the first begins with a comma. SDK appears twice, once as the string field
        // and once as SDK_INT.
        String phoneInfo = "";

        phoneInfo += "Product: " + android.os.Build.PRODUCT + "\n";
        phoneInfo += ", CPU_ABI: " + Build.CPU_ABI + "\n";              // 手机硬件指令集类型
        phoneInfo += ", TAGS: " + android.os.Build.TAGS + "\n";
        phoneInfo += ", VERSION_CODES.BASE: " + android.os.Build.VERSION_CODES.BASE + "\n";
        phoneInfo += ", MODEL: " + android.os.Build.MODEL + "\n";
        phoneInfo += ", SDK: " + android.os.Build.VERSION.SDK + "\n";   // SDK的版本
        phoneInfo += ", VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE + "\n";
        phoneInfo += ", DEVICE: " + Build.DEVICE + "\n";
        phoneInfo += ", DISPLAY: " + Build.DISPLAY + "\n";
        phoneInfo += ", BRAND: " + Build.BRAND + "\n";
        phoneInfo += ", BOARD: " + Build.BOARD + "\n";
        phoneInfo += ", FINGERPRINT: " + Build.FINGERPRINT + "\n";
        phoneInfo += ", ID: " + Build.ID + "\n";
        phoneInfo += ", MANUFACTURER: " + Build.MANUFACTURER + "\n";
        phoneInfo += ", USER: " + Build.USER + "\n";
        phoneInfo += ", BOOTLOADER: " + Build.BOOTLOADER + "\n";
        phoneInfo += ", HARDWARE: " + Build.HARDWARE + "\n";
        phoneInfo += ", INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL + "\n";
        phoneInfo += ", CODENAME: " + android.os.Build.VERSION.CODENAME + "\n";
        phoneInfo += ", SDK: " + Build.VERSION.SDK_INT + "\n";
        return phoneInfo;
    }



    /**
     * Reads the first line of the cpu0 maximum-frequency file, trims it and parses it as an int. A
     * missing file or an IO error leaves the result at 0. Both readers are closed in finally.
     */
    public static int getMaxCpuFreq() {
        int result = 0;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(kCpuInfoMaxFreqFilePath);
            bufferedReader = new BufferedReader(fileReader);
            String text = bufferedReader.readLine().trim();
            result = Integer.parseInt(text);

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Follows the same steps as getMaxCpuFreq, applied to the minimum-frequency file.
     */
    public static int getMinCpuFreq() {
        int result = 0;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(kCpuInfoMinFreqFilePath);
            bufferedReader = new BufferedReader(fileReader);
            String text = bufferedReader.readLine().trim();
            result = Integer.parseInt(text);

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Follows the same steps, reading the current scaling frequency, which can differ from one
     * call to the next.
     */
    public static int getCurCpuFreq() {
        int result = 0;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(kCpuInfoCurFreqFilePath);
            bufferedReader = new BufferedReader(fileReader);
            String text = bufferedReader.readLine().trim();
            result = Integer.parseInt(text);

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads only the first line of /proc/cpuinfo and returns the text after its first colon and
     * the whitespace that follows. For a first line "model name\t: Example CPU" the result is
     * "Example CPU". Returns null when the file can't be read.
     */
    public static String getCpuName() {
        String cpuName = null;

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);
            // The limit of 2 keeps any later colons inside the returned value.
            String[] stringArray = bufferedReader.readLine().split(":\\s+", 2);

            for (int i = 0; i < stringArray.length; i++) {
            }
            cpuName = stringArray[1];

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cpuName;
    }


    /**
     * Fills four slots: kernel version, Android release, model and display build. Slot 0 is the
     * third whitespace-separated token of /proc/version, for example "5.4.0-abc" from "Linux
     * version 5.4.0-abc ...", and keeps the text "null" if the file can't be read. Slots 1 to 3
     * are always set from Build.
     */
    public static String[] getVersion() {
        String[] version = {"null", "null", "null", "null"};
        String line;
        String[] words;
        try {
            FileReader fileReader = new FileReader("/proc/version");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            line = bufferedReader.readLine();
            words = line.split("\\s+");
            version[0] = words[2];//KernelVersion
            bufferedReader.close();
        } catch (IOException e) {
        }
        version[1] = Build.VERSION.RELEASE;
        version[2] = Build.MODEL;//model
        version[3] = Build.DISPLAY;//system version
        return version;
    }
    /**
     * The payload is a fixed 32-byte buffer. Shorter input leaves the remaining bytes zero, and
     * input longer than 32 bytes makes arraycopy throw IndexOutOfBoundsException.
     */
    public static class LanDiscoveryRequest {
        byte[] content = new byte[MAX_UID_LENGTH];

        public LanDiscoveryRequest(byte[] bytes) {
            System.arraycopy(bytes, 0, content, 0, bytes.length);
        }

        /**
         * Returns the internal buffer itself, so a caller that changes it also changes this
         * request.
         */
        public byte[] packContent() {
            return content;
        }
    }

    /**
     * Layout: uid in bytes 0-31, device_type int at 32-35, serial in 36-99. parseContent needs at
     * least 100 bytes.
     */
    public static class LanDiscoveryResponse {
        byte[] uid = new byte[MAX_UID_LENGTH];
        int device_type;
        byte[] serial = new byte[SERIAL_NUMBER_LENGTH];

        /**
         * Stops at the first zero byte, so a uid with no zero uses all 32 bytes. Decodes with the
         * platform default charset.
         */
        public String getUID() throws UnsupportedEncodingException {
            int i;
            for (i = 0; i < uid.length; i++)
                if (uid[i] == 0)
                    break;
            return new String(uid, 0, i);
        }

        public String getSerial() throws UnsupportedEncodingException {
            int i;
            for (i = 0; i < serial.length; i++)
                if (serial[i] == 0)
                    break;
            return new String(serial, 0, i);
        }
        public int getDeviceType() {
            return device_type;
        }

        public void parseContent(byte[] bytes) {
            System.arraycopy(bytes, 0, uid, 0, MAX_UID_LENGTH);
            // The type starts at offset 32, right after the uid, so the serial begins at 32 + 4 =
            // 36.
            device_type = byteArrayToInt_Little(bytes, MAX_UID_LENGTH);
            System.arraycopy(bytes, MAX_UID_LENGTH + 4, serial, 0, SERIAL_NUMBER_LENGTH);
        }
    }

    /**
     * Reads only the first 4 bytes; any bytes after them are ignored.
     */
    public static class CommonResponse {
        int error_code;

        public int getErrorCode() {
            return error_code;
        }

        public void parseContent(byte[] bytes) {
            error_code = byteArrayToInt_Little(bytes, 0);
        }
    }

    /**
     * Layout: error_code at 0-3, verification in 4-67. parseContent needs at least 68 bytes.
     */
    public static class GetVerificationResponse {
        int error_code;
        byte[] verification = new byte[MAX_VERIFICATION_LENGTH];

        public int getErrorCode() {
            return error_code;
        }

        /**
         * ISO-8859-1 maps each byte to one char and nothing is trimmed, so the result is always 64
         * chars long, including any trailing zero bytes as NUL characters.
         */
        public String getVerification() throws UnsupportedEncodingException {
            return new String(verification, "ISO-8859-1");
        }

        public void parseContent(byte[] bytes) {
            error_code = byteArrayToInt_Little(bytes, 0);
            // The buffer is cleared first and then overwritten with all 64 bytes from offset 4.
            for(int i = 0; i < verification.length;i++)
            	verification[i] = 0;
            System.arraycopy(bytes, 4, verification, 0, MAX_VERIFICATION_LENGTH);
        }
    }

    /**
     * Encodes with the default charset, keeps at most 64 bytes and leaves the rest zero. A 70-byte
     * encoding loses its last 6 bytes, and an encoding of exactly 64 bytes has no zero byte after
     * it.
     */
    public static class VerificationParam {
        byte[] verification = new byte[MAX_VERIFICATION_LENGTH];

        public VerificationParam(String _verification) {
        	byte bs[] = _verification.getBytes();
        	System.arraycopy(bs, 0, verification, 0, bs.length > MAX_VERIFICATION_LENGTH ? MAX_VERIFICATION_LENGTH : bs.length);
		}

		public byte[] packContent() {
            return verification;
        }
    }

    /**
     * A 12-byte header of three ints: data_type at 0, ch at 4, stream_type at 8. packContent and
     * parseContent use the same offsets, so a packed header parses back to the same values.
     */
    public static class StreamDataHeader {
        int data_type;
        int ch;
        int stream_type;
        public int getDataType() {
            return data_type;
        }

        public int getCh() {
			return ch;
		}

		public int getStreamType() {
			return stream_type;
		}

		/**
		 * Fields stay 0 until parseContent fills them.
		 */
		public StreamDataHeader(){

        }
        public StreamDataHeader(int data_type, int ch,int stream_type) {
            this.data_type = data_type;
            this.ch = ch;
            this.stream_type = stream_type;
        }

        public byte[] packContent() {
            byte[] content = new byte[12];
            byte[] dataTypeBytes = intToByteArray_Little(data_type);
            byte[] chBytes = intToByteArray_Little(ch);
            byte[] streamTypeBytes = intToByteArray_Little(stream_type);
            System.arraycopy(dataTypeBytes, 0, content, 0, 4);
            System.arraycopy(chBytes, 0, content, 4, 4);
            System.arraycopy(streamTypeBytes, 0, content, 8, 4);
            return content;
        }

        public void parseContent(byte[] bytes) {
        	data_type = byteArrayToInt_Little(bytes, 0);
            ch = byteArrayToInt_Little(bytes, 4);
            stream_type = byteArrayToInt_Little(bytes, 8);
        }
    }

	/**
	 * Packs ch, cmd and speed into 12 bytes at offsets 0, 4 and 8. There is no parse side.
	 */
	public static class PtzCtrlParam {
        int ch;
        int cmd;
        int speed;

        public PtzCtrlParam(int ch,int cmd,int speed) {
            this.ch = ch;
            this.cmd = cmd;
            this.speed = speed;
        }

        public byte[] packContent() {
            byte[] content = new byte[12];
            byte[] chBytes = intToByteArray_Little(ch);
            byte[] cmdBytes = intToByteArray_Little(cmd);
            byte[] speedBytes = intToByteArray_Little(speed);
            System.arraycopy(chBytes, 0, content, 0, 4);
            System.arraycopy(cmdBytes, 0, content, 4, 4);
            System.arraycopy(speedBytes, 0, content, 8, 4);
            return content;
        }
    }

    /**
     * 8 bytes: chid at 0, ch at 4.
     */
    public static class IntercomParam {
        int chid;
        int ch;
        public IntercomParam(int chid,int ch) {
            this.chid = chid;
            this.ch = ch;
        }
        public byte[] packContent() {
            byte[] content = new byte[8];
            byte[] chidBytes = intToByteArray_Little(chid);
            byte[] chBytes = intToByteArray_Little(ch);
            System.arraycopy(chidBytes, 0, content, 0, 4);
            System.arraycopy(chBytes, 0, content, 4, 4);
            return content;
        }
    }

    /**
     * 8 bytes: ch at 0, stream_type at 4, with the same offsets for packing and parsing.
     */
    public static class RealTimePlayParam {
        int ch;
        int stream_type;

		public int getCh() {
			return ch;
		}

		public int getStreamType() {
			return stream_type;
		}
		public RealTimePlayParam() {
        	
        }
        public RealTimePlayParam(int ch,int stream_type) {
            this.ch = ch;
            this.stream_type = stream_type;
        }

        public byte[] packContent() {
            byte[] content = new byte[8];
            byte[] chBytes = intToByteArray_Little(ch);
            byte[] streamTypeBytes = intToByteArray_Little(stream_type);
            System.arraycopy(chBytes, 0, content, 0, 4);
            System.arraycopy(streamTypeBytes, 0, content, 4, 4);
            return content;
        }
        public void parseContent(byte[] bytes) {
            ch = byteArrayToInt_Little(bytes, 0);
            stream_type = byteArrayToInt_Little(bytes, 4);
        }
    }

    /**
     * Six int fields, each 4 bytes on the wire, in the order year, month, day, hour, minute,
     * second (24 bytes). month is 1-based here while Calendar.MONTH is 0-based, hence the +1 and
     * -1 conversions.
     */
    public static class STimeDay {
        private int year;
        private int month;
        private int day;
        private int hour;
        private int minute;
        private int second;

        public STimeDay() {

        }

        public STimeDay(int year, int month, int day, int hour, int minute, int second) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        /**
         * Converts in the default time zone of Calendar.getInstance(); milliseconds are not kept.
         */
        public STimeDay(long timeInMillis) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeInMillis);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
            second = c.get(Calendar.SECOND);
        }

        public byte[] packContent() {
            byte[] content = new byte[24];
            byte[] yearBytes = intToByteArray_Little(year);
            byte[] monthBytes = intToByteArray_Little(month);
            byte[] dayBytes = intToByteArray_Little(day);
            byte[] hourBytes = intToByteArray_Little(hour);
            byte[] minuteBytes = intToByteArray_Little(minute);
            byte[] secondBytes = intToByteArray_Little(second);
            System.arraycopy(yearBytes, 0, content, 0, 4);
            System.arraycopy(monthBytes, 0, content, 4, 4);
            System.arraycopy(dayBytes, 0, content, 8, 4);
            System.arraycopy(hourBytes, 0, content, 12, 4);
            System.arraycopy(minuteBytes, 0, content, 16, 4);
            System.arraycopy(secondBytes, 0, content, 20, 4);
            return content;
        }

        public void parseContent(byte[] bytes) {
            year = byteArrayToInt_Little(bytes, 0);
            month = byteArrayToInt_Little(bytes, 4);
            day = byteArrayToInt_Little(bytes, 8);
            hour = byteArrayToInt_Little(bytes, 12);
            minute = byteArrayToInt_Little(bytes, 16);
            second = byteArrayToInt_Little(bytes, 20);
        }
        /**
         * Reads the fields in the default time zone. Calendar is lenient by default and rolls
         * out-of-range values over, so month 13 becomes January of the next year.
         */
        public long getTimeInMillis() {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            return c.getTimeInMillis();
        }
    }
    /**
     * 56 bytes: ch at 0, record_type at 4, begin time in 8-31, end time in 32-55. begin and end
     * must be non-null before packContent is called.
     */
    public static class RecordFileParam{
    	int ch;
    	int record_type;
    	STimeDay begin;
    	STimeDay end;
    	public int getCh() {
			return ch;
		}
		public int getRecordType() {
			return record_type;
		}
		public STimeDay getBegin() {
			return begin;
		}
		public STimeDay getEnd() {
			return end;
		}
		/**
		 * The no-argument constructor is private, so outside code can only create one with all
		 * four values.
		 */
		private RecordFileParam() {
    		
    	}
    	public RecordFileParam(int ch,int record_type,STimeDay begin,STimeDay end) {
    		this.ch = ch;
    		this.record_type = record_type;
    		this.begin = begin;
    		this.end = end;
    	}
    	public byte[] packContent() {
            byte[] content = new byte[56];
            byte[] chBytes = intToByteArray_Little(ch);
            byte[] recordTypeBytes = intToByteArray_Little(record_type);
            System.arraycopy(chBytes, 0, content, 0, 4);
            System.arraycopy(recordTypeBytes, 0, content, 4, 4);
            System.arraycopy(begin.packContent(), 0, content, 8, 24);
            System.arraycopy(end.packContent(), 0, content, 32, 24);
            return content;
        }
    	
    	void parseContent(byte[] bytes) {
            ch = byteArrayToShort_Little(bytes, 0);
            record_type = byteArrayToInt_Little(bytes, 4);
            begin =new STimeDay();
            byte[] beginBytes = new byte[24];
            System.arraycopy(bytes, 8, beginBytes, 0, 24);
            begin.parseContent(beginBytes);
            end =new STimeDay();
            byte[] endBytes = new byte[24];
            System.arraycopy(bytes, 32, endBytes, 0, 24);
            end.parseContent(endBytes);
        }
    }
    
    /**
     * Turns a record search reply into a list of time segments, merging touching records into one
     * segment.
     */
    public static class RecordSearchResponse {
        int error_code;
        int ch;
        List<RecordDataExistTimeSegment> recordDataExistTimeSegments=new ArrayList<RecordDataExistTimeSegment>();

        /**
         * Starts from the segment list the application holds for the key mapped to this sequence
         * number, so new records are merged after those segments. If the sequence number or key is
         * not found, it starts from an empty list.
         */
        public RecordSearchResponse(int seqNo,MyApplication application) {
            if(application.getRecordKey().containsKey(seqNo)){
                String key=application.getRecordKey().get(seqNo);
                if(application.getRecordHashMap().containsKey(key))
                    recordDataExistTimeSegments=application.getRecordHashMap().get(key);
            }
        }

        public int getErrorCode() {
            return error_code;
        }

        public int getCh() {
			return ch;
		}
		/**
		 * Returns the list object itself, the same one parseContent appends to.
		 */
		public List<RecordDataExistTimeSegment> getRecordDataExistTimeSegments() {
			return recordDataExistTimeSegments;
		}
        /**
         * Layout: error_code at 0, count at 4, then count records of 56 bytes from offset 8, each
         * laid out like RecordFileParam. ch is read once, from the first record.
         */
        public void parseContent(byte[] bytes) {
            int i = 0;
            error_code = byteArrayToInt_Little(bytes, 0);
            int count = byteArrayToInt_Little(bytes, 4);
            // Clamps count to the records that actually fit. For example, 120 bytes hold (120 - 8)
            // / 56 = 2 records even if count says 5. A zero or negative count skips parsing
            // entirely.
            count = Math.min(count, (bytes.length - 8) / 56);
            if(count > 0){
            	ch = byteArrayToInt_Little(bytes, 8);
            	for(i=0;i<count;i++)
                {
                	// For record i, base = 8 + i*56. The begin fields sit at base+8, +12, +16,
                	// +20, +24 and +28, and the end fields 24 bytes later. Each is read with the
                	// short helper and joined without zero padding, then DateUtil.getString parses
                	// the result with the given pattern.
                	String strStartTime=byteArrayToShort_Little(bytes, 8+i*56+8)+"-"+byteArrayToShort_Little(bytes, 8+i*56+8+4)+"-"+byteArrayToShort_Little(bytes, 8+i*56+8+4+4)+" "
        		    		+byteArrayToShort_Little(bytes, 8+i*56+8+4+4+4)+":"+byteArrayToShort_Little(bytes, 8+i*56+8+4+4+4+4)+":"+byteArrayToShort_Little(bytes, 8+i*56+8+4+4+4+4+4);
                	long startTime=DateUtil.getString(strStartTime, "yyyy-MM-dd HH:mm:ss");
                	String strEndTime=byteArrayToShort_Little(bytes, 8+i*56+8+24)+"-"+byteArrayToShort_Little(bytes, 8+i*56+8+24+4)+"-"+byteArrayToShort_Little(bytes, 8+i*56+8+24+4+4)+" "
                    		+byteArrayToShort_Little(bytes, 8+i*56+8+24+4+4+4)+":"+byteArrayToShort_Little(bytes, 8+i*56+8+24+4+4+4+4)+":"+byteArrayToShort_Little(bytes, 8+i*56+8+24+4+4+4+4+4);
                	long endTime=DateUtil.getString(strEndTime, "yyyy-MM-dd HH:mm:ss");
                	// Records that start after the current time are skipped, and an end time later
                	// than now is cut back to now.
                	if(startTime <= System.currentTimeMillis()){
                        if(endTime > System.currentTimeMillis()){
                        	endTime = System.currentTimeMillis();
                        }
                        Common.tutkLogi("strStartTime : "+strStartTime+" strEndTime : "+strEndTime);
                        // Only the last segment is compared. If its end and the new start agree to
                        // the whole second they merge: end 120400 ms and start 120000 ms both give
                        // 120 s, so the end moves to the new end. If the last end is earlier, e.g.
                        // 120000 against 125000, a new segment is appended. Otherwise the record
                        // is dropped.
                        if (recordDataExistTimeSegments.size() > 0) {
                            if (recordDataExistTimeSegments.get(recordDataExistTimeSegments.size() - 1).getEndTimeInMillisecond() / 1000 == startTime / 1000) {
                                recordDataExistTimeSegments.get(recordDataExistTimeSegments.size() - 1).setEndTimeInMillisecond(endTime);
                            } else if(recordDataExistTimeSegments.get(recordDataExistTimeSegments.size() - 1).getEndTimeInMillisecond() < startTime) {
                                recordDataExistTimeSegments.add(new RecordDataExistTimeSegment(startTime, endTime));
                            }
                        }else{
                            recordDataExistTimeSegments.add(new RecordDataExistTimeSegment(startTime, endTime));
                        }
                    }
                }
            }
        }
    }
    /**
     * 16 bytes: error_code, status, total_capacity and remaining_capacity at offsets 0, 4, 8 and
     * 12.
     */
    public static class GetStorageStatusResponse {
        int error_code;
        int status;
        int total_capacity;
        int remaining_capacity;

		public int getErrorCode() {
			return error_code;
		}

		public int getStatus() {
			return status;
		}

		public int getTotalCapacity() {
			return total_capacity;
		}

		public int getRemainingCapacity() {
			return remaining_capacity;
		}

		public void parseContent(byte[] bytes) {
            error_code = byteArrayToInt_Little(bytes, 0);
            status = byteArrayToInt_Little(bytes, 4);
            total_capacity = byteArrayToInt_Little(bytes, 8);
            remaining_capacity = byteArrayToInt_Little(bytes, 12);
        }
    }

    /**
     * 8 bytes: error_code at 0, time_zone at 4. The value is returned as received, with no offset
     * applied.
     */
    public static class GetTimeZoneResponse {
        int error_code;
        int time_zone;

		public int getErrorCode() {
			return error_code;
		}

		public int getTimeZone() {
			return time_zone;
		}

		public void parseContent(byte[] bytes) {
            error_code = byteArrayToInt_Little(bytes, 0);
            time_zone = byteArrayToInt_Little(bytes, 4);
        }
    }
    /**
     * Stores the argument minus 11, so passing 19 sends 8 and passing 0 sends -11.
     * GetTimeZoneResponse does not add the 11 back.
     */
    public static class TimeZoneParam {
        int time_zone;
        public TimeZoneParam(int time_zone) {
        	this.time_zone = time_zone-11;
        }

        public byte[] packContent() {
            byte[] content = new byte[4];
            byte[] timeZoneBytes = intToByteArray_Little(time_zone);
            System.arraycopy(timeZoneBytes, 0, content, 0, 4);
            return content;
        }
    }

    /**
     * 64 bytes: ch 0, record_type 4, condition 8, stream_type 12, begin 16-39, end 40-63. The time
     * range starts at 16 rather than 8 as in RecordFileParam because of the two extra ints.
     */
    public static class RecordPlayParam {
    	private int ch;
    	private int record_type;
    	private int condition;
    	private int stream_type;
        private STimeDay begin;
        private STimeDay end;

        public RecordPlayParam(int ch,int record_type,int condition,int stream_type,STimeDay begin,STimeDay end) {
            this.ch = ch;
            this.record_type = record_type;
            this.condition = condition;
            this.stream_type = stream_type;
            this.begin = begin;
            this.end = end;
        }

        public byte[] packContent() {
            byte[] content = new byte[64];
            byte[] chBytes = intToByteArray_Little(ch);
            byte[] recordTypeBytes = intToByteArray_Little(record_type);
            byte[] conditionBytes = intToByteArray_Little(condition);
            byte[] streamTypeBytes = intToByteArray_Little(stream_type);
            System.arraycopy(chBytes, 0, content, 0, 4);
            System.arraycopy(recordTypeBytes, 0, content, 4, 4);
            System.arraycopy(conditionBytes, 0, content, 8, 4);
            System.arraycopy(streamTypeBytes, 0, content, 12, 4);
            System.arraycopy(begin.packContent(), 0, content, 16, 24);
            System.arraycopy(end.packContent(), 0, content, 40, 24);
            return content;
        }
        
    }
    /**
     * 24 bytes holding only the packed seek time; seek_time must be non-null.
     */
    public static class RecordPlaySeekTimeParam {
        private STimeDay seek_time;

        public RecordPlaySeekTimeParam(STimeDay time) {
            this.seek_time = time;
        }

        public byte[] packContent() {
            byte[] content = new byte[24];
            System.arraycopy(seek_time.packContent(), 0, content, 0, 24);
            return content;
        }
    }
    
    /**
     * 4 bytes holding the single key_frame_freq int.
     */
    public static class RecordPlayKeyFrameParam {
        int key_frame_freq;

        public RecordPlayKeyFrameParam(int key_frame_freq) {
            this.key_frame_freq = key_frame_freq;
        }

        public byte[] packContent() {
            byte[] content = new byte[4];
            byte[] keyFrameFreqBytes = intToByteArray_Little(key_frame_freq);
            System.arraycopy(keyFrameFreqBytes, 0, content, 0, 4);
            return content;
        }
    }
    /**
     * A 128-byte buffer. The id is encoded with the default charset, cut to 128 bytes, and the
     * remaining bytes stay zero. A null id returns early and leaves the buffer as allocated.
     */
    public static class AlarmPushParam {
        byte[] phone_id = new byte[MAX_PHONE_ID_LENGTH];

        public AlarmPushParam(String phoneid) {
        	if(phoneid == null)
        		return ;
        	byte bs[] = phoneid.getBytes();
        	System.arraycopy(bs, 0, phone_id, 0, bs.length > MAX_PHONE_ID_LENGTH ? MAX_PHONE_ID_LENGTH : bs.length);
		}

		/**
		 * Returns the internal array itself, not a copy.
		 */
		public byte[] packContent() {
            return phone_id;
        }
    }
    
    /**
     * 8 bytes: begin at 0, count at 4.
     */
    public static class GetAlarmLogRequest {
        int begin;
        int count;

        public GetAlarmLogRequest(int begin,int count) {
            this.begin = begin;
            this.count = count;
        }

        public byte[] packContent() {
            byte[] content = new byte[8];
            byte[] beginBytes = intToByteArray_Little(begin);
            byte[] countBytes = intToByteArray_Little(count);
            System.arraycopy(beginBytes, 0, content, 0, 4);
            System.arraycopy(countBytes, 0, content, 4, 4);
            return content;
        }
    }
    
    /**
     * Layout: error_code at 0, count at 4, then 32-byte entries from offset 8, each parsed by
     * AlarmLogParam.
     */
    public static class GetAlarmLogResponse implements Serializable{
        int error_code;
        int count;
        AlarmLogParam[] log;

		public int getErrorCode() {
			return error_code;
		}

		public int getCount() {
			return count;
		}

		/**
		 * null until parseContent has run.
		 */
		public AlarmLogParam[] getLog() {
			return log;
		}

		public void parseContent(byte[] bytes) {
            error_code = byteArrayToInt_Little(bytes, 0);
            count = byteArrayToInt_Little(bytes, 4);
            // Clamps count to the range 0 to (length - 8) / 32. For example, 104 bytes allow 3
            // entries, and a negative count gives an empty log. getCount then reports this clamped
            // number, not the raw field.
            count = Math.max(0, Math.min(count, (bytes.length - 8) / 32));
            log = new AlarmLogParam[count];
            for(int i  = 0;i < count;i++){
            	byte[] entryBytes = new byte[32];
            	System.arraycopy(bytes, 8+i*32, entryBytes, 0, 32);
            	AlarmLogParam param = new AlarmLogParam();
            	param.parseContent(entryBytes);
            	log[i]=param;
            }
        }
    }
    
    /**
     * 32 bytes: index at 0, ch at 4, time in 8-31. packContent and parseContent share these
     * offsets, so the two round-trip.
     */
    public static class AlarmLogParam {
    	int index;
    	int ch;
    	STimeDay time;

		public int getIndex() {
			return index;
		}

		public int getCh() {
			return ch;
		}

		public STimeDay getTime() {
			return time;
		}
		public AlarmLogParam(){
			
		}
    	public AlarmLogParam(int index,int ch,STimeDay time){
    		this.index = index;
    		this.ch = ch;
    		this.time = time;
    	}
    	public byte[] packContent() {
            byte[] content = new byte[32];
            byte[] indexBytes = intToByteArray_Little(index);
            byte[] chBytes = intToByteArray_Little(ch);
            System.arraycopy(indexBytes, 0, content, 0, 4);
            System.arraycopy(chBytes, 0, content, 0+4, 4);
            System.arraycopy(time.packContent(), 0, content, 0+8, 24);
            return content;
        }
    	public void parseContent(byte[] bytes) {
            index = byteArrayToInt_Little(bytes, 0);
            ch = byteArrayToInt_Little(bytes, 4);
            time =new STimeDay();
            byte[] timeBytes = new byte[24];
            System.arraycopy(bytes, 8, timeBytes, 0, 24);
            time.parseContent(timeBytes);
        }
    }
    
    /**
     * Packs 8 bytes although only index is set: bytes 0-3 hold index and bytes 4-7 stay zero.
     */
    public static class AlarmPictureParam {
        int index;

        public AlarmPictureParam(int index) {
            this.index = index;
        }

        public byte[] packContent() {
            byte[] content = new byte[8];
            byte[] indexBytes = intToByteArray_Little(index);
            System.arraycopy(indexBytes, 0, content, 0, 4);
            return content;
        }
    }

    /**
     * Keeps error_code from bytes 0-3 and copies everything after it into device_info, whose
     * length is bytes.length - 4. Input shorter than 4 bytes gives a negative array size and
     * throws.
     */
    public static class GetDeviceInfoResponse {
        int error_code;
        byte[] device_info;

		public byte[] getDeviceInfo() {
			return device_info;
		}

		public void parseContent(byte[] bytes) {
            error_code = byteArrayToInt_Little(bytes, 0);
            device_info = new byte[bytes.length - 4];
            System.arraycopy(bytes, 4, device_info, 0, bytes.length - 4);
        }
    }

    /**
     * 180-byte layout: serial 0-63, device_type 64-67, software_version 68-131, ch_count 132-135,
     * alarm_in_count 136-139, alarm_out_count 140-143, disk_count 144-147, mac_addr 148-179 (64 +
     * 4 + 64 + 16 + 32 = 180).
     */
    public static class DeviceInfo {
        byte[] serial_number = new byte[SERIAL_NUMBER_LENGTH];
        int device_type;
        byte[] software_version = new byte[SOFTWARE_VERSION_LENGTH];
        int ch_count;
        int alarm_in_count;
        int alarm_out_count;
        int disk_count;
        byte[] mac_addr = new byte[MAC_ADDR_LENGTH];
        public DeviceInfo(){}
        public DeviceInfo(byte[] serial_number ,int device_type,byte[] software_version,
    			int ch_count,int alarm_in_count,int alarm_out_count,int disk_count,byte[] mac_addr 	) {
        	// Each array argument is copied up to its field width; longer input is cut off and
        	// shorter input leaves the remaining bytes zero.
        	System.arraycopy(serial_number, 0, this.serial_number, 0, SERIAL_NUMBER_LENGTH > serial_number.length ? serial_number.length : SERIAL_NUMBER_LENGTH );
        	this.device_type = device_type;
        	System.arraycopy(software_version, 0, this.software_version, 0, SOFTWARE_VERSION_LENGTH > software_version.length ? software_version.length : SOFTWARE_VERSION_LENGTH );
        	this.ch_count = ch_count;
        	this.alarm_in_count = alarm_in_count;
        	this.alarm_out_count = alarm_out_count;
        	this.disk_count = disk_count;
        	System.arraycopy(mac_addr, 0, this.mac_addr, 0, MAC_ADDR_LENGTH > mac_addr.length ? mac_addr.length : MAC_ADDR_LENGTH );
		}

		/**
		 * ISO-8859-1 gives one char per byte with no trimming, so serial and software version are
		 * always 64 chars and the MAC string 32, trailing zeros included.
		 */
		public String getSerialNumber() throws UnsupportedEncodingException {
			return new String(serial_number,"ISO-8859-1");
		}

		public int getDeviceType() {
			return device_type;
		}

		public String getSoftwareVersion() throws UnsupportedEncodingException {
			return new String(software_version,"ISO-8859-1");
		}

		public int getChCount() {
			return ch_count;
		}
		
		public int getAICount() {
			return alarm_in_count;
		}
		
		public int getAOCount() {
			return alarm_out_count;
		}
		
		public int getDiskCount() {
			return disk_count;
		}

		public String getMacAddr() throws UnsupportedEncodingException {
			return new String(mac_addr,"ISO-8859-1");
		}

		public byte[] packContent() {
            byte[] content = new byte[180];
            byte[] deviceTypeBytes = intToByteArray_Little(device_type);
            byte[] chCountBytes = intToByteArray_Little(ch_count);
            byte[] alarmInCountBytes = intToByteArray_Little(alarm_in_count);
            byte[] alarmOutCountBytes = intToByteArray_Little(alarm_out_count);
            byte[] diskCountBytes = intToByteArray_Little(disk_count);	
            System.arraycopy(serial_number, 0, content, 0, SERIAL_NUMBER_LENGTH);
            System.arraycopy(deviceTypeBytes, 0, content, SERIAL_NUMBER_LENGTH, 4);
            System.arraycopy(software_version, 0, content, SERIAL_NUMBER_LENGTH+4, SOFTWARE_VERSION_LENGTH);
            System.arraycopy(chCountBytes, 0, content, 4+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH, 4);
            System.arraycopy(alarmInCountBytes, 0, content, 8+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH, 4);
            System.arraycopy(alarmOutCountBytes, 0, content, 12+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH, 4);
            System.arraycopy(diskCountBytes, 0, content, 16+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH, 4);
            System.arraycopy(mac_addr, 0, content, 20+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH, MAC_ADDR_LENGTH);
            return content;
        }

        /**
         * Needs at least 180 bytes. The offsets mirror packContent, so packing and then parsing
         * gives back the same fields.
         */
        public void parseContent(byte[] bytes) {
            System.arraycopy(bytes, 0, serial_number, 0, SERIAL_NUMBER_LENGTH);
            device_type = byteArrayToInt_Little(bytes, SERIAL_NUMBER_LENGTH);
            System.arraycopy(bytes, 4+SERIAL_NUMBER_LENGTH, software_version, 0, SOFTWARE_VERSION_LENGTH);
            ch_count = byteArrayToInt_Little(bytes, 4+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH);
            alarm_in_count = byteArrayToInt_Little(bytes, 8+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH);
            alarm_out_count = byteArrayToInt_Little(bytes, 12+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH);
            disk_count = byteArrayToInt_Little(bytes, 16+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH);
            System.arraycopy(bytes, 20+SERIAL_NUMBER_LENGTH+SOFTWARE_VERSION_LENGTH, mac_addr, 0, MAC_ADDR_LENGTH);
        }
    }
    /**
     * Command frame: cmd at 0, seq_no at 4, content_length at 8, then content_length bytes of
     * content from offset 12.
     */
    public static class Packets {
        int cmd;
        int seq_no;
        byte[] content;
        int content_length;

        public Packets() {

        }
        public Packets(int cmd,int seq_no,byte[] content,int content_length) {
            this.cmd = cmd;
            this.seq_no = seq_no;
            this.content = content;
            this.content_length = content_length;
        }

        public int getCmd() {
            return cmd;
        }

        public int getSeqNo() {
            return seq_no;
        }
        
        public int getContentLength() {
            return content_length;
        }

        public byte[] getContent() {
            return content;
        }

        public byte[] packContent() {
            // content must hold at least content_length bytes. For example, content_length 8 gives
            // a 20-byte frame.
            byte[] data = new byte[content_length + 12];
            byte[] cmdBytes = intToByteArray_Little(cmd);
            byte[] seqNoBytes = intToByteArray_Little(seq_no);
            byte[] contentLengthBytes = intToByteArray_Little(content_length);
            System.arraycopy(cmdBytes, 0, data, 0, 4);
            System.arraycopy(seqNoBytes, 0, data, 4, 4);
            System.arraycopy(contentLengthBytes, 0, data, 8, 4);
            // With length 0 the content array is never touched, so it may be null.
            if (content_length != 0)
                System.arraycopy(content, 0, data, 12, content_length);
            return data;
        }

        public void parseContent(byte[] bytes) {
        	this.cmd = byteArrayToInt_Little(bytes, 0);
            this.seq_no = byteArrayToInt_Little(bytes, 4);
            // Clamps the declared length to the bytes actually present. A 20-byte input that
            // declares 100 yields 8 bytes of content, and a negative declared length yields 0.
            this.content_length = Math.max(0, Math.min(byteArrayToInt_Little(bytes, 8), bytes.length - 12));
            this.content = new byte[this.content_length];
            System.arraycopy(bytes, 12, content, 0, this.content_length);
        }
    }
    
    /**
     * Slice frame: seq_no at 0, slice_count at 4, slice_no at 8, length at 12, then length bytes
     * of data from offset 16.
     */
    public static class PackSlice {
        int seq_no;
        int slice_count;
        int slice_no;
        int length;
        byte[] data;

        public PackSlice() {

        }
        public PackSlice(int seq_no, int slice_count, int slice_no, byte[] data,
        		int length) {
            this.seq_no = seq_no;
            this.slice_count = slice_count;
            this.slice_no = slice_no;
            this.data = data;
            this.length = length;
        }
        public int getSeqNo() {
            return seq_no;
        }

        public int getSliceCount() {
            return slice_count;
        }

        public int getSliceNo() {
            return slice_no;
        }
        
        public int getLength() {
            return length;
        }

        public byte[] getData() {
            return data;
        }

        public byte[] packContent() {
            // Total size is 16 + length. data must hold at least length bytes or arraycopy throws.
            byte[] content = new byte[16 + length];
            byte[] seqNoBytes = intToByteArray_Little(seq_no);
            byte[] sliceCountBytes = intToByteArray_Little(slice_count);
            byte[] sliceNoBytes = intToByteArray_Little(slice_no);
            byte[] lengthBytes = intToByteArray_Little(length);
            System.arraycopy(seqNoBytes, 0, content, 0, 4);
            System.arraycopy(sliceCountBytes, 0, content, 4, 4);
            System.arraycopy(sliceNoBytes, 0, content, 8, 4);
            System.arraycopy(lengthBytes, 0, content, 12, 4);
            System.arraycopy(data, 0, content, 16, length);
            return content;
        }

        public void parseContent(byte[] bytes) {
            this.seq_no = byteArrayToInt_Little(bytes, 0);
            this.slice_count = byteArrayToInt_Little(bytes, 4);
            this.slice_no = byteArrayToInt_Little(bytes, 8);
            // Clamped the same way as in Packets: the declared length is limited to bytes.length -
            // 16 and is never below 0.
            this.length = Math.max(0, Math.min(byteArrayToInt_Little(bytes, 12), bytes.length - 16));
            this.data = new byte[this.length];
            System.arraycopy(bytes, 16, this.data, 0, this.length);
        }
    }
}
