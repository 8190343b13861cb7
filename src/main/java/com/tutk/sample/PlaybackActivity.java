/*
 * Shows one day of a device channel's recordings on a scalable time bar and drives recorded-video
 * playback for that channel over the AV channel held by the application. A daemon TimeThread wakes
 * about every 500 ms and posts message codes to mHandler, which runs them on the UI thread: it
 * keeps today's bar edges current, hides full-screen controls after idling, follows the playback
 * clock, and starts the actions a bar drag asks for. Recording lists come from FindFileTask, which
 * sends a file-search request and then polls until the application drops its sequence number;
 * refreshTimeBar then hands the cached segments to the bar. A drag away from live time runs
 * checkTime and then PlayRecordTask (open and seek), a return to within 5 s of now runs
 * StopRecordTask, and the back button runs backTask before finishing. The shown day lives in the
 * txtCurrentDate text as yyyy-MM-dd, and most of these paths parse it back to build requests and
 * cache keys.
 */
package com.tutk.sample;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetra.DeviceUtil;
import com.lordetra.RecordDataExistTimeSegment;
import com.lordetra.ScalableTimebarView;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.adapter.MyFragmentPagerAdapter;
import com.tutk.application.MyApplication;
import com.tutk.bll.DataTools;
import com.tutk.bll.DatePickerPopWin;
import com.tutk.fragment.PlaybackFragment;
import com.tutk.model.DeviceItem;
import com.tutk.model.PreviewInfo;
import com.tutk.surface.Playback;
import com.tutk.util.DateUtil;
import com.tutk.util.DensityUtil;
import com.tutk.view.MainViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class PlaybackActivity extends FragmentActivity {

	private static final String TAG = "com.tutk.sample.PlaybackActivity";
	private TextView txtHD, txtCurrentTime, txtCurrentDate, txtFast,
			txtReplayFast, txtTitle;
	private ImageView imgLeftArrow, imgRightArrow, imgBack, imgFullscreen,
			imgStop, imgFast, imgVoice, imgCapture, imgShowNormal,
			imgReplayVoice, imgReplayPlay, imgReplayCapture;
	private LinearLayout layoutReplayFast;
	private LinearLayout linearLayoutV, linearLayoutPlayback, linearNoRecord,
			linearLayoutShowNormal;
	private RelativeLayout layoutTitle;
	private MainViewPager viewPager = null;
	private ScalableTimebarView mScalableTimebarView;
	/**
	 * Captured once, when the activity object is built; initTime uses it as both the cursor and
	 * the right edge, so the first bar ends at this instant rather than at onCreate's time.
	 */
	private long currentRealDateTime = System.currentTimeMillis();
	private final long ONE_MINUTE_IN_MS = 60 * 1000;
	private final long ONE_HOUR_IN_MS = 60 * 60 * 1000;
	/**
	 * The product 86,400,000 is computed in int and then widened; it is below Integer.MAX_VALUE,
	 * so it does not overflow.
	 */
	private final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;
	/**
	 * The bar time last chosen by a drag, arrow, calendar pick or seek, in epoch milliseconds; -1
	 * after destroy, back or a failed open. Static, so it outlives this instance, and it is saved
	 * and restored with isSeek. checkTime and UPDATE_PLAYBACK_TIME measure against it.
	 */
	public static long currentTimeInMillis;
	private DatePickerPopWin datePickerPopWin = null;
	private Calendar calendar = null;
	public boolean isFullScreen = false;
	private TimeThread timeThread = null;
	/**
	 * Set when PlayRecordTask starts; cleared when that task fails, on back and in onDestroy.
	 */
	public static boolean isSeek;
	private boolean isDestroy = false;
	private ProgressDialog progressDialog = null;
	/**
	 * True while the shown day is today. Then TimeThread keeps moving the bar's right edge to now
	 * and re-searches every 60 s, FindFileTask asks only for what follows the last known segment,
	 * and the right arrow does nothing.
	 */
	private boolean isLastDay = true;
	private boolean isVoice = false;
	private PlaybackFragment playbackFragment = null;
	/**
	 * Both come from intent extras and are -1 when absent; TimeThread builds the first PreviewInfo
	 * only when neither is -1.
	 */
	private int deviceIndex = 0;
	private int channel = 0;
	/**
	 * Flipped only while a recording is open (isOpenRecord); isPause() also reports true while the
	 * activity is in the background.
	 */
	private boolean isPause = false;
	// The screen is paused (in the background); isPause is the user's pause of the record playback.
	private boolean isBackground = false;
	/**
	 * True from a successful PlayRecordTask until a successful StopRecordTask.
	 */
	private boolean isOpenRecord = false;
	private boolean isReplayFast = false;
	/**
	 * Day of the recording now open, in the txtCurrentDate format, or "" when none is.
	 * PlayRecordTask compares it with the shown date to decide whether to close and reopen,
	 * StopRecordTask builds its close range from it, and switchClick passes it on.
	 */
	String recordDate = "";
	/**
	 * Last search start per "uuid-channel", in epoch milliseconds; findLocalFile uses it to skip a
	 * new search for 90 s. The key has no date in it, so the throttle spans day changes.
	 */
	private HashMap<String, Long> fileSearchTime = new HashMap<String, Long>();

	public MainViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Set by the back button and by onDestroy; TimeThread's loop and findLocalFile both stop on
	 * it.
	 */
	public boolean isDestroy() {
		return isDestroy;
	}

	public boolean getVoice() {
		return isVoice;
	}

	/**
	 * The order matters: views must exist before the fragment and layouts use them, calendar must
	 * be set before any handler message reads it, and TimeThread starts last so its first messages
	 * find views, listeners and the bar ready.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
	
		// 在Activity中保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registers this activity with the application object.
		getApp().addActivity(this);
		isDestroy = false;
		initView();
		initFragment();
		// Starts in the normal layout; in portrait the bar is swapped for the no-record panel
		// until a search returns segments and UPDATE_TIME_BAR shows it again.
		showNormalPlayback();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			showNoRecord();
		}
		// calendar holds the shown day and is moved by the arrows and the date picker; initTime
		// below rewrites both texts from the bar.
		calendar = Calendar.getInstance();
		String currentDate = DateUtil.getString(calendar.getTime(), "yyyy-MM-dd");
		txtCurrentDate.setText(currentDate);
		String currentTime = DateUtil.getString(calendar.getTime(), "HH:mm:ss");
		txtCurrentTime.setText("  " + currentTime + "  ");
		initScalableTimeBar();
		datePickerPopWin = new DatePickerPopWin(PlaybackActivity.this, onClickListener);
		getApp().initAudioTrack();
		showNormalClick();
		backClick();
		stopClick();
		voiceClick();
		switchClick();
		fullScreenClick();
		captureClick();
		fastClick();
		leftArrowClick();
		rightArrowClick();
		calenderClick();
		recordPlayClick();
		// initTime fixes the first bar at today's midnight through creation time before TimeThread
		// starts posting updates.
		initTime();
		timeThread = new TimeThread();
		timeThread.start();
	}

	/**
	 * Rebuilds the layout on rotation. Landscape fills the window with the pager, drops the top
	 * margin and title and shows the full-screen controls; portrait restores the width-based
	 * height and the 55 sp offset under the title.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LinearLayout surface = findViewById(R.id.layout_surface_view);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isFullScreen = true;
			fullscreen(true);
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();
			ViewGroup.LayoutParams vlp = viewPager.getLayoutParams();
			vlp.width = width;
			vlp.height = height;
			viewPager.setLayoutParams(vlp);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, 0, 0);
			surface.setLayoutParams(lp);
			layoutTitle.setVisibility(View.GONE);
			// Restarts the 3 s idle countdown so the full-screen controls stay up for a moment
			// after rotating.
			timeThread.resetCount();
			showFullPlayback();
			linearLayoutPlayback.setBackgroundResource(R.drawable.style_timebar_bg_v);
			linearLayoutV.setBackgroundResource(R.drawable.style_timebar_bg_v);
			mScalableTimebarView.setBackgroundResource(R.drawable.style_timebar_bg_v);
			linearNoRecord.setBackgroundResource(R.drawable.style_timebar_bg_v);
		} else {
			isFullScreen = false;
			fullscreen(false);
			int width = getWindowManager().getDefaultDisplay().getWidth();
			// Integer math divides first: a 1080 px width gives 1080 / 16 = 67, then 67 * 11 = 737
			// px, not 742.5.
			int height = width / 16 * 11;
			ViewGroup.LayoutParams vlp = viewPager.getLayoutParams();
			vlp.width = width;
			vlp.height = height;
			viewPager.setLayoutParams(vlp);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Keeps the video below the title bar, which is visible again in portrait.
			lp.setMargins(0, DensityUtil.sp2px(this, 55), 0, 0);
			surface.setLayoutParams(lp);
			layoutTitle.setVisibility(View.VISIBLE);
			showNormalPlayback();
			linearLayoutPlayback.setBackgroundResource(R.drawable.style_timebar_bg);
			linearLayoutV.setBackgroundResource(R.drawable.style_timebar_bg);
			mScalableTimebarView.setBackgroundResource(R.drawable.style_timebar_bg);
			linearNoRecord.setBackgroundResource(R.drawable.style_timebar_bg);
		}
		// The fragment, the bar's width and the surface size are updated after the layout flags so
		// they see the new orientation.
		playbackFragment.split(isFullScreen);
		mScalableTimebarView.setScreenWidth(DeviceUtil
				.getScreenResolution(getApplicationContext())[0]);
		mScalableTimebarView.invalidate();
		setSurfaceViewWidthAndHeight();
	}

	public void setSurfaceViewWidthAndHeight() {
		playbackFragment.updateWidthAndHeight();
	}

	/**
	 * Back in full screen only rotates to portrait; otherwise it runs the back button, which
	 * closes playback before finishing. Volume keys move the music stream with the system panel
	 * and a click sound. super.onKeyDown is not called, so the activity's own default key handling
	 * does not run from here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFullScreen) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				imgBack.performClick();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

		}
		return false;
	}

	/**
	 * Saves the two static fields; onRestoreInstanceState writes them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("currentTimeInMillis", currentTimeInMillis);
		outState.putBoolean("isSeek", isSeek);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentTimeInMillis = savedInstanceState.getLong("currentTimeInMillis");
		isSeek = savedInstanceState.getBoolean("isSeek");
	}

	/**
	 * In full screen any touch restarts the idle countdown, and a down touch while the controls
	 * are hidden shows them and consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isFullScreen){
			timeThread.resetCount();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				boolean bVisible = (linearLayoutPlayback.getVisibility() == View.VISIBLE);
				if (!bVisible) {
					showFullPlayback();
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * While true, findLocalFile and FindFileTask's result skip their work and isPause() reports
	 * true.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isBackground = true;

	}

	@Override
	protected void onResume() {
		super.onResume();
		isBackground = false;

	}

	/**
	 * TimeThread stops because its loop reads isDestroy; nulling the field only drops the
	 * reference. Clearing the handler queue keeps queued messages from touching views after
	 * destroy, and the static fields are reset for the next instance.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isScalableMove = false;
		isDestroy = true;
		currentTimeInMillis = -1;
		isSeek = false;
		mHandler.removeCallbacksAndMessages(null);
		progressDialog = null;
		if (timeThread != null) {
			timeThread = null;
		}
	}

	/**
	 * Binds the views and sets the start state: pager sized as in portrait, voice shown off, SD
	 * label, 1X speed, and the replay full-screen button hidden.
	 */
	@SuppressLint({ "ClickableViewAccessibility", "SetTextI18n" })
	private void initView() {
		viewPager = findViewById(R.id.vPager);
		viewPager.setNoScroll(false);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// Same width / 16 * 11 portrait height as onConfigurationChanged.
		int height = width / 16 * 11;
		ViewGroup.LayoutParams vlp = viewPager.getLayoutParams();
		vlp.width = width;
		vlp.height = height;
		viewPager.setLayoutParams(vlp);
		imgBack = findViewById(R.id.img_back);
		imgStop = findViewById(R.id.img_stop);
		imgVoice = findViewById(R.id.img_voice);
		imgFullscreen = findViewById(R.id.img_fullscreen);
		imgCapture = findViewById(R.id.img_cap);
		imgFast = findViewById(R.id.img_fast);
		txtFast = findViewById(R.id.txt_fast);
		imgLeftArrow = findViewById(R.id.img_left_arrow);
		imgRightArrow = findViewById(R.id.img_right_arrow);
		imgShowNormal = findViewById(R.id.img_show_normal);
		imgReplayPlay = findViewById(R.id.img_replay_play_h);
		imgReplayVoice = findViewById(R.id.img_replay_voice_h);
		imgReplayCapture = findViewById(R.id.img_replay_capture_h);
		ImageView imgReplayFullscreen = findViewById(R.id.img_replay_fullscreen_h);
		imgReplayFullscreen.setVisibility(View.GONE);
		txtReplayFast = findViewById(R.id.txt_replay_fast_h);
		layoutReplayFast = findViewById(R.id.layout_rate);
		txtHD = findViewById(R.id.txt_hd);
		txtCurrentDate = findViewById(R.id.txt_calender);
		txtCurrentTime = findViewById(R.id.txt_datetime);
		imgBack.setBackgroundResource(R.mipmap.back);
		imgStop.setBackgroundResource(R.mipmap.stop);
		imgVoice.setBackgroundResource(R.mipmap.voice_close);
		imgFullscreen.setBackgroundResource(R.mipmap.fullscreen);
		imgCapture.setBackgroundResource(R.drawable.img_capture_selector);
		imgFast.setBackgroundResource(R.mipmap.fast_normal);
		txtHD.setText(getString(R.string.sd));
		imgReplayPlay.setBackgroundResource(R.drawable.video_play_selector);
		imgReplayVoice.setBackgroundResource(R.mipmap.voice_close);
		imgReplayCapture.setBackgroundResource(R.drawable.video_capture_selector);
		imgReplayFullscreen.setBackgroundResource(R.mipmap.fullscreen);
		txtReplayFast.setText("1X");
		layoutTitle = findViewById(R.id.layout_view_title);
		linearLayoutV = findViewById(R.id.layout_control_v);
		linearLayoutPlayback = findViewById(R.id.layout_control_playback);
		linearLayoutShowNormal = findViewById(R.id.layout_show_normal);
		linearNoRecord = findViewById(R.id.layout_no_record);
		mScalableTimebarView = findViewById(R.id.my_timebar_view);
		txtTitle = findViewById(R.id.text_title);
	}

	/**
	 * Reads the device index and channel extras and installs one PlaybackFragment as the pager's
	 * only page; any exception is printed and setup goes on.
	 */
	private void initFragment() {
		try {
			deviceIndex = getIntent().getIntExtra("deviceIndex", -1);
			channel = getIntent().getIntExtra("position", -1);
			playbackFragment = new PlaybackFragment();
			ArrayList<Fragment> fragments = new ArrayList<Fragment>();
			fragments.add(playbackFragment);
			viewPager.setAdapter(new MyFragmentPagerAdapter(
					getSupportFragmentManager(), fragments));
			viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
			viewPager.setCurrentItem(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isDestroy is set before backTask starts so TimeThread stops and findLocalFile returns at
	 * once while the close request is in flight.
	 */
	private void backClick() {
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isDestroy = true;
				if (timeThread != null) {
					timeThread = null;
				}
				new backTask().executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
	}
	/**
	 * Pause as seen by playback: the user's pause or the activity being in the background.
	 */
	public boolean isPause(){
		return isPause || isBackground;
	}

	/**
	 * Toggles pause only while a recording is open. Both play buttons show the pause icon while
	 * playing and the play icon while paused; recordPlayClick keeps the same pairing.
	 */
	private void stopClick() {
		imgStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpenRecord) {
					isPause = !isPause;
					if (!isPause) {
						imgReplayPlay.setBackgroundResource(R.drawable.video_pause_selector);
						imgStop.setBackgroundResource(R.drawable.video_pause_selector);
					} else {
						imgReplayPlay.setBackgroundResource(R.drawable.video_play_selector);
						imgStop.setBackgroundResource(R.drawable.video_play_selector);
					}
				}
			}
		});
	}

	/**
	 * Toggles sound, passes it to the surface view when one exists, and sets up or releases the
	 * application's audio track to match. The full-screen voice button delegates here and also
	 * restarts the idle countdown.
	 */
	private void voiceClick() {
		imgVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isVoice = !isVoice;
				if (playbackFragment.playback.getSurfaceView() != null) {
					playbackFragment.playback.getSurfaceView().setVoice(isVoice);
				}

				if (isVoice) {
					imgVoice.setBackgroundResource(R.mipmap.voice);
					imgReplayVoice.setBackgroundResource(R.mipmap.voice);
					getApp().initAudioTrack();
				} else {
					imgVoice.setBackgroundResource(R.mipmap.voice_close);
					imgReplayVoice.setBackgroundResource(R.mipmap.voice_close);
					getApp().releaseAudioTrack();
				}
			}
		});
		imgReplayVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgVoice.performClick();
				timeThread.resetCount();
			}
		});
	}

	public void setHDText(String text) {
		txtHD.setText(text);
	}

	/**
	 * Switches the stream quality after three checks: no other operation may be running, the
	 * video's H.264 state must not still be -1, and the device matching the preview's uuid must be
	 * online. The toast names the device by its name, or by its uuid when the name is null or
	 * empty.
	 */
	private void switchClick() {
		txtHD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(playbackFragment.playback.isOperation()){
					Common.tutkToast(PlaybackActivity.this, getString(R.string.operation_tip));
					return;
				}
				if(playbackFragment.playback.getSurfaceView().getH264() == -1){
					Common.tutkToast(PlaybackActivity.this, getString(R.string.loading_video));
					return;
				}
				PreviewInfo info = playbackFragment.playback.getSurfaceView().getPreviewInfo();
				if(info!=null){
					String uuid = info.getUuid();
					String deviceName = "";
					DeviceItem deviceItem = null;
					for(DeviceItem deviceItem1 : getApp().getDeviceItems()){
						if(deviceItem1.getUuid().equals(uuid)){
							if(deviceItem1.getName()!=null && !deviceItem1.getName().equals("")){
								deviceName = deviceItem1.getName();
							}else{
								deviceName = deviceItem1.getUuid();
							}
							deviceItem = deviceItem1;
							break;
						}
					}
					if(!deviceItem.isOnline()){
						Common.tutkToast(
								PlaybackActivity.this,
								getApplicationContext().getString(
										R.string.device)
										+ "["
										+ deviceName
										+ "]"
										+ getApplicationContext().getString(
												R.string.been_offline));
						return;
					}
					playbackFragment.playback.switchStream(recordDate);
				}
			}
		});
	}

	/**
	 * Only asks for landscape; the layout work happens in onConfigurationChanged.
	 */
	private void fullScreenClick() {
		imgFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
	}

	/**
	 * Capture is refused while another operation runs and needs a preview attached to the surface.
	 * The full-screen capture button delegates here and restarts the idle countdown.
	 */
	private void captureClick() {
		imgCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(playbackFragment.playback.isOperation()){
					Common.tutkToast(PlaybackActivity.this, getString(R.string.operation_tip));
					return;
				}
				if (playbackFragment.playback.getSurfaceView().getPreviewInfo() != null) {
					playbackFragment.playback.getSurfaceView().setCap();
				}
			}
		});
		imgReplayCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgCapture.performClick();
				timeThread.resetCount();
			}
		});
	}
	/**
	 * True after a successful PlayRecordTask and false after a successful StopRecordTask; speed
	 * changes are ignored while it is false.
	 */
	boolean isPlay = false;
	public boolean isReplayFast(){
		return isReplayFast;
	}
	/**
	 * Both speed buttons step the speed 1, 2, 3, 4 and wrap back to 1, and the label shows
	 * 2^(speed - 1). Speed 3 becomes 4 and reads "8X"; speed 4 becomes 5, wraps to 1 and reads
	 * "1X".
	 */
	private void fastClick() {
		imgFast.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View view) {
				if(!isPlay){
					return;
				}
				if(playbackFragment.playback.isOperation()){
					Common.tutkToast(PlaybackActivity.this, getString(R.string.operation_tip));
					return;
				}
				int speed = playbackFragment.playback.getSpeed() + 1;
				// 速度在1X、2X、4X、8X之间循环
				if (speed == 5) {
					speed = 1;
				}
				txtFast.setText((int)Math.pow(2,(speed - 1)) + "X");
				txtReplayFast.setText((int)Math.pow(2,(speed - 1)) + "X");
				playbackFragment.playback.setSpeed(speed);
			}
		});
		layoutReplayFast.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				if(!isPlay){
					return;
				}
				if(playbackFragment.playback.isOperation()){
					Common.tutkToast(PlaybackActivity.this, getString(R.string.operation_tip));
					return;
				}
				int speed = playbackFragment.playback.getSpeed() + 1;
				if (speed == 5) {
					speed = 1;
				}
				txtFast.setText((int)Math.pow(2,(speed - 1)) + "X");
				txtReplayFast.setText((int)Math.pow(2,(speed - 1)) + "X");
				playbackFragment.playback.setSpeed(speed);
			}
		});
	}

	/**
	 * Moves to the previous day: the no-record panel shows until the search answers, isLastDay is
	 * cleared, and the cursor moves exactly 24 h back from the bar's current time.
	 */
	private void leftArrowClick() {
		imgLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNoRecord();
				isLastDay = false;
				calendar.add(Calendar.DATE, -1);
				txtCurrentDate.setText(DateUtil.getString(calendar.getTime(), "yyyy-MM-dd"));
				long currentTimeInMillisecond = (mScalableTimebarView.getCurrentTimeInMillisecond() - ONE_DAY_IN_MS);
				currentTimeInMillis = currentTimeInMillisecond;
				long mostLeftTimeInMillisecond;
				long mostRightTimeInMillisecond;
				// The deprecated Date setters work in local time. Only hours, minutes and seconds
				// are set, so both edges keep calendar's millisecond value.
				Date date = calendar.getTime();
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(0);
				mostLeftTimeInMillisecond = date.getTime();
				date.setHours(23);
				date.setMinutes(59);
				date.setSeconds(59);
				mostRightTimeInMillisecond = date.getTime();
				mScalableTimebarView.initTimebarLengthAndPosition(
						mostLeftTimeInMillisecond, mostRightTimeInMillisecond,
						currentTimeInMillisecond);
				// Searches (or reads from cache) the new day's recordings for the attached
				// preview.
				PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
				findLocalFile(previewInfo);
			}
		});
	}

	/**
	 * Moves to the next day, and does nothing while today is shown. A day still before today gets
	 * the cursor +24 h and a full-day range. Reaching today gives a midnight-to-now range with the
	 * cursor clamped to now.
	 */
	private void rightArrowClick() {
		imgRightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLastDay) {
					return;
				}
				showNoRecord();
				calendar.add(Calendar.DATE, 1);
				txtCurrentDate.setText(DateUtil.getString(calendar.getTime(),
						"yyyy-MM-dd"));
				long mostLeftTimeInMillisecond;
				long mostRightTimeInMillisecond;
				long currentTimeInMillisecond = 0;
				// Date fields are compared with the deprecated Date getters; getYear counts from
				// 1900 on both sides, so equality still holds.
				if (calendar.getTime().getYear() != Calendar.getInstance().getTime().getYear()
						|| calendar.getTime().getMonth() != Calendar.getInstance().getTime().getMonth()
						|| calendar.getTime().getDate() != Calendar.getInstance().getTime().getDate()) {
					isLastDay = false;
					currentTimeInMillisecond = (mScalableTimebarView
							.getCurrentTimeInMillisecond() + ONE_DAY_IN_MS);
					Date date = calendar.getTime();
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					mostLeftTimeInMillisecond = date.getTime();
					date.setHours(23);
					date.setMinutes(59);
					date.setSeconds(59);
					mostRightTimeInMillisecond = date.getTime();
				} else {
					isLastDay = true;
					// Example: at 10:00 today, a cursor of 23:00 yesterday moves to 23:00 today,
					// which is past now, so it is clamped to now.
					if (mScalableTimebarView
							.getCurrentTimeInMillisecond() + ONE_DAY_IN_MS <= System.currentTimeMillis()) {
						currentTimeInMillisecond = (mScalableTimebarView
								.getCurrentTimeInMillisecond() + ONE_DAY_IN_MS);
					} else {
						currentTimeInMillisecond = System.currentTimeMillis();
					}
					mostLeftTimeInMillisecond = getTodayZero();
					mostRightTimeInMillisecond = System.currentTimeMillis();
					Common.tutkLogi("currentTimeInMillisecond : "
									+ DateUtil.getString(
											currentTimeInMillisecond,
											"yyyy-MM-dd HH:mm:ss")
									+ "mostLeftTimeInMillisecond : "
									+ DateUtil.getString(
											mostLeftTimeInMillisecond,
											"yyyy-MM-dd HH:mm:ss")
									+ "mostRightTimeInMillisecond : "
									+ DateUtil.getString(
											mostRightTimeInMillisecond,
											"yyyy-MM-dd HH:mm:ss"));
					if (isFullScreen) {
						timeThread.resetCount();
					}
					// A clamped cursor is within 5 s of now, so the layout returns to live mode
					// and any open recording is closed without detaching the preview.
					if (Math.abs(currentTimeInMillisecond
							- System.currentTimeMillis()) < 5000) {
						showNormalPlayback();
						if (isOpenRecord) {
							stopRecord(false);
						}
					}
				}
				currentTimeInMillis = currentTimeInMillisecond;
				// The cursor is set once more after the range is set and the bar redrawn.
				mScalableTimebarView.initTimebarLengthAndPosition(mostLeftTimeInMillisecond, mostRightTimeInMillisecond, currentTimeInMillisecond);
				mScalableTimebarView.setCurrentTimeInMillisecond(currentTimeInMillisecond);
				mScalableTimebarView.invalidate();
				PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
				findLocalFile(previewInfo);
			}
		});
	}

	/**
	 * Only asks for portrait; onConfigurationChanged restores the normal layout.
	 */
	private void showNormalClick() {
		imgShowNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
	}

	/**
	 * Opens the date picker on the shown day. The month is lowered by one to match Calendar's
	 * zero-based months, which onClickListener writes back unchanged.
	 */
	private void calenderClick() {
		txtCurrentDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] date = txtCurrentDate.getText().toString().split("-");
				datePickerPopWin.monthDateView.setSelectYearMonth(
						Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
						Integer.parseInt(date[2]));
				datePickerPopWin.monthDateView.invalidate();
				showPopFormBottom();
			}
		});
	}

	/**
	 * Applies the picked date from either the confirm button or the popup's parent layout. A date
	 * whose instant, at the current time of day, lies after now is ignored, and a pick equal to
	 * the shown date changes nothing on the bar.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_confirm:
				case R.id.layout_parent:
					showNoRecord();
					// 读取DatePickerPopWin中选中的日期
					int year = datePickerPopWin.monthDateView.getmSelYear();
					int month = datePickerPopWin.monthDateView.getmSelMonth();
					int day = datePickerPopWin.monthDateView.getmSelDay();
					datePickerPopWin.dismiss();
					Calendar selectedDate = Calendar.getInstance();
					selectedDate.set(Calendar.YEAR, year);
					selectedDate.set(Calendar.MONTH, month);
					selectedDate.set(Calendar.DATE, day);
					if (selectedDate.getTime().getTime() <= System
							.currentTimeMillis()) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DATE, day);
						// The time of day is kept from the shown time text; trim removes the two
						// spaces of padding on each side before the split on ":".
						String[] times = txtCurrentTime.getText().toString().trim().split(":");
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
						calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
						calendar.set(Calendar.SECOND, Integer.parseInt(times[2]));
						String currentDate = DateUtil.getString(calendar.getTime(), "yyyy-MM-dd");
						if (!currentDate.equals(txtCurrentDate.getText().toString())) {
							txtCurrentDate.setText(currentDate);
							long currentTimeInMillisecond;
							// 第一个参数为左侧坐标，第二个参数为右侧坐标
							long mostLeftTimeInMillisecond;
							long mostRightTimeInMillisecond;
							if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
									&& calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
									&& calendar.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE)) {
								// Today: the cursor is clamped to now and the range runs from
								// midnight to now.
								isLastDay = true;
								// 时间不能超过当前时间
								currentTimeInMillisecond = getTimeInMillis(calendar) <= System.currentTimeMillis() ? getTimeInMillis(calendar) : System.currentTimeMillis();
								mostLeftTimeInMillisecond = getTodayZero();
								mostRightTimeInMillisecond = System.currentTimeMillis();
								if (isFullScreen) {
									timeThread.resetCount();
								}
							} else {
								// Another day: full range from 00:00:00 to 23:59:59. The fresh
								// calendars keep their millisecond field from getInstance.
								isLastDay = false;
								currentTimeInMillisecond = getTimeInMillis(calendar);
								Calendar startOfDay = Calendar.getInstance();
								startOfDay.set(Calendar.YEAR, year);
								startOfDay.set(Calendar.MONTH, month);
								startOfDay.set(Calendar.DATE, day);
								startOfDay.set(Calendar.HOUR_OF_DAY, 0);
								startOfDay.set(Calendar.MINUTE, 0);
								startOfDay.set(Calendar.SECOND, 0);
								mostLeftTimeInMillisecond = startOfDay.getTimeInMillis();
								Calendar endOfDay = Calendar.getInstance();
								endOfDay.set(Calendar.YEAR, year);
								endOfDay.set(Calendar.MONTH, month);
								endOfDay.set(Calendar.DATE, day);
								endOfDay.set(Calendar.HOUR_OF_DAY, 23);
								endOfDay.set(Calendar.MINUTE, 59);
								endOfDay.set(Calendar.SECOND, 59);
								mostRightTimeInMillisecond = endOfDay.getTimeInMillis();
							}
							currentTimeInMillis = currentTimeInMillisecond;
							mScalableTimebarView.initTimebarLengthAndPosition(mostLeftTimeInMillisecond, mostRightTimeInMillisecond, currentTimeInMillisecond);
							PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
							findLocalFile(previewInfo);
						}
					}
					break;
			}
		}
	};

	/**
	 * Shows the picker centred over the no-record layout. A background drawable with
	 * outside-touchable and focusable set lets a touch outside dismiss the popup.
	 */
	private void showPopFormBottom() {
		datePickerPopWin.showAtLocation((View) findViewById(R.id.layout_no_record), Gravity.CENTER, 0, 0);
		datePickerPopWin.setBackgroundDrawable(new BitmapDrawable());
		datePickerPopWin.setOutsideTouchable(true);
		datePickerPopWin.setFocusable(true);
	}

	/**
	 * Same pause toggle as stopClick, plus a restart of the full-screen idle countdown.
	 */
	private void recordPlayClick() {
		imgReplayPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpenRecord) {
					isPause = !isPause;
					if (!isPause) {
						imgReplayPlay.setBackgroundResource(R.drawable.video_pause_selector);
						imgStop.setBackgroundResource(R.drawable.video_pause_selector);
					} else {
						imgReplayPlay.setBackgroundResource(R.drawable.video_play_selector);
						imgStop.setBackgroundResource(R.drawable.video_play_selector);
					}
				}
				timeThread.resetCount();
			}
		});
	}

	/**
	 * Each call starts the task on a new cached thread pool. isClearInfo also detaches the preview
	 * after a successful stop.
	 */
	private void stopRecord(boolean isClearInfo) {
		new StopRecordTask(isClearInfo).executeOnExecutor(Executors.newCachedThreadPool());
	}

	@SuppressLint("StaticFieldLeak")
	private class StopRecordTask extends AsyncTask<Void, Void, Boolean> {
		boolean isClearInfo = false;
		/**
		 * The task's own dialog, separate from the activity's progressDialog that backTask uses.
		 */
		private ProgressDialog progressDialog = null;

		StopRecordTask(boolean isClearInfo) {
			this.isClearInfo = isClearInfo;
		}

		/**
		 * Shows the closing tip on the surface and a dialog that cannot be cancelled.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			playbackFragment.playback.showLayoutByType(Playback.SHOW_CONNECT);
			playbackFragment.playback.setTipText(getString(R.string.close_video));
			if (progressDialog == null) {
				progressDialog = ProgressDialog
						.show(PlaybackActivity.this,
								getString(R.string.holdtip),
								getString(R.string.close_video), true);
			}
		}

		/**
		 * Sends a close request only when a preview is attached and a recording day is known; with
		 * nothing open it returns true without sending. The close range is the whole recordDate
		 * day on the preview's stream type.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
			if (previewInfo != null && !recordDate.equals("")) {
				String[] dates = recordDate.split("-");
				Common.STimeDay beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer
						.parseInt(dates[1]), Integer.parseInt(dates[2]), 0, 0,
						0);
				Common.STimeDay endTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer
						.parseInt(dates[1]), Integer.parseInt(dates[2]), 23,
						59, 59);
				Common.RecordPlayParam recordPlayParam = new Common.RecordPlayParam(previewInfo
						.getChannel(), 8, 2, previewInfo
						.getStreamType(), beginTime, endTime);
				// 8：停止录像回放
				Common.Packets packets = new Common.Packets(Common.CLOSE_RECORD_PLAY,
						getApp().getSeqNo(), recordPlayParam.packContent(),
						recordPlayParam.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0,
						packets.packContent(), packets.packContent().length);
				int res = getApp().avSendIOCtrl(previewInfo.getAvIndex(), packets.getSeqNo(), packSlice);
				try {
					// Polls every 200 ms until the application's command map no longer holds this
					// sequence number, which is how the reply is awaited.
					while (getApp().getCmdPackages().containsKey(packets.getSeqNo())) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (res < 0) {
					return false;
				}
				// The AV client buffer is flushed after the reply so leftover recorded frames are
				// dropped.
				AVAPIs.avClientCleanBuf(previewInfo.getAvIndex());
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The UI is reset only on success. isClearInfo additionally detaches the preview so
			// that later lookups see null. A failed stop is told, and the dialog ends either way.
			if (result) {
				playbackFragment.playback.getSurfaceView().resetTime();
				recordDate = "";
				isOpenRecord = false;
				isPlay = false;
				imgReplayPlay.setBackgroundResource(R.drawable.video_play_selector);
				imgStop.setBackgroundResource(R.mipmap.stop);
				PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
				if(previewInfo != null){
					playbackFragment.closeFrameThread(previewInfo.getUuid());
				}
				playbackFragment.playback.showLayoutByType(Playback.SHOW_PLAY);
				if(isClearInfo){
					playbackFragment.playback.setPreviewInfo(null, false);
					playbackFragment.playback.getSurfaceView().setPreviewInfo(null);
				}
			} else {
				playbackFragment.playback.showLayoutByType(Playback.SHOW_PLAY);
				Common.tutkToast(PlaybackActivity.this, getString(R.string.close_replay_failed));
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Fills the bar for the shown day, with a 90 s throttle per uuid-channel. Destroyed,
	 * backgrounded or null-preview calls return, and a device with no disks shows the no-record
	 * panel.
	 */
	public void findLocalFile(PreviewInfo info) {
		if(isDestroy || isBackground){
			return;
		}
		if (info == null) {
			return;
		}
		List<DeviceItem> deviceItems = getApp().getDeviceItems();
		for (DeviceItem deviceItem : deviceItems) {
			if (deviceItem.getUuid().equals(info.getUuid())) {
				if (deviceItem.getDiskCount() <= 0) {
					showNoRecord();
					return;
				}
			}
		}
		boolean searchedRecently = false;
		String ipcKey = info.getUuid() + "-" + info.getChannel();
		// The cache key joins the shown date, AV index and channel, so each day has its own
		// segment list.
		String key = DataTools.getRecordHashMapKey(txtCurrentDate.getText()
				.toString(), info.getAvIndex(), info.getChannel());
		if (getApp().getRecordHashMap().containsKey(key)) {
			long lastTime = -1;// -1说明没找过
			// Example: a search started at 10:00:00 makes a call at 10:01:00 reuse the cache (60 s
			// < 90 s), while one at 10:01:31 searches again. With no entry lastTime stays -1, the
			// gap is huge and a search runs.
			if (fileSearchTime.containsKey(ipcKey)) {
				lastTime = fileSearchTime.get(ipcKey);
			}
			long newTime = System.currentTimeMillis();
			searchedRecently = newTime - lastTime < 90 * 1000;
			if (!searchedRecently) {
				fileSearchTime.put(ipcKey, System.currentTimeMillis());
				// Out of the throttle window, cached segments are drawn at once while a fresh
				// search runs behind them.
				refreshTimeBar(key);
				new FindFileTask().executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				if (getApp().getRecordHashMap().get(key).size() > 0) {
					refreshTimeBar(key);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					showNoRecord();
				}
			}
		} else {
			// With no cache entry for this day, a search always runs and its start time is
			// recorded.
			fileSearchTime.put(ipcKey, System.currentTimeMillis());
			new FindFileTask().executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	/**
	 * Searches the device for the shown day's recordings. It returns true when the application's
	 * record map holds the day's key once the reply has arrived.
	 */
	@SuppressLint("StaticFieldLeak")
	private class FindFileTask extends AsyncTask<Void, Void, Boolean> {

		PreviewInfo previewInfo = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
			if (previewInfo == null) {
				return false;
			}
			// The loop resets deviceItem on each mismatch, so it ends as null when no device has
			// the preview's uuid.
			DeviceItem deviceItem = null;
			for (int i = 0; i < getApp().getDeviceItems().size(); i++) {
				deviceItem = getApp().getDeviceItems().get(i);
				if (deviceItem.getUuid().equals(previewInfo.getUuid())) {
					break;
				} else {
					deviceItem = null;
				}
			}
			if (deviceItem == null) {
				return false;
			}
			if (deviceItem.getAvIndex() < 0) {
				return false;
			}
			// No search when the device has no disk or its record status is 1.
			if (deviceItem.getDiskCount() <= 0 || deviceItem.getRecordStatus() == 1) {
				return false;
			}
			String key = DataTools.getRecordHashMapKey(txtCurrentDate.getText().toString(), deviceItem.getAvIndex(), previewInfo.getChannel());
			String[] dates = txtCurrentDate.getText().toString().split("-");
			Common.STimeDay beginTime = null;
			// The sequence number is mapped to the cache key before sending, so the reply handler
			// can file the segments; the wait below ends when this entry is removed.
			int seq = getApp().getSeqNo();
			getApp().getRecordKey().put(seq, key);
			// 当天已有录像时，从最后一段录像的结束时间开始查询
			if (isLastDay) {
				if (getApp().getRecordHashMap().containsKey(key)) {
					if (getApp().getRecordHashMap().get(key).size() > 0) {
						String[] times = DateUtil.getString(getApp().getRecordHashMap().get(key).get(getApp().getRecordHashMap().get(key).size() - 1).getEndTimeInMillisecond(), "HH:mm:ss").split(":");
						beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), Integer.parseInt(times[0]), Integer.parseInt(times[1]), Integer.parseInt(times[2]));
					} else {
						beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 0, 0, 0);
					}
				} else {
					beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 0, 0, 0);
				}
			} else {
				beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 0, 0, 0);
			}
			Common.STimeDay endTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 23, 59, 59);
			// Searches are made on the main stream, whatever stream the preview plays.
			Common.RecordPlayParam recordPlayParam = new Common.RecordPlayParam(previewInfo.getChannel(), 8, 2, Common.MAIN_STREAM, beginTime, endTime);
			Common.Packets packets = new Common.Packets(Common.FILE_SEARCH, seq, recordPlayParam.packContent(), recordPlayParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			int res = getApp().avSendIOCtrl(deviceItem.getAvIndex(), seq,
					packSlice);
			// On a send failure it returns before waiting, so the sequence entry stays in the
			// record key map.
			if (res < 0) {
				return false;
			}
			try {
				while (getApp().getRecordKey().containsKey(seq)) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return getApp().getRecordHashMap().containsKey(key);
		}

		/**
		 * Ignored after destroy or while in the background. The key is rebuilt from the date shown
		 * now, which the user may have changed during the search.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (isDestroy || isBackground) {
				return;
			}
			previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
			String key = DataTools.getRecordHashMapKey(txtCurrentDate.getText().toString(), previewInfo.getAvIndex(), previewInfo.getChannel());
			if (result) {
				if (getApp().getRecordHashMap().containsKey(key) && getApp().getRecordHashMap().get(key).size() > 0) {
					refreshTimeBar(key);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					showNoRecord();
				}
			} else {
				// A failed or skipped search shows the no-record panel in either orientation.
				showNoRecord();
			}
		}
	}

	/**
	 * Hands the cached segments for a key to the bar on a worker thread, then posts
	 * UPDATE_TIME_BAR so the bar is shown and redrawn on the UI thread.
	 */
	private void refreshTimeBar(final String key) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<RecordDataExistTimeSegment> list = getApp().getRecordHashMap().get(key);
				mScalableTimebarView.setRecordDataExistTimeClipsList(list);
				mHandler.sendEmptyMessage(UPDATE_TIME_BAR);
			}
		}).start();
	}

	/**
	 * Left edge of the bar whenever the shown day is today; TIME_THREAD_UPDATE calls it again each
	 * tick so the edge moves forward at midnight.
	 */
	public long getTodayZero() {
		Calendar calendar = Calendar.getInstance();
		// The local midnight is now less the time since it: the remainder of the local time (the
		// zone's offset, daylight saving included, added to UTC) by one day. For UTC+8 at 02:00
		// local, which is 18:00 UTC the day before, the remainder is 2 h.
		return calendar.getTime().getTime() - (calendar.getTime().getTime()
				+ calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) % ONE_DAY_IN_MS;
	}

	private long getTimeInMillis(Calendar calendar) {
		return calendar.getTime().getTime();
	}

	/**
	 * First bar: from today's midnight to the creation instant, with the cursor at that instant.
	 * The date text comes from now and the time text from the bar's cursor.
	 */
	@SuppressLint("SetTextI18n")
	public void initTime() {
		long currentTimeInMillisecond = currentRealDateTime;
		long mostLeftTimeInMillisecond = getTodayZero();
		long mostRightTimeInMillisecond = currentRealDateTime;
		mScalableTimebarView.initTimebarLengthAndPosition(mostLeftTimeInMillisecond, mostRightTimeInMillisecond, currentTimeInMillisecond);
		txtCurrentDate.setText(DateUtil.getString(System.currentTimeMillis(), "yyyy-MM-dd"));
		txtCurrentTime.setText("  " + DateUtil.getString(mScalableTimebarView.getCurrentTimeInMillisecond(), "HH:mm:ss") + "  ");
		mScalableTimebarView.invalidate();
	}

	/**
	 * A null list removes every segment from the bar.
	 */
	public void clearRecord(){
		mScalableTimebarView.setRecordDataExistTimeClipsList(null);
		mScalableTimebarView.invalidate();
	}
	/**
	 * Drag and zoom listeners. Both are ignored while PlayRecordTask is opening, so a drag cannot
	 * queue a second open.
	 */
	private void initScalableTimeBar() {
		mScalableTimebarView.setOnBarMoveListener(new ScalableTimebarView.OnBarMoveListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onBarMove(long screenLeftTimeInMilliseconds, long screenRightTimeInMilliseconds, long currentTimeInMilliseconds) {
				if (isOpening) {
					return;
				}
				// A cursor within 5 s of now counts as live, and TIME_THREAD_UPDATE then keeps it
				// on the clock. currentTimeInMillis and the time text follow the drag in both
				// cases.
				long absTime = Math.abs(currentTimeInMilliseconds - System.currentTimeMillis());
				if (absTime < 5 * 1000) {
					isEqualCurrentTime = true;
				} else {
					isEqualCurrentTime = false;
				}
				currentTimeInMillis = currentTimeInMilliseconds;
				txtCurrentTime.setText("  "
						+ DateUtil.getString(currentTimeInMilliseconds, "HH:mm:ss") + "  ");
				if (isEqualCurrentTime) {
					// 直播模式
				} else {
					// Off-live drags block UPDATE_PLAYBACK_TIME from moving the cursor, and each
					// move restarts the 500 ms settle timer. TimeThread therefore runs the settle
					// action once the drag has paused for at least 500 ms, checked on its 500 ms
					// ticks.
					isMoveTimebar = true;
					isScalableMove = true;
					if (isFullScreen) {
						timeThread.resetCount();
					}
					timeThread.resetBar();
				}
			}

			public void OnBarMoveFinish(long screenLeftTimeInMilliseconds, long screenRightTimeInMilliseconds, long currentTimeInMilliseconds) {
			}
		});
		// Zooming only restarts the full-screen idle countdown; it starts no playback.
		mScalableTimebarView.setOnBarScaledListener(new ScalableTimebarView.OnBarScaledListener() {
			public void onBarScaled(long screenLeftTimeInMilliseconds, long screenRightTimeInMilliseconds, long currentTimeInMilliseconds) {
				if (isOpening) {
					return;
				}
				if (isFullScreen) {
					timeThread.resetCount();
				}
			}

			public void onBarScaleFinish(long screenLeftTimeInMilliseconds, long screenRightTimeInMilliseconds, long currentTimeInMilliseconds) {
			}
		});
	}

	/**
	 * Starts true because the first bar's cursor is at the current time.
	 */
	private boolean isEqualCurrentTime = true;

	public ScalableTimebarView getmScalableTimebarView() {
		return mScalableTimebarView;
	}

	private MyApplication getApp() {
		return (MyApplication) getApplication();
	}

	/**
	 * Hides the four control panels; the no-record panel is left as it is.
	 */
	private void hideAllLayout() {
		linearLayoutShowNormal.setVisibility(View.GONE);
		linearLayoutPlayback.setVisibility(View.GONE);
		linearLayoutV.setVisibility(View.GONE);
		mScalableTimebarView.setVisibility(View.GONE);
	}

	/**
	 * Portrait layout: title text, bar and date row shown, no-record panel hidden through
	 * showScalable, and the control margin reapplied.
	 */
	private void showNormalPlayback() {
		txtTitle.setText(getString(R.string.view_activity_title_v2));
		hideAllLayout();
		linearLayoutV.setVisibility(View.VISIBLE);
		mScalableTimebarView.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_line1).setVisibility(View.GONE);
		findViewById(R.id.layout_line2).setVisibility(View.GONE);
		showScalable();
		videoControlHeight();
	}

	/**
	 * Full-screen layout: the return-to-normal row, replay controls and bar, with the no-record
	 * panel hidden.
	 */
	private void showFullPlayback() {
		hideAllLayout();
		linearLayoutShowNormal.setVisibility(View.VISIBLE);
		linearLayoutPlayback.setVisibility(View.VISIBLE);
		mScalableTimebarView.setVisibility(View.VISIBLE);
		linearNoRecord.setVisibility(View.GONE);
	}

	/**
	 * Shows the no-record panel in place of the bar and the date/time row, keeping the portrait
	 * control strip visible.
	 */
	public void showNoRecord() {
		linearLayoutV.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_datetime).setVisibility(View.GONE);
		mScalableTimebarView.setVisibility(View.GONE);
		linearNoRecord.setVisibility(View.VISIBLE);
		videoControlHeight();
	}

	/**
	 * Toggles the three full-screen panels together; in portrait it does nothing.
	 */
	public void barControl() {
		if (isFullScreen) {
			if (linearLayoutShowNormal.getVisibility() == View.VISIBLE) {
				linearLayoutShowNormal.setVisibility(View.GONE);
				mScalableTimebarView.setVisibility(View.GONE);
				linearLayoutPlayback.setVisibility(View.GONE);
			} else {
				linearLayoutShowNormal.setVisibility(View.VISIBLE);
				mScalableTimebarView.setVisibility(View.VISIBLE);
				linearLayoutPlayback.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the bottom margin of the second control layout to the height of frame_control. Before
	 * the first layout pass that height is 0 and nothing changes. Layout params without margins
	 * are wrapped in MarginLayoutParams.
	 */
	private void videoControlHeight() {
		int height = findViewById(R.id.frame_control).getHeight();
		if (height <= 0) {
			return;
		}
		ViewGroup.LayoutParams lp = findViewById(R.id.layout_video_control_2)
				.getLayoutParams();
		ViewGroup.MarginLayoutParams marginParams;
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			marginParams = (ViewGroup.MarginLayoutParams) lp;
		} else {
			marginParams = new ViewGroup.MarginLayoutParams(lp);
		}
		marginParams.setMargins(0, 0, 0, height);
		findViewById(R.id.layout_video_control_2).setLayoutParams(marginParams);
	}

	private void showScalable() {
		linearLayoutV.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_datetime).setVisibility(View.VISIBLE);
		mScalableTimebarView.setVisibility(View.VISIBLE);
		linearNoRecord.setVisibility(View.GONE);
	}

	/**
	 * Adds or removes the full-screen and no-limits window flags together, so the window can draw
	 * under the status bar in landscape.
	 */
	private void fullscreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * Daemon thread, so it does not keep the process alive. The two start times are set from the
	 * UI thread through the synchronized resets and read by run on this thread.
	 */
	class TimeThread extends Thread {
		/**
		 * Settle delay after the last bar move before the drag's action runs.
		 */
		private final long maxVisibleTimeBar = 500;
		/**
		 * Idle time in full screen before the controls are hidden.
		 */
		private final long maxVisibleTimeCount = 3000;
		private long startFileSearchTime;
		private long startVisibleTimeBar;
		private long startVisibleTimeCount;

		TimeThread() {
			setDaemon(true);
		}

		private synchronized void resetBar() {
			startVisibleTimeBar = System.currentTimeMillis();
		}

		private synchronized void resetCount() {
			startVisibleTimeCount = System.currentTimeMillis();
		}

		@Override
		public void run() {
			startVisibleTimeBar = System.currentTimeMillis();
			startVisibleTimeCount = System.currentTimeMillis();
			startFileSearchTime = System.currentTimeMillis();
			// Loops about every 500 ms until isDestroy; any exception in a tick is printed and the
			// loop goes on to the next one.
			while (!isDestroy) {
				try {
					if (isLastDay) {
						mHandler.sendEmptyMessage(TIME_THREAD_UPDATE);
					}
					if (isScalableMove && (startVisibleTimeBar + maxVisibleTimeBar < System.currentTimeMillis())) {
						mHandler.sendEmptyMessage(SCALABLE_TIME_COUNT_TIME_THREAD_UPDATE);
						startVisibleTimeBar = System.currentTimeMillis();
						isScalableMove = false;
					}
					// COUNT_TIME_THREAD_UPDATE is posted every 3 s of no reset in either
					// orientation; the handler acts only in full screen.
					if (startVisibleTimeCount + maxVisibleTimeCount < System.currentTimeMillis()) {
						mHandler.sendEmptyMessage(COUNT_TIME_THREAD_UPDATE);
						startVisibleTimeCount = System.currentTimeMillis();
					}
					if (playbackFragment.playback != null) {
						mHandler.sendEmptyMessage(UPDATE_PLAYBACK_TIME);
					}
					// While today is shown, a new search for the attached preview is requested
					// every 60 s.
					if (isLastDay && playbackFragment.playback != null && System.currentTimeMillis() - startFileSearchTime > 60 * 1000) {
						Message message = new Message();
						message.what = FILE_SEARCH;
						message.obj = playbackFragment.playback.getSurfaceView().getPreviewInfo();
						mHandler.sendMessage(message);
						startFileSearchTime = System.currentTimeMillis();
					}
					// isInit is set before the extras check, so this setup runs at most once per
					// thread even when an extra is missing. The preview starts on the sub stream
					// in window 0 with the device's current AV index.
					if (!isInit && playbackFragment.playback != null) {
						isInit = true;
						if (deviceIndex != -1 && channel != -1) {
							PreviewInfo previewInfo = new PreviewInfo();
							previewInfo.setUuid(getApp().getDeviceItems().get(deviceIndex).getUuid());
							previewInfo.setChannel(channel);
							previewInfo.setStreamType(Common.SUB_STREAM);
							previewInfo.setWinIndex(0);
							previewInfo.setAvIndex(getApp().getDeviceItems().get(deviceIndex).getAvIndex());
							Message message = new Message();
							message.what = FILE_INIT;
							message.obj = previewInfo;
							mHandler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True from an off-live drag until its settle action has run.
	 */
	private boolean isMoveTimebar = false;
	/**
	 * Set by each off-live bar move and cleared when TimeThread posts the settle action.
	 */
	private boolean isScalableMove = false;
	private final int COUNT_TIME_THREAD_UPDATE = 1;
	private final int TIME_THREAD_UPDATE = 2;
	private final int UPDATE_PLAYBACK_TIME = 3;
	private final int SCALABLE_TIME_COUNT_TIME_THREAD_UPDATE = 4;
	private final int FILE_SEARCH = 7;
	private final int UPDATE_TIME_BAR = 8;
	private final int FILE_INIT = 9;
	
	boolean isInit = false;

	/**
	 * Built during activity construction on the main thread, so every message below runs on the UI
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Attaches the first preview to the playback view and its surface, then runs the
				// first search.
				case FILE_INIT:
					PreviewInfo previewInfo = (PreviewInfo)msg.obj;
					playbackFragment.playback.setPreviewInfo(previewInfo, isVoice);
					playbackFragment.playback.getSurfaceView().setPreviewInfo(previewInfo);
					findLocalFile(previewInfo);
					break;
				case COUNT_TIME_THREAD_UPDATE:
					if (isFullScreen) {
						linearLayoutShowNormal.setVisibility(View.GONE);
						linearLayoutPlayback.setVisibility(View.GONE);
						mScalableTimebarView.setVisibility(View.GONE);
						linearLayoutV.setVisibility(View.GONE);
					}
					break;
				// Keeps today's bar current: left edge at midnight, right edge at now, and a live
				// cursor on the clock. A last segment ending within 5 s of now is stretched to
				// now, so a recording still in progress grows on the bar.
				case TIME_THREAD_UPDATE:
					if (isLastDay) {
						mScalableTimebarView.setMostLeftTimeInMillisecond(getTodayZero());
						if (isEqualCurrentTime) {
							mScalableTimebarView.setCurrentTimeInMillisecond(System.currentTimeMillis());
							txtCurrentTime.setText("  " + DateUtil.getString(mScalableTimebarView.getCurrentTimeInMillisecond(), "HH:mm:ss") + "  ");
						}
						try {
							List<RecordDataExistTimeSegment> recordList = mScalableTimebarView.getRecordDataExistTimeClipsList();
							if (recordList != null && recordList.size() > 0) {
								if ((Math.abs(mScalableTimebarView
										.getRecordDataExistTimeClipsList()
										.get(recordList.size() - 1).getEndTimeInMillisecond()
										- System.currentTimeMillis()) < 5000)) {
									mScalableTimebarView.getRecordDataExistTimeClipsList()
														.get(mScalableTimebarView.getRecordDataExistTimeClipsList().size() - 1)
														.setEndTimeInMillisecond(System.currentTimeMillis());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mScalableTimebarView.setMostRightTimeInMillisecond(System.currentTimeMillis());
						mScalableTimebarView.updateTotalSeconds();
						mScalableTimebarView.invalidate();
					}
					break;
				// Advances the cursor along the playback clock unless a drag is pending or the
				// surface has no time yet (-1).
				case UPDATE_PLAYBACK_TIME:
					if (isMoveTimebar) {
						return;
					}
					if (playbackFragment.playback.getSurfaceView().getiPbTime() == -1) {
						return;
					}
					// The surface time is in seconds and ZONE_OFFSET is subtracted after
					// conversion to seconds, without DST. Example: UTC+8 has a ZONE_OFFSET of
					// 28,800,000 ms, so 28,800 s are subtracted.
					long time = playbackFragment.playback.getSurfaceView().getiPbTime()
							- calendar.get(Calendar.ZONE_OFFSET) / 1000;
					// The cursor only moves forward past the last chosen time and stays strictly
					// inside the bar's edges; the comparisons are in whole seconds.
					if (time > currentTimeInMillis / 1000
							&& time > mScalableTimebarView.getMostLeftTimeInMillisecond() / 1000
							&& time < mScalableTimebarView.getMostRightTimeInMillisecond() / 1000) {
						mScalableTimebarView.setCurrentTimeInMillisecond(time * 1000L);
						mScalableTimebarView.invalidate();
						txtCurrentTime.setText("  " + DateUtil.getString(mScalableTimebarView.getCurrentTimeInMillisecond(), "HH:mm:ss") + "  ");
					}
					break;
				// Runs once a drag has settled. A cursor within 5 s of now, with cached segments
				// for the shown day, closes playback and returns to live. Otherwise checkTime
				// snaps the cursor to recorded video and PlayRecordTask opens and seeks there.
				case SCALABLE_TIME_COUNT_TIME_THREAD_UPDATE:
					if (Math.abs(currentTimeInMillis - System.currentTimeMillis()) < 5000) {
						PreviewInfo previewInfo1 = playbackFragment.playback.getSurfaceView().getPreviewInfo();
						if(previewInfo1!=null){
							int index = previewInfo1.getAvIndex();
							int channel = previewInfo1.getChannel();
							String key = DataTools.getRecordHashMapKey(txtCurrentDate.getText().toString(), index, channel);
							if (getApp().getRecordHashMap().get(key) != null && getApp().getRecordHashMap().get(key).size() > 0) {
								stopRecord(false);
							}
						}
					} else {
						if (checkTime()) {
							new PlayRecordTask(mScalableTimebarView.getCurrentTimeInMillisecond()).executeOnExecutor(Executors.newCachedThreadPool());
						}
					}
					// The surface time is cleared to -1 so UPDATE_PLAYBACK_TIME waits for a time
					// from the new position rather than the old one.
					isMoveTimebar = false;
					playbackFragment.playback.getSurfaceView().setiPbTime(-1);
					break;
				case FILE_SEARCH:
					PreviewInfo info = (PreviewInfo) msg.obj;
					findLocalFile(info);
					break;
				// Shows the bar in portrait and puts the cursor back at the time parsed from the
				// shown date and time texts, since a new segment list does not move the cursor.
				case UPDATE_TIME_BAR:
					if (!isFullScreen) {
						showScalable();
					}
					String fileTime = txtCurrentDate.getText().toString() + " " + txtCurrentTime.getText().toString().trim();
					mScalableTimebarView.setCurrentTimeInMillisecond(DateUtil.getString(fileTime, "yyyy-MM-dd HH:mm:ss"));
					mScalableTimebarView.invalidate();
					break;
			}
		}
	};

	/**
	 * Snaps currentTimeInMillis onto recorded video for the shown day: the first segment starting
	 * at or after it, or the cursor itself when it falls inside a segment. The scan expects the
	 * segments in time order. Example: with 08:00–09:00 and 10:00–11:00, 09:30 snaps to 10:00,
	 * 10:20 stays, and 11:30 finds nothing and returns false.
	 */
	@SuppressLint("SetTextI18n")
	private boolean checkTime() {
		PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
		if (previewInfo != null) {
			int index = previewInfo.getAvIndex();
			int channel = previewInfo.getChannel();
			String key = DataTools.getRecordHashMapKey(txtCurrentDate.getText().toString(), index, channel);
			List<RecordDataExistTimeSegment> recordInfo = getApp().getRecordHashMap().get(key);
			if (recordInfo != null && recordInfo.size() > 0) {
				long min = -1;
				for (RecordDataExistTimeSegment segment : recordInfo) {
					if (currentTimeInMillis <= segment.getStartTimeInMillisecond()) {
						min = segment.getStartTimeInMillisecond();
						break;
					} else if (currentTimeInMillis <= segment.getEndTimeInMillisecond()) {
						min = currentTimeInMillis;
						break;
					}
				}
				// A target past the bar's right edge is rejected like no match; the -1 of no match
				// is never greater, so it is caught by the next test.
				if (min > mScalableTimebarView.getMostRightTimeInMillisecond()) {
					return false;
				} else if (min == -1) {
					return false;
				}
				mScalableTimebarView.setCurrentTimeInMillisecond(min);
				txtCurrentTime.setText("  " + DateUtil.getString(mScalableTimebarView.getCurrentTimeInMillisecond(), "HH:mm:ss") + "  ");
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Set in PlayRecordTask's constructor and cleared at the end of its onPostExecute; the bar
	 * listeners ignore input while it is true.
	 */
	private boolean isOpening = false;
	/**
	 * Opens and seeks playback of the shown day at a given time. The constructor runs on the UI
	 * thread through mHandler, so isOpening is set before the task starts.
	 */
	@SuppressLint("StaticFieldLeak")
	private class PlayRecordTask extends AsyncTask<Void, Void, Boolean> {
		long currentTimeInMillisecond = -1;
		private ProgressDialog progressDialog = null;
		boolean isCurrentDate = true;

		PlayRecordTask(long currentTimeInMillisecond) {
			this.currentTimeInMillisecond = currentTimeInMillisecond;
			isOpening = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFullScreen) {
				showNormalPlayback();
			} else {
				showFullPlayback();
			}
			String date = txtCurrentDate.getText().toString();
			// isCurrentDate ends false whenever the open recording is of another day or none is
			// open (recordDate ""), which makes doInBackground send an open request.
			if (!recordDate.equals(date)) {
				isCurrentDate = false;
			}
			playbackFragment.split(false);
			viewPager.setNoScroll(false);
			playbackFragment.playback.showLayoutByType(Playback.SHOW_CONNECT);
			playbackFragment.playback.setTipText(getString(R.string.open_video));
			PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
			// The operation flag makes capture, speed and stream switching refuse clicks until
			// onPostExecute clears it.
			playbackFragment.playback.setOperation(true);
			playbackFragment.playback.setPreviewInfo(previewInfo, isVoice);
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(PlaybackActivity.this, getString(R.string.holdtip), getString(R.string.open_video), true);
			}
			isSeek = true;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected Boolean doInBackground(Void... params) {
			currentTimeInMillis = currentTimeInMillisecond;
			PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
			if (previewInfo == null) {
				return false;
			}
			// 日期变化时，先停止之前日期的回放，再开启当前日期的回放
			if (!isCurrentDate) {
				if (!recordDate.equals("") && !recordDate.equals(txtCurrentDate.getText().toString())) {
					String[] dates = recordDate.split("-");
					Common.STimeDay beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 0, 0, 0);
					Common.STimeDay endTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 23, 59, 59);
					Common.RecordPlayParam param = new Common.RecordPlayParam(previewInfo.getChannel(), 8, 2, previewInfo.getStreamType(), beginTime, endTime);
					Common.Packets packets = new Common.Packets(Common.CLOSE_RECORD_PLAY, getApp().getSeqNo(), param.packContent(), param.packContent().length);
					Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
					int res = getApp().avSendIOCtrl(previewInfo.getAvIndex(), packets.getSeqNo(), packSlice);
					if (res < 0) {
						return false;
					}
				}
				String date = txtCurrentDate.getText().toString();
				String[] dates = date.split("-");
				Common.STimeDay beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 0, 0, 0);
				Common.STimeDay endTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), 23, 59, 59);
				Common.RecordPlayParam param = new Common.RecordPlayParam(previewInfo.getChannel(), 8, 2, previewInfo.getStreamType(), beginTime, endTime);
				Common.Packets packets = new Common.Packets(Common.OPEN_RECORD_PLAY, getApp().getSeqNo(), param.packContent(), param.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
				int res = getApp().avSendIOCtrl(previewInfo.getAvIndex(), packets.getSeqNo(), packSlice);
				if (res < 0) {
					return false;
				}
			}
			// The seek joins the shown date with the time of day of the target instant, and the
			// surface's clock is reset before the request goes out.
			playbackFragment.playback.getSurfaceView().resetTime();
			String date = txtCurrentDate.getText().toString();
			String[] dates = date.split("-");
			String[] times = DateUtil.getString(currentTimeInMillisecond, "HH:mm:ss").split(":");
			Common.STimeDay seekTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]), Integer.parseInt(times[0]), Integer.parseInt(times[1]), Integer.parseInt(times[2]));
			Common.RecordPlaySeekTimeParam seekParam = new Common.RecordPlaySeekTimeParam(seekTime);
			Common.Packets packets = new Common.Packets(Common.RECORD_PLAY_SEEK_TIME, getApp().getSeqNo(), seekParam.packContent(), seekParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(),
					packets.packContent().length);
			int res = getApp().avSendIOCtrl(previewInfo.getAvIndex(),
					packets.getSeqNo(), packSlice);
			try {
				// Waits in 200 ms steps until the seek's sequence number leaves the application's
				// command map.
				while (getApp().getCmdPackages().containsKey(packets.getSeqNo())) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AVAPIs.avClientCleanBuf(previewInfo.getAvIndex());
			if (res < 0) {
				return false;
			}
			return true;
		}

		/**
		 * On success playback is marked open and playing, the buttons show pause, recordDate
		 * becomes the shown day, and a frame thread starts for the device. On failure the seek
		 * state is reset. The busy flags and dialog are cleared either way.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
				AVAPIs.avClientCleanBuf(previewInfo.getAvIndex());
				isOpenRecord = true;
				isPlay = true;
				imgReplayPlay.setBackgroundResource(R.drawable.video_pause_selector);
				imgStop.setBackgroundResource(R.drawable.video_pause_selector);
				recordDate = txtCurrentDate.getText().toString();
				if (isFullScreen) {
					showFullPlayback();
				} else {
					showNormalPlayback();
				}
				if(previewInfo != null){
					playbackFragment.createFrameThread(previewInfo.getUuid());
				}
			} else {
				isSeek = false;
				currentTimeInMillis = -1;
			}
			playbackFragment.playback.showLayoutByType(Playback.SHOW_PLAY);
			playbackFragment.playback.setOperation(false);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			isOpening = false;
		}
	}

	/**
	 * Closes playback for the shown day on the sub stream and then finishes the activity. It
	 * returns true whether or not the send or reply succeeds.
	 */
	@SuppressLint("StaticFieldLeak")
	private class backTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the activity's progressDialog, which onPostExecute dismisses and clears before
			// finish.
			progressDialog = ProgressDialog.show(PlaybackActivity.this, getString(R.string.holdtip), getString(R.string.close_video), true);
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected Boolean doInBackground(Void... params) {
			PreviewInfo previewInfo = playbackFragment.playback.getSurfaceView().getPreviewInfo();
			if (previewInfo != null) {
				String date = txtCurrentDate.getText().toString();
				String[] dates = date.split("-");
				Common.STimeDay beginTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]),
						Integer.parseInt(dates[2]), 0, 0, 0);
				Common.STimeDay endTime = new Common.STimeDay(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]),
						Integer.parseInt(dates[2]), 23, 59, 59);
				Common.RecordPlayParam param = new Common.RecordPlayParam(previewInfo.getChannel(),
						8,
						2, Common.SUB_STREAM,
						beginTime, endTime);
				Common.Packets packets = new Common.Packets(Common.CLOSE_RECORD_PLAY,
						getApp().getSeqNo(), param.packContent(),
						param.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(),
						packets.packContent().length);
				getApp().avSendIOCtrl(previewInfo.getAvIndex(), packets.getSeqNo(), packSlice);
				try {
					while (getApp().getCmdPackages().containsKey(packets.getSeqNo())) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The AV client buffer is flushed after the close reply.
				AVAPIs.avClientCleanBuf(previewInfo.getAvIndex());
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Resets the shared static state and clears queued handler messages before finish, as
			// onDestroy does.
			isScalableMove = false;
			currentTimeInMillis = -1;
			isSeek = false;
			mHandler.removeCallbacksAndMessages(null);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			finish();
		}
	}

	/**
	 * Asks the pager's adapter to rebuild its pages.
	 */
	public void UpdateViewPager() {
		viewPager.getAdapter().notifyDataSetChanged();
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@SuppressLint("SetTextI18n")
		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
