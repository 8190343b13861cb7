/*
 * Runs one playback window for recorded video. It inflates the window layout and forwards every
 * tap to the hosting activity's barControl. It labels the channel with the device name and an SD
 * or HD suffix. It also switches the recording between sub and main stream on a background task:
 * the task closes record playback, reopens it with the other stream type, sets key-frame mode,
 * seeks to the timebar position, waits for the seek reply and cleans the receive buffer.
 * setPlaybackActivity must be called before any tap, setPreviewInfo or switchStream, since all of
 * them dereference the activity.
 */
package com.tutk.surface;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.fragment.PlaybackFragment;
import com.tutk.model.DeviceItem;
import com.tutk.model.PreviewInfo;
import com.tutk.sample.PlaybackActivity;
import com.tutk.sample.R;
import com.tutk.util.DateUtil;

import java.util.concurrent.Executors;

public class Playback extends RelativeLayout {
	/**
	 * Display-state codes passed to showLayoutByType; play, add, connect and offline are each
	 * chosen by the code below.
	 */
	public static final int SHOW_PLAY = 0x0000;
	public static final int SHOW_ADD = 0x0001;
	public static final int SHOW_LOAD = 0x0002;
	public static final int SHOW_CONNECT = 0x0003;
	public static final int SHOW_OFFLINE = 0x0004;
	
    private Context context = null;
    private PlaybackActivity playbackActivity = null;
    private PlaybackFragment playbackFragment = null;
    private RelativeLayout layoutParent;
	private RelativeLayout layoutPlay;
    private RelativeLayout layoutAdd;
	private RelativeLayout layoutConnect;
	private RelativeLayout layoutOffline;
    private CustomSurfaceView surfaceView;
    private LinearLayout layoutCh;
    private TextView textCh;
	private TextView textTip;
	/**
	 * Window position kept for callers through getWinIndex and setWinIndex; nothing in this class
	 * reads it.
	 */
	private int winIndex;
	/**
	 * Nothing here sets this true; it is cleared when a SwitchStreamTask is built and again after
	 * a successful switch, while callers set it through setOperation.
	 */
	private boolean isOperation = false;

	public Playback(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	}
	
	public Playback(Context context, AttributeSet attrs,int defStyleAttr){
		super(context, attrs,defStyleAttr);
		initView(context);
	}

	public void setPlaybackActivity(PlaybackActivity playbackActivity) {
		this.playbackActivity = playbackActivity;
	}

	public void setPlaybackFragment(PlaybackFragment playbackFragment) {
		this.playbackFragment = playbackFragment;
	}

	public void setOperation(boolean isOperation) {
		this.isOperation = isOperation;
	}

	public boolean isOperation() {
		return isOperation;
	}

	/**
	 * Inflating with this as root attaches the layout to the view, so the findViewById calls below
	 * search its children. The PTZ panel and the add, connect and offline overlays start hidden
	 * before the listeners are attached.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.playview, this);
		this.context = context;
		layoutParent = findViewById(R.id.playview_parent);
		layoutPlay = this.findViewById(R.id.layout_play);
		layoutAdd = this.findViewById(R.id.layout_add);
		layoutConnect = this.findViewById(R.id.layout_connect);
		layoutOffline = this.findViewById(R.id.layout_offline);
		surfaceView = this.findViewById(R.id.surfaceView);
		layoutCh = this.findViewById(R.id.layout_ch);
		textCh = findViewById(R.id.text_ch);
		textTip = findViewById(R.id.text_tip);
		RelativeLayout layout_ptz_control = this.findViewById(R.id.layout_ptz_control);
		layout_ptz_control.setVisibility(GONE);

		layoutAdd.setVisibility(GONE);
		layoutConnect.setVisibility(GONE);
		layoutOffline.setVisibility(GONE);

		layoutAddClick();
		layoutPlayClick();
		surfaceViewClick();
		showLayoutByType(SHOW_ADD);
	}

	/**
	 * The listener only dereferences playbackActivity when tapped, so the activity can be set
	 * after construction but must be set before the first tap.
	 */
	private void layoutAddClick(){
		layoutAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playbackActivity.barControl();
			}
		});
	}

	private void layoutPlayClick(){
		layoutPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playbackActivity.barControl();
			}
		});
		layoutParent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playbackActivity.barControl();
			}
		});
	}

	private void surfaceViewClick(){
		surfaceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				playbackActivity.barControl();
			}
		});
	}

	public void showLayoutByType(int showType) {
	}

	/**
	 * The preview info is read from the surface view at call time; if it is null, the task returns
	 * false and onPostExecute shows no toast. Each call creates a new cached thread pool for its
	 * task.
	 */
	public void switchStream(String recordDate){
		new SwitchStreamTask(getSurfaceView().getPreviewInfo(),recordDate).executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	public void setTipText(String tipText){
		this.textTip.setText(tipText);
	}
	
	/**
	 * Assumes the parent is a GridLayout, since the cast fails otherwise. layoutParent and
	 * layoutPlay are given the same params object, so both take the new width and height.
	 */
	public void split(int width,int height){
		//Area
		GridLayout.LayoutParams playview_params =  (GridLayout.LayoutParams)getLayoutParams();
		playview_params.width = width;
		playview_params.height = height;
		setLayoutParams(playview_params);
		//PlayViews
		ViewGroup.LayoutParams layout_play_params = layoutParent.getLayoutParams();
		layout_play_params.width = width;
		layout_play_params.height = height;
		layoutParent.setLayoutParams(layout_play_params);
		layoutPlay.setLayoutParams(layout_play_params);
		surfaceView.setScale(false);
	}
	
	/**
	 * Width and height are copied from the view pager at once, while its top and bottom are copied
	 * 100 ms later on this view's message queue. Exceptions thrown here are printed and swallowed,
	 * but the delayed runnable runs outside this try.
	 */
	public void updateWidthAndHeight(){
		try{
			postDelayed(new Runnable() {
				@Override
				public void run() {
					getSurfaceView().setFatherW_H(playbackActivity.getViewPager().getTop(),playbackActivity.getViewPager().getBottom());
					getSurfaceView().setFatherTopAndBottom(playbackActivity.getViewPager().getTop(),playbackActivity.getViewPager().getBottom());
				}
			}, 100);
			int width = playbackActivity.getViewPager().getWidth();
			int height = playbackActivity.getViewPager().getHeight();
			getSurfaceView().setScreenWidth(width);
			getSurfaceView().setScreenHeight(height);
			getSurfaceView().resetStart();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@SuppressLint("SetTextI18n")
	public void setPreviewInfo(PreviewInfo previewInfo,boolean isVoice){
		if(previewInfo!=null){
			String deviceName = previewInfo.getUuid();
			// The first device whose uuid matches supplies the name; a null or empty name keeps
			// the uuid as the label.
			for (DeviceItem item : getApp().getDeviceItems()){
				if (item.getUuid().equals(previewInfo.getUuid())){
					if (item.getName() != null && !item.getName().equals(""))
						deviceName = item.getName();
					break;
				}
			}

			// A negative AV index means there is no session, so the offline state is shown with
			// the same channel label. For a device named Cam on channel 2 on the sub stream, the
			// label is "Cam-" plus the ch string, then "2 (", the sd string and ")".
			if(previewInfo.getAvIndex()<0){
				showLayoutByType(SHOW_OFFLINE);
				layoutPlay.setVisibility(View.VISIBLE);
				surfaceView.setVisibility(View.GONE);
				surfaceView.setVisibility(View.VISIBLE);
				if(previewInfo.getStreamType()==Common.SUB_STREAM){
					textCh.setText(deviceName + "-" + context.getString(R.string.ch)  +previewInfo.getChannel()+" ("+context.getString(R.string.sd)+")");
				}else{
					textCh.setText(deviceName + "-" + context.getString(R.string.ch)  +previewInfo.getChannel()+" ("+context.getString(R.string.hd)+")");
				}
			}else{
				showLayoutByType(SHOW_PLAY);
				surfaceView.setVisibility(View.VISIBLE);
				surfaceView.setVoice(isVoice);
				if(previewInfo.getStreamType()==Common.SUB_STREAM){
					textCh.setText(deviceName + "-" + context.getString(R.string.ch) +previewInfo.getChannel()+" ("+context.getString(R.string.sd)+")");
				}else{
					textCh.setText(deviceName + "-" + context.getString(R.string.ch) +previewInfo.getChannel()+" ("+context.getString(R.string.hd)+")");
				}
			}
		}else{
			// With no preview, voice and the surface's preview info are cleared, and the
			// fragment's playback view gets the default background.
			surfaceView.setVoice(false);
			surfaceView.setPreviewInfo(null);
			showLayoutByType(SHOW_ADD);
			playbackFragment.playback.setBackgroundResource(R.drawable.preview_bg_style);
		}
	}

	public RelativeLayout getLayoutParent() {
		return layoutParent;
	}

	public RelativeLayout getLayoutAdd() {
		return layoutAdd;
	}

	public CustomSurfaceView getSurfaceView() {
		return surfaceView;
	}

    public LinearLayout getLayoutCh(){
        return layoutCh;
    }

    public int getWinIndex() {
        return winIndex;
    }

    public void setWinIndex(int winIndex) {
        this.winIndex = winIndex;
    }

	public int getSpeed(){
		return surfaceView.getSpeed();
	}

	public void setSpeed(int speed){
		surfaceView.setSpeed(speed);
	}

	/**
	 * Requires playbackActivity to be set and its Application to be a MyApplication.
	 */
	private MyApplication getApp(){
		return (MyApplication) this.playbackActivity.getApplication();
	}

	/**
	 * The inner task keeps a reference to the outer view and activity while it runs.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SwitchStreamTask extends AsyncTask<Void, Void, Boolean>{
		
		private PreviewInfo previewInfo;
		/**
		 * Sub stream is the fallback when no preview info is given; the constructor and
		 * doInBackground overwrite it from the preview.
		 */
		private int oldStreamType = Common.SUB_STREAM;
		private ProgressDialog progressDialog = null;
		private String recordDate = "";
		
		SwitchStreamTask(PreviewInfo previewInfo,String recordDate){
			this.previewInfo = previewInfo;
			this.recordDate = recordDate;
			if(previewInfo!=null)
				oldStreamType = previewInfo.getStreamType();
			isOperation = false;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created once per task, with no cancel option, and is dismissed in
			// onPostExecute whatever the result.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(playbackActivity, playbackActivity.getString(R.string.holdtip), playbackActivity.getString(R.string.switch_stream), true);
			}
			showLayoutByType(SHOW_CONNECT);
			setTipText(playbackActivity.getString(R.string.switch_stream));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(previewInfo==null)
				return false;
			oldStreamType = previewInfo.getStreamType();
			// Stores the timebar position and sets the seek flag in static fields of
			// PlaybackActivity, which other code can read while this switch runs.
			PlaybackActivity.currentTimeInMillis = playbackActivity.getmScalableTimebarView().getCurrentTimeInMillisecond();
			PlaybackActivity.isSeek = true;

			// recordDate is split on '-' and its first three parts are parsed as integers. Fewer
			// parts, or non-numeric parts, throw here, and nothing in this method catches the
			// exception.
			String closeDates[] = recordDate.split("-");
			Common.STimeDay beginTime = new Common.STimeDay(Integer.parseInt(closeDates[0]),
					Integer.parseInt(closeDates[1]),
					Integer.parseInt(closeDates[2]),
					0, 0, 0);

			Common.STimeDay endTime = new Common.STimeDay(Integer.parseInt(closeDates[0]),
					Integer.parseInt(closeDates[1]),
					Integer.parseInt(closeDates[2]),
					23, 59, 59);
			// The close request uses the old stream type and covers the whole day, from 0:00:00 to
			// 23:59:59.
			Common.RecordPlayParam closeParam = new Common.RecordPlayParam(previewInfo.getChannel(), 8, 2, oldStreamType, beginTime, endTime);
			int closeSeqNo = getApp().getSeqNo();
			Common.Packets closePackets = new Common.Packets(Common.CLOSE_RECORD_PLAY, closeSeqNo, closeParam.packContent(), closeParam.packContent().length);
			Common.PackSlice closeSlice = new Common.PackSlice(closePackets.getSeqNo(), 1, 0, closePackets.packContent(), closePackets.packContent().length);
			int ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), closeSeqNo, closeSlice);
			// A failed close returns before the stream type is changed, so previewInfo keeps its
			// old type.
			if(ret < 0){
				return false;
			}
			// Toggles the type: sub becomes main, and any other value becomes sub.
			if(oldStreamType == Common.SUB_STREAM){
				previewInfo.setStreamType(Common.MAIN_STREAM);
			}else{
				previewInfo.setStreamType(Common.SUB_STREAM);
			}
			String openDates[] = recordDate.split("-");
			beginTime = new Common.STimeDay(Integer.parseInt(openDates[0]),
					Integer.parseInt(openDates[1]),
					Integer.parseInt(openDates[2]),
					0, 0, 0);

			endTime = new Common.STimeDay(Integer.parseInt(openDates[0]),
					Integer.parseInt(openDates[1]),
					Integer.parseInt(openDates[2]),
					23, 59, 59);

			// The open request uses the toggled type. If it fails, previewInfo already carries
			// that type when onPostExecute shows the failure toast.
			Common.RecordPlayParam openParam = new Common.RecordPlayParam(previewInfo.getChannel(), 8, 2, previewInfo.getStreamType(), beginTime, endTime);
			int openSeqNo = getApp().getSeqNo();
			Common.Packets openPackets = new Common.Packets(Common.OPEN_RECORD_PLAY, openSeqNo, openParam.packContent(), openParam.packContent().length);
			Common.PackSlice openSlice = new Common.PackSlice(openPackets.getSeqNo(), 1, 0, openPackets.packContent(), openPackets.packContent().length);
			ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), openSeqNo, openSlice);
			if(ret < 0){
				return false;
			}
			getSurfaceView().resetTime();

			//KeyFrameOnly
			Common.RecordPlayKeyFrameParam keyFrameParam = new Common.RecordPlayKeyFrameParam(playbackActivity.isReplayFast() ? 1 : 0);
			int keyFrameSeqNo = getApp().getSeqNo();
			Common.Packets keyFramePackets = new Common.Packets(Common.RECORD_PLAY_SET_KEY_FRAME, keyFrameSeqNo, keyFrameParam.packContent(), keyFrameParam.packContent().length);
			Common.PackSlice keyFrameSlice = new Common.PackSlice(keyFramePackets.getSeqNo(), 1, 0, keyFramePackets.packContent(), keyFramePackets.packContent().length);
			getApp().avSendIOCtrl(previewInfo.getAvIndex(), keyFrameSeqNo, keyFrameSlice);
			//SeekTime
			long currentSeek = playbackActivity.getmScalableTimebarView().getCurrentTimeInMillisecond();
			String seekString[] = DateUtil.getString(currentSeek, "HH:mm:ss").split(":");

			Common.STimeDay timeDay = new Common.STimeDay(Integer.parseInt(openDates[0]), Integer.parseInt(openDates[1]),
					Integer.parseInt(openDates[2]), Integer.parseInt(seekString[0]), Integer.parseInt(seekString[1]), 
					Integer.parseInt(seekString[2]));
			Common.RecordPlaySeekTimeParam recordPlaySeekTimeParam = new Common.RecordPlaySeekTimeParam(timeDay);
			int seekSeqNo = getApp().getSeqNo();
			Common.Packets seekPackets = new Common.Packets(Common.RECORD_PLAY_SEEK_TIME, seekSeqNo, recordPlaySeekTimeParam.packContent(), recordPlaySeekTimeParam.packContent().length);
			Common.PackSlice seekSlice = new Common.PackSlice(seekPackets.getSeqNo(), 1, 0, seekPackets.packContent(), seekPackets.packContent().length);
			ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seekSeqNo, seekSlice);

			// Blocks this background thread until the entry for seekSeqNo leaves the pending-command
			// map, so the buffer is cleaned only after the seek has been answered.
			try {
				// wait until the seek command has been answered
				while(getApp().getCmdPackages().containsKey(seekSeqNo))
					try {
						// Polls every 200 ms with no timeout, so the task stays here as long as
						// the sequence number remains in the map.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The buffer is cleaned whether the seek send succeeded or not.
			AVAPIs.avClientCleanBuf(previewInfo.getAvIndex());

			// Only an exact 0 counts as success for the seek, while the close and open steps
			// accept any non-negative result.
			if(ret!=0)
				return false;
			else
				return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// With no preview info, only the dialog is dismissed.
			if(previewInfo!=null){
				if(result){
					// The label is updated by swapping the bracketed hd and sd suffixes; a label
					// without the expected suffix stays unchanged.
					String text = textCh.getText().toString();
					if(previewInfo.getStreamType()==Common.SUB_STREAM){
						playbackActivity.setHDText(playbackActivity.getString(R.string.sd));
						text = text.replace("("+playbackActivity.getString(R.string.hd)+")","("+playbackActivity.getString(R.string.sd)+")");
					}else{
						playbackActivity.setHDText(playbackActivity.getString(R.string.hd));
						text = text.replace("("+playbackActivity.getString(R.string.sd)+")","("+playbackActivity.getString(R.string.hd)+")");
					}
					textCh.setText(text);
					// Passes the switched stream type on to the surface view and marks that a
					// switch has happened.
					getSurfaceView().setPreviewInfo(previewInfo);
					showLayoutByType(SHOW_PLAY);
					isOperation = false;
					getSurfaceView().setSwitchStream(true);
				}else{
					Common.tutkToast(getContext(), getContext().getString(R.string.switch_stream_failed));
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
