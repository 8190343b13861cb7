/*
 * Shows live video from one device in a single pager page that holds a PreviewFragment whose
 * windows are reached through previewFragment.previews, and the buttons act on the window picked
 * by previewFragment.getCurrentIndex(). onCreate finds the views, writes one preview entry per
 * window into the database for the device chosen by the intent, and then wires each button, so the
 * view lookup must come before any wiring. Turning the device switches between a portrait layout
 * with a title bar and a fullscreen landscape layout with overlay bars, and PTZ mode forces
 * landscape. Intercom start, intercom stop and the back-button teardown run as AsyncTasks that
 * send IO control packets through the application object and wait on its pending-command map. The
 * static intercom fields and currIndex are shared state: they are saved with the instance state
 * and reset to defaults when the activity is torn down.
 */
package com.tutk.sample;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.adapter.MyFragmentPagerAdapter;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.fragment.PreviewFragment;
import com.tutk.model.DeviceItem;
import com.tutk.model.FragmentInfo;
import com.tutk.model.PreviewInfo;
import com.tutk.surface.CustomSurfaceView;
import com.tutk.util.DensityUtil;
import com.tutk.view.MainViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PreviewActivity extends FragmentActivity {

    private static final String TAG = PreviewActivity.class.getName();

    private LinearLayout layoutHDH;//清晰度按钮（横屏）
    private LinearLayout linearLayoutShowNormal;//全屏模式的标题栏
    private LinearLayout linearLayoutPreview;//全屏模式的控制栏
    private LinearLayout linearLayoutPlayback;//竖屏录像回放布局
    private LinearLayout linearLayoutPtz;//竖屏PTZ布局
    private LinearLayout linearLayoutIntercom;//竖屏对讲布局
    private LinearLayout linearLayoutCapture;//竖屏拍照布局
    private ImageView imgShowNormal;//正常模式按钮
    public ImageView imgNextPage;//下一页按钮
    public ImageView imgLastPage;//上一页按钮

    private RelativeLayout layoutTitle;

    private ImageView imgBack;//后退按钮
    private ImageView imgSetting;//设置按钮
    private ImageView imgStop;//停止播放按钮
    private ImageView imgVoice;//声音按钮（竖屏）
    public ImageView imgSplit;//多画面选择按钮
    private ImageView imgFullscreen;//全屏模式按钮
    private ImageView imgPTZ;//PTZ预览按钮（竖屏）
    private ImageView imgIntercom;//语音对讲按钮（竖屏）
    private ImageView imgCapture;//拍照按钮（竖屏）
    public ImageView imgRecord;
    private ImageView imgPTZH;//PTZ预览按钮（横屏）
    private ImageView imgVoiceH;//声音按钮（横屏）
    private ImageView imgIntercomH;//语音对讲按钮（横屏）
    private ImageView imgCaptureH;//拍照按钮（横屏）
    private ImageView imgRecordH;//录像按钮（横屏）
    private ImageView imgStopH;

    private TextView txtHDH;//清晰度（横屏）
    private TextView txtTitle;
    private TextView txtHD;//高清标志（竖屏）

    private Button btnPlayback;

    private PopupWindow popupWindowChannel;

    private MainViewPager viewPager = null;

    private ArrayList<FragmentInfo> fragmentInfos;

    //----------------- viewPager参数 --------------------
    private int groupIndex = 0;
    /**
     * Number of four-channel pages for the current device, worked out in initFragment and used as
     * the upper bound when paging forward.
     */
    private int maxGroupIndex = 1;
    /**
     * Public flag set in onPause and cleared in onResume, so other classes can tell whether the
     * screen is in the foreground.
     */
    public boolean isActivityPause = false;

    private boolean isEnablePTZ = false;//是否选中PTZ按钮
    /**
     * Index into getApp().getDeviceItems() taken from the intent; intercom, group paging and
     * playback all look up the device through it, so the list must not shift while this screen is
     * open.
     */
    private int deviceIndex = 0;
    public boolean isFullScreen = false;//是否全屏
    /**
     * Set before the back-button teardown starts and again in onDestroy, and exposed through
     * isDestroy() so other code can tell the screen is closing.
     */
    private boolean isDestroy = false;

    /**
     * A single dialog shared by the page buttons and the three AsyncTasks; the intercom tasks
     * reuse it when it already exists and null it after dismissing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Whether live audio is wanted; it stays set while an intercom runs, so CloseIntercomTask can
     * turn the sound back on afterwards.
     */
    private boolean isVoice = false;//当前的实时视频是否开启声音
    private PreviewFragment previewFragment = null;

    /**
     * Guards initControls so the channel popup is built at most once until it is dismissed and
     * this flag is cleared again.
     */
    private boolean isShowChList = false;

    /**
     * UUID of the device opened from the intent; it is assigned only in initFragment's intent
     * branch and matched by the channel list and the split button.
     */
    private String strDeviceUUID;
    /**
     * Device list index saved when DeviceInfoActivity is started, read back in onActivityResult to
     * remove that device, then reset to -1.
     */
    private int settingIndex = -1;

    private boolean isIntercom = false;
    /**
     * The intercom values are static, so they outlive this instance; onDestroy, backTask and both
     * intercom tasks put them back to -1.
     */
    public static int intercomAvIndex = -1;
    public static int intercomChannel = -1;
    public static int intercomServerIndex = -1;
    public static int intercomChannelId = -1;

    //一些常量
    private static final int FIRST_CHANNEL = -1;
    private static final int LAST_CHANNEL = 999;

    /**
     * Page index of the pager, written by MyOnPageChangeListener; the buttons clamp a negative
     * value to 0 before working on a window.
     */
    public static int currIndex = -1;//当前选中的播放窗口索引
    /**
     * Message code that the record cooldown thread posts to mHandler.
     */
    private final int RECORD_IMAGE_STATUS = 0x01;//录像图标状态

    /**
     * Created in a field initializer, so it is bound to the main thread's looper; it lets the
     * record cooldown thread touch the buttons, which must be changed on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == RECORD_IMAGE_STATUS) {
                // Both record buttons were disabled together when recording started, so both are
                // enabled again here.
                imgRecord.setEnabled(true);
                imgRecordH.setEnabled(true);
            }
        }
    };

    public MainViewPager getViewPager() {
        return viewPager;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * Calls dismiss directly, so progressDialog must be non-null when this runs; the page buttons
     * create it just before openGroupPreview starts the group.
     */
    public void setDialogDismiss() {
        progressDialog.dismiss();
    }

    public boolean getVoice() {
        return isVoice;
    }

    public PreviewFragment getPreviewFragment() {
        return previewFragment;
    }

    /**
     * 创建一个PreviewActivity
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Keeps the display awake for as long as live video is on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers this activity with the application's activity list.
        getApp().addActivity(this);

        isDestroy = false;

        // initView must run first: initFragment uses viewPager, imgNextPage, imgLastPage and
        // imgSplit, and each click method below puts listeners on views that it looks up.
        initView();
        initFragment();
        // Starts in the portrait layout, showing the portrait control rows and hiding the
        // fullscreen bars.
        showNormalPreview();
        showNormalClick();
        backClick();
        settingClick();
        stopClick();
        voiceClick();
        splitClick();
        switchClick();
        fullScreenClick();
        ptzClick();
        intercomClick();
        captureClick();
        recordClick();
        playbackClick();
        lastPageClick();
        nextPageClick();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Container of the video surfaces; only its top margin differs between the two
        // orientations.
        LinearLayout linearLayoutSurface = findViewById(R.id.layout_surface_view);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//判断是否是横屏
            isFullScreen = true;

            //全屏模式
            fullscreen(true);

            //设置viewpager高度
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();
            ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            viewPager.setLayoutParams(layoutParams);

            //设置surfaceview的位置
            android.widget.RelativeLayout.LayoutParams relParams = new android.widget.RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            // No top margin in landscape, because the title bar is hidden and the surface starts
            // at the top edge.
            relParams.setMargins(0, 0, 0, 0);
            linearLayoutSurface.setLayoutParams(relParams);

            //隐藏标题栏和竖屏控制栏
            layoutTitle.setVisibility(View.GONE);
            linearLayoutPlayback.setVisibility(View.GONE);
        }else{//竖屏
            isFullScreen = false;

            //退出全屏
            fullscreen(false);

            //设计viewpager的高度
            int width = getWindowManager().getDefaultDisplay().getWidth();
            // Portrait height is 11/16 of the width, with the division done first: a width of 1080
            // gives 1080 / 16 = 67, then 67 * 11 = 737 pixels.
            int height = width / 16 * 11;
            ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            viewPager.setLayoutParams(layoutParams);

            //设置surfaceview位置
            android.widget.RelativeLayout.LayoutParams relParams = new android.widget.RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            // A top margin of 55 sp, turned into pixels, leaves room for the title bar above the
            // video.
            relParams.setMargins(0, DensityUtil.sp2px(this, 55), 0, 0);
            linearLayoutSurface.setLayoutParams(relParams);

            //显示标题栏
            layoutTitle.setVisibility(View.VISIBLE);

            // Restores the portrait control rows that the landscape layout hid.
            showNormalPreview();
        }

        // Clamps the page index before the window layout is applied again.
        if(currIndex < 0) currIndex = 0;
        // Applies the window split again with the new isFullScreen value; PTZ mode forces the
        // single window, otherwise the fragment's own single/four state is kept, and the split
        // icon is set to match.
        if(previewFragment.getCurrentIndex() >= 0) {
            if(previewFragment.isShowSingle() || isEnablePTZ) {
                previewFragment.split1(isFullScreen, true);
                imgSplit.setBackgroundResource(R.drawable.split1_selector);
            }else {
                previewFragment.split4(isFullScreen, true);
                imgSplit.setBackgroundResource(R.drawable.split4_selector);
            }
        }

        //调整实时视频surfaceView的宽高
        setSurfaceViewWidthAndHeight();
    }

    //调整实时视频surfaceView的宽高
    public void setSurfaceViewWidthAndHeight() {
        previewFragment.updateWidthAndHeight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from settingClick; on RESULT_OK the device opened in
        // DeviceInfoActivity is dropped from the application list.
        if(requestCode == 0 && resultCode == RESULT_OK){
            // The device is read before it is removed, because its AV index and session id are
            // still needed to shut the connection below.
            DeviceItem device = getApp().getDeviceItems().get(settingIndex);
            getApp().getDeviceItems().remove(settingIndex);
            // The device lists learn of the removal through the device-info broadcast.
            Intent update = new Intent(Common.getUpdateDeviceInfoAction());
            update.putExtra("action", Common.getUpdateDeviceInfoAction());
            sendBroadcast(update);
            // When the device is connected and motion alerts are on, two commands turn them off:
            // CLOSE_ALARM_CALLBACK with no content, then CLOSE_ALARM_PUSH carrying the token
            // device id, each with its own sequence number.
            if(device.getAvIndex() >= 0) {
                if(device.isMotionWarn()) {
                    int motionSeq = getApp().getSeqNo();
                    Common.Packets motionPack = new Common.Packets(Common.CLOSE_ALARM_CALLBACK, motionSeq, null, 0);
                    Common.PackSlice motionSlice = new Common.PackSlice(motionPack.getSeqNo(), 1, 0,
                            motionPack.packContent(), motionPack.packContent().length);
                    getApp().avSendIOCtrl(device.getAvIndex(), motionSeq, motionSlice);

                    Common.AlarmPushParam pushParam = new Common.AlarmPushParam(getApp().getTokenDeviceID());
                    int pushSeq = getApp().getSeqNo();
                    Common.Packets pushPack = new Common.Packets(Common.CLOSE_ALARM_PUSH, pushSeq,
                            pushParam.packContent(), pushParam.packContent().length);
                    Common.PackSlice pushSlice = new Common.PackSlice(pushPack.getSeqNo(), 1, 0,
                            pushPack.packContent(), pushPack.packContent().length);
                    getApp().avSendIOCtrl(device.getAvIndex(), pushSeq, pushSlice);
                }
            }
            // The AV client is stopped only after the commands above, since they are sent over
            // this AV index.
            if(device.getAvIndex() >= 0) {
                AVAPIs.avClientStop(device.getAvIndex());
                System.out.printf("avClientStop OK\n");
            }
            // The IOTC session is closed last, after the AV channel on top of it was stopped.
            if(device.getSessionId() >= 0) {
                IOTCAPIs.IOTC_Session_Close(device.getSessionId());
                System.out.printf("IOTC_Session_Close OK\n");
            }
            // Resets the stored index, stops the fragment's frame thread and moves the selection
            // to the first window that still has video.
            settingIndex = -1;
            previewFragment.closeFrameThread();
            changeCurrentWin();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Back is handled in order: an open channel popup is closed first; in fullscreen the
        // screen returns to portrait and PTZ is switched off; otherwise it acts like the back
        // button, which tears down the streams before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(popupWindowChannel != null && popupWindowChannel.isShowing()) {
                popupWindowChannel.dismiss();
                isShowChList = false;
                return true;
            }
            if (isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Clicking the PTZ button while it is on switches PTZ off and also restores the
                // split and the landscape buttons.
                if (isEnablePTZ) imgPTZ.performClick();
                return true;
            } else
                imgBack.performClick();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys change the music stream, showing the system volume UI and playing the
            // feedback sound, and then fall through to return false.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The intercom values and currIndex are static, so they are stored in the bundle
        // explicitly for onRestoreInstanceState to read back.
        outState.putInt("intercomAvIndex", intercomAvIndex);
        outState.putInt("intercomChannel", intercomChannel);
        outState.putInt("intercomServerIndex", intercomServerIndex);
        outState.putInt("intercomChannelId", intercomChannelId);
        outState.putInt("currIndex", currIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 for a missing key, so a bundle that lacks these entries yields 0 here
        // rather than -1.
        intercomAvIndex = savedInstanceState.getInt("intercomAvIndex");
        intercomChannel = savedInstanceState.getInt("intercomChannel");
        intercomServerIndex = savedInstanceState.getInt("intercomServerIndex");
        intercomChannelId = savedInstanceState.getInt("intercomChannelId");
        currIndex = savedInstanceState.getInt("currIndex");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In fullscreen, a touch that reaches the activity shows both overlay bars if either is
        // hidden and consumes the event; hiding them is done through barControl.
        if (isFullScreen && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            boolean isControlBarShown = (linearLayoutPreview.getVisibility() == View.VISIBLE);//控制栏是否显示
            boolean isTitleBarShown = (linearLayoutShowNormal.getVisibility() == View.VISIBLE);//标题栏是否显示
            //控制栏或者标题栏有一个没显示，则点击后显示
            if (!isControlBarShown || !isTitleBarShown) {
                showFullPreview();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();

        isActivityPause = true;

        // The intercom service is stopped while the screen is in the background but isIntercom
        // stays true, so onResume starts it again.
        if(isIntercom) getApp().stopIntercomService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActivityPause = false;

        if(isIntercom) getApp().startIntercomService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroy = true;

        // The static state is put back to its defaults because it would otherwise carry over to
        // the next instance of this screen; currIndex goes to 0 rather than -1.
        intercomAvIndex = -1;
        intercomServerIndex = -1;
        intercomChannel = -1;
        intercomChannelId = -1;

        currIndex = 0;
        progressDialog = null;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private void initView() {
        viewPager = findViewById(R.id.vPager);
        // setNoScroll(false) leaves paging by swipe on; PTZ mode later locks the pager through
        // setPtzControl.
        viewPager.setNoScroll(false);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // Same 16:11 portrait height as onConfigurationChanged, with integer division first: a
        // width of 720 gives 45 * 11 = 495 pixels.
        int height = width / 16 * 11;
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        viewPager.setLayoutParams(layoutParams);

        layoutTitle = findViewById(R.id.layout_view_title);

        linearLayoutPreview = findViewById(R.id.layout_control_preview);
        linearLayoutShowNormal = findViewById(R.id.layout_show_normal);
        linearLayoutPtz = findViewById(R.id.layout_ptz);
        linearLayoutIntercom = findViewById(R.id.layout_intercom);
        linearLayoutCapture = findViewById(R.id.layout_capture);
        linearLayoutPlayback = findViewById(R.id.layout_playback);

        imgBack = findViewById(R.id.img_back);
        imgSetting = findViewById(R.id.img_setting);
        imgStop = findViewById(R.id.img_stop);
        imgVoice = findViewById(R.id.img_voice);
        imgSplit = findViewById(R.id.img_split);
        imgFullscreen = findViewById(R.id.img_fullscreen);
        imgPTZ = findViewById(R.id.img_ptz);
        imgIntercom = findViewById(R.id.img_intercom);
        imgCapture = findViewById(R.id.img_cap);
        imgRecord = findViewById(R.id.img_record);

        imgPTZH = findViewById(R.id.img_ptz_h);
        imgVoiceH = findViewById(R.id.img_voice_h);
        imgIntercomH = findViewById(R.id.img_intercom_h);
        imgCaptureH = findViewById(R.id.img_capture_h);
        imgRecordH = findViewById(R.id.img_record_h);
        imgStopH = findViewById(R.id.img_stop_h);
        txtHDH = findViewById(R.id.img_hd_h);
        layoutHDH = findViewById(R.id.layout_hd_h);
        imgShowNormal = findViewById(R.id.img_show_normal);
        txtHD = findViewById(R.id.txt_hd);

        imgBack.setBackgroundResource(R.mipmap.back);
        imgSetting.setBackgroundResource(R.mipmap.setting);
        imgStop.setBackgroundResource(R.mipmap.stop);
        // Initial icons match the initial state: sound off, four-window split, HD label.
        imgVoice.setBackgroundResource(R.mipmap.voice_close);
        imgSplit.setBackgroundResource(R.drawable.split4_selector);
        imgFullscreen.setBackgroundResource(R.mipmap.fullscreen);
        imgPTZ.setBackgroundResource(R.mipmap.ptz_normal);
        imgIntercom.setBackgroundResource(R.mipmap.intercom_normal);
        imgCapture.setBackgroundResource(R.drawable.img_capture_selector);
        imgRecord.setBackgroundResource(R.mipmap.record_normal);
        txtHD.setText(getString(R.string.hd));

        imgPTZH.setBackgroundResource(R.mipmap.h_ptz);
        imgVoiceH.setBackgroundResource(R.drawable.video_voice_close_selector);
        imgIntercomH.setBackgroundResource(R.mipmap.h_intercom);
        imgCaptureH.setBackgroundResource(R.drawable.img_hcapture_selector);
        imgRecordH.setBackgroundResource(R.mipmap.h_record);
        imgStopH.setBackgroundResource(R.mipmap.h_stop);
        txtHDH.setText(getString(R.string.hd));

        txtTitle = findViewById(R.id.text_title);

        btnPlayback = findViewById(R.id.btn_playback);

        imgLastPage = findViewById(R.id.img_last_page);
        imgNextPage = findViewById(R.id.img_next_page);
    }

    private void initFragment() {
        try {
            PackageManager pm = getPackageManager();
            String packageName = this.getPackageName();
            // The version code is read only to build DatabaseUtil below.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

            // The activity holds one fragment, at fragment index 0 and window index 0, in a
            // one-item adapter.
            previewFragment = new PreviewFragment();
            previewFragment.setFragmentIndex(0);
            previewFragment.setIndex(0);

            ArrayList<Fragment> fragments = new ArrayList<>();
            fragments.add(previewFragment);

            currIndex = 0;//从第1个fragment开始
            viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
            // Keeps currIndex in step with the pager's selected page.
            viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
            viewPager.setCurrentItem(currIndex);//设置起始页为第一页

            DatabaseUtil db = new DatabaseUtil(this, packageInfo.versionCode);

            getIntent().getIntExtra("type", FIRST_CHANNEL);
            // Both extras default to -1; the device index is used directly as an index into the
            // application's device list.
            deviceIndex = getIntent().getIntExtra("deviceIndex", FIRST_CHANNEL);
            int position = getIntent().getIntExtra("position", FIRST_CHANNEL);
            int startCh = position + 1;
            // Only this branch builds the preview entries and sets strDeviceUUID; without a device
            // index they are left as they were.
            if(deviceIndex != FIRST_CHANNEL && startCh != FIRST_CHANNEL) {//如果用户点击了直播按钮
                // The smallest stored fragment index is reused for the new entries, and a negative
                // result is clamped to 0 before the table is cleared.
                int fragmentIndex = db.getMinFragmentIndex();//获取数据库中最小的fragmentIndex
                if(fragmentIndex < 0) fragmentIndex = 0;
                db.deleteAllPreviewInfo();

                int channelCount = getApp().getDeviceItems().get(deviceIndex).getChannelCount();
                // Page count rounds up: 9 channels give 9 / 4 = 2 plus one for the remainder, so 3
                // pages; 8 channels give exactly 2.
                maxGroupIndex = channelCount / 4;
                if((channelCount % 4) > 0) maxGroupIndex++;

                // A one-channel device gets one window; any other device gets four, so a device
                // with fewer than four channels repeats channels through the wrap below.
                int maxCh = getApp().getDeviceItems().get(deviceIndex).getChannelCount() == 1 ? 1 : 4;

                groupIndex = 0;//初始化第一页（即为第一组）

                // With a single window there is no other window or page to move to, so both paging
                // arrows are hidden.
                if(maxCh == 1){//该设备只有一路设备，则没有下页
                    imgNextPage.setVisibility(View.GONE);
                    imgLastPage.setVisibility(View.GONE);
                }

                // With 2 channels and position 0, startCh is 1, and windows 0..3 get channels 1,
                // 2, then 3 - 2 = 1 and 4 - 2 = 2.
                for(int index = 0; index < maxCh; index++) {
                    PreviewInfo pi = new PreviewInfo();
                    pi.setUuid(getApp().getDeviceItems().get(deviceIndex).getUuid());
                    // Channels past the device's count wrap back by subtracting the count once.
                    // With 4 channels and position 2, startCh is 3, and windows 0..3 get channels
                    // 3, 4, 1, 2.
                    if(startCh + index > getApp().getDeviceItems().get(deviceIndex).getChannelCount())
                        pi.setChannel(startCh + index - getApp().getDeviceItems().get(deviceIndex).getChannelCount());
                    else pi.setChannel(startCh + index);
                    // Stream type 2 is the one chooseChAction labels as HD.
                    pi.setStreamType(2);
                    pi.setWinIndex(index);
                    // The old entry for this uuid and channel is deleted before saving, so
                    // repeated starts do not leave duplicate rows.
                    db.deletePreviewInfo(pi);//删除数据库中可能已经存在的该uuid对应的通道信息
                    db.savePreviewInfo(fragmentIndex, pi, true);
                }
                strDeviceUUID = getApp().getDeviceItems().get(deviceIndex).getUuid();

                if(getApp().getDeviceItems().get(deviceIndex).getChannelCount() == 1) {//该设备只有一路设备
                    // The pager attaches the fragment and makes its view on its first layout, so
                    // the one-window layout is applied after it.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            previewFragment.split1(isFullScreen, true);
                            imgSplit.setBackgroundResource(R.drawable.split1_selector);
                        }
                    });
                }

            }
            // Loaded after the entries above are written; the surrounding catch prints any
            // failure, such as a device index outside the list, and then skips the rest of this
            // setup.
            fragmentInfos = db.getAllFragmentInfo();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the channel picker popup for window winIndex without showing it; showPopupWindow
     * displays it. The flag stops a second popup from being built while one exists.
     */
    public void initControls(final int winIndex) {
        if(!isShowChList) {
            isShowChList = true;

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.listview_channel, null);

            // Rows come from getData in channel order, so row position p stands for channel p + 1.
            SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.listview_channel_item,
                    new String[]{"channel"}, new int[]{R.id.txt_channel});
            ListView listView = view.findViewById(R.id.listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @SuppressLint("SetTextI18n")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Finds the device by strDeviceUUID, keeping the last match; if nothing
                    // matches, index stays 0 and the first device in the list is used.
                    int index = 0;
                    for(int i = 0; i < getApp().getDeviceItems().size(); i++) {
                        if(getApp().getDeviceItems().get(i).getUuid().equals(strDeviceUUID)) {
                            index = i;
                        }
                    }
                    int avIndex = getApp().getDeviceItems().get(index).getAvIndex();
                    int channel = position + 1;
                    String uuid = getApp().getDeviceItems().get(index).getUuid();
                    // The new entry uses stream type 2, as the entries made in initFragment do.
                    if(currIndex < 0) currIndex = 0;
                    PreviewInfo pi = new PreviewInfo(avIndex, channel, 2, winIndex, uuid);

                    // A channel may play in one window at a time: if any window already shows the
                    // same uuid and channel, a toast is shown and nothing opens.
                    boolean isExisted = false;
                    for(int i = 0; i < previewFragment.previews.length; i++) {
                        PreviewInfo openInfo = previewFragment.previews[i].getSurfaceView().getPreviewInfo();
                        if (openInfo != null && openInfo.getUuid().equals(uuid) && openInfo.getChannel() == channel) {
                            Common.tutkToast(PreviewActivity.this, getString(R.string.has_been_open));
                            isExisted = true;
                            break;
                        }
                    }
                    if (!isExisted) {//该视频窗口不存在
                        previewFragment.previews[winIndex].setPreviewInfo(pi, isVoice);
                        previewFragment.previews[winIndex].openRealTime(pi, true, true);
                    }
                    // The popup is dismissed and dropped whether or not a channel was opened, so
                    // the next initControls builds a fresh list.
                    popupWindowChannel.dismiss();

                    popupWindowChannel = null;
                    isShowChList = false;
                }
            });

            RelativeLayout relParent = view.findViewById(R.id.layout_parent);
            // Tapping the popup's background closes it and clears the guard flag, as picking a
            // channel does.
            relParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(popupWindowChannel != null && popupWindowChannel.isShowing()) {
                        popupWindowChannel.dismiss();
                        popupWindowChannel = null;
                        isShowChList = false;
                    }
                }
            });

            // A full-screen popup whose own background catches taps outside the list.
            popupWindowChannel = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);//popup window
            popupWindowChannel.setOutsideTouchable(true);//点击外部popup window消失

            // 设置popWindow的显示和消失动画
            popupWindowChannel.setAnimationStyle(R.style.take_photo_anim);
            popupWindowChannel.update();

            //透过手机任意位置关闭pop
            popupWindowChannel.setTouchable(true);
            popupWindowChannel.setFocusable(true);
        }
    }

    public void showPopupWindow() {
        // btn_playback serves only as the anchor that supplies the window; Gravity.CENTER with
        // zero offsets centers the popup on the screen. Nothing is shown if initControls has not
        // built the popup or it is already showing.
        if(popupWindowChannel != null && !popupWindowChannel.isShowing()) popupWindowChannel.showAtLocation((View) findViewById(R.id.btn_playback), Gravity.CENTER, 0, 0);
    }

    /**
     * One row per channel of the device matching strDeviceUUID, labelled name-CH plus a two-digit
     * number: channel 3 becomes 03 and channel 12 stays 12. An empty or null name falls back to
     * the UUID, and a device with a negative AV index gets an offline suffix.
     */
    private List<Map<String, String>> getData() {
        List<Map<String, String>> data = new ArrayList<>();

        for(int i = 0; i < getApp().getDeviceItems().size(); i++) {
            if(getApp().getDeviceItems().get(i).getUuid().equals(strDeviceUUID)) {
                for(int j = 0; j < getApp().getDeviceItems().get(i).getChannelCount(); j++) {
                    Map<String, String> map = new HashMap<>();
                    String chNumber = Integer.toString(j + 1);
                    if((j + 1) < 10) chNumber = "0" + chNumber;
                    String chLabel;
                    if(getApp().getDeviceItems().get(i).getName() == null || getApp().getDeviceItems().get(i).getName().equals(""))
                        chLabel = getApp().getDeviceItems().get(i).getUuid() + "-" + getString(R.string.ch) + chNumber;
                    else chLabel = getApp().getDeviceItems().get(i).getName() + "-" + getString(R.string.ch) + chNumber;
                    if(getApp().getDeviceItems().get(i).getAvIndex() < 0)
                        chLabel += " (" + getString(R.string.offline) + ")";
                    map.put("channel", chLabel);
                    data.add(map);
                }
            }
        }
        return data;
    }

    /**
     * Selects the first window that still has preview info, gives it the selected background and
     * applies the current sound setting to it; if no window has video, the current index is left
     * unchanged.
     */
    public void changeCurrentWin() {
        for(int i = 0; i < previewFragment.previews.length; i++) {
            if(previewFragment.previews[i].getSurfaceView().getPreviewInfo() != null) {
                previewFragment.previews[i].setBackgroundResource(R.drawable.preview_bg_style_choose);//设置选中样式
                previewFragment.previews[i].getSurfaceView().setVoice(isVoice);
                previewFragment.setCurrentIndex(i);
                break;
            }
        }
    }

    /**
     * 返回按钮事件
     * 释放资源后finish当前Activity
     */
    private void backClick() {
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isDestroy = true;
                // Each press runs the teardown on a new cached thread pool; backTask finishes the
                // activity once the close commands have been sent.
                new backTask().executeOnExecutor(Executors.newCachedThreadPool());
            }
        });
    }

    /**
     * 设置按钮事件
     * 根据当前实时视频窗口显示的实时视频信息，进入该视频的设备信息页面
     */
    private void settingClick() {
        imgSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the current window is considered, and nothing happens when no window is
                // selected or the selected window shows no video.
                if(currIndex < 0) currIndex = 0;
                if(previewFragment.getCurrentIndex() < 0 ) return;
                //不为空（即该窗口正在播放实时视频）
                if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() != null) {
                    PreviewInfo pi = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo();
                    for(int i = 0; i < getApp().getDeviceItems().size(); i++) {
                        if(pi.getUuid().equals(getApp().getDeviceItems().get(i).getUuid())) {
                            // Stored so onActivityResult knows which device to remove, and passed
                            // to DeviceInfoActivity under the same index.
                            settingIndex = i;
                            Intent intent = new Intent();
                            intent.putExtra("settingIndex", i);
                            intent.setClass(PreviewActivity.this, DeviceInfoActivity.class);
                            // Request code 0 is the one onActivityResult checks.
                            startActivityForResult(intent, 0);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * 关闭按钮事件
     * 停止对讲
     * 停止实时视频
     */
    private void stopClick() {
        imgStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (currIndex < 0) currIndex = 0;
                    if (previewFragment.getCurrentIndex() < 0) return;
                    // A window busy with an operation is not stopped; a toast is shown instead.
                    if (previewFragment.previews[previewFragment.getCurrentIndex()].isOperation()) {
                        Common.tutkToast(PreviewActivity.this, getString(R.string.operation_tip));
                        return;
                    }

                    PreviewInfo info = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo();
                    if (info != null) {
                        int avIndex = info.getAvIndex();//播放窗口正在使用的通道
                        int channel = info.getChannel();
                        // The intercom is tied to an AV index and channel; when the stopped window
                        // matches both, the intercom is closed first, on its own background task.
                        if (isIntercom && avIndex == intercomAvIndex && channel == intercomChannel) {//如果该实时视频正在通话，则先停止通话
                            new CloseIntercomTask().executeOnExecutor(Executors.newCachedThreadPool());
                        }
                        // Closes the live stream of the selected window; the stored preview entry
                        // stays as it is.
                        previewFragment.previews[previewFragment.getCurrentIndex()].closeRealTime(info, true, true);//停止实时视频
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imgStopH.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                try {
                    if (currIndex < 0) currIndex = 0;
                    if (previewFragment.getCurrentIndex() < 0) return;
                    if (previewFragment.previews[previewFragment.getCurrentIndex()].isOperation()) {
                        Common.tutkToast(PreviewActivity.this, getString(R.string.operation_tip));
                        return;
                    }

                    PreviewInfo info = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo();
                    if (info != null) {
                        int avIndex = info.getAvIndex();
                        int channel = info.getChannel();
                        // The landscape stop closes the intercom through the portrait intercom
                        // button, which starts CloseIntercomTask only while a server index is set.
                        if (isIntercom && avIndex == intercomAvIndex && channel == intercomChannel) {
                            imgIntercom.performClick();
                        }
                        // Asks the runtime for a garbage collection before the stream is closed.
                        System.gc();
                        previewFragment.previews[previewFragment.getCurrentIndex()].closeRealTime(info, true, true);//停止实时视频
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置声音按钮
     */
    private void voiceClick() {
        imgVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sound cannot be toggled during an intercom, which uses the audio path; a toast
                // is shown instead.
                if(!isIntercom) {
                    isVoice = !isVoice;//点击后的音效
                    // Every window is muted first, then only the selected window is unmuted when
                    // sound is turned on, so at most one window plays audio.
                    for(int i = 0; i < previewFragment.previews.length; i++) {//关闭所有窗口的声音
                        previewFragment.previews[i].getSurfaceView().setVoice(false);
                        if (!isVoice) continue;
                        //看当前窗口是否有实时视频，有则改变当前窗口音效
                        if (previewFragment.previews[i].getSurfaceView() != null && i == previewFragment.getCurrentIndex())
                            previewFragment.previews[i].getSurfaceView().setVoice(isVoice);
                    }
                    if (isVoice) {//开启声音
                        imgVoice.setBackgroundResource(R.mipmap.voice);
                        imgVoiceH.setBackgroundResource(R.drawable.video_voice_selector);
                        // The shared audio track is created when sound turns on and released when
                        // it turns off.
                        getApp().initAudioTrack();
                    } else {//关闭声音
                        imgVoice.setBackgroundResource(R.mipmap.voice_close);
                        imgVoiceH.setBackgroundResource(R.drawable.video_voice_close_selector);
                        getApp().releaseAudioTrack();
                    }
                }else Common.tutkToast(PreviewActivity.this, getString(R.string.intercoming));
            }
        });
        //横屏声音按钮
        imgVoiceH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgVoice.performClick();
            }
        });
    }

    /**
     * 多画面选择按钮
     * 开启1以及4画面模式
     */
    private void splitClick() {
        imgSplit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A one-channel device always stays in single-window mode, so the split button
                // does nothing for it.
                for(DeviceItem device : getApp().getDeviceItems()) {
                    if(strDeviceUUID.equals(device.getUuid()) && device.getChannelCount() == 1) return;
                }

                // Toggles between one and four windows, and the icon shows the mode now in use.
                if(!previewFragment.isShowSingle()) {
                    previewFragment.split1(isFullScreen, true);
                    imgSplit.setBackgroundResource(R.drawable.split1_selector);
                }else {
                    previewFragment.split4(isFullScreen, true);
                    imgSplit.setBackgroundResource(R.drawable.split4_selector);
                }
            }
        });
    }

    /**
     * Keeps the portrait and landscape quality labels showing the same text.
     */
    public void setHDText(String text) {
        txtHD.setText(text);
        txtHDH.setText(text);
    }

    /**
     * 停止当前播放实时视频，更换清晰度后重新播放
     */
    private void switchClick() {
        layoutHDH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(currIndex < 0) currIndex = 0;
                if(previewFragment.getCurrentIndex() < 0) return;
                // Switching quality is refused while the selected window is busy, as stop and
                // capture are.
                if (previewFragment.previews[previewFragment.getCurrentIndex()].isOperation()) {
                    Common.tutkToast(PreviewActivity.this, getString(R.string.operation_tip));
                    return;
                }
                PreviewInfo info = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo();//获取当前播放视频的信息
                if(info != null) {
                    String tmp = info.getUuid();
                    String deviceName = "";
                    DeviceItem device = null;
                    // Looks up the device by the window's UUID to check it is online and to name
                    // it in the message; an empty or null name falls back to the UUID.
                    for(DeviceItem item : getApp().getDeviceItems()) {
                        if(item.getUuid().equals(tmp)) {
                            if(item.getName() == null || item.getName().equals("")) deviceName = item.getUuid();
                            else deviceName = item.getName();
                            device = item;
                            break;
                        }
                    }
                    if(!device.isOnline()) {
                        Common.tutkToast(PreviewActivity.this,
                                getApplicationContext().getString(R.string.device) + "[" + deviceName + "]"
                                + getApplicationContext().getString(R.string.been_offline));
                        return;
                    }
                    // The window itself stops and restarts its stream at the other quality.
                    previewFragment.previews[previewFragment.getCurrentIndex()].switchStream();
                }
            }
        });
        //清晰度按钮（横屏）
        txtHDH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layoutHDH.performClick();
            }
        });

        txtHD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layoutHDH.performClick();
            }
        });
    }

    /**
     * 全屏模式按钮
     */
    private void fullScreenClick() {
        imgFullscreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only requests landscape; the layout itself changes in onConfigurationChanged
                // when the rotation takes effect.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
    }

    /**
     * PTZ反转按钮以及横屏按钮
     * 开启1画面视频
     * 显示PTZ方向选择按钮（上下左右）
     * 屏蔽滑动切换Fragment功能
     * 隐藏横屏时的声音，清晰度，说话，拍照，录像，停止按钮
     */
    private void ptzClick() {
        imgPTZ.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(currIndex < 0) currIndex = 0;
                if(previewFragment.getCurrentIndex() < 0) return;
                // PTZ is toggled only for a window that is showing video.
                if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() != null) {
                    if(!isEnablePTZ) {
                        // Enabling: the surface takes PTZ input, the fragment goes to one window,
                        // the direction pad is shown, the screen turns to landscape, and the
                        // landscape buttons other than PTZ are hidden so the pad has room.
                        previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().setPtzControl(true);
                        previewFragment.split1(false, true);
                        previewFragment.previews[previewFragment.getCurrentIndex()].getLayoutPTZ().setVisibility(View.VISIBLE);
                        isEnablePTZ = true;
                        imgPTZ.setBackgroundResource(R.mipmap.ptz_normal_a);
                        imgPTZH.setBackgroundResource(R.mipmap.h_ptz_a);
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        imgVoiceH.setVisibility(View.GONE);
                        imgIntercomH.setVisibility(View.GONE);
                        imgCaptureH.setVisibility(View.GONE);
                        imgRecordH.setVisibility(View.GONE);
                        layoutHDH.setVisibility(View.GONE);
                        imgStopH.setVisibility(View.GONE);

                        // Locks the pager so swipes go to PTZ control rather than paging.
                        viewPager.setPtzControl(true);
                    }else {
                        previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().setPtzControl(false);
                        // Disabling restores the split that the fragment reports and returns the
                        // icon, the landscape buttons and the pager to normal, then turns back to
                        // portrait.
                        if(previewFragment.isShowSingle()) {
                            previewFragment.split1(false, true);
                            imgSplit.setBackgroundResource(R.drawable.split1_selector);
                        }else {
                            previewFragment.split4(isFullScreen, true);
                            imgSplit.setBackgroundResource(R.drawable.split4_selector);
                        }
                        previewFragment.previews[previewFragment.getCurrentIndex()].getLayoutPTZ().setVisibility(View.GONE);
                        imgPTZ.setBackgroundResource(R.mipmap.ptz_normal);
                        imgPTZH.setBackgroundResource(R.mipmap.h_ptz);
                        isEnablePTZ = false;

                        imgVoiceH.setVisibility(View.VISIBLE);
                        imgIntercomH.setVisibility(View.VISIBLE);
                        imgCaptureH.setVisibility(View.VISIBLE);
                        imgRecordH.setVisibility(View.VISIBLE);
                        layoutHDH.setVisibility(View.VISIBLE);
                        imgStopH.setVisibility(View.VISIBLE);

                        viewPager.setPtzControl(false);
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }else return;
            }
        });
        //PTZ按钮（横屏）
        imgPTZH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imgPTZ.performClick();
            }
        });
    }

    /**
     * 跳到PlaybackActivity进行录像回放
     */
    private void playbackClick() {
        btnPlayback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Playback needs a selected window that is showing video; its channel is sent as
                // position along with this screen's device index and type 2.
                if(previewFragment.getCurrentIndex() < 0) return;
                if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() == null) return;

                Intent intent = new Intent();
                intent.putExtra("type", 2);
                intent.putExtra("deviceIndex", deviceIndex);
                intent.putExtra("position", previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo().getChannel());
                intent.setClass(PreviewActivity.this, PlaybackActivity.class);
                startActivity(intent);
            }
        });
    }

    private void lastPageClick() {
        imgLastPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Paging is refused while any window is busy; isOperation shows the toast itself.
                if(isOperation()) return;

                // In single-window mode, Previous moves within the current group of four. If the
                // target window is empty, it opens the channel one lower, in a PreviewInfo of its own.
                if(previewFragment.isShowSingle() && previewFragment.getCurrentIndex() != 0) {
                    if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() == null) return;
                    PreviewInfo pi = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo();
                    // Moves to the previous window of the current group; split4 then split1 lay
                    // the fragment out again around the new current window. For example, window 2
                    // on channel 7 moves to window 1, and an empty window 1 opens channel 6.
                    previewFragment.setCurrentIndex(previewFragment.getCurrentIndex() - 1);
                    previewFragment.split4(isFullScreen, false);
                    previewFragment.split1(isFullScreen, false);
                    if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() == null) {
                        pi = new PreviewInfo(pi.getAvIndex(), pi.getChannel() - 1, pi.getStreamType(), previewFragment.getCurrentIndex(), pi.getUuid());
                        previewFragment.previews[previewFragment.getCurrentIndex()].setPreviewInfo(pi, isVoice);
                        previewFragment.previews[previewFragment.getCurrentIndex()].openRealTime(pi, true, true);
                    }
                }else {
                    // In four-window mode, or on window 0, the previous group of four channels is
                    // loaded instead, unless this is already the first group.
                    if(groupIndex == 0) {
                        Toast.makeText(PreviewActivity.this, getString(R.string.first_page), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    groupIndex--;
                    // The dialog is shown before the group opens; setDialogDismiss can later close
                    // it.
                    progressDialog = ProgressDialog.show(PreviewActivity.this, getString(R.string.holdtip), getString(R.string.open_video), true);
                    // All four surfaces are hidden before the new group opens, so windows not
                    // filled by a short last group stay hidden.
                    for(int index = 0; index < 4; index++) previewFragment.previews[index].getSurfaceView().setVisibility(View.GONE);
                    openGroupPreview();
                    if(previewFragment.isShowSingle()) {
                        // After going back a group in single mode, the last window of that group
                        // is selected.
                        previewFragment.setCurrentIndex(3);
                        previewFragment.split4(isFullScreen, false);
                        previewFragment.split1(isFullScreen, false);
                    }
                }
            }
        });
    }

    private void nextPageClick() {
        imgNextPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isOperation()) return;

                // The mirror of lastPageClick: single mode steps forward within the group up to
                // window 3, otherwise whole groups are paged.
                if(previewFragment.isShowSingle() && previewFragment.getCurrentIndex() != 3) {
                    if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() == null) return;
                    PreviewInfo pi = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo();
                    previewFragment.setCurrentIndex(previewFragment.getCurrentIndex() + 1);
                    previewFragment.split4(isFullScreen, false);
                    previewFragment.split1(isFullScreen, false);
                    if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() == null) {
                        // The next window gets a PreviewInfo of its own, with the channel raised by one.
                        pi = new PreviewInfo(pi.getAvIndex(), pi.getChannel() + 1, pi.getStreamType(), previewFragment.getCurrentIndex(), pi.getUuid());
                        previewFragment.previews[previewFragment.getCurrentIndex()].setPreviewInfo(pi, isVoice);
                        previewFragment.previews[previewFragment.getCurrentIndex()].openRealTime(pi, true, true);
                    }
                }else {
                    // Groups run from 0 to maxGroupIndex - 1; with 9 channels, maxGroupIndex is 3
                    // and group 2 is the last.
                    if(groupIndex == maxGroupIndex - 1) {
                        Toast.makeText(PreviewActivity.this, getString(R.string.last_page), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    groupIndex++;
                    progressDialog = ProgressDialog.show(PreviewActivity.this, getString(R.string.holdtip), getString(R.string.open_video), true);
                    for(int index = 0; index < 4; index++) previewFragment.previews[index].getSurfaceView().setVisibility(View.GONE);
                    openGroupPreview();
                    if(previewFragment.isShowSingle()) {
                        // After moving forward a group in single mode, the first window of that
                        // group is selected.
                        previewFragment.setCurrentIndex(0);
                        previewFragment.split4(isFullScreen, false);
                        previewFragment.split1(isFullScreen, false);
                    }
                }
            }
        });
    }

    private void openGroupPreview() {
        // Channels of the current group are numbered from 1 and placed by index % 4. With 9
        // channels and group 2, start is 8 and end 12 is capped to 9, so only channel 9 opens, in
        // window 0.
        int start = groupIndex * 4;
        int end = (groupIndex + 1) * 4;
        int maxCh = getApp().getDeviceItems().get(deviceIndex).getChannelCount();
        if(end > maxCh) end = maxCh;
        for(int index = start; index < end; index++) {
            int avIndex = getApp().getDeviceItems().get(deviceIndex).getAvIndex();
            int channel = index + 1;
            String uuid = getApp().getDeviceItems().get(deviceIndex).getUuid();
            PreviewInfo pi = new PreviewInfo(avIndex, channel, 2, index % 4, uuid);
            // The last argument is true only for the last channel opened in this group.
            previewFragment.previews[index % 4].discoveryRealTime(pi, true, true, index == end - 1 ? true : false);
        }
    }

    /**
     * True if any window is busy, in which case a toast is also shown, so callers just return.
     */
    private boolean isOperation() {
        boolean isAnyOperating = false;
        for(int i = 0; i < previewFragment.previews.length; i++) {
            if(previewFragment.previews[i].isOperation()) {
                isAnyOperating = true;
                break;
            }
        }
        if(isAnyOperating) Common.tutkToast(PreviewActivity.this, getString(R.string.operation_tip));
        return isAnyOperating;
    }

    public boolean isIntercom() {
        return isIntercom;
    }

    /**
     * 语音对讲按钮（竖屏）
     * 未对讲时开启当前设备的对讲，对讲中则关闭对讲
     */
    private void intercomClick() {
        imgIntercom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The intercom uses the device opened by this screen, not the selected window;
                // only the AV index is filled in, since OpenIntercomTask finds the device by it.
                DeviceItem item = getApp().getDeviceItems().get(deviceIndex);
                PreviewInfo pi = new PreviewInfo();
                pi.setAvIndex(item.getAvIndex());
                if(!isIntercom) {
                    new OpenIntercomTask(pi).executeOnExecutor(Executors.newCachedThreadPool());
                }else {
                    // A close is started only while a server index is set.
                    if(intercomServerIndex >= 0) new CloseIntercomTask().executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });
        //语音对讲按钮（横屏）
        imgIntercomH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imgIntercom.performClick();
            }
        });
    }

    /**
     * 拍照按钮
     */
    private void captureClick() {
        imgCapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(currIndex < 0) currIndex = 0;
                if(previewFragment.getCurrentIndex() < 0) return;

                // A busy window refuses a capture, with the same toast as the other buttons.
                if(previewFragment.previews[previewFragment.getCurrentIndex()].isOperation()) {
                    Common.tutkToast(PreviewActivity.this, getString(R.string.operation_tip));
                    return;
                }

                if(previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo() != null) {
                    // The capture is left to the surface, which acts on it itself.
                    previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().setCap();
                }
            }
        });
        //拍照按钮（横屏）
        imgCaptureH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgCapture.performClick();
            }
        });
    }

    /**
     * 打开或关闭录像功能
     * 打开：调用openFileStream()，成功后将writeMP4设为true，并修改图标样式
     * 关闭：调用closeFileStream()，将writeMP4设为false，并修改图标样式
     */
    private void recordClick() {
        imgRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isOtherRecording = false;
                if(currIndex < 0) currIndex = 0;
                if(previewFragment.getCurrentIndex() < 0) return;

                if(previewFragment.previews[previewFragment.getCurrentIndex()].isOperation()) {
                    Common.tutkToast(PreviewActivity.this, getString(R.string.operation_tip));
                    return;
                }

                // Only one window may record at a time: any other window already writing blocks
                // the start with a toast.
                for(int i = 0; i < previewFragment.previews.length; i++) {
                    if(previewFragment.previews[i].getSurfaceView().getWriteMP4()
                            && i != previewFragment.getCurrentIndex()) {
                        isOtherRecording = true;
                        break;
                    }
                }

                if(isOtherRecording) {
                    Common.tutkToast(PreviewActivity.this, getString(R.string.writing_mp4));
                    return;
                }

                CustomSurfaceView surfaceView = previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView();
                if(!surfaceView.getWriteMP4()) {//如果没在录像，则开启录像
                    // Both record buttons are disabled for 3000 ms whatever the result, then
                    // mHandler enables them again, so a quick second tap cannot stop the recording
                    // right away.
                    boolean result = surfaceView.openFileStream();
                    imgRecord.setEnabled(false);
                    imgRecordH.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mHandler.sendEmptyMessage(RECORD_IMAGE_STATUS);
                        }
                    }).start();
                    // The recording flag and active icons are set only when the file stream
                    // opened.
                    if(result){
                        imgRecord.setBackgroundResource(R.mipmap.record_normal_a);
                        imgRecordH.setBackgroundResource(R.mipmap.h_record_a);
                        previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().setWriteMP4(true);
                    }else{
                        Common.tutkToast(PreviewActivity.this, getString(R.string.open_record_failed));
                    }
                }else {
                    // Closing returns the file path; a file that does not exist gets a failure
                    // toast.
                    String filepath = surfaceView.closeFileStream();
                    File file = new File(filepath);
                    if(file.exists()){
                        try {
                            FileInputStream in = new FileInputStream(file);
                            // available() on a new file stream gives the bytes left to read, here
                            // the file size; anything under 10240 bytes is deleted, so a 8000-byte
                            // clip is removed with a toast.
                            int size = in.available();
                            in.close();
                            if(size < 1024*10) { file.delete();

                                Common.tutkToast(PreviewActivity.this, getString(R.string.generated_files));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Common.tutkToast(PreviewActivity.this, getString(R.string.record_failed));
                    }

                    // Icons and the flag are reset whether or not the file was kept.
                    imgRecord.setBackgroundResource(R.mipmap.record_normal);
                    imgRecordH.setBackgroundResource(R.mipmap.h_record);
                    previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().setWriteMP4(false);
                }
            }
        });

        imgRecordH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imgRecord.performClick();
            }
        });
    }

    /**
     * 正常模式按钮
     * 将当前页面设为竖屏模式
     * 若PTZ功能开启，则关闭该功能
     */
    private void showNormalClick() {
        imgShowNormal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Returning to portrait also switches PTZ off, since PTZ keeps the landscape
                // layout.
                if(isEnablePTZ) imgPTZ.performClick();
            }
        });
    }

    /**
     * 隐藏全部控制栏
     */
    private void hideAllLayout() {
        linearLayoutShowNormal.setVisibility(View.GONE);
        linearLayoutPreview.setVisibility(View.GONE);
        linearLayoutPlayback.setVisibility(View.GONE);
    }

    /**
     * Portrait layout: the fullscreen bars are hidden, the portrait control rows and separators
     * are shown, and the video controls are lifted above the bottom bar.
     */
    private void showNormalPreview() {
        txtTitle.setText(getString(R.string.view_activity_title));
        hideAllLayout();
        linearLayoutPtz.setVisibility(View.VISIBLE);
        linearLayoutCapture.setVisibility(View.VISIBLE);
        linearLayoutIntercom.setVisibility(View.VISIBLE);
        linearLayoutPlayback.setVisibility(View.VISIBLE);
        imgSplit.setVisibility(View.VISIBLE);
        txtHD.setVisibility(View.VISIBLE);
        findViewById(R.id.layout_line1).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_line2).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_line3).setVisibility(View.VISIBLE);
        videoControlHeight();
    }

    /**
     * Fullscreen layout: only the title overlay and the control overlay are shown.
     */
    private void showFullPreview() {
        hideAllLayout();
        linearLayoutShowNormal.setVisibility(View.VISIBLE);
        linearLayoutPreview.setVisibility(View.VISIBLE);
    }

    public void barControl() {
        // Only acts in fullscreen: shows both bars if either is hidden, otherwise hides them.
        if(isFullScreen) {
            boolean isControlBarShown = (linearLayoutPreview.getVisibility() == View.VISIBLE);//控制栏是否显示
            boolean isTitleBarShown = (linearLayoutShowNormal.getVisibility() == View.VISIBLE);//标题栏是否显示
            //控制栏或者标题栏有一个没显示，则点击后显示
            if (!isControlBarShown || !isTitleBarShown) {
                showFullPreview();
            } else {
                hideAllLayout();//点击后全部隐藏
            }
        }
    }

    public void chooseChAction() {
        try {
            // The channel overlay is toggled only when the surface is not zoomed.
            if (!previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getScale()) {//当前不在缩放状态中
                if (previewFragment.previews[previewFragment.getCurrentIndex()].getLayoutCh().getVisibility() == View.VISIBLE) {
                    previewFragment.previews[previewFragment.getCurrentIndex()].getLayoutCh().setVisibility(View.GONE);
                } else {
                    previewFragment.previews[previewFragment.getCurrentIndex()].getLayoutCh().setVisibility(View.VISIBLE);
                }
            }

            // The record icon and the quality labels are set from the selected window, so they
            // follow the selection.
            if (previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getWriteMP4()) {
                imgRecord.setBackgroundResource(R.mipmap.record_normal_a);
                imgRecordH.setBackgroundResource(R.mipmap.h_record_a);
            } else {
                imgRecord.setBackgroundResource(R.mipmap.record_normal);
                imgRecordH.setBackgroundResource(R.mipmap.h_record);
            }

            // A window with no preview info throws here; the catch below then skips the sound
            // step.
            if (previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().getPreviewInfo().getStreamType() == 2) {
                txtHD.setText(getString(R.string.hd));
                txtHDH.setText(getString(R.string.hd));
            } else {
                txtHD.setText(getString(R.string.sd));
                txtHDH.setText(getString(R.string.sd));
            }

            // Sound is set off the UI thread: the selected window gets isVoice and the others are
            // muted; nothing changes during an intercom.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (!isIntercom) {
                        for (int index = 0; index < previewFragment.previews.length; index++) {
                            CustomSurfaceView surfaceView = previewFragment.previews[index].getSurfaceView();
                            if (surfaceView != null) {
                                if (index == previewFragment.getCurrentIndex()) {
                                    if (surfaceView.getVoice() != isVoice) {
                                        surfaceView.setVoice(isVoice);
                                    }
                                } else {
                                    if (surfaceView.getVoice()) surfaceView.setVoice(false);
                                }
                            }
                        }
                    }
                }
            }).start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据底部控制栏的高度调整视频控制栏的下边距
     */
    private void videoControlHeight() {
        // The height is 0 until layout has run, in which case the margin is not changed.
        int height = findViewById(R.id.frame_control).getHeight();
        if(height > 0){
            LinearLayout linearVideo = findViewById(R.id.layout_video_control_2);
            ViewGroup.LayoutParams layoutParams = linearVideo.getLayoutParams();
            ViewGroup.MarginLayoutParams mParams;
            // Params that lack margins are copied into MarginLayoutParams so the bottom margin can
            // be set.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams)
                mParams = (ViewGroup.MarginLayoutParams) layoutParams;
            else
                mParams = new ViewGroup.MarginLayoutParams(layoutParams);
            // The bottom margin equals the bottom bar's height, so the video controls sit just
            // above it.
            mParams.setMargins(0, 0, 0, height);
            findViewById(R.id.layout_video_control_2).setLayoutParams(mParams);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // With one page in the adapter, this keeps currIndex at 0.
            currIndex = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * 控制是否全屏显示
     * boolean true时充满全屏
     * false退出全屏，显示系统状态栏
     *
     * @param enable 决定是否全屏
     */
    private void fullscreen(boolean enable) {
        if(enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Entering fullscreen sets FLAG_FULLSCREEN to hide the status bar and lets the window
            // draw outside the screen limits; leaving clears both flags.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private class backTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The last argument makes this dialog cancelable, unlike the others in this class.
            progressDialog = ProgressDialog.show(PreviewActivity.this, getString(R.string.holdtip), getString(R.string.close_video), true, true);

            // Open recordings are closed on the UI thread before the streams stop, so their files
            // are completed.
            for(int index = 0; index < previewFragment.previews.length; index++) {//停止录像功能
                CustomSurfaceView surfaceView = previewFragment.previews[index].getSurfaceView();
                if(surfaceView.getPreviewInfo() != null && surfaceView.getWriteMP4()){
                    surfaceView.closeFileStream();
                    surfaceView.setWriteMP4(false);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Log.i("------------", "back doinbackground begin");
            // Stops the intercom server and service first and clears the shared intercom fields.
            if(isIntercom){//停止通话
                AVAPIs.avServStop(intercomServerIndex);
                getApp().stopIntercomService();
                intercomAvIndex = -1;
                intercomServerIndex = -1;
                intercomChannel = -1;
                intercomChannelId = -1;
            }

            // Sends CLOSE_REALTIME_PLAY with the channel and stream type for each window showing
            // video, one window after another.
            for(int index = 0; index < previewFragment.previews.length; index++){//停止实时视频
                PreviewInfo pi = previewFragment.previews[index].getSurfaceView().getPreviewInfo();
                if(pi != null){
                    int seq = getApp().getSeqNo();
                    Common.RealTimePlayParam playParam = new Common.RealTimePlayParam(
                            pi.getChannel(),
                            pi.getStreamType());
                    Common.Packets packets = new Common.Packets(Common.CLOSE_REALTIME_PLAY,
                            seq,
                            playParam.packContent(),
                            playParam.packContent().length);

                    Common.PackSlice sendSlice = new Common.PackSlice(
                            seq,
                            1,
                            0,
                            packets.packContent(),
                            packets.packContent().length);
                    getApp().avSendIOCtrl(pi.getAvIndex(), seq, sendSlice);
                    try{
                        // Polls every 200 ms until this sequence number is no longer in the
                        // application's pending-command map before moving on to the next window.
                        while(getApp().getCmdPackages().containsKey(seq)){//等待停止指令发送完成
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Resets the shared state again on the UI thread, dismisses the dialog and finishes
            // the activity.
            intercomAvIndex = -1;
            intercomServerIndex = -1;
            intercomChannel = -1;
            intercomChannelId = -1;
            currIndex = 0;
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = null;
            finish();
        }
    }

    /**
     * close intercom
     */
    private class CloseIntercomTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when none is showing, so an open dialog is reused.
            if(progressDialog == null)
                progressDialog = ProgressDialog.show(PreviewActivity.this, getString(R.string.holdtip), getString(R.string.disconnect_to_device), true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            int seq = getApp().getSeqNo();
            // Tells the device to close the intercom on the stored channel id and channel over the
            // intercom AV index.
            Common.IntercomParam intercomParam = new Common.IntercomParam(intercomChannelId,
                    intercomChannel);
            Common.Packets packets = new Common.Packets(Common.CLOSE_INTERCOM,
                    seq,
                    intercomParam.packContent(),
                    intercomParam.packContent().length);
            Common.PackSlice sendSlice = new Common.PackSlice(
                    packets.getSeqNo(),
                    1,
                    0,
                    packets.packContent(),
                    packets.packContent().length);
            int ret = getApp().avSendIOCtrl(intercomAvIndex, seq, sendSlice);
            // A failed send returns false without stopping the AV server.
            if(ret < 0) return false;

            AVAPIs.avServStop(intercomServerIndex);
            return true;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The UI and shared state are reset whatever the background result was, so the screen
            // shows the intercom as off even after a failed send.
            isIntercom = false;

            if(currIndex < 0) currIndex = 0;

            imgIntercom.setBackgroundResource(R.mipmap.intercom_normal);
            imgIntercomH.setBackgroundResource(R.mipmap.h_intercom);
            getApp().stopIntercomService();
            intercomAvIndex = -1;
            intercomServerIndex = -1;
            intercomChannel = -1;
            intercomChannelId = -1;
            // Audio already queued for sending is dropped.
            getApp().getIntercomBuffer().clear();
            // The sound state kept through the intercom is restored: the selected window gets
            // sound again and the audio track is created.
            if(isVoice) {//继续开启声音
                if(previewFragment.getCurrentIndex() >= 0) previewFragment.previews[previewFragment.getCurrentIndex()].getSurfaceView().setVoice(true);
                imgVoice.setBackgroundResource(R.mipmap.voice);
                imgVoiceH.setBackgroundResource(R.drawable.video_voice_selector);
                getApp().initAudioTrack();
            }
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * open intercom
     */
    private class OpenIntercomTask extends AsyncTask<Void, Void, Boolean> {

        private PreviewInfo previewInfo;

        OpenIntercomTask(PreviewInfo previewInfo) {
            this.previewInfo = previewInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressDialog == null)
                progressDialog = ProgressDialog.show(PreviewActivity.this, getString(R.string.holdtip), getString(R.string.connect_to_device), true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Finds the device whose AV index matches; without one, or without a free session
            // channel, the task fails.
            if (previewInfo == null) return false;
            DeviceItem item = null;
            for (DeviceItem device : getApp().getDeviceItems()) {
                if(device.getAvIndex() == previewInfo.getAvIndex()) {
                    item = device;
                    break;
                }
            }
            if (item == null) return false;

            // Stored in the static field at once, so a close can send it even before onPostExecute
            // runs.
            intercomChannelId = IOTCAPIs.IOTC_Session_Get_Free_Channel(item.getSessionId());
            if (intercomChannelId < 0) return false;

            // OPEN_INTERCOM carries the free channel id and 0; the code waits until this sequence
            // number leaves the pending-command map before starting the server.
            int seq = getApp().getSeqNo();
            Common.IntercomParam intercomParam = new Common.IntercomParam(intercomChannelId,
                    0);
            Common.Packets packets = new Common.Packets(
                    Common.OPEN_INTERCOM, seq,
                    intercomParam.packContent(), intercomParam.packContent().length);
            Common.PackSlice sendSlice = new Common.PackSlice(
                    packets.getSeqNo(), 1,
                    0,
                    packets.packContent(), packets.packContent().length);
            int ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seq,
                    sendSlice);

            if (ret < 0) return false;

            try {
                while (getApp().getCmdPackages().containsKey(seq)) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Start to create AvServer
            intercomServerIndex = AVAPIs.avServStart2(item.getSessionId(),
                    "TUTK", "ANTS", 20, 0, intercomChannelId);
            if (intercomServerIndex < 0) return false;
            else return true;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the AV index and channel 0 are stored; live sound is released, but
            // isVoice stays set so closing the intercom can restore it.
            if (result) {
                isIntercom = true;
                intercomAvIndex = previewInfo.getAvIndex();
                intercomChannel = 0;
                if(isVoice) {//强行关闭声音通道
                    imgVoice.setBackgroundResource(R.mipmap.voice_close);
                    imgVoiceH.setBackgroundResource(R.drawable.video_voice_close_selector);
                    getApp().releaseAudioTrack();
                }
                imgIntercom.setBackgroundResource(R.mipmap.intercom_normal_a);
                imgIntercomH.setBackgroundResource(R.mipmap.h_intercom_a);

                // Sending intercom audio is left to the application's intercom service.
                getApp().startIntercomService();
            } else {
                // On failure every intercom field is reset, since the channel id and server index
                // may have been set part way.
                intercomAvIndex = -1;
                intercomServerIndex = -1;
                intercomChannel = -1;
                intercomChannelId = -1;
                Common.tutkToast(PreviewActivity.this, getString(R.string.open_intercom_failed));
            }
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public void UpdateViewPager(){
        // Tells the adapter to rebuild its pages from its fragment list.
        viewPager.getAdapter().notifyDataSetChanged();//viewPager 数据源更新
    }

    private MyApplication getApp() {
        // The application object holds the device list, the sequence numbers, the command map and
        // the audio and intercom services used throughout this screen.
        return (MyApplication)getApplication();
    }
}
