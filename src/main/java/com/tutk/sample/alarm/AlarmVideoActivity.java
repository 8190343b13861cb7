/*
 * Plays back the recorded video around one alarm from a remote device. onCreate loads the alarm
 * named by the "aid" extra, finds the device with the same uuid in the application's device list,
 * and labels the screen with the device name, channel and a time range of the alarm time minus and
 * plus the video offset. PlayVideoTask, SeekVideoTask and CloseVideoTask send record-play control
 * packets through the application on a background thread; a successful open starts
 * FrameDataThread, which pulls frames, feeds video and audio to the surface view and posts
 * progress to mHandler on the main thread. The threads coordinate through the shared fields
 * isPlay, isPause, isSeek, isDestroy and currentTimeInMillis. In landscape, CountTimeThread hides
 * the control bar after it has been shown for a few seconds.
 */
package com.tutk.sample.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.AlarmItem;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;
import com.tutk.surface.CustomSurfaceView;
import com.tutk.util.DateUtil;

import java.util.Calendar;

public class AlarmVideoActivity extends Activity {
	private TextView txtTitle = null, txtBeginTime = null, txtEndTime = null, txtRate = null;
	private ImageView imgPlay = null, imgVoice = null, imgCapture = null, imgRecord = null, imgFullscreen = null, imgCaptureH = null, imgRecordH = null;
	private CustomSurfaceView customSurfaceView = null;
	private LinearLayout linearLayoutH = null, linearLayoutV = null, linearLayoutVideoView = null;
	private SeekBar seekBar = null;
	private AlarmItem alarmItem = null;
	/**
	 * Mirrors the current orientation: the fullscreen button flips it to request an orientation,
	 * and onConfigurationChanged sets it again from the orientation that actually arrives.
	 */
	private boolean isFullScreen = false;
	private DeviceItem deviceItem = null;
	/**
	 * Position of deviceItem in the application's device list, or -1 until onCreate finds a uuid
	 * match; the frame thread and the offline message look the device up again at this index.
	 */
	private int deviceIndex = -1;
	/**
	 * isPlay turns true only after an open command succeeds; while it is true the play button
	 * toggles isPause, which the frame thread checks before each read. isPauseByLeave records that
	 * onPause did the pausing.
	 */
	private boolean isPlay = false, isPause = false, isPauseByLeave = false;
	private Thread frameDataThread = null;
	private ImageView imgBack = null;

	/**
	 * Shared by all three tasks; each creates it only when it is null and clears it after
	 * dismissing, so overlapping tasks reuse one dialog and the first to finish closes it.
	 */
	private ProgressDialog progressDialog = null;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == UPDATE_SEEK_BAR) {
				// Turns a frame timestamp in seconds into seconds from the clip start: the zone
				// offset is removed because the frame thread's seek check adds it to compare
				// against the same stamps. With zone offset 0 and a 30000 ms video offset, a frame
				// 5 s after the alarm time gives (5000 + 30000) / 1000 = 35.
				int second = (int) (msg.arg1 * 1000L - alarmItem.getTime() + Common.getVideoOffsetTime() - Calendar.getInstance().get(Calendar.ZONE_OFFSET)) / 1000;
				// Maps the bar position back to an absolute time: the clip start (alarm time minus
				// offset) plus the elapsed seconds.
				long localTime = second * 1000 + alarmItem.getTime() - Common.getVideoOffsetTime();
				txtBeginTime.setText(DateUtil.getString(localTime, "HH:mm:ss"));
				seekBar.setProgress(second);
			} else if (msg.what == COUNT_TIME_THREAD_UPDATE) {
				// Sent by CountTimeThread once the landscape bar has been visible long enough.
				linearLayoutH.setVisibility(View.GONE);
			} else if (msg.what == OFFLINE_TIP) {
				// arg1 carries deviceIndex from the frame thread; an empty or null name falls back
				// to the uuid.
				int i = msg.arg1;
				String name = getApp().getDeviceItems().get(i).getName();
				if (name == null || name.equals("")) {
					name = getApp().getDeviceItems().get(i).getUuid();
				}
				String tip = getApplicationContext().getString(R.string.device);
				Common.tutkToast(AlarmVideoActivity.this, tip + "[" + name + "]" + getApplicationContext().getString(R.string.been_offline));
			}
		}
	};
	/**
	 * Set in onDestroy to end the frame thread's loop; FrameDataThread clears it again when it
	 * starts.
	 */
	private boolean isDestroy = false;
	/**
	 * Seek target in epoch milliseconds, written by SeekVideoTask on a background thread and read
	 * by the frame thread, by CloseVideoTask and by the seek result.
	 */
	private long currentTimeInMillis = 0;
	/**
	 * While true, the frame thread drops frames until one is within 3 s of currentTimeInMillis.
	 */
	private boolean isSeek = false;
	private final int UPDATE_SEEK_BAR = 0;
	private final int COUNT_TIME_THREAD_UPDATE = 1;
	private final int OFFLINE_TIP = 2;
	private final int COUNT_TIME = 3;
	/**
	 * Loop condition for every CountTimeThread; clearing it ends the thread at its next check.
	 */
	private boolean isCountTime = false;
	private CountTimeThread countTimeThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_alarm_video);
		getApp().addActivity(this);
		initView();
		try {
			Intent intent = getIntent();
			// Falls back to 0 when the extra is missing.
			int aid = intent.getIntExtra("aid", 0);
			PackageInfo pkg = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			DatabaseUtil databaseUtil = new DatabaseUtil(getApplicationContext(), pkg.versionCode);
			alarmItem = databaseUtil.getAlarmItemByID(aid);
			// If no alarm has that id, onCreate returns here, so none of the listeners below are
			// attached.
			if (alarmItem == null) {
				return;
			}
			String deviceName = "";
			// Linear search by uuid; if nothing matches, deviceItem stays null and deviceIndex
			// stays -1, and play or seek then only show the offline tip.
			for (int i = 0; i < getApp().getDeviceItems().size(); i++) {
				if (getApp().getDeviceItems().get(i).getUuid().equals(alarmItem.getUuid())) {
					deviceItem = getApp().getDeviceItems().get(i);
					deviceIndex = i;
					if (deviceItem.getName() == null || deviceItem.getName().equals("")) {
						deviceName = deviceItem.getUuid();
					} else {
						deviceName = deviceItem.getName();
					}
					break;
				}
			}

			String title = "";
			// Pads the channel to two digits: channel 3 gives "Name-03", channel 12 gives
			// "Name-12".
			if (alarmItem.getChannel() < 10) {
				title = deviceName + "-0" + alarmItem.getChannel();
			} else {
				title = deviceName + "-" + alarmItem.getChannel();
			}
			txtTitle.setText(title);
			// Both labels show the clip's edges, the alarm time minus and plus the same offset
			// that the record-play commands use.
			txtBeginTime.setText(DateUtil.getString(alarmItem.getTime() - Common.getVideoOffsetTime(), "HH:mm:ss"));
			txtEndTime.setText(DateUtil.getString(alarmItem.getTime() + Common.getVideoOffsetTime(), "HH:mm:ss"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing runs in the background; the activity finishes only if the close command
				// succeeds.
				new CloseVideoTask().execute();
			}
		});

		imgPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative AV index means the device has no AV channel open, so no command is
				// sent.
				if (deviceItem == null || deviceItem.getAvIndex() < 0) {
					String offlineTip = getString(R.string.device_offline_tip);
					Common.tutkToast(AlarmVideoActivity.this, offlineTip);
					return;
				}
				// The first press opens playback; later presses only flip isPause, which stops the
				// frame thread from reading without sending anything to the device.
				if (!isPlay) {
					new PlayVideoTask().execute();
				} else {
					isPause = !isPause;
					if (!isPause) {
						imgPlay.setBackgroundResource(R.drawable.video_pause_selector);
					} else {
						imgPlay.setBackgroundResource(R.drawable.video_play_selector);
					}
				}
			}
		});

		imgVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The audio track is set up each time voice is switched on.
				customSurfaceView.setVoice(!customSurfaceView.getVoice());
				if (customSurfaceView.getVoice()) {
					imgVoice.setBackgroundResource(R.mipmap.voice);
					getApp().initAudioTrack();
				} else {
					imgVoice.setBackgroundResource(R.mipmap.voice_close);
				}
			}
		});

		imgFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only requests the orientation; the layout change happens in
				// onConfigurationChanged when the rotation arrives.
				isFullScreen = !isFullScreen;
				if (isFullScreen) {
					AlarmVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					AlarmVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		});

		imgCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the shutter sound from the application's sound pool only when the system
				// settings enable it.
				customSurfaceView.setCap();
				if (getApp().getSystemInfo().isCaptureVoice()) {
					getApp().getSp().play(getApp().getMusic(), 1, 1, 0, 0, 1);
				}
			}
		});

		// imgCapture and imgRecord are hidden in initView but keep the logic; performClick invokes
		// their listeners even when they are not visible.
		imgCaptureH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgCapture.performClick();
			}
		});

		imgRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file stream must open before writing is switched on; both record icons are
				// updated together so the portrait and landscape bars agree.
				if (!customSurfaceView.getWriteMP4()) {
					if (customSurfaceView.openFileStream()) {
						imgRecord.setBackgroundResource(R.mipmap.video_record_a);
						imgRecordH.setBackgroundResource(R.mipmap.record_normal_a);
						customSurfaceView.setWriteMP4(true);
					} else {
						String tip = getString(R.string.open_record_failed);
						Common.tutkToast(AlarmVideoActivity.this, tip);
					}
				} else {
					customSurfaceView.closeFileStream();
					imgRecord.setBackgroundResource(R.mipmap.video_record);
					imgRecordH.setBackgroundResource(R.mipmap.record_normal);
					customSurfaceView.setWriteMP4(false);
				}
			}
		});

		imgRecordH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgRecord.performClick();
			}
		});

		customSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps toggle the control bar only in fullscreen: hiding it ends the count thread,
				// showing it restarts the three-second timer or starts a new thread.
				if (isFullScreen) {
					if (linearLayoutH.getVisibility() == View.VISIBLE) {
						linearLayoutH.setVisibility(View.GONE);
						if (countTimeThread != null && countTimeThread.isAlive()) {
							isCountTime = false;
							countTimeThread.interrupt();
							countTimeThread = null;
						}
					} else {
						linearLayoutH.setVisibility(View.VISIBLE);
						if (countTimeThread != null && countTimeThread.isAlive()) {
							countTimeThread.reset();
						} else {
							countTimeThread = new CountTimeThread();
							isCountTime = true;
							countTimeThread.start();
						}
					}
				}
			}
		});

		// Top and bottom are read 100 ms after onCreate so that the layout has had a chance to run
		// first.
		linearLayoutVideoView.postDelayed(new Runnable() {
			@Override
			public void run() {
				customSurfaceView.setFatherW_H(linearLayoutVideoView.getTop(), linearLayoutVideoView.getBottom());
				customSurfaceView.setFatherTopAndBottom(linearLayoutVideoView.getTop(), linearLayoutVideoView.getBottom());
			}
		}, 100);

		int screenWidth = linearLayoutVideoView.getWidth();
		int screenHeight = linearLayoutVideoView.getHeight();
		customSurfaceView.setScreenWidth(screenWidth);
		customSurfaceView.setScreenHeight(screenHeight);
	}

	private void initView() {
		imgBack = findViewById(R.id.img_back);
		txtTitle = findViewById(R.id.text_title);
		txtBeginTime = findViewById(R.id.txt_begin_time);
		txtEndTime = findViewById(R.id.txt_end_time);
		txtRate = findViewById(R.id.txt_rate);

		imgPlay = findViewById(R.id.img_replay_play_h);
		imgVoice = findViewById(R.id.img_replay_voice_h);
		imgCapture = findViewById(R.id.img_replay_capture_h);
		imgRecord = findViewById(R.id.img_record_h);
		// Only the img_cap and img_record buttons are shown, and they forward their clicks to
		// these hidden views.
		imgCapture.setVisibility(View.GONE);
		imgRecord.setVisibility(View.GONE);
		imgFullscreen = findViewById(R.id.img_replay_fullscreen_h);
		imgCaptureH = findViewById(R.id.img_cap);
		imgRecordH = findViewById(R.id.img_record);

		customSurfaceView = findViewById(R.id.csv_video_view);
		customSurfaceView.setH264(-1);
		linearLayoutH = findViewById(R.id.layout_video_control_h);
		linearLayoutV = findViewById(R.id.layout_video_control_v);
		linearLayoutVideoView = findViewById(R.id.layout_video_view);

		seekBar = findViewById(R.id.setting_view_bright_seekbar);
		// The range is in seconds from the clip start, which is the unit the seek bar message
		// handler sets.
		seekBar.setMax(60);
		seekBar.setProgress(1);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only releasing the thumb seeks; dragging sends nothing, so one seek command goes
				// out per gesture.
				if (deviceItem == null || deviceItem.getAvIndex() < 0) {
					String offlineTip = getString(R.string.device_offline_tip);
					Common.tutkToast(AlarmVideoActivity.this, offlineTip);
					return;
				}
				new SeekVideoTask().execute();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the portrait controls and the title, removes the video margins and
		// starts the auto-hide timer for the bar.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isFullScreen = true;
			linearLayoutV.setVisibility(View.GONE);
			imgCaptureH.setVisibility(View.GONE);
			imgRecordH.setVisibility(View.GONE);
			findViewById(R.id.layout_storage_title).setVisibility(View.GONE);
			ViewGroup.LayoutParams params = linearLayoutVideoView.getLayoutParams();
			ViewGroup.MarginLayoutParams marginLayoutParams;
			if (params instanceof ViewGroup.MarginLayoutParams) {
				marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
			} else {
				marginLayoutParams = new ViewGroup.MarginLayoutParams(params);
			}
			marginLayoutParams.setMargins(0, 0, 0, 0);
			linearLayoutVideoView.setLayoutParams(marginLayoutParams);
			if (countTimeThread != null && countTimeThread.isAlive()) {
				countTimeThread.reset();
			} else {
				countTimeThread = new CountTimeThread();
				isCountTime = true;
				countTimeThread.start();
			}
			linearLayoutH.setBackgroundResource(R.drawable.style_timebar_bg_v);
		} else {
			isFullScreen = false;
			imgCaptureH.setVisibility(View.VISIBLE);
			imgRecordH.setVisibility(View.VISIBLE);
			linearLayoutV.setVisibility(View.VISIBLE);
			linearLayoutH.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_storage_title).setVisibility(View.VISIBLE);

			// The bottom margin equal to the bar's height keeps the bar from covering the video;
			// if the bar has no height yet, the method returns before the margin, timer and
			// window-flag updates.
			int height = linearLayoutH.getHeight();
			if (height <= 0) {
				return;
			}
			ViewGroup.LayoutParams params = linearLayoutVideoView.getLayoutParams();
			ViewGroup.MarginLayoutParams marginLayoutParams;
			if (params instanceof ViewGroup.MarginLayoutParams) {
				marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
			} else {
				marginLayoutParams = new ViewGroup.MarginLayoutParams(params);
			}
			marginLayoutParams.setMargins(0, 0, 0, height);
			linearLayoutVideoView.setLayoutParams(marginLayoutParams);
			if (countTimeThread != null && countTimeThread.isAlive()) {
				isCountTime = false;
				countTimeThread.interrupt();
				countTimeThread = null;
			}
			linearLayoutH.setBackgroundResource(R.drawable.style_timebar_bg);
		}
		// The window flags follow the orientation that was applied, not the button state.
		fullscreen(isFullScreen);
	}

	/**
	 * FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS lets the window extend past
	 * the screen decorations; the else branch undoes both.
	 */
	private void fullscreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			this.getWindow().setAttributes(params);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = this.getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setAttributes(attr);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In fullscreen, back only rotates to portrait and consumes the key; otherwise it runs
			// the same close task as the back icon.
			if (isFullScreen) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return true;
			} else {
				imgBack.performClick();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// The volume keys act on the music stream and show the system volume panel.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Relies on the click handler toggling isPause: a clip that plays is paused here and goes
		// on in onResume, one that the user paused stays paused.
		isPauseByLeave = isPlay && !isPause;
		// Clicking toggles isPause to true.
		if (isPauseByLeave) {
			imgPlay.performClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The second click toggles isPause back, so only a clip that onPause paused resumes.
		if (isPauseByLeave) {
			imgPlay.performClick();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the count thread's loop first, then asks the device to stop the playback if it was
		// running.
		isCountTime = false;
		if (isPlay) {
			isPause = false;
			stopRecord();
		}
		if (frameDataThread != null) {
			// The frame thread sees this flag at its next loop check; the 100 ms sleep gives it a
			// chance to leave the loop before the reference is dropped.
			isDestroy = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			frameDataThread = null;
		}
		// Drops queued progress, hide and offline messages so none reach the views after destroy.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Sends the close command for the alarm's range on its own thread and does not wait for the
	 * result, since the activity is already being destroyed.
	 */
	private void stopRecord() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long alarmTime = alarmItem.getTime();
				Common.STimeDay stimeDayStart = new Common.STimeDay(alarmTime - Common.getVideoOffsetTime());
				Common.STimeDay stimeDayStop = new Common.STimeDay(alarmTime + Common.getVideoOffsetTime());
				Common.RecordPlayParam recordPlayParam = new Common.RecordPlayParam(alarmItem.getChannel(), 8, 0x2, Common.SUB_STREAM, stimeDayStart, stimeDayStop);
				int seqNo = getApp().getSeqNo();
				// command 8: stop record playback
				Common.Packets packets = new Common.Packets(Common.CLOSE_RECORD_PLAY, seqNo, recordPlayParam.packContent(), recordPlayParam.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
				getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, packSlice);
			}
		}).start();
	}

	private MyApplication getApp() {
		return ((MyApplication) getApplication());
	}

	/**
	 * Reads record frames one at a time until isDestroy is set, sleeping 1 s per round while
	 * paused or without a device.
	 */
	private class FrameDataThread implements Runnable {
		@Override
		public void run() {
			isDestroy = false;
			int ret;
			int[] outBufSize = new int[1];
			int[] outFrmSize = new int[1];
			int[] outFrmInfoBufSize = new int[1];
			byte[] frameInfo = new byte[16];
			// Each read fills up to 409600 bytes; outBufSize[0] holds the number of bytes actually
			// written.
			byte[] frameBuffer = new byte[409600];
			int[] frmNo = new int[1];
			while (!isDestroy) {
				if (deviceItem != null && !isPause) {
					// Reads avIndex from the list on every round, so a disconnect recorded
					// elsewhere is seen here too.
					int avIndex = getApp().getDeviceItems().get(deviceIndex).getAvIndex();
					if (avIndex >= 0 && !isPause) {
						ret = AVAPIs.avRecvFrameData2(avIndex, frameBuffer, 409600, outBufSize, outFrmSize, frameInfo, 16, outFrmInfoBufSize, frmNo);
						// After any negative result the thread waits 40 ms, then handles the code;
						// every failure skips the rest of the round.
						if (ret < 0) {
							try {
								Thread.sleep(40);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
								// no data ready yet, try again
							} else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
								System.out.printf("[%s] Lost video frame number[%d]\n", Thread.currentThread().getName(), frmNo[0]);
							} else if (ret == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
								System.out.printf("[%s] Incomplete video frame number[%d]\n", Thread.currentThread().getName(), frmNo[0]);
							} else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE ||
									ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT ||
									ret == AVAPIs.AV_ER_INVALID_SID) {
								// connection lost: close the session and mark the device offline
								IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(deviceIndex).getSessionId());
								// The -1 indices and the offline state are what the play and seek
								// checks look for before sending.
								getApp().getDeviceItems().get(deviceIndex).setAvIndex(-1);
								getApp().getDeviceItems().get(deviceIndex).setSessionId(-1);
								getApp().getDeviceItems().get(deviceIndex).setOnline(false);

								Message msg = new Message();
								msg.what = OFFLINE_TIP;
								msg.arg1 = deviceIndex;
								mHandler.sendMessage(msg);

								// The broadcast carries the action both as the intent action and
								// as an extra.
								Intent intent = new Intent();
								intent.putExtra("action", Common.getUpdateDeviceInfoAction());
								intent.setAction(Common.getUpdateDeviceInfoAction());
								sendBroadcast(intent);
							}
							continue;
						}
						// Only frames whose 16-byte info header marks them as record data are
						// handled; everything else is dropped silently.
						Common.StreamDataHeader streamDataHeader = new Common.StreamDataHeader();
						streamDataHeader.parseContent(frameInfo);
						if (streamDataHeader.getDataType() == Common.RECORD_DATA) {
							// Little-endian fields at fixed offsets of the frame buffer supply the
							// codec id, the timestamp in seconds and the seconds value passed to
							// the decoder.
							int codecId = Packet.byteArrayToInt_Little(frameBuffer, 4);
							int timestamp = Packet.byteArrayToInt_Little(frameBuffer, 12);
							int seconds = Packet.byteArrayToInt_Little(frameBuffer, 16);

							if (streamDataHeader.getDataType() == Common.RECORD_DATA) {
								// Example with a zone offset of 28,800,000 ms: the target is
								// (currentTimeInMillis + 28800000) / 1000 seconds; a frame 4 s
								// away is dropped, and one 3 s away clears isSeek and is decoded.
								if (isSeek) {
									// skip frames until they reach the seek target
									long zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
									if (Math.abs(timestamp - (currentTimeInMillis + zoneOffset) / 1000) > 3) {
										continue;
									} else {
										isSeek = false;
									}
								}
							}

							// Frames with these codec ids go to the video decoder after their
							// 36-byte header is stripped; the size check keeps the copy inside the
							// buffer and its length non-negative.
							if (codecId == 1 || codecId == 9 ||
									codecId == 18 || codecId == 19) {
								if (outBufSize[0] < 36 || outBufSize[0] > frameBuffer.length) {
									continue;
								}
								byte flags = frameBuffer[28];
								short width = Packet.byteArrayToShort_Little(frameBuffer, 24);
								short height = Packet.byteArrayToShort_Little(frameBuffer, 26);
								byte[] frameData = new byte[outBufSize[0] - 36];
								System.arraycopy(frameBuffer, 36, frameData, 0, outBufSize[0] - 36);
								customSurfaceView.decodeAlarmVideo(frameData, frameData.length, codecId, width, height, timestamp, seconds, flags);
							} else if (codecId == 8) {
								// Frames with codec id 8 go to the audio decoder whole, except
								// those exactly 356 bytes long, which are dropped.
								if (outBufSize[0] == 356) {
									continue;
								}
								customSurfaceView.decodeAlarmAudio(frameBuffer, outBufSize[0]);
							}

							// Every record frame that gets this far, whatever its codec id, moves
							// the seek bar to its timestamp.
							Message msg = new Message();
							msg.arg1 = timestamp;
							msg.what = UPDATE_SEEK_BAR;
							mHandler.sendMessage(msg);
						}
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Opens playback: waits 1 s, sends the open command for the alarm's range, then a key-frame
	 * command, and waits for the key-frame reply before starting the frame thread.
	 */
	private class PlayVideoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				// The dialog cannot be cancelled by the user; it stays until onPostExecute
				// dismisses it.
				progressDialog = ProgressDialog.show(AlarmVideoActivity.this, getString(R.string.holdtip), getString(R.string.open_video), true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			long alarmTime = alarmItem.getTime();
			Common.STimeDay stimeDayStart = new Common.STimeDay(alarmTime - Common.getVideoOffsetTime());
			Common.STimeDay stimeDayStop = new Common.STimeDay(alarmTime + Common.getVideoOffsetTime());
			Common.RecordPlayParam recordPlayParam = new Common.RecordPlayParam(alarmItem.getChannel(),
					8, 0x2, Common.SUB_STREAM, stimeDayStart, stimeDayStop);

			int seqNo = getApp().getSeqNo();
			// command 7: start record playback
			Common.Packets packets = new Common.Packets(Common.OPEN_RECORD_PLAY, seqNo, recordPlayParam.packContent(),
					recordPlayParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			// A failed send skips the key-frame command and ends in the failure toast.
			int ret = getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, packSlice);
			if (ret < 0) {
				return false;
			}

			Common.RecordPlayKeyFrameParam recordPlayKeyFrameParam = new Common.RecordPlayKeyFrameParam(0);

			int keyFrameSeqNo = getApp().getSeqNo();
			// command 10: key frame setting
			Common.Packets keyFramePackets = new Common.Packets(Common.RECORD_PLAY_SET_KEY_FRAME, keyFrameSeqNo, recordPlayKeyFrameParam.packContent(),
					recordPlayKeyFrameParam.packContent().length);
			Common.PackSlice keyFrameSlice = new Common.PackSlice(keyFramePackets.getSeqNo(), 1, 0, keyFramePackets.packContent(), keyFramePackets.packContent().length);
			int keyFrameRet = getApp().avSendIOCtrl(deviceItem.getAvIndex(), keyFrameSeqNo, keyFrameSlice);
			try {
				// Polls every 200 ms until the application's command map no longer holds this
				// sequence number; an exception from the map ends the wait.
				while (getApp().getCmdPackages().containsKey(keyFrameSeqNo)) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (keyFrameRet < 0) {
				return false;
			}

			// Clears the AV channel's buffer before the frame thread starts reading.
			AVAPIs.avClientCleanBuf(deviceItem.getAvIndex());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// On success, shows the surface, applies the current voice setting again, marks the
			// clip as playing and starts a frame thread only if none is alive.
			if (result) {
				customSurfaceView.setVisibility(View.VISIBLE);
				customSurfaceView.setVoice(customSurfaceView.getVoice());
				isPlay = true;
				isPause = false;
				if (frameDataThread == null || !frameDataThread.isAlive()) {
					frameDataThread = new Thread(new FrameDataThread());
					frameDataThread.start();
				}
				imgPlay.setBackgroundResource(R.drawable.video_pause_selector);
			} else {
				String tip = getString(R.string.open_replay_failed);
				Common.tutkToast(AlarmVideoActivity.this, tip);
			}
		}
	}

	/**
	 * Sends the close command only when playing, waits until the application's command map drops
	 * its sequence number, and finishes the activity on success.
	 */
	private class CloseVideoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(AlarmVideoActivity.this, getString(R.string.holdtip), getString(R.string.close_video), true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (isPlay) {
				// The range is built around currentTimeInMillis, the last seek target.
				Common.STimeDay stimeDayStart = new Common.STimeDay(currentTimeInMillis - Common.getVideoOffsetTime());
				Common.STimeDay stimeDayStop = new Common.STimeDay(currentTimeInMillis + Common.getVideoOffsetTime());
				Common.RecordPlayParam recordPlayParam = new Common.RecordPlayParam(alarmItem.getChannel(), 8,
						0x2, Common.SUB_STREAM, stimeDayStart, stimeDayStop);

				int seqNo = getApp().getSeqNo();
				Common.Packets packets = new Common.Packets(Common.CLOSE_RECORD_PLAY, seqNo, recordPlayParam.packContent(),
						recordPlayParam.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
				int ret = getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, packSlice);

				try {
					while (getApp().getCmdPackages().containsKey(seqNo)) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The result reflects only whether the send succeeded, not what the reply said.
				return ret >= 0;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// On success, ends any recording and closes the screen; on failure, the activity stays
			// open and shows a toast.
			if (result) {
				isPlay = false;
				isPause = false;
				if (customSurfaceView.getWriteMP4()) {
					customSurfaceView.closeFileStream();
					imgRecord.setBackgroundResource(R.mipmap.video_record);
					imgRecordH.setBackgroundResource(R.mipmap.record_normal);
					customSurfaceView.setWriteMP4(false);
				}
				finish();
			} else {
				String tip = getString(R.string.open_replay_failed);
				Common.tutkToast(AlarmVideoActivity.this, tip);
			}
		}
	}

	/**
	 * Seeks within the clip, opening playback first if needed, and starts the frame thread if the
	 * seek was what started playback.
	 */
	private class SeekVideoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(AlarmVideoActivity.this, getString(R.string.holdtip), getString(R.string.open_video), true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The flag and the target are set before any command goes out, so the frame thread
			// starts dropping old frames at once.
			isSeek = true;
			// The target is the clip start plus the bar position: with a 30000 ms offset and
			// progress 20, it is alarm time - 30000 + 20000, 10 s before the alarm.
			currentTimeInMillis = alarmItem.getTime() - Common.getVideoOffsetTime() + seekBar.getProgress() * 1000;

			// When not yet playing, the open and key-frame commands are sent first, without
			// waiting for the key-frame reply.
			if (!isPlay) {
				long alarmTime = alarmItem.getTime();
				Common.STimeDay stimeDayStart = new Common.STimeDay(alarmTime - Common.getVideoOffsetTime());
				Common.STimeDay stimeDayStop = new Common.STimeDay(alarmTime + Common.getVideoOffsetTime());
				Common.RecordPlayParam recordPlayParam = new Common.RecordPlayParam(alarmItem.getChannel(),
						8, 0x2, Common.SUB_STREAM, stimeDayStart, stimeDayStop);

				int seqNo = getApp().getSeqNo();
				Common.Packets packets = new Common.Packets(Common.OPEN_RECORD_PLAY, seqNo, recordPlayParam.packContent(),
						recordPlayParam.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
				int ret = getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, packSlice);
				if (ret < 0) {
					return false;
				}

				Common.RecordPlayKeyFrameParam recordPlayKeyFrameParam = new Common.RecordPlayKeyFrameParam(0);

				int keyFrameSeqNo = getApp().getSeqNo();
				Common.Packets keyFramePackets = new Common.Packets(Common.RECORD_PLAY_SET_KEY_FRAME, keyFrameSeqNo, recordPlayKeyFrameParam.packContent(),
						recordPlayKeyFrameParam.packContent().length);
				Common.PackSlice keyFrameSlice = new Common.PackSlice(keyFramePackets.getSeqNo(), 1, 0, keyFramePackets.packContent(), keyFramePackets.packContent().length);
				int keyFrameRet = getApp().avSendIOCtrl(deviceItem.getAvIndex(), keyFrameSeqNo, keyFrameSlice);
				if (keyFrameRet < 0) {
					return false;
				}
			}

			try {
				// Short pause between the open commands and the seek command.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Common.STimeDay seekTime = new Common.STimeDay(currentTimeInMillis);
			Common.RecordPlaySeekTimeParam recordPlaySeekTimeParam = new Common.RecordPlaySeekTimeParam(seekTime);

			int seqNo = getApp().getSeqNo();
			// command 9: seek within the record
			Common.Packets packets = new Common.Packets(Common.RECORD_PLAY_SEEK_TIME, seqNo, recordPlaySeekTimeParam.packContent(),
					recordPlaySeekTimeParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			int ret = getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, packSlice);

			try {
				while (getApp().getCmdPackages().containsKey(seqNo)) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Clears the channel's buffer so that frames queued before the seek are not read.
			AVAPIs.avClientCleanBuf(deviceItem.getAvIndex());
			return ret >= 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				// When the seek was the first start, this repeats PlayVideoTask's success steps.
				if (!isPlay) {
					customSurfaceView.setVisibility(View.VISIBLE);
					customSurfaceView.setVoice(customSurfaceView.getVoice());
					isPlay = true;
					isPause = false;
					if (frameDataThread == null || !frameDataThread.isAlive()) {
						frameDataThread = new Thread(new FrameDataThread());
						frameDataThread.start();
					}
					imgPlay.setBackgroundResource(R.drawable.video_pause_selector);
				}
				// The begin label jumps to the target right away; later frames move it on from
				// there.
				txtBeginTime.setText(DateUtil.getString(currentTimeInMillis, "HH:mm:ss"));
			} else {
				String tip = getString(R.string.open_replay_failed);
				Common.tutkToast(AlarmVideoActivity.this, tip);
			}
		}
	}

	/**
	 * Hides the landscape control bar about 3 to 4 s after it was last shown or reset. It is a
	 * daemon, so it never keeps the process alive.
	 */
	private class CountTimeThread extends Thread {
		private final long maxVisibleTime = 3000;
		private long startVisibleTime;

		public CountTimeThread() {
			setDaemon(true);
		}

		/**
		 * Called by the tap and rotation handlers to restart the visible period while the bar
		 * stays shown.
		 */
		private synchronized void reset() {
			startVisibleTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			startVisibleTime = System.currentTimeMillis();
			// Interrupting only cuts one sleep short; the loop ends when isCountTime is cleared.
			while (isCountTime) {
				// hide the control bar once it has been visible long enough
				if (startVisibleTime + maxVisibleTime < System.currentTimeMillis()) {
					mHandler.sendEmptyMessage(COUNT_TIME_THREAD_UPDATE);
					// The timer restarts after each message, so the hide message repeats every 3
					// to 4 s for as long as the loop runs.
					startVisibleTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
