/*
 * Runs one tile of a multi-window live-video preview. It inflates a video surface with add,
 * connecting, offline, play and PTZ overlay layers, and showLayoutByType picks which of them is
 * shown. Taps on the tile go to the PreviewActivity and PreviewFragment given through the setters,
 * and most handlers and tasks use them without a null check. Opening, switching and closing a
 * stream run as AsyncTasks that build a request packet and send it with the application's
 * avSendIOCtrl; the open tasks then poll the application's pending-command map until their
 * sequence number is gone before they update the layer and the stored preview row. Drags and
 * pinches on the PTZ layer become direction or zoom codes, which a background thread takes from a
 * shared list and sends every 40 ms.
 */
package com.tutk.surface;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.fragment.PreviewFragment;
import com.tutk.model.DeviceItem;
import com.tutk.model.FragmentInfo;
import com.tutk.model.PreviewInfo;
import com.tutk.sample.PreviewActivity;
import com.tutk.sample.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class Preview extends RelativeLayout{
	
	/**
	 * Kept by initView so setPreviewInfo can build the channel label from string resources.
	 */
	private Context context = null;
	// 自定义回调Activity
	private PreviewActivity previewActivity = null;
	// 自定义回调碎片
	private PreviewFragment previewFragment = null;
	
	/**
	 * Overlay layers filled in by initView. split() gives all of them the same size so they stay
	 * stacked exactly over the surface.
	 */
	private RelativeLayout layoutParent;
	private RelativeLayout layoutPlay;
	private RelativeLayout layoutAdd;
	private RelativeLayout layoutConnect;
	private RelativeLayout layoutOffline;
	private RelativeLayout layoutPTZ;
	/**
	 * The PreviewInfo held by the surface is what the click handlers, the PTZ thread and the tasks
	 * treat as the device currently in this tile.
	 */
	private CustomSurfaceView surfaceView;
	private LinearLayout layoutCh;
	private TextView textCh;
	private TextView textTip;
	/**
	 * Position of this tile in previewFragment.previews. It is used to index that array for
	 * highlighting, and as the window key when preview rows are saved or deleted. It is 0 until
	 * setWinIndex is called.
	 */
	private int winIndex;
	
	// 是否有后台操作中
	private boolean isOperation = false;
	
	/**
	 * Pixel size used by split(). For example, with width 1080 and height 720 in type 1, the chosen
	 * cell gets 1075×715 and the others 5×5.
	 */
	private final int MIN_SIZE = 5;

	/**
	 * Layer codes read by showLayoutByType. A code with no case there, such as 2, reaches default
	 * and changes no view.
	 */
	public static final int SHOW_PLAY = 0;

	public static final int SHOW_ADD = 1;
	public static final int SHOW_CONNECT = 3;
	public static final int SHOW_OFFLINE = 4;

	
	/**
	 * Must be set before the tile can be tapped or any task is run, because the handlers and
	 * getApp() dereference it directly.
	 */
	public void setPreviewActivity(PreviewActivity previewActivity) {
		this.previewActivity = previewActivity;
	}

	/**
	 * Needed by the click handlers, split() and the tasks, which index its previews array with
	 * winIndex.
	 */
	public void setPreviewFragment(PreviewFragment previewFragment) {
		this.previewFragment = previewFragment;
	}

	/**
	 * DiscoveryRealTime sets the flag in its background step. Every task's onPostExecute clears
	 * it, and SwitchStreamTask also clears it when it is constructed.
	 */
	public void setOperation(boolean isOperation) {
		this.isOperation = isOperation;
	}

	public boolean isOperation() {
		return isOperation;
	}

	/**
	 * Each of the three constructors sends its context to initView, so all of them build the same
	 * view tree.
	 */
	public Preview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

    public Preview(Context context, AttributeSet attrs){   
        super(context, attrs);
        initView(context);
    }   
       
    public Preview(Context context){   
        super(context);
        initView(context);
    }
    
    /**
     * inflate() attaches the playview layout with this view as its parent, so the findViewById
     * calls below find its children. The listeners are installed only after every field has been
     * looked up, because they capture those fields.
     */
    private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.playview, this);
		
		this.context = context;
		layoutParent = findViewById(R.id.playview_parent);
		layoutPlay = findViewById(R.id.layout_play);
		layoutAdd = findViewById(R.id.layout_add);
		layoutConnect = findViewById(R.id.layout_connect);
		layoutOffline = findViewById(R.id.layout_offline);
		surfaceView = findViewById(R.id.surfaceView);
		layoutCh = findViewById(R.id.layout_ch);
		textCh = findViewById(R.id.text_ch);
		textTip = findViewById(R.id.text_tip);
		layoutPTZ = findViewById(R.id.layout_ptz_control);
		imageUp = findViewById(R.id.img_up);
		imageLeft = findViewById(R.id.img_left);
		imageDown = findViewById(R.id.img_down);
		imageRight = findViewById(R.id.img_right);
		imageLeftUp = findViewById(R.id.img_left_up);
		imageLeftDown = findViewById(R.id.img_left_down);
		imageRightUp = findViewById(R.id.img_right_up);
		imageRightDown = findViewById(R.id.img_right_down);
		
		// Only the PTZ layer gets gesture handling; the listener object owns the thread that sends
		// the commands.
		layoutPTZ.setOnTouchListener(new PTZTouchListener());
		
		layoutAddClick();
		layoutOfflineClick();
		layoutPlayClick();
		surfaceViewClick();
		// The direction icons stay hidden until a drag or pinch picks a command.
		hidePoint();
		
		// A new tile starts on the add layer. showLayoutByType never reads the second argument.
		showLayoutByType(SHOW_ADD, SHOW_OFFLINE);

	}
    
    /**
     * 添加按钮点击事件
     */
    private void layoutAddClick(){
    	// Tapping an empty tile asks the activity to prepare its controls for this window index,
    	// open its popup and update its bar.
    	layoutAdd.setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View v) {
				previewActivity.initControls(winIndex);
				previewActivity.showPopupWindow();
				previewActivity.barControl();
			}
    	});
    }
    
    /**
     * 离线按钮点击事件
     */
    private void layoutOfflineClick(){
    	// If the surface has no PreviewInfo, it is reloaded from the database: all fragment
    	// records are read, the one at PreviewActivity.currIndex is taken, and the preview whose
    	// winIndex matches this tile is used. Any exception, such as an index outside the list, is
    	// printed and the info stays null.
    	layoutOffline.setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View v) {
				PreviewInfo previewInfo = surfaceView.getPreviewInfo();
				if(previewInfo == null){
					try{
						// DatabaseUtil is built with the app's versionCode read from the package
						// manager. The save, update and delete methods below follow the same
						// pattern.
						PackageInfo packageInfo = previewActivity.getPackageManager().getPackageInfo(previewActivity.getPackageName(), 0);
						DatabaseUtil helper = new DatabaseUtil(previewActivity, packageInfo.versionCode);
						
						List<FragmentInfo> fragmentInfos = helper.getAllFragmentInfo();
						FragmentInfo fragmentInfo = fragmentInfos.get(PreviewActivity.currIndex);
						ArrayList<PreviewInfo> previewInfoList = fragmentInfo.getPreviewInfos();
						
						// 获取当前窗口的预览设备，没有则为空
						PreviewInfo info = null;
						// The first preview with a matching window index is used. If none matches,
						// null is stored on the surface.
						for(int i = 0; i < previewInfoList.size(); i++){
							if(previewInfoList.get(i).getWinIndex() == winIndex){
								info = previewInfoList.get(i);
								break;
							}
						}
						surfaceView.setPreviewInfo(info);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				previewActivity.barControl();
				
				DeviceItem deviceItem = null;

				// The first device whose uuid matches is used. It counts as online when its
				// avIndex is 0 or more. A window still without info matches none: offline tip.
				for (DeviceItem item :getApp().getDeviceItems()) {
					if(surfaceView.getPreviewInfo() != null && item.getUuid().equals(surfaceView.getPreviewInfo().getUuid())){
						deviceItem = item;
						break;
					}
				}

				// 发现设备在线
				if(deviceItem != null && deviceItem.getAvIndex() >= 0){
					// The device's current avIndex is copied into the info. The highlight then
					// moves from the previously current cell to this one, and a stream is opened.
					surfaceView.getPreviewInfo().setAvIndex(deviceItem.getAvIndex());
					surfaceView.setVisibility(View.VISIBLE);
					// A current index below 0 means no cell is selected, so there is no old
					// highlight to clear.
					if(previewFragment.getCurrentIndex() >= 0){
						previewFragment.previews[previewFragment.getCurrentIndex()].setBackgroundResource(R.drawable.preview_bg_style);
					}
					previewFragment.previews[winIndex].setBackgroundResource(R.drawable.preview_bg_style_choose);
					previewFragment.setCurrentIndex(winIndex);
					previewActivity.chooseChAction();
					// isSaveDb is false, so the row this info came from is left as it is.
					OpenRealTimeTask openRealTimeTask = new OpenRealTimeTask(surfaceView.getPreviewInfo(), true, false);
					// Each call creates a new cached thread pool just for this task. The same
					// holds for the other task launchers.
					openRealTimeTask.executeOnExecutor(Executors.newCachedThreadPool());
				}else{
					// 设备离线
					Common.tutkToast(getContext(), getContext().getString(R.string.device_offline_tip));
				}
			}
    	});
    }
    
    /**
     * 播放按钮点击事件
     */
    private void layoutPlayClick(){
    	// Moves the selection highlight to this tile and tells the activity. No stream is opened
    	// or closed.
    	layoutPlay.setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View v) {
				if(previewFragment.getCurrentIndex() >= 0){
					previewFragment.previews[previewFragment.getCurrentIndex()].setBackgroundResource(R.drawable.preview_bg_style);
				}
				previewFragment.previews[winIndex].setBackgroundResource(R.drawable.preview_bg_style_choose);
				previewFragment.setCurrentIndex(winIndex);
				previewActivity.chooseChAction();
				previewActivity.barControl();
			}
    	});
    }
    
    /**
     * 播放界面点击事件
     */
    private void surfaceViewClick(){
    	// Same selection switch as the play layer, so tapping the video itself also makes this
    	// tile current.
    	surfaceView.setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View v) {
				if(previewFragment.getCurrentIndex() >= 0){
					previewFragment.previews[previewFragment.getCurrentIndex()].setBackgroundResource(R.drawable.preview_bg_style);
				}
				previewFragment.previews[winIndex].setBackgroundResource(R.drawable.preview_bg_style_choose);
				previewFragment.setCurrentIndex(winIndex);
				previewActivity.chooseChAction();
				previewActivity.barControl();
			}
    	});
    }
    
    /**
     * 打开实时画面
     * @param previewInfo 设备信息
     * @param isUpdateInfo 是否更新当前设备
     * @param isSaveDb 是否保存数据库
     */
    public void openRealTime(PreviewInfo previewInfo, boolean isUpdateInfo, boolean isSaveDb){
    	// The result is reported only through the tile's layers, a toast and the stored row.
    	// Nothing is returned to the caller.
    	OpenRealTimeTask openRealTimeTask = new OpenRealTimeTask(previewInfo, isUpdateInfo, isSaveDb);
    	openRealTimeTask.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /**
     * 停止当前画面后打开实时画面
     * @param previewInfo 设备信息
     * @param isUpdateInfo 是否更新当前设备
     * @param isSaveDb 是否保存数据库
     */
    public void discoveryRealTime(PreviewInfo previewInfo, boolean isUpdateInfo, boolean isSaveDb, boolean isMaxChannel){
    	// Closes whatever the surface is showing before it opens previewInfo. With isMaxChannel
    	// the activity's dialog is dismissed when the task finishes, whatever the outcome.
    	DiscoveryRealTime discoveryRealTime = new DiscoveryRealTime(previewInfo, isUpdateInfo, isSaveDb, isMaxChannel);
    	discoveryRealTime.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /**
     * 保存实时画面
     * @param uuid uuid
     * @param channel 频道
     * @param streamType 码流类型
     */
    public void saveRealtimeInfo(String uuid, int channel, int streamType){
    	// The row is keyed by uuid, channel, stream type and this tile's winIndex. If
    	// selectExistsPreview finds no matching row in the fragment, deleteOtherPreview and then
    	// savePreviewInfo run in that order; if a match exists, nothing is written. Any exception
    	// is printed and swallowed.
    	try{
	    	PackageInfo packageInfo = previewActivity.getPackageManager().getPackageInfo(previewActivity.getPackageName(), 0);
        	DatabaseUtil helper = new DatabaseUtil(previewActivity, packageInfo.versionCode);
        	PreviewInfo info = new PreviewInfo();
			info.setUuid(uuid);
			info.setChannel(channel);
			info.setStreamType(streamType);
			info.setWinIndex(winIndex);
			// 是否已存在窗口了
			boolean exists = helper.selectExistsPreview(previewFragment.getFragmentIndex(), info);
			if(!exists){
				// 删除该分屏其他设备
				helper.deleteOtherPreview(previewFragment.getFragmentIndex(), info);
				// 添加
				helper.savePreviewInfo(previewFragment.getFragmentIndex(), info, true);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 更新当前设备窗口ID
     * @param info 实时画面信息
     */
    public void updateRealTimeInfoWinId(PreviewInfo info){
    	// Only updates a row that already exists. If none matches, nothing is inserted.
    	try{
	    	PackageInfo packageInfo = previewActivity.getPackageManager().getPackageInfo(previewActivity.getPackageName(), 0);
        	DatabaseUtil helper = new DatabaseUtil(previewActivity, packageInfo.versionCode);
        	// 是否已存在窗口了
			boolean exists = helper.selectExistsPreview(previewFragment.getFragmentIndex(), info);
			if(exists){
				// 更新当前设备
				helper.updatePreviewInfo(previewFragment.getFragmentIndex(), info, true);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 关闭实时画面
     * @param previewInfo 设备信息
     * @param isClearCurrent 是否清空当前窗口
     * @param isClearInfo 是否清空当前设备信息
     */
    public void closeRealTime(PreviewInfo previewInfo, boolean isClearCurrent, boolean isClearInfo){
    	// If the close succeeds and isClearInfo is true, the tile is emptied and its row deleted.
    	// If the close fails, the tile stays on the connecting layer.
    	CloseRealTimeTask closeRealTimeTask = new CloseRealTimeTask(previewInfo, isClearCurrent, isClearInfo);
    	closeRealTimeTask.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /**
     * 删除设备列表指定设备从数据库
     * @param uuid UUID
     * @param avIndex 视频指针
     * @param channel 频道
     */
    public void deleteRealtimeInfo(String uuid, int avIndex, int channel, int streamType){
    	try{
	    	PackageInfo packageInfo = previewActivity.getPackageManager().getPackageInfo(previewActivity.getPackageName(), 0);
	    	DatabaseUtil helper = new DatabaseUtil(previewActivity, packageInfo.versionCode);
			// Constructor argument order is avIndex, channel, streamType, winIndex, uuid, so this
			// tile's winIndex is part of the row that is deleted.
			helper.deletePreviewInfo(new PreviewInfo(avIndex, channel, streamType, winIndex, uuid));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 切换码流
     */
    public void switchStream(){
    	// The surface's current PreviewInfo is passed, and the task changes its stream type.
    	SwitchStreamTask switchStreamTask = new SwitchStreamTask(getSurfaceView().getPreviewInfo());
    	switchStreamTask.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /**
     * 设置通道文字
     * @param chText 文字
     */
    public void setChText(String chText){
    	textCh.setText(chText);
    }
    
    /**
     * 设置TIP文字
     * @param tipText 文字
     */
    public void setTipText(String tipText){
    	textTip.setText(tipText);
    }
    
    /**
     * 按分屏类型调整窗口大小
     */
    public void split(int type, int winIndex, int width, int height, boolean isScale) {
    	// Sleeps 40 ms on the calling thread before it resizes. In both branches each params
    	// object is changed and then set again, so the view is laid out with its new size.
    	try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	// The winIndex argument is the chosen window, and it is compared with this tile's own
    	// index.
    	if(type == Common.SPLIT1 && winIndex != this.winIndex){
    		ViewGroup.LayoutParams params = getLayoutParams();
			params.width = MIN_SIZE;
			params.height = MIN_SIZE;
			setLayoutParams(params);
			
			ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
			surfaceParams.width = MIN_SIZE;
			surfaceParams.height = MIN_SIZE;
			surfaceView.setLayoutParams(surfaceParams);
			
			// One LayoutParams object taken from layoutParent is set on all five layers, so they
			// share the same size. The cast requires layoutParent's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)layoutParent.getLayoutParams();
			rlp.width = MIN_SIZE;
			rlp.height = MIN_SIZE;
			layoutParent.setLayoutParams(rlp);
			layoutPlay.setLayoutParams(rlp);
			layoutAdd.setLayoutParams(rlp);
			layoutConnect.setLayoutParams(rlp);
			layoutOffline.setLayoutParams(rlp);
			layoutPTZ.setLayoutParams(rlp);
			surfaceView.setScale(false);
    	}else{
    		int w = width, h = height;
			if(type == Common.SPLIT1){
				w = width - MIN_SIZE;
				h = height - MIN_SIZE;
			}
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = w;
			params.height = h;
			setLayoutParams(params);
			
			// Surface scaling is switched off on every resize, in both branches.
			surfaceView.setScale(false);
			
			ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
			surfaceParams.width = w;
			surfaceParams.height = h;
			surfaceView.setLayoutParams(surfaceParams);
			
			ViewGroup.LayoutParams rlp = layoutParent.getLayoutParams();
			rlp.width = w;
			rlp.height = h;
			layoutParent.setLayoutParams(rlp);
			layoutPlay.setLayoutParams(rlp);
			layoutAdd.setLayoutParams(rlp);
			layoutConnect.setLayoutParams(rlp);
			layoutOffline.setLayoutParams(rlp);
			layoutPTZ.setLayoutParams(rlp);
    	}
    	
    	// Only in four-window mode does the chosen tile get the highlight. In any other mode,
    	// single included, this tile gets the normal background.
    	if(type == Common.SPLIT4 && winIndex == this.winIndex){
    		previewFragment.previews[this.winIndex].setBackgroundResource(R.drawable.preview_bg_style_choose);
    	}else{
    		previewFragment.previews[this.winIndex].setBackgroundResource(R.drawable.preview_bg_style);
    	}
    	
    }
    
    /**
     * 更新宽高和首次缩放的坐标点
     */
    public void updateWidthAndHeight() {
		// The ViewPager's width and height go to the surface right away. Its top and bottom are
		// read 100 ms later on the UI thread, after any pending layout, and both surface setters
		// get those two values. Exceptions are printed and ignored.
		try {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					getSurfaceView().setFatherW_H(previewActivity.getViewPager().getTop(), previewActivity.getViewPager().getBottom());
	                getSurfaceView().setFatherTopAndBottom(previewActivity.getViewPager().getTop(), previewActivity.getViewPager().getBottom());
				}
			}, 100);
			int w = previewActivity.getViewPager().getWidth();
			int h = previewActivity.getViewPager().getHeight();
			getSurfaceView().setScreenWidth(w);
			getSurfaceView().setScreenHeight(h);
			getSurfaceView().resetStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * 重新设置设备信息
     * @param previewInfo 设备信息
     */
    @SuppressLint("SetTextI18n")
	public void setPreviewInfo(final PreviewInfo previewInfo, boolean stopRealTime) {

		// The label uses the device name when a device with the same uuid has a non-empty name,
		// otherwise the uuid. Stream type 2 shows the sd string and any other value shows hd. For
		// example, name "Door", channel 3 and stream type 1 give "Door-" + ch + "3 (" + hd + ")".
		if (previewInfo != null) {
			String chName = previewInfo.getUuid();
			for (DeviceItem deviceItem : getApp().getDeviceItems()) {
				if(deviceItem.getUuid().equals(previewInfo.getUuid())){
					if(deviceItem.getName() != null && !deviceItem.getName().equals("")){
						chName = deviceItem.getName();
					}
					break;
				}
			}
			// A negative avIndex means the device is not connected, so the offline layer is shown.
			// The channel label stays visible.
			if(previewInfo.getAvIndex() < 0){
				showLayoutByType(SHOW_OFFLINE, SHOW_PLAY);
				layoutPlay.setVisibility(View.VISIBLE);
				// After hiding, the surface ends up visible even though the offline layer hid it.
				surfaceView.setVisibility(View.GONE);
				surfaceView.setVisibility(View.VISIBLE);
				if(previewInfo.getStreamType() == 2){
					textCh.setText(chName + "-" + context.getString(R.string.ch) + previewInfo.getChannel() + " (" + context.getString(R.string.sd) + ")");
				}else{
					textCh.setText(chName + "-" + context.getString(R.string.ch) + previewInfo.getChannel() + " (" + context.getString(R.string.hd) + ")");
				}
			}
			else{
				showLayoutByType(SHOW_PLAY, SHOW_PLAY);
				surfaceView.setVisibility(View.VISIBLE);
				if(previewInfo.getStreamType() == 2){
					textCh.setText(chName + "-" + context.getString(R.string.ch) + previewInfo.getChannel() + " (" + context.getString(R.string.sd) + ")");
				}else{
					textCh.setText(chName + "-" + context.getString(R.string.ch) + previewInfo.getChannel() + " (" + context.getString(R.string.hd) + ")");
				}
			}
		} else {
			// A null info empties the tile: voice is switched off, the surface info is cleared,
			// the add layer is shown and the highlight is removed.
			surfaceView.setVoice(false);
			surfaceView.setPreviewInfo(null);
			showLayoutByType(SHOW_ADD, SHOW_PLAY);
			previewFragment.previews[winIndex].setBackgroundResource(R.drawable.preview_bg_style);
		}

		// In every branch, the given info (null included) is stored on the surface again one
		// second later from a new thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				surfaceView.setPreviewInfo(previewInfo);
			}
		});
		thread.start();
	}
    
    /**
     * 切换图层
     * @param type 类型
     */
    public void showLayoutByType(int type, int sourceType){
    	// Each case sets the visibility of every view it handles. The play case does not touch
    	// layoutPlay; the other cases hide the surface.
    	switch (type) {
		case SHOW_PLAY:
			// 播放图层
			layoutAdd.setVisibility(View.GONE);
			layoutConnect.setVisibility(View.GONE);
			layoutOffline.setVisibility(View.GONE);
			layoutPTZ.setVisibility(View.GONE);
			layoutCh.setVisibility(View.VISIBLE);
			surfaceView.setVisibility(View.VISIBLE);
			break;
			
		case SHOW_ADD:
			// 添加图层
			layoutConnect.setVisibility(View.GONE);
			layoutOffline.setVisibility(View.GONE);
			layoutPTZ.setVisibility(View.GONE);
			layoutCh.setVisibility(View.GONE);
			surfaceView.setVisibility(View.GONE);
			layoutAdd.setVisibility(View.VISIBLE);
			break;

		case SHOW_CONNECT:
			// 加载图层
			layoutAdd.setVisibility(View.GONE);
			layoutOffline.setVisibility(View.GONE);
			layoutPTZ.setVisibility(View.GONE);
			layoutCh.setVisibility(View.GONE);
			surfaceView.setVisibility(View.GONE);
			layoutConnect.setVisibility(View.VISIBLE);
			break;
			
		case SHOW_OFFLINE:
			// 离线图层
			layoutCh.setVisibility(View.VISIBLE);
			surfaceView.setVisibility(View.GONE);
			layoutOffline.setVisibility(View.VISIBLE);
			layoutAdd.setVisibility(View.GONE);
			layoutConnect.setVisibility(View.GONE);
			layoutPTZ.setVisibility(View.GONE);
			break;

		default:
			break;
		}
    }
    
    public RelativeLayout getLayoutParent(){
    	return layoutParent;
    }
    
    public RelativeLayout getLayoutPlay(){
    	return layoutPlay;
    }
    
    public RelativeLayout getLayoutAdd(){
    	return layoutAdd;
    }
    
    public RelativeLayout getLayoutConnect(){
    	return layoutConnect;
    }
    
    public RelativeLayout getLayoutOffline(){
    	return layoutOffline;
    }
    
    public RelativeLayout getLayoutPTZ(){
    	return layoutPTZ;
    }
    
    public CustomSurfaceView getSurfaceView(){
    	return surfaceView;
    }
    
    public LinearLayout getLayoutCh(){
    	return layoutCh;
    }
    
    public TextView getTextCh(){
    	return textCh;
    }
    
    public TextView getTextTip(){
    	return textTip;
    }
	
	public int getWinIndex() {
		return winIndex;
	}

	/**
	 * Must match this tile's position in previewFragment.previews, since the handlers, split() and
	 * setPreviewInfo index that array with it.
	 */
	public void setWinIndex(int winIndex) {
		this.winIndex = winIndex;
	}

	/**
	 * Distance between the first two pointers, taken when the second pointer goes down. Move
	 * events compare against it to choose the zoom direction.
	 */
	private float oldDist;// 两触点距离
	/**
	 * Pointer count kept by the listener: 1 on the first press, up or down by one as other
	 * pointers come and go, and 0 on the final release. PtzThread reads it on its own thread to
	 * decide when to stop.
	 */
	private int mode = 0;// 初始状态
	/**
	 * Command picked during the current gesture. It keeps its last value when a move event matches
	 * no rule.
	 */
	private int cmd;
	// 10 为停止命令
	private int lastCmd = Common.PTZ_MOVE_STOP;
	/**
	 * Raw screen coordinates of the first press. Drag direction is always measured from here, not
	 * from the previous move event.
	 */
	private float startX;
	private float startY;
	
	private ImageView imageUp;
	private ImageView imageLeft;
	private ImageView imageDown;
	private ImageView imageRight;
	private ImageView imageLeftUp;
	private ImageView imageLeftDown;
	private ImageView imageRightUp;
	private ImageView imageRightDown;
	
	/**
	 * 云台手势：单点拖动为方向，两点缩放为变焦，10 为停止
	 */
	@SuppressLint("ClickableViewAccessibility")
	private class PTZTouchListener implements OnTouchListener{
		
		/**
		 * A thread is started on each press only when none exists or the last one has ended, so
		 * one gesture never runs two senders.
		 */
		private PtzThread ptzThread = null;
		private boolean isMove = false;
		/**
		 * About 0.414 and 2.414. They split each quadrant into three 45-degree sectors:
		 * horizontal, diagonal and vertical.
		 */
		double min_tan = Math.tan(Math.toRadians(22.5));
		double max_tan = Math.tan(Math.toRadians(67.5));
		
		@SuppressLint("WrongCall")
		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			
			// With no device, or with a negative avIndex, touches are still consumed but do
			// nothing.
			PreviewInfo previewInfo = surfaceView.getPreviewInfo();
			
			if(previewInfo == null){
				return true;
			}
			
			int avIndex = previewInfo.getAvIndex();
			if(avIndex < 0){
				return true;
			}
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 主点按下
			case MotionEvent.ACTION_DOWN:
				// Each press resets the command to stop and the moved flag, so the tap check on
				// release sees only this gesture.
				startX = event.getRawX();
				startY = event.getRawY();
				cmd = Common.PTZ_MOVE_STOP;
				mode = 1;
				isMove = false;

				if(ptzThread == null || !ptzThread.isAlive()){
					ptzThread = new PtzThread();
					ptzThread.start();
				}
				
				break;

			// 不是主点按下，而是副点按下而使其加入的事件
			case MotionEvent.ACTION_POINTER_DOWN:
				// spacing() reads pointers 0 and 1, so it is only called once a second pointer is
				// down.
				oldDist = spacing(event);
				mode += 1;
				break;

			// 主副点都松开
			case MotionEvent.ACTION_UP:
				// A stop is queued only if the last queued command was not already a stop. This
				// avoids a duplicate after a pinch or drag.
				if(lastCmd != Common.PTZ_MOVE_STOP){
					// 发送停止
					ptzThread.getCmdList().add(Common.PTZ_MOVE_STOP);
					lastCmd = Common.PTZ_MOVE_STOP;
				}

				hidePoint();
				
				// A gesture that never passed the drag threshold or pinched counts as a tap and
				// goes to the activity's bar control.
				if(!isMove){
					previewActivity.barControl();
				}
				
				mode = 0;
				break;
				
				// 副点而使其松开
			case MotionEvent.ACTION_POINTER_UP:
				mode -= 1;
				break;
				
				// 当有点主点在屏幕上移动时
			case MotionEvent.ACTION_MOVE:
				// Zoom in when the spread grows past oldDist and zoom out when it shrinks. An
				// equal distance keeps the earlier command.
				if (mode >= 2) {
					isMove = true;
					float newDist = spacing(event);
					// 放大
					if (newDist > oldDist) {
						cmd = Common.PTZ_ZOOM_IN;
					}

					// 缩小
					if (newDist < oldDist) {
						cmd = Common.PTZ_ZOOM_OUT;
					}

				} else if(mode == 1){
					float newX = event.getRawX();
					float newY = event.getRawY();
					float diffX = newX - startX;
					float diffY = newY - startY;

					// The threshold is a quarter of the layer, worked out in integers before it
					// becomes a float. With a 400×300 layer, a drag must pass 100 px across or 75
					// px down or up.
					float moveRangeX = layoutPTZ.getWidth() / 4;
					float moveRangeY = layoutPTZ.getHeight() / 4;
					
					float fabsX = Math.abs(diffX);
					float fabsY = Math.abs(diffY);

					// 1 上, 2 下, 3 左, 4 右, 5 左上, 6 左下, 7 右上, 8 右下
					if(fabsX > moveRangeX || fabsY > moveRangeY){
						isMove = true;
						
						// Exactly horizontal or vertical drags are decided here, before the
						// tangent, so the tangent is never divided by zero.
						if(diffX == 0 && diffY > 0){
							cmd = Common.PTZ_MOVE_DOWN;
						}
						else if(diffX == 0 && diffY < 0){
							cmd = Common.PTZ_MOVE_UP;
						}
						
						if(diffX > 0 && diffY == 0){
							cmd = Common.PTZ_MOVE_RIGHT;
						}
						else if(diffX < 0 && diffY == 0){
							cmd = Common.PTZ_MOVE_LEFT;
						}

						if(diffX != 0){
							// Screen y grows downward. For example, diffX 120 and diffY 60 give
							// tan 0.5, which lies between the bounds, so the command is
							// right-down. A tangent exactly on a bound passes neither strict test
							// and the command keeps its earlier value.
							double tan = Math.abs(diffY / (diffX));

							if(diffX > 0){
								if(diffY > 0){
									if(tan < min_tan){
										cmd = Common.PTZ_MOVE_RIGHT;
									}
									else if(tan < max_tan && tan > min_tan){
										cmd = Common.PTZ_MOVE_RIGHT_DOWN;
									}
									else if(tan > max_tan){
										cmd = Common.PTZ_MOVE_DOWN;
									}
								}
								else if(diffY < 0){
									if(tan < min_tan){
										cmd = Common.PTZ_MOVE_RIGHT;
									}
									else if(tan < max_tan && tan > min_tan){
										cmd = Common.PTZ_MOVE_RIGHT_UP;
									}
									else if(tan > max_tan){
										cmd = Common.PTZ_MOVE_UP;
									}
								}
							}
							else if(diffX < 0){
								if(diffY > 0){
									if(tan < min_tan){
										cmd = Common.PTZ_MOVE_LEFT;
									}
									else if(tan < max_tan && tan > min_tan){
										cmd = Common.PTZ_MOVE_LEFT_DOWN;
									}
									else if(tan > max_tan){
										cmd = Common.PTZ_MOVE_DOWN;
									}
								}
								else if(diffY < 0){
									if(tan < min_tan){
										cmd = Common.PTZ_MOVE_LEFT;
									}
									else if(tan < max_tan && tan > min_tan){
										cmd = Common.PTZ_MOVE_LEFT_UP;
									}
									else if(tan > max_tan){
										cmd = Common.PTZ_MOVE_UP;
									}
								}
							}
						}
					}
				}

				// The icons follow the current command on every move event, even before the
				// threshold is passed.
				showPoint(cmd);

				// When the command changes, a stop is queued before the new command so the earlier
				// motion halts first. Repeats are not queued. For example, dragging right and then
				// right-down queues STOP, RIGHT, STOP, RIGHT_DOWN.
				if(cmd != Common.PTZ_MOVE_STOP && cmd != lastCmd){
					ptzThread.getCmdList().add(Common.PTZ_MOVE_STOP);
					ptzThread.getCmdList().add(cmd);
				}

				lastCmd = cmd;
				
				break;
			}

			return true;
		}
	}
	
	/**
	 * PTZ消息发送线程
	 *
	 */
	private class PtzThread extends Thread{
		
		// The touch listener adds on the UI thread while this thread reads and removes.
		private List<Integer> cmdList = Collections.synchronizedList(new ArrayList<Integer>());
		
		/**
		 * The touch listener adds commands through this list. Only the thread's own loop removes
		 * them.
		 */
		List<Integer> getCmdList(){
			return cmdList;
		}
		
		@Override
		public void run() {
			super.run();
			// Every 40 ms the head of the list is sent and then removed, whether or not the send
			// worked. The loop ends once the pointer count is 0 and the list is empty.
			while(true){
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(cmdList.size() == 0){
					// A tap queues nothing: the thread ends once the finger is up.
					if(mode == 0){
						return;
					}
					continue;
				}
				
				// The head is read here but removed only after the send, so a command added
				// meanwhile stays queued behind it.
				int cmd = cmdList.get(0);
				
				try {
					// The channel and avIndex are read from the surface for each command. If the
					// info is null, the exception is printed and the command is dropped.
					int channel = surfaceView.getPreviewInfo().getChannel();
					Common.PtzCtrlParam ptzCtrlParam = new Common.PtzCtrlParam(channel, cmd, 5);
					
					int size = ptzCtrlParam.packContent().length;
					int seqNo = getApp().getSeqNo();
					
					// The packed parameters are copied into a buffer of the same length before
					// they are wrapped in a packet.
					byte[] content = new byte[size];
					
					byte[] buf = ptzCtrlParam.packContent();
		
					System.arraycopy(buf, 0, content, 0, buf.length);

					// Each command takes a fresh sequence number from the application. The whole
					// packet goes out as a single slice.
					Common.Packets packets = new Common.Packets(Common.PTZ_CTRL, seqNo, content, size);
					
					Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
					
					int avIndex = surfaceView.getPreviewInfo().getAvIndex();

					// Unlike the open tasks, the thread does not wait for the reply before it
					// moves on to the next command.
					getApp().avSendIOCtrl(avIndex, seqNo, packSlice);

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				cmdList.remove(0);
				if(mode == 0 && cmdList.size() == 0){
					return;
				}
			}
		}
		
	}
	
	/**
	 * 两点的距离
	 */
	private float spacing(MotionEvent event) {
		// Euclidean distance between pointer 0 and pointer 1 in view coordinates.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * 隐藏所有方向指示图标
	 */
	private void hidePoint(){
		imageRightUp.setVisibility(View.GONE);
		imageLeftUp.setVisibility(View.GONE);
		imageRightDown.setVisibility(View.GONE);
		imageLeftDown.setVisibility(View.GONE);
		imageRight.setVisibility(View.GONE);
		imageUp.setVisibility(View.GONE);
		imageLeft.setVisibility(View.GONE);
		imageDown.setVisibility(View.GONE);
	}
	
	/**
	 * Style 0 puts each corner's own image in that corner, used for zoom in. Style 1 puts the
	 * opposite corner's image there, used for zoom out.
	 */
	private void setPointImage(int style){
		switch (style) {
		case 0:
			imageLeftUp.setBackgroundResource(R.mipmap.left_up);
			imageRightUp.setBackgroundResource(R.mipmap.right_up);
			imageLeftDown.setBackgroundResource(R.mipmap.left_down);
			imageRightDown.setBackgroundResource(R.mipmap.right_down);
			break;
		case 1:
			imageLeftUp.setBackgroundResource(R.mipmap.right_down);
			imageRightUp.setBackgroundResource(R.mipmap.left_down);
			imageLeftDown.setBackgroundResource(R.mipmap.right_up);
			imageRightDown.setBackgroundResource(R.mipmap.left_up);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Everything is hidden first, so only one direction icon or the four corners show. The
	 * diagonal cases set their image again because a zoom may have swapped the corner images. Stop
	 * or an unknown code leaves all of them hidden.
	 */
	private void showPoint(int cmd){
		
		hidePoint();
		
		if(cmd == Common.PTZ_MOVE_UP){
			imageUp.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_DOWN){
			imageDown.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_RIGHT){
			imageRight.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_LEFT){
			imageLeft.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_LEFT_DOWN){
			imageLeftDown.setBackgroundResource(R.mipmap.left_down);
			imageLeftDown.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_LEFT_UP){
			imageLeftUp.setBackgroundResource(R.mipmap.left_up);
			imageLeftUp.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_RIGHT_DOWN){
			imageRightDown.setBackgroundResource(R.mipmap.right_down);
			imageRightDown.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_MOVE_RIGHT_UP){
			imageRightUp.setBackgroundResource(R.mipmap.right_up);
			imageRightUp.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_ZOOM_OUT){
			setPointImage(1);
			imageRightUp.setVisibility(View.VISIBLE);
			imageLeftUp.setVisibility(View.VISIBLE);
			imageRightDown.setVisibility(View.VISIBLE);
			imageLeftDown.setVisibility(View.VISIBLE);
		}
		else if(cmd == Common.PTZ_ZOOM_IN){
			setPointImage(0);
			imageRightUp.setVisibility(View.VISIBLE);
			imageLeftUp.setVisibility(View.VISIBLE);
			imageRightDown.setVisibility(View.VISIBLE);
			imageLeftDown.setVisibility(View.VISIBLE);
		}
	}

    /**
     * 打开实时画面
     *
     */
    @SuppressLint("StaticFieldLeak")
    private class OpenRealTimeTask extends AsyncTask<Void, Void, Boolean>{

    	private boolean isUpdateInfo;
    	private boolean isSaveDb;
    	private PreviewInfo previewInfo;
    	private PreviewInfo oldPreviewInfo;

		/**
		 * Takes the surface's info when the task is created, so onPostExecute can delete the row
		 * of the stream being replaced.
		 */
		OpenRealTimeTask(PreviewInfo previewInfo, boolean isUpdateInfo, boolean isSaveDb){
			this.previewInfo = previewInfo;
			oldPreviewInfo = surfaceView.getPreviewInfo();
			this.isUpdateInfo = isUpdateInfo;
			this.isSaveDb = isSaveDb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The surface is hidden, the UI thread waits 200 ms, and then the connecting layer and
			// tip are shown.
			getSurfaceView().setVisibility(GONE);

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			showLayoutByType(SHOW_CONNECT, SHOW_PLAY);
			setTipText(previewActivity.getString(R.string.open_video));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Gives up without sending while the activity reports that it is paused.
			if(previewActivity.isActivityPause){
				return false;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(previewInfo == null){
				return false;
			}

			// 动态绑定AVINDEX
			for (DeviceItem item :getApp().getDeviceItems()) {
				// avIndex is set again from the application's device list by uuid. A uuid that is
				// not in the list keeps its stored avIndex.
				if(item.getUuid().equals(previewInfo.getUuid())){
					previewInfo.setAvIndex(item.getAvIndex());
					break;
				}
			}

			if(previewInfo.getAvIndex() < 0){
				return false;
			}

			// The open request carries the channel and stream type. It is framed under a new
			// sequence number and sent as one slice.
			int seqNo = getApp().getSeqNo();
			Common.RealTimePlayParam realTimePlayParam = new Common.RealTimePlayParam(previewInfo.getChannel(), previewInfo.getStreamType());
			Common.Packets packets = new Common.Packets(Common.OPEN_REALTIME_PLAY, seqNo, realTimePlayParam.packContent(), realTimePlayParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			int ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seqNo, packSlice);

			// The loop ends only when the application has removed seqNo from its pending-command
			// map, checking every 200 ms.
			while(getApp().getCmdPackages().containsKey(seqNo)){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Success depends only on the send return code, which is checked after the wait.
			if(ret != 0){
				return false;
			}
			return true;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the fragment's frame thread is created for the uuid. With isSaveDb, the
			// replaced stream's row is deleted before the new one is saved.
			if(result){
				previewFragment.createFrameThread(previewInfo.getUuid());
				if(isSaveDb){
					// 删除旧记录后保存当前设备
					if(oldPreviewInfo != null){
						deleteRealtimeInfo(oldPreviewInfo.getUuid(), oldPreviewInfo.getAvIndex(), oldPreviewInfo.getChannel(), oldPreviewInfo.getStreamType());
					}
					saveRealtimeInfo(previewInfo.getUuid(), previewInfo.getChannel(), previewInfo.getStreamType());
				}
				showLayoutByType(SHOW_PLAY, SHOW_PLAY);

			}else{
				// 提示打开失败
				Common.tutkToast(getContext(), getContext().getString(R.string.open_realtime_failed));
				showLayoutByType(SHOW_OFFLINE, SHOW_PLAY);
				// The failure tip is set only when avIndex is above 0. With 0 or below, the tip
				// keeps the text from onPreExecute.
				if(previewInfo.getAvIndex() > 0){
					setTipText(previewActivity.getString(R.string.open_realtime_failed));
				}
			}
			// Cleared on both outcomes, so the activity sees that the tile is idle.
			isOperation = false;
		}

    }

	/**
     * 停止当前画面后打开实时画面
     *
     */
    @SuppressLint("StaticFieldLeak")
	private class DiscoveryRealTime extends AsyncTask<Void, Void, Boolean>{

    	private PreviewInfo previewInfo;
    	private PreviewInfo oldPreviewInfo;

    	private boolean isUpdateInfo;
    	private boolean isSaveDb;
		private boolean isMaxChannel;

		/**
		 * Takes the surface's info when the task is created, to delete its row later when isSaveDb
		 * is true.
		 */
		DiscoveryRealTime(PreviewInfo previewInfo, boolean isUpdateInfo, boolean isSaveDb, boolean isMaxChannel){
			this.previewInfo = previewInfo;
			this.isUpdateInfo = isUpdateInfo;
			this.isSaveDb = isSaveDb;
			this.isMaxChannel = isMaxChannel;
			oldPreviewInfo = surfaceView.getPreviewInfo();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			showLayoutByType(SHOW_CONNECT, SHOW_PLAY);
			setTipText(previewActivity.getString(R.string.open_video));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Set on the background thread and cleared in onPostExecute.
			isOperation = true;

			// 先停止当前窗口的画面
			if(surfaceView.getPreviewInfo() != null){
				// The close uses the surface's current channel, stream type and avIndex. Its reply
				// is not waited for, and a non-zero send result stops the task before the open.
				Common.RealTimePlayParam realTimePlayParam = new Common.RealTimePlayParam(surfaceView.getPreviewInfo().getChannel(), surfaceView.getPreviewInfo().getStreamType());
				int seqNo = getApp().getSeqNo();
				Common.Packets packets = new Common.Packets(Common.CLOSE_REALTIME_PLAY, seqNo, realTimePlayParam.packContent(), realTimePlayParam.packContent().length);
				Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
				int ret = getApp().avSendIOCtrl(surfaceView.getPreviewInfo().getAvIndex(), seqNo, packSlice);
				if(ret != 0){
					return false;
				}
			}

			if(previewInfo == null){
				return false;
			}

			// Resets the surface's frame number to -1 and clears its first-I-frame flag before the
			// new stream's frames arrive.
			surfaceView.setFrameNo(-1);
			surfaceView.setFirstIFrame(false);

			// 动态绑定AVINDEX
			for (DeviceItem item :getApp().getDeviceItems()) {
				if(item.getUuid().equals(previewInfo.getUuid())){
					previewInfo.setAvIndex(item.getAvIndex());
					break;
				}
			}

			if(previewInfo.getAvIndex() < 0){
				return false;
			}

			int seqNo = getApp().getSeqNo();
			Common.RealTimePlayParam realTimePlayParam = new Common.RealTimePlayParam(previewInfo.getChannel(), previewInfo.getStreamType());
			Common.Packets packets = new Common.Packets(Common.OPEN_REALTIME_PLAY, seqNo, realTimePlayParam.packContent(), realTimePlayParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			int ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seqNo, packSlice);

			try {
				while(getApp().getCmdPackages().containsKey(seqNo)){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(ret != 0){
				return false;
			}
			return true;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The surface is reset before the frame thread is created for the new uuid.
			if(result){
				// 连接成功
				surfaceView.reset();
				previewFragment.createFrameThread(previewInfo.getUuid());
				showLayoutByType(SHOW_PLAY, SHOW_PLAY);
			}else{
				// 开启失败
				Common.tutkToast(getContext(), getContext().getString(R.string.open_realtime_failed));
				showLayoutByType(SHOW_OFFLINE, SHOW_PLAY);
				if(previewInfo.getAvIndex() > 0){
					setTipText(previewActivity.getString(R.string.open_realtime_failed));
				}
			}
			// Unlike OpenRealTimeTask, the row is replaced whether or not the open succeeded.
			if(isSaveDb){
				// 删除旧记录后保存当前设备
				if(oldPreviewInfo != null){
					deleteRealtimeInfo(oldPreviewInfo.getUuid(), oldPreviewInfo.getAvIndex(), oldPreviewInfo.getChannel(), oldPreviewInfo.getStreamType());
				}
				saveRealtimeInfo(previewInfo.getUuid(), previewInfo.getChannel(), previewInfo.getStreamType());
			}
			// setPreviewInfo picks the layer again from avIndex and stores the info on the surface
			// again one second later.
			setPreviewInfo(previewInfo, false);
			isOperation = false;
			if(isMaxChannel){
				previewActivity.setDialogDismiss();
			}
		}

    }

    /**
     * 关闭实时画面
     *
     */
    @SuppressLint("StaticFieldLeak")
    private class CloseRealTimeTask extends AsyncTask<Void, Void, Boolean>{

    	private PreviewInfo previewInfo;
    	private boolean isClearCurrent;
    	private boolean isClearInfo;

		CloseRealTimeTask(PreviewInfo previewInfo, boolean isClearCurrent, boolean isClearInfo){
			this.previewInfo = previewInfo;
			this.isClearCurrent = isClearCurrent;
			this.isClearInfo = isClearInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The connecting layer shows the close tip while the request is sent, and the surface
			// is hidden.
			showLayoutByType(SHOW_CONNECT, SHOW_OFFLINE);
			setTipText(previewActivity.getString(R.string.close_video));
			getSurfaceView().setVisibility(GONE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// With no info or a negative avIndex there is nothing to close, so the task reports
			// success without sending.
			if(previewInfo == null){
				return true;
			}
			if(previewInfo.getAvIndex() < 0){
				return true;
			}

			Common.RealTimePlayParam realTimePlayParam = new Common.RealTimePlayParam(previewInfo.getChannel(), previewInfo.getStreamType());
			int seqNo = getApp().getSeqNo();
			Common.Packets packets = new Common.Packets(Common.CLOSE_REALTIME_PLAY, seqNo, realTimePlayParam.packContent(), realTimePlayParam.packContent().length);
			Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			// Only the send return code counts. The reply is not waited for.
			int ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seqNo, packSlice);
			if(ret != 0){
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The tile is cleared first. The delete then uses the task's own reference, with this
			// tile's winIndex as part of the key.
			if(result && isClearInfo){
				// 清空即将播放视频的设备信息
				setPreviewInfo(null, false);
				// 如果返回成功，删除关闭画面的实时画面信息
				deleteRealtimeInfo(previewInfo.getUuid(), previewInfo.getAvIndex(), previewInfo.getChannel(), previewInfo.getStreamType());
			}
			isOperation = false;
		}

    }

	/**
	 * 切换码流
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	private class SwitchStreamTask extends AsyncTask<Void, Void, Boolean>{

		/**
		 * Default stream type when the info is null. It is read again just before the toggle.
		 */
		int oldStreamType = 2;
		String recordDate = "";
		private ProgressDialog progressDialog = null;
		private PreviewInfo previewInfo;

		SwitchStreamTask(PreviewInfo previewInfo){
			this.previewInfo = previewInfo;
			if(previewInfo != null){
				oldStreamType = previewInfo.getStreamType();
			}
			// Cleared at construction, before the dialog appears.
			isOperation = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks the screen with an indeterminate dialog until onPostExecute dismisses it.
			if(progressDialog == null){
				progressDialog = ProgressDialog.show(previewActivity, previewActivity.getString(R.string.holdtip), previewActivity.getString(R.string.switch_stream), true);
			}
			showLayoutByType(SHOW_CONNECT, SHOW_PLAY);
			setTipText(previewActivity.getString(R.string.switch_stream));
			// INVISIBLE hides the surface but keeps its size in the layout.
			getSurfaceView().setVisibility(INVISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(previewInfo == null){
				return false;
			}
			int ret;
			Common.Packets packets;
			Common.PackSlice packSlice;
			// 先停止当前码流
			int seqNo = getApp().getSeqNo();
			// The close uses the current stream type. Only its send result is checked, and its
			// reply is not waited for.
			Common.RealTimePlayParam realTimePlayParam = new Common.RealTimePlayParam(previewInfo.getChannel(), previewInfo.getStreamType());
			packets = new Common.Packets(Common.CLOSE_REALTIME_PLAY, seqNo, realTimePlayParam.packContent(), realTimePlayParam.packContent().length);
			packSlice = new Common.PackSlice(seqNo, 1, 0, packets.packContent(), packets.packContent().length);
			ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seqNo, packSlice);

			if(ret != 0){
				return false;
			}
			oldStreamType = previewInfo.getStreamType();

			// Toggles between 2 and 1. Any value other than 2 becomes 2, so 1 gives 2 and 0 gives
			// 2.
			if(oldStreamType == 2){
				previewInfo.setStreamType(1);
			}
			else{
				previewInfo.setStreamType(2);
			}
			// 以新码流重新打开
			seqNo = getApp().getSeqNo();
			// The open is sent with the new stream type under a new sequence number and then
			// waited for like the other open tasks.
			realTimePlayParam = new Common.RealTimePlayParam(previewInfo.getChannel(), previewInfo.getStreamType());
			packets = new Common.Packets(Common.OPEN_REALTIME_PLAY, seqNo, realTimePlayParam.packContent(), realTimePlayParam.packContent().length);
			packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
			ret = getApp().avSendIOCtrl(previewInfo.getAvIndex(), seqNo, packSlice);

			try {
				while(getApp().getCmdPackages().containsKey(seqNo)){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(ret != 0){
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(previewInfo != null){
				if(result){
					// The label text is swapped in place. If the new type is 2, "(hd)" becomes
					// "(sd)" and the activity's HD text is set to the hd string; otherwise the
					// reverse. A label without the bracketed text stays the same.
					String text = textCh.getText().toString();
					String replace = "";
					if(previewInfo.getStreamType() == 2){
						previewActivity.setHDText(previewActivity.getString(R.string.hd));
						replace = text.replace("("+previewActivity.getString(R.string.hd)+")", "("+previewActivity.getString(R.string.sd)+")");
					}
					else{
						previewActivity.setHDText(previewActivity.getString(R.string.sd));
						replace = text.replace("("+previewActivity.getString(R.string.sd)+")", "("+previewActivity.getString(R.string.hd)+")");
					}

					// The row for the old stream type is deleted, and after the label and surface
					// are updated, a row for the new one is saved.
					deleteRealtimeInfo(previewInfo.getUuid(), previewInfo.getAvIndex(), previewInfo.getChannel(), oldStreamType);

					textCh.setText(replace);

					getSurfaceView().setPreviewInfo(previewInfo);

					saveRealtimeInfo(previewInfo.getUuid(), previewInfo.getChannel(), previewInfo.getStreamType());

					showLayoutByType(SHOW_PLAY, SHOW_PLAY);

					isOperation = false;

					getSurfaceView().setSwitchStream(true);

				}
				else{
					// On failure the connecting layer stays shown, with only a toast and the
					// surface made visible again below.
					Common.tutkToast(getContext(), getContext().getString(R.string.switch_stream_failed));
				}
			}
			// On both outcomes the dialog is dismissed and the surface shown again.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			getSurfaceView().setVisibility(VISIBLE);
		}

	}
	
	/**
	 * The application is taken from previewActivity, so every caller needs the activity to be set
	 * first.
	 */
	private MyApplication getApp() {
		return (MyApplication) previewActivity.getApplication();
	}

}
