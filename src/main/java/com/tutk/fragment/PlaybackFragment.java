/*
 * Sizes one playback view to the screen and runs a background loop that receives frames from a
 * device's AV channel and passes them to that view's surface for decoding. createFrameThread
 * starts at most one loop for a uuid, and closeFrameThread clears its running flag so the loop
 * ends at its next check. Each pass finds the device in the application's device list and waits
 * while the app is in the background or playback is paused. On a session-loss error the loop
 * closes the session, marks the device offline and posts a message to mHandler, which shows a
 * toast and the offline layout. Frames are filtered by header type and by the surface's preview
 * channel: video has a fixed header stripped off, and audio is passed whole.
 */
package com.tutk.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;
import com.tutk.model.PreviewInfo;
import com.tutk.sample.PlaybackActivity;
import com.tutk.sample.R;
import com.tutk.surface.CustomSurfaceView;
import com.tutk.surface.Playback;

import java.util.Iterator;

public class PlaybackFragment extends Fragment{
	public Playback playback=null;
	private PlaybackActivity playbackActivity=null;
	private GridLayout gridLayoutPlayView=null;
	FrameThread frameThread=null;
	private int OFFLINE_TIP=4;
	private int HIDE_LOAD_FRAME=5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_playback, container, false);
		playbackActivity = (PlaybackActivity)this.getActivity();
		initView(view);
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// Integer division runs first, so for a width of 1080 this gives 1080/16=67, times 11 =
		// 737, slightly under the exact 742.
		int screenHeight =screenWidth/16*11;
		this.playback.split(screenWidth, screenHeight);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	/**
	 * This must run before any split call, because it assigns playback; onCreateView calls it
	 * first.
	 */
	private void initView(View view){
		gridLayoutPlayView=view.findViewById(R.id.layout_preview_content2);
		this.playback = view.findViewById(R.id.playview1);
		this.playback.setWinIndex(0);
		this.playback.setPlaybackFragment(this);
		this.playback.setPlaybackActivity(playbackActivity);
		this.playback.getSurfaceView().setPlaybackActivity(playbackActivity);
		this.playback.getSurfaceView().setWinIndex(0);
		this.playback.setBackgroundResource(R.drawable.preview_bg_style);
		this.playback.getLayoutAdd().setVisibility(View.GONE);
		
	}
	
	public void updateWidthAndHeight(){
		this.playback.updateWidthAndHeight();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			split(true);
		}else{
			split(false);
		}
	}
	
	/**
	 * Landscape uses the full display height, and portrait uses the same 16:11 height as
	 * onCreateView.
	 */
	public void split(boolean isLandscape){
		
		if(isLandscape){
			int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
			this.playback.split(screenWidth, screenHeight);
		}else{
			int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight =screenWidth/16*11;
			this.playback.split(screenWidth, screenHeight);
		}
	}
	
	/**
	 * A second call is ignored, even for a different uuid, until closeFrameThread clears the
	 * field.
	 */
	public void createFrameThread(String uuid){
		if(frameThread!=null){
			return;
		}
		frameThread=new FrameThread(uuid, true);
		frameThread.start();
	}
	
	public void closeFrameThread(String uuid){
		if(frameThread==null){
			return;
		}
		// This does not wait for the thread, so a frame already being received may still be
		// decoded after the call returns.
		frameThread.setThreadRunning(false);
		frameThread=null;
	}
	
	private MyApplication getApp(){
		try{
			// If the cast throws, the method returns null.
			return (MyApplication)playbackActivity.getApplication();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	private int getOffsetIndex(byte[] dstByte,int len){
		// The same 36 is returned whatever the buffer and length, and it is used as the start of
		// the video payload in bFrame.
		return 36;
	}
	public class FrameThread extends Thread {
		String selectUuid="";
		/**
		 * volatile makes a flag change from another thread visible to the loop in run.
		 */
		volatile boolean isThreadRunning=false;
		FrameThread(String uuid,boolean isThreadRunning) {
			this.selectUuid=uuid;
			this.isThreadRunning=isThreadRunning;
		}
		
		void setThreadRunning(boolean isThreadRunning){
			this.isThreadRunning=isThreadRunning;
		}
		public void run() {
			int[] outBufSize=new int[1];
			int[] outFrmSize=new int[1];
			int[] outFrmInfoBufSize=new int[1];
			int[] frmNo=new int[1];
			byte[] frameInfo = new byte[16];
			byte[] bFrame = new byte[400*1024];
			setThreadRunning(true);
			while (isThreadRunning) {
				try{
					boolean isBackground=Common.isBackground(playbackActivity);
					if(isBackground){
						sleep(40);
						continue;
					}
					DeviceItem di=null;
					Iterator<DeviceItem> it=getApp().getDeviceItems().iterator();
					// i ends as the matched device's position in the list, and the session-loss
					// branch reuses it as an index, so the list order must not change in between.
					int i=0;
					while(it.hasNext()){
						DeviceItem item=it.next();
						if(item.getUuid().equals(selectUuid)){
							di=item;
							break;
						}
						i++;
					}
					if(di==null){
						sleep(40);
						continue;
					}
					boolean isPause=playbackActivity.isPause();
					if(isPause){
						Thread.sleep(500);
						continue;
					}
					
					int avIndex=di.getAvIndex();
					if(avIndex<0){
						continue;
					}
					// outBufSize[0] receives the number of bytes written to bFrame, and frmNo
					// receives the frame number used in the log lines.
					int ret=AVAPIs.avRecvFrameData2(avIndex, bFrame, bFrame.length, outBufSize, outFrmSize, frameInfo, 16, outFrmInfoBufSize, frmNo);
					if(ret<0){
						// Every error sleeps 20 ms before it is classified, which paces retries of
						// the loop.
						Thread.sleep(20);
						if(ret==AVAPIs.AV_ER_DATA_NOREADY){
							// data not ready yet
							continue;
						}else if(ret==AVAPIs.AV_ER_LOSED_THIS_FRAME){
							System.out.printf("[%s] Lost video frame number[%d]\n",Thread.currentThread().getName(), frmNo[0]);
							continue;
						}else if(ret==AVAPIs.AV_ER_INCOMPLETE_FRAME){
							System.out.printf("[%s] Incomplete video frame number[%d]\n",Thread.currentThread().getName(), frmNo[0]);
							continue;
						}else if(ret==AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE||ret==AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT||ret==AVAPIs.AV_ER_INVALID_SID){
							// session lost: close it and mark the device offline
							int sid=getApp().getDeviceItems().get(i).getSessionId();
							IOTCAPIs.IOTC_Session_Close(sid);
							getApp().getDeviceItems().get(i).setAvIndex(-1);
							getApp().getDeviceItems().get(i).setSessionId(-1);
							getApp().getDeviceItems().get(i).setOnline(false);
							Message msg=new Message();
							msg.what=OFFLINE_TIP;
							msg.arg1=i;
							mHandler.sendMessage(msg);
							continue;
						}
						continue;
					}
					
					Common.StreamDataHeader sdh=new Common.StreamDataHeader();
					sdh.parseContent(frameInfo);
					int type=sdh.getDataType();
					// Only header data type 2 goes on to decoding.
					if(type!=2){
						continue;
					}
					
					final CustomSurfaceView csv=playback.getSurfaceView();
					
					PreviewInfo pi=csv.getPreviewInfo();
					// A frame is dropped unless the surface's preview info exists and matches both
					// this AV index and the header's channel.
					if(pi==null||(pi!=null&&(pi.getAvIndex()!=avIndex||pi.getChannel()!=sdh.getCh()))){
						continue;
					}
					
					
					// Header fields are read little-endian from bFrame: codec at offset 4,
					// timestamp at 8, size at 12 and version at 16; width, height and flag follow
					// at 24, 26 and 28.
					int codecID = Packet.byteArrayToInt_Little(bFrame, 4);
                    int frmSize = Packet.byteArrayToInt_Little(bFrame, 12);
                    int frmVersion = Packet.byteArrayToInt_Little(bFrame, 16);
                    int frmTimestamp = Packet.byteArrayToInt_Little(bFrame, 8);
                    
					boolean isSeek=PlaybackActivity.isSeek;
					// While the shared static seek flag is set, frames with codec 8, 9 or 19 are
					// dropped. The first frame with any other codec clears the flag for every
					// reader.
					if(isSeek){
						if(codecID==8 || codecID==9||codecID==19){
							continue;
						}else{
							PlaybackActivity.isSeek=false;
						}
					}
					
					// codecs 1, 9, 18, 19 are video; 8 is audio
					if(codecID == 1 || codecID == 9||codecID == 18||codecID == 19) {
						int offset=getOffsetIndex(bFrame, outBufSize[0]);
						// For example, outBufSize 1036 gives a 1000-byte copy that starts at
						// bFrame[36].
						byte[] newByte=new byte[outBufSize[0]-offset];
						System.arraycopy(bFrame,offset, newByte, 0,outBufSize[0]-offset);
						short width = Packet.byteArrayToShort_Little(bFrame, 24);
				        short height = Packet.byteArrayToShort_Little(bFrame, 26);
				        byte flag = bFrame[28];
						csv.decodePlaybackVideo(newByte, newByte.length,codecID,width,height,sdh.getStreamType(),sdh.getCh(),frmSize,frmVersion,sdh.getDataType(),frmTimestamp, PlaybackActivity.isSeek,flag);
				    }else if(codecID == 8) {
				    	// Audio gets the whole buffer with its header and the full received
				    	// length, with no offset removed.
				    	csv.decodeAudio(bFrame, outBufSize[0],sdh.getCh(),sdh.getStreamType(),frmSize, frmVersion);
				    }
			   }
			   catch(Exception e)
			   {
				   e.printStackTrace();
			   }
			}
		}
	}
	
	 @SuppressLint("HandlerLeak") Handler mHandler = new Handler()  
	  {  
	         @Override  
	         public void handleMessage(Message msg)  
	         {  
	              // The index in arg1 comes from the frame thread's lookup and is read back from
	              // the same device list.
	              if(msg.what==OFFLINE_TIP){
	            	  int index=msg.arg1;
	            	  String deviceName=getApp().getDeviceItems().get(index).getName();
	  				
	  					// The device name is used unless it is null or empty, in which case the
	  					// uuid is shown.
	  					String tip=getActivity().getApplicationContext().getString(R.string.device)+"["+(deviceName==null||deviceName.equals("")?getApp().getDeviceItems().get(index).getUuid():deviceName)+"]"+getActivity().getApplicationContext().getString(R.string.been_offline);
	  					Common.tutkToast(getActivity().getApplicationContext(), tip);
	  					PreviewInfo pi=playback.getSurfaceView().getPreviewInfo();
	  					
	  					// The offline layout is shown only when the surface is currently
	  					// previewing the device that dropped.
	  					if(pi!=null&&pi.getUuid().equals(getApp().getDeviceItems().get(index).getUuid())){
	  						playback.showLayoutByType(Playback.SHOW_OFFLINE);
	  					}
	              }
	         }  
	  }; 
}
