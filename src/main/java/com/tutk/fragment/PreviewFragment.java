/*
 * Shows up to four live-preview windows in a GridLayout and feeds them frames from one background
 * GetFrameThread bound to the device whose uuid was passed to createFrameThread. onCreateView
 * binds the windows and lays them out 2x2. onResume restarts the thread and, after a 100 ms delay,
 * posts RECOVERY_PREVIEW so that mHandler reopens the windows saved in the database. onPause stops
 * the thread and runs CloseAllRealTimeTask, which sends a close request for each saved window. The
 * worker thread marks lost devices offline in the application's shared device list and posts
 * OFFLINE_TIP to mHandler, which updates the windows on the thread that created the fragment.
 */
package com.tutk.fragment;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;
import com.tutk.model.FragmentInfo;
import com.tutk.model.PreviewInfo;
import com.tutk.sample.PreviewActivity;
import com.tutk.sample.R;
import com.tutk.surface.CustomSurfaceView;
import com.tutk.surface.Preview;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Fragment that includes multiple preview windows.
 */
public class PreviewFragment extends Fragment {
	//最多允许4个窗口
	private final int MAX_PLAY_VIEW_COUNT = 4;
	
	// 实时预览Surfaceview
	public Preview[] previews = new Preview[MAX_PLAY_VIEW_COUNT];
	
	// 窗口的id
	private int[] previewList = new int[] { R.id.playview1, R.id.playview2,
			R.id.playview3, R.id.playview4 };
	
	// 窗口(GridLayout)
	private GridLayout gridLayoutPlayView;
	
	// 拉流线程
	GetFrameThread thread1 = null, thread2 = null, thread3 = null,
			thread4 = null;
	
	// 当前窗口的uuid
	private String currentUuid = "";

	// 上次执行时间戳
	long lastTime = 0;

	/**
	 * Index of the active window, -1 until initView sets it to 0; only the window at this index
	 * decodes audio.
	 */
	private int currentIndex = -1;
	/**
	 * True after split1 and false after split4; onConfigurationChanged reads it to keep the same
	 * layout across rotation.
	 */
	private boolean isShowSingle = false;

	/**
	 * Set in onCreateView; until then getApp catches the resulting exception and returns null.
	 */
	private PreviewActivity previewActivity = null;
	
	// 恢复预览时读取的数据库中FragmentInfo的索引
	private int index = 0; 
	
	// 不同tab的Fragment
	private int fragmentIndex = -1;
	

	// 当前活动窗口
	public void setCurrentIndex(int current) {
		currentIndex = current;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	// 是否是单窗口
	public void setShowSingle(boolean isShowSingle) {
		this.isShowSingle = isShowSingle;
	}

	public boolean isShowSingle() {
		return isShowSingle;
	}

	public void setFragmentIndex(int fragmentIndex) {
		this.fragmentIndex = fragmentIndex;
	}

	public int getFragmentIndex() {
		return fragmentIndex;
	}


	public int getIndex() {
		return index;
	}

	/**
	 * Chooses which saved FragmentInfo RECOVERY_PREVIEW restores; a value outside the list makes
	 * frags.get throw, and the handler catches it and restores nothing.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	// Required empty public constructor
	public PreviewFragment() {
		
	}

	// 设备离线的提示启动标志
	private int OFFLINE_TIP = 4;
	
	// 恢复预览,刷新预览界面
	private int RECOVERY_PREVIEW = 6;
	
	/**
	 * Handles OFFLINE_TIP, whose arg1 is the device's position in getApp().getDeviceItems(), and
	 * RECOVERY_PREVIEW, which rebuilds the windows from the database.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == OFFLINE_TIP) {
				int deviceIndex = msg.arg1;
				// Falls back to the uuid when the device has no name, so the toast always names
				// something.
				String deviceName = getApp().getDeviceItems().get(deviceIndex)
						.getName();
				if (deviceName == null || deviceName.equals("")) {
					deviceName = getApp().getDeviceItems().get(deviceIndex).getUuid();
				}
				Common.tutkToast(getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getString(
								R.string.device)
								+ "["
								+ deviceName
								+ "]"
								+ getActivity().getApplicationContext()
										.getString(R.string.been_offline));

				// Every window whose PreviewInfo carries the offline device's uuid switches to the
				// offline layout; empty windows are skipped.
				for (int index = 0; index < previews.length; index++) {
					PreviewInfo pi = previews[index].getSurfaceView()
							.getPreviewInfo();
					if (pi == null) {
						continue;
					}

					if (pi.getUuid().equals(
							getApp().getDeviceItems().get(deviceIndex).getUuid())) {
						previews[index].showLayoutByType(Preview.SHOW_OFFLINE, Preview.SHOW_PLAY);
					}
				}
			}
			
			// 恢复窗口
			else if (msg.what == RECOVERY_PREVIEW) {
				try {
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
							getActivity().getPackageName(), 0);
					DatabaseUtil dbUtil = new DatabaseUtil(getActivity(),
							pInfo.versionCode);
					List<FragmentInfo> frags = dbUtil.getAllFragmentInfo();
					// This is the field index; the loop variable below shadows it only inside the
					// loop.
					FragmentInfo fragInfo = frags.get(index);
					ArrayList<PreviewInfo> previewInfos = fragInfo
							.getPreviewInfos();
					for (int index = 0; index < previewInfos.size(); index++) {
						PreviewInfo previewInfo = previewInfos.get(index);
						// Copies the live avIndex from the device list into the stored entry; if
						// no device matches, the stored value is kept.
						for (DeviceItem item : getApp().getDeviceItems()) {
							if (item.getUuid().equals(previewInfo.getUuid())) {
								previewInfos.get(index).setAvIndex(
										item.getAvIndex());
								break;
							}
						}

						// The second argument is true only for the first restored entry (index ==
						// 0).
						previews[previewInfo.getWinIndex()].setPreviewInfo(previewInfo,
								index == 0);
						previews[previewInfo.getWinIndex()].openRealTime(previewInfo,
								false, false);
					}
				} catch (Exception e) {
					// Any failure, such as a missing row, stops the rest of the restore and only
					// prints the trace.
					e.printStackTrace();
				}
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater
				.inflate(R.layout.fragment_preview, container, false);

		// The host must be a PreviewActivity, or this cast throws.
		previewActivity = (PreviewActivity) getActivity();

		initView(view);

		// Starts in the quad, non-full-screen layout.
		split4(false, false);

		return view;
	}

	public void onResume() {
		// The frame thread is only restarted if currentUuid was set earlier; createFrameThread
		// returns at once while it is empty.
		super.onResume();

		// 后台接振线程
		createFrameThread(currentUuid);

		// 设备恢复时,实时显示
		ResumeRealTime();
	}

	public void onPause() {
		super.onPause();

		// 结束线程
		closeFrameThread();

		// The close task is skipped while the activity is being destroyed; it runs on its own
		// cached pool instead of the default AsyncTask executor.
		if (!previewActivity.isDestroy()) {
			CloseAllRealTimeTask closePlayTask = new CloseAllRealTimeTask();
			closePlayTask.executeOnExecutor(Executors.newCachedThreadPool());
		}

	}

	// 关闭所有窗口的实时预览
	@SuppressLint("StaticFieldLeak")
	private class CloseAllRealTimeTask extends AsyncTask<Void, Void, HashMap<Integer, Boolean>> {
		/**
		 * Starts empty, so a failed database read in the constructor leaves nothing to close.
		 */
		ArrayList<PreviewInfo> previewInfos = new ArrayList<PreviewInfo>();

		public CloseAllRealTimeTask() {

			try {
				PackageInfo pInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				DatabaseUtil dbUtil = new DatabaseUtil(getActivity(),
						pInfo.versionCode);
				List<FragmentInfo> frags = dbUtil.getAllFragmentInfo();
				// Uses the activity's static currIndex, not this fragment's index field, to pick
				// the saved tab.
				FragmentInfo fragInfo = frags.get(PreviewActivity.currIndex);
				previewInfos = fragInfo.getPreviewInfos();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Calling this again after onPause does nothing, because thread1 is already null.
			closeFrameThread();

			// Blanks each saved window at once on the UI thread: it drops the PreviewInfo, shows
			// the close_video tip and hides the surface.
			for (int i = 0; i < previewInfos.size(); i++) {
				PreviewInfo pi = previewInfos.get(i);
				previews[pi.getWinIndex()].setPreviewInfo(null, false);
				previews[pi.getWinIndex()].showLayoutByType(Preview.SHOW_CONNECT, Preview.SHOW_OFFLINE);
				previews[pi.getWinIndex()].setTipText(previewActivity
						.getString(R.string.close_video));
				previews[pi.getWinIndex()].getSurfaceView()
						.setVisibility(View.GONE);

			}

		}

		@Override
		protected HashMap<Integer, Boolean> doInBackground(Void... params) {
			// Maps each window index to whether its stream counts as closed.
			HashMap<Integer, Boolean> hashMap = new HashMap<Integer, Boolean>();
			if (!previewActivity.isDestroy()) {
				// 关闭所有窗口，不为null就执行
				for (PreviewInfo pInfo : previewInfos) {
					if (pInfo == null) {
						continue;
					}

					// 预览通道未开启
					if (pInfo.getAvIndex() < 0) {
						// A window with no open AV channel counts as closed without sending
						// anything.
						hashMap.put(pInfo.getWinIndex(), true);
						continue;
					}

					// Builds a CLOSE_REALTIME_PLAY request: the channel and stream type are packed
					// into Packets with a fresh sequence number, then wrapped in one PackSlice
					// with the same seqNo.
					Common.RealTimePlayParam param = new Common.RealTimePlayParam(
							pInfo.getChannel(), pInfo.getStreamType());


					int seqNo = getApp().getSeqNo();
					Common.Packets packets = new Common.Packets(
							Common.CLOSE_REALTIME_PLAY, seqNo,
							param.packContent(), param.packContent().length);

					Common.PackSlice packSlice = new Common.PackSlice(
							packets.getSeqNo(),
							1,
							0,
							packets.packContent(),
							packets.packContent().length);

					if (getApp().avSendIOCtrl(pInfo.getAvIndex(), seqNo,
							packSlice) != 0) {
						// A nonzero result from avSendIOCtrl stores false, so the window keeps the
						// closing layout from onPreExecute.
						hashMap.put(pInfo.getWinIndex(), false);
					} else {
						hashMap.put(pInfo.getWinIndex(), true);
					}

				}
			}

			// 返回值，全部窗口的
			return hashMap;

		}

		@Override
		protected void onPostExecute(HashMap<Integer, Boolean> hashMap) {
			super.onPostExecute(hashMap);

			for (PreviewInfo pInfo : previewInfos) {
				if (pInfo == null) {
					continue;
				}

				// Windows missing from the map, for example when doInBackground skipped the loop,
				// are left unchanged.
				if (!hashMap.containsKey(pInfo.getWinIndex())) {
					continue;
				}

				boolean success = hashMap.get(pInfo.getWinIndex());
				// On success, the window goes back to the add layout and default background and
				// loses its PreviewInfo.
				if (success) {
					// 窗口显为默认背景
					previews[pInfo.getWinIndex()].showLayoutByType(Preview.SHOW_ADD, Preview.SHOW_OFFLINE);

					previews[pInfo.getWinIndex()]
							.setBackgroundResource(R.drawable.preview_bg_style);

					previews[pInfo.getWinIndex()].setPreviewInfo(null,
							false);
				}
			}
		}
	}


	/**
	 * 初始化4个预览窗口
	 * 
	 * @param view
	 */
	private void initView(View view) {
		// Binds the four Preview views in previewList order and gives each view and its surface
		// the window index 0–3 plus back-references.
		gridLayoutPlayView = view
				.findViewById(R.id.layout_preview_content2);

		for (int i = 0; i < MAX_PLAY_VIEW_COUNT; i++) {
			// 初始化4个窗口view
			previews[i] = view.findViewById(previewList[i]);
			previews[i].setWinIndex(i);
			previews[i].setPreviewFragment(this);
			previews[i].setPreviewActivity(previewActivity);
			previews[i].getSurfaceView().setPreviewActivity(previewActivity);
			previews[i].getSurfaceView().setWinIndex(i);
			previews[i].setBackgroundResource(R.drawable.preview_bg_style);
		}

		// 默认第0个窗口活动
		currentIndex = 0;
		// Window 0 starts as the chosen window.
		previews[currentIndex]
				.setBackgroundResource(R.drawable.preview_bg_style_choose);
	}

	/**
	 * Makes every surface visible, then a helper thread waits 100 ms and posts RECOVERY_PREVIEW so
	 * that the restore runs in mHandler.
	 */
	public void ResumeRealTime() {
		for (Preview preview : previews) {
			preview.getSurfaceView().setVisibility(View.VISIBLE);
		}

		new Thread(new Runnable()
		{
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = RECOVERY_PREVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
	}


	/**
	 * Single view: full display width, and either the full height or width/16*11 with integer
	 * division; for example, width 1080 gives 67*11 = 737.
	 */
	public void split1(boolean isFullScreen, boolean xmlChange) {
		int width = (getActivity().getWindowManager().getDefaultDisplay()
				.getWidth());
		int height = 0;
		if (isFullScreen) {
			height = getActivity().getWindowManager().getDefaultDisplay()
					.getHeight();
		} else {

			height = width / 16 * 11;
		}
		for (int i = 0; i < previews.length; i++) {
			previews[i].split(Common.SPLIT1, currentIndex, width, height,
					xmlChange);
		}

		setShowSingle(true);
	}

	/**
	 * Quad view: half the display width, and either half the height or width/16*11+4; for example,
	 * 1080 gives 540, then 33*11+4 = 367. Window i goes to column i%2 and row i/2, so windows 0
	 * and 1 form the top row.
	 */
	public void split4(boolean isFullScreen, boolean xmlChange) {
		int width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth() / 2;
		int height = 0;
		if (isFullScreen) {
			height = getActivity().getWindowManager().getDefaultDisplay()
					.getHeight() / 2;
		} else {

			height = width / 16 * 11 + 4;
		}

		for (int i = 0; i < previews.length; i++) {
			GridLayout.LayoutParams params = (GridLayout.LayoutParams) previews[i]
					.getLayoutParams();

			params.columnSpec = GridLayout.spec(i % 2, 1);
			params.rowSpec = GridLayout.spec(i / 2, 1);

			previews[i].setLayoutParams(params);
			previews[i].split(Common.SPLIT4, currentIndex, width, height,
					xmlChange);
		}

		setShowSingle(false);
	}

	public void updateWidthAndHeight() {
		for (int i = 0; i < previews.length; i++) {
			previews[i].updateWidthAndHeight();
		}
	}

	/**
	 * Landscape uses the full-screen sizes; the single view passes xmlChange true and the quad
	 * view passes false.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isShowSingle) {
				split1(true, true);
			} else {
				split4(true, false);
			}
		} else {
			if (isShowSingle) {
				split1(false, true);
			} else {
				split4(false, false);
			}
		}
	}

	// 接振线程
	public class GetFrameThread extends Thread {
		/**
		 * Stays null when no device matches the uuid, and the run loop then idles in 40 ms steps.
		 */
		DeviceItem deviceItem = null;
		/**
		 * The device's position in the device list, used for offline handling and OFFLINE_TIP; if
		 * no device matches, it ends up equal to the list size.
		 */
		int selectIndex = 0;
		GetFrameThread(String uuid, boolean isThreadRunning) {
			for (DeviceItem item : getApp().getDeviceItems()) {
				if (item.getUuid().equals(uuid)) {
					deviceItem = item;
					break;
				}
				selectIndex++;
			}
			this.isThreadRunning = isThreadRunning;
		}

		/**
		 * isThreadRunning is volatile, so a false written from the main thread is seen by the
		 * loop, which exits after its current pass.
		 */
		void setThreadRunning(boolean isThreadRunning) {
			this.isThreadRunning = isThreadRunning;
		}

		// 线程运行标志
		volatile boolean isThreadRunning = false;

		/**
		 * The buffers are allocated once and reused for every frame, so one frame can hold at most
		 * 400 KB in videoBuffer.
		 */
		public void run() {
			// 接收视频帧 返回的帧信息
			int[] outBufSize = new int[1];
			int[] outFrameSize = new int[1];
			int[] outFrmInfoBufSize = new int[1];
			int[] outFrmNo = new int[1];
			// 存储帧信息的buffer
			byte[] frameInfo = new byte[16];
			// 存储帧数据的buffer
			byte[] videoBuffer = new byte[1024 * 400];
			setThreadRunning(true);
			while (isThreadRunning) {
				try {
					// Receiving is paused in 40 ms steps while the app is in the background.
					if (Common.isBackground(previewActivity)) {
						Thread.sleep(40);
						continue;
					}

					if(deviceItem == null) {
						Thread.sleep(40);
						continue;
					}
					// avIndex is reread on each pass so that a reopened channel is picked up; a
					// negative value waits 500 ms.
					final int avIndex = deviceItem.getAvIndex();
					// 若该设备视频通道已开启，即准备开始接收视频帧，否则继续循环判断是否已开启
					if (avIndex >= 0) {
						long time1 = Calendar.getInstance().getTimeInMillis();

						// 接收视频帧
						int ret = AVAPIs.avRecvFrameData2(avIndex, videoBuffer,
								videoBuffer.length, outBufSize, outFrameSize,
								frameInfo, frameInfo.length, outFrmInfoBufSize,
								outFrmNo);

						// time1 and time2 are used only in the intercom log below.
						long time2 = Calendar.getInstance().getTimeInMillis();
						

						// 若接收视频帧结果为负数，做不同接收错误处理，否则解析帧数据并交给对应窗口解码
						if (ret < 0) {
							try {
								// Any error pauses 4 ms. No-data, lost-frame and incomplete-frame
								// results then just retry, while remote close, timeout and invalid
								// session close the session and mark the device offline.
								Thread.sleep(4);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
								// 表示目前无视频帧数据
							} else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
								System.out
										.printf("[%s] Lost video frame number[%d]\n",
												Thread.currentThread().getName(), outFrmNo[0]);
							} else if (ret == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
								System.out.printf("[%s] Incomplete video frame number[%d]\n",
										Thread.currentThread().getName(), outFrmNo[0]);
							} else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
								// Resetting avIndex to -1 sends later passes into the 500 ms wait
								// until the device reconnects.
								IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(selectIndex).getSessionId());
								getApp().getDeviceItems().get(selectIndex).setAvIndex(-1);
								getApp().getDeviceItems().get(selectIndex).setSessionId(-1);
								getApp().getDeviceItems().get(selectIndex).setOnline(false);
								Message msg = new Message();
								msg.what = OFFLINE_TIP;
								msg.arg1 = selectIndex;
								mHandler.sendMessage(msg);
							} else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
								IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(selectIndex).getSessionId());
								getApp().getDeviceItems().get(selectIndex).setAvIndex(-1);
								getApp().getDeviceItems().get(selectIndex).setSessionId(-1);
								getApp().getDeviceItems().get(selectIndex).setOnline(false);
								Message msg = new Message();
								msg.what = OFFLINE_TIP;
								msg.arg1 = selectIndex;
								mHandler.sendMessage(msg);
							} else if (ret == AVAPIs.AV_ER_INVALID_SID) {
								IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(selectIndex).getSessionId());
								getApp().getDeviceItems().get(selectIndex).setAvIndex(-1);
								getApp().getDeviceItems().get(selectIndex).setSessionId(-1);
								getApp().getDeviceItems().get(selectIndex).setOnline(false);
								Message msg = new Message();
								msg.what = OFFLINE_TIP;
								msg.arg1 = selectIndex;
								mHandler.sendMessage(msg);
							}
							continue;
						}

						Common.StreamDataHeader streamDataHeader = new Common.StreamDataHeader();
						// The 16-byte frameInfo header gives the data type, channel and stream
						// type.
						streamDataHeader.parseContent(frameInfo);
						if (streamDataHeader.getDataType() == Common.REALTIME_DATA) {
							// frameId, flag, arg and arg1 are little-endian ints at offsets 4, 8,
							// 12 and 16 of the frame buffer.
							int frameId = Packet.byteArrayToInt_Little(
									videoBuffer, 4);
							int flag = Packet.byteArrayToInt_Little(
									videoBuffer, 8);
							int arg = Packet.byteArrayToInt_Little(videoBuffer,
									12);
							int arg1 = Packet.byteArrayToInt_Little(videoBuffer,
									16);
							// currIndex is clamped to 0 here if it is negative.
							if (PreviewActivity.currIndex < 0) {
								PreviewActivity.currIndex = 0;
							}

							// Other frameId values are ignored.
							switch (frameId) {
							case 8: // audio
							case 1: // video
							case 9:
							case 18:
							case 19:
								for (int i = 0; i < previews.length; i++) {
									CustomSurfaceView customSurfaceView = previews[i]
											.getSurfaceView();
									PreviewInfo previewInfo = customSurfaceView
											.getPreviewInfo();

									if (previewInfo == null) {
										continue;
									}

									// Windows are matched to the frame by channel only.
									if (previewInfo.getChannel() == streamDataHeader
											.getCh()) {

										// 用于存放帧数据，这里对视频帧数据进行处理
										if (frameId != 8) {
											// The payload starts after the fixed 36-byte header;
											// width and height are shorts at offsets 24 and 26,
											// and byte 28 goes to decodeVideo as onlineNum.
											int offset = getOffsetIndex(videoBuffer, outBufSize[0]);
											// 只获取帧头之后的视频数据部分
											byte[] video = new byte[outBufSize[0] - offset];
											System.arraycopy(videoBuffer,
													offset, video, 0,
													outBufSize[0] - offset);

											short videoWidth = Packet
													.byteArrayToShort_Little(
															videoBuffer, 24);
											short videoHeight = Packet
													.byteArrayToShort_Little(
															videoBuffer, 26);

											byte onlineNum = videoBuffer[28];
											customSurfaceView
													.decodeVideo(
															video,
															video.length,
															frameId,
															videoWidth,
															videoHeight,
															streamDataHeader
																	.getStreamType(),
															streamDataHeader
																	.getCh(),
															arg, arg1,
															streamDataHeader
																	.getDataType(),
															flag, false,
															onlineNum);
											// Leaves the window loop, so only the first window on
											// this channel decodes the video frame.
											break;
										} else {
											// Audio passes the whole buffer, and only the active
											// window decodes it; non-active windows on the same
											// channel are passed over.
											if (i == currentIndex) {
												customSurfaceView
														.decodeAudio(
																videoBuffer,
																outBufSize[0],
																streamDataHeader
																		.getCh(),
																streamDataHeader
																		.getStreamType(),
																arg, arg1);
												break;
											}
										}
									}
								}
								break;
							}
						} else if (streamDataHeader.getDataType() == Common.INTERCOM_DATA) {
							Log.i(getApp().getTAG(), "time2 - time1 : "
									+ (time2 - time1));

							// Intercom data is copied out of the reused buffer before it is queued
							// in the application.
							byte[] buf = new byte[outBufSize[0]];
							System.arraycopy(videoBuffer, 0, buf, 0,
									outBufSize[0]);
														
							ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
							getApp().addIntercomBuffer(byteBuffer);
							
							
						}
					} else {
						Thread.sleep(500);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null if previewActivity is unset or the cast fails.
	 */
	private MyApplication getApp() {
		MyApplication app = null;
		try {
			app = (MyApplication) previewActivity.getApplication();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return app;
	}

	/**
	 * Always returns 36, whatever the arguments.
	 */
	private int getOffsetIndex(byte[] videoorData, int videoorDataSize) {
		// 视频数据在帧缓冲区中的偏移固定为36
		return 36;
	}

	public void createFrameThread(String currentUuid) {
		// An empty uuid changes nothing. If thread1 already exists, the new uuid is stored but the
		// running thread keeps its old device.
		if (currentUuid.equals("")) {
			return;
		}
		this.currentUuid = currentUuid;
		// 播放窗口全为同一设备的
		if (thread1 == null) {
			thread1 = new GetFrameThread(currentUuid, true);
			thread1.start();
		}

	}

	/**
	 * 关闭接振线程
	 */
	public void closeFrameThread() {
		// Clears the flag and drops the reference; the old thread finishes its current pass, while
		// a following createFrameThread may already start a new one.
		if (thread1 != null) {
			thread1.setThreadRunning(false);
			thread1 = null;
		}
	}
}
