/*
 * Shows one stored alarm, found by the "aid" extra, with its type, time and device label, and
 * fetches its snapshot from the device when none is saved. onCreate loads the alarm from the
 * database, matches its UUID against the application's device list to set deviceItem and
 * deviceIndex, and wires the buttons. Tapping the image sends a picture request over the device's
 * AV channel on a short-lived thread. GetPicThread, started in onResume and stopped in onPause,
 * polls avRecvFrameData2 for a frame whose header marks picture data and hands a copy to mHandler.
 * On the UI thread, the handler decodes the bytes, saves them as a JPEG, records the path in the
 * database and displays the bitmap.
 */
package com.tutk.sample.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.AlarmItem;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;
import com.tutk.util.DateUtil;
import com.tutk.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmDetailActivity extends Activity
{
	/**
	 * While it has a click listener, tapping it requests the picture from the device; the listener
	 * is removed once a picture is shown.
	 */
	private ZoomImageView imgPic = null;
	private AlarmItem alarmItem = null;
	private int alarmID = 0;
	private ProgressDialog progressDialog = null;
	private DeviceItem deviceItem = null;
	/**
	 * Index of the alarm's device in the application's device list, or -1 when no UUID matches;
	 * GetPicThread loops only while this is non-negative.
	 */
	private int deviceIndex = -1;
	private Thread thread = null;
	/**
	 * Volatile because the UI thread sets it in onResume and onPause, while GetPicThread reads it
	 * and also clears it.
	 */
	private volatile boolean bThreadRunning = false;
	/**
	 * Message codes for mHandler: OFFLINE_TIP carries a device index in arg1, and GET_PICTURE_DATA
	 * carries a byte count in arg1 and the bytes in obj.
	 */
	private final int OFFLINE_TIP = 0;
	private final int GET_PICTURE_DATA = 1;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == OFFLINE_TIP)
			{
				// The index comes from GetPicThread's deviceIndex, so it points into the same
				// device list.
				int index = msg.arg1;
				String name = getApp().getDeviceItems().get(index).getName();
				// Falls back to the UUID when the device has no name, the same rule onCreate uses
				// for the label.
				if ((name == null) || name.equals(""))
				{
					name = getApp().getDeviceItems().get(index).getUuid();
				}
				Common.tutkToast(AlarmDetailActivity.this, getApplicationContext().getString(R.string.device) + "[" + name + "]" + getApplicationContext().getString(R.string.been_offline));				
			} else if (msg.what == GET_PICTURE_DATA)
			{
				try
				{
					// A zero count means the thread saw a picture frame with no payload, so
					// nothing is decoded or shown.
					if (msg.arg1 != 0)
					{
						byte[] bytes = (byte[])msg.obj;
						
						// Decodes only the first arg1 bytes; the array built by GetPicThread is
						// exactly that long.
						Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, msg.arg1);						
						PackageInfo pi = AlarmDetailActivity.this.getPackageManager().getPackageInfo(AlarmDetailActivity.this.getPackageName(), 0);
						DatabaseUtil db = new DatabaseUtil(AlarmDetailActivity.this.getApplicationContext(), pi.versionCode);					
						// The bitmap is written to a file first, so the database stores the new
						// file's path for this alarm's number.
						db.updateAlarmPic(saveBitmap(bmp), bmp, alarmItem.getSno());
						
						alarmItem.setPic(bmp);
						imgPic.setBackgroundResource(0);
						if (alarmItem.getPic() == null)
						{
							imgPic.setImageBitmap(Common.getBitmap(alarmItem.getPath(), false));
						} else
						{
							imgPic.setImageBitmap(alarmItem.getPic());
						}
						
						// With the listener gone, further taps no longer send new picture requests
						// once a picture is on screen.
						imgPic.setOnClickListener(null);
						progressDialog.dismiss();
					}
				} catch (Exception e)
				{
					// A failure in the package lookup, the database or the file write is printed,
					// and the screen is left as it was.
					e.printStackTrace();
				}			
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_detail);
		getApp().addActivity(this);
		imgPic = findViewById(R.id.img_pic);
		TextView txtType = findViewById(R.id.txt_type);
		TextView txtTime = findViewById(R.id.txt_time);
		TextView txtDevice = findViewById(R.id.txt_device);
		
		try
		{
			// Falls back to 0 when the extra is absent; the same id is passed on to
			// AlarmVideoActivity.
			alarmID = getIntent().getIntExtra("aid", 0);
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			alarmItem = new DatabaseUtil(getApplicationContext(), pi.versionCode).getAlarmItemByID(alarmID);
			
			if (alarmItem == null)
			{
				return;
			} else
			{
				// Only type 0 has its own label; every other value shows the unknown-alarm text.
				if (alarmItem.getType() == 0)
				{
					txtType.setText(getString(R.string.motion_alarm));
				} else
				{
					txtType.setText(getString(R.string.unknown_alarm));
				}
				
				txtTime.setText(DateUtil.getString(alarmItem.getTime(), "yyyy-MM-dd HH:mm:ss"));
				String name = "";
				
				// Linear search by UUID that keeps the first match. Its index is stored so
				// GetPicThread can re-read the live item, whose avIndex and session change when
				// the connection drops.
				for (int i = 0; i < getApp().getDeviceItems().size(); i++)
				{
					if (!getApp().getDeviceItems().get(i).getUuid().equals(alarmItem.getUuid()))
					{
						continue;
					} else
					{
						deviceItem = getApp().getDeviceItems().get(i);
						deviceIndex = i;
						if ((getApp().getDeviceItems().get(i).getName() == null) || getApp().getDeviceItems().get(i).getName().equals(""))
						{
							name = getApp().getDeviceItems().get(i).getUuid();
						} else
						{
							name = getApp().getDeviceItems().get(i).getName();
						}	
						break;
					}
				}
								
				// Pads the channel to two digits: name "Cam" with channel 3 gives "Cam-03", and
				// channel 12 gives "Cam-12".
				if (alarmItem.getChannel() < 10)
				{
					name = name +  "-0" + alarmItem.getChannel();
				} else
				{
					name = name +  "-"+ alarmItem.getChannel();
				}
				
				txtDevice.setText(name);
			}
			
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has posted, not only the one for this alarm.
			nm.cancelAll();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Button btnVideo = findViewById(R.id.btn_video);
		
		// Hides the video button when the device reports no disks; when no device matched, the
		// button stays and its click shows the no-disk tip.
		if (deviceItem != null)
		{
			if (deviceItem.getDiskCount() <= 0)
			{
				btnVideo.setVisibility(View.GONE);
			}
		}

		btnVideo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
					// A serial number of 0 or below is treated as having no recording on the
					// device.
					if (alarmItem.getSno() > 0)
					{
						if (deviceItem == null || deviceItem.getDiskCount() <= 0)
						{
							Common.tutkToast(AlarmDetailActivity.this, getString(R.string.no_disk));
							return;
						}
						// A negative AV index means there is no live channel to the device.
						int avIndex = deviceItem.getAvIndex();
						if (avIndex < 0)
						{
							Common.tutkToast(AlarmDetailActivity.this, getString(R.string.device_offline_tip));
						} else
						{
							Intent intent = new Intent();
							intent.putExtra("aid", alarmID);
							intent.setClass(AlarmDetailActivity.this, AlarmVideoActivity.class);
							startActivity(intent);
						}
						
					} else
					{
						Common.tutkToast(AlarmDetailActivity.this, getString(R.string.no_disk));
					}
					
			}
		});
		
		ImageView imgBack = findViewById(R.id.img_back);
		imgBack.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// RESULT_OK is returned on both the back icon and the back key.
				setResult(Activity.RESULT_OK);
				finish();
				System.gc();
			}
		});
		
		imgPic.setClickable(true);
		imgPic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					if (alarmItem.getSno() > 0)
					{
						if (deviceItem != null && deviceItem.getDiskCount() > 0)
						{
							// Only record status 0 goes on to request the picture; any other value
							// shows the disk-abnormal tip.
							if (deviceItem.getRecordStatus() == 0)
							{
								// The indeterminate, cancelable dialog stays up until mHandler
								// dismisses it after a picture arrives.
								progressDialog = ProgressDialog.show(AlarmDetailActivity.this, getString(R.string.holdtip), getString(R.string.get_picture), true, true);
								// The placeholder stays behind the image until mHandler clears it
								// with setBackgroundResource(0).
								imgPic.setBackgroundResource(R.mipmap.no_image);
								int avIndex = deviceItem.getAvIndex();
								if (avIndex < 0)
								{
									Common.tutkToast(AlarmDetailActivity.this, getString(R.string.device_offline_tip));
									progressDialog.dismiss();
								} else
								{
									// Only the send runs here, off the UI thread; the reply is
									// read by GetPicThread, so it is shown only while that thread
									// is running.
									new Thread(new Runnable()
									{							
										@Override
										public void run()
										{
											Common.AlarmPictureParam pictureParam = new Common.AlarmPictureParam(alarmItem.getSno());							
											// The same sequence number goes into the packet and
											// into avSendIOCtrl.
											int seqNo = getApp().getSeqNo();
											// request the alarm picture (command 14)
											Common.Packets packets = new Common.Packets(Common.GET_ALARM_PICTURE, seqNo, pictureParam.packContent(), pictureParam.packContent().length);
											// Wraps the whole packed request in a single PackSlice
											// that carries the packet's sequence number.
											Common.PackSlice slice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
											// Reads avIndex from deviceItem again at send time
											// instead of reusing the value checked on the UI
											// thread.
											getApp().avSendIOCtrl(deviceItem.getAvIndex(), seqNo, slice);	
										}
									}
									).start();
								}
							} else
							{
								imgPic.setBackgroundResource(R.mipmap.no_image);
								Common.tutkToast(AlarmDetailActivity.this, getString(R.string.disk_abnormal));
							}
						} else
						{
							imgPic.setBackgroundResource(R.mipmap.no_image);
							Common.tutkToast(AlarmDetailActivity.this, getString(R.string.no_disk));
						}
					} else
					{
						imgPic.setBackgroundResource(R.mipmap.no_image);
						Common.tutkToast(AlarmDetailActivity.this, getString(R.string.no_disk));
					}							
			}
		});
		
		
		// With no saved path, the picture is requested at once through a simulated tap; otherwise
		// the cached bitmap, or the file at the path, is shown and taps are disabled.
		if (alarmItem.getPath() == null || alarmItem.getPath().equals(""))
		{
			imgPic.performClick();
		} else
		{
			if (alarmItem.getPic() == null)
			{
				imgPic.setImageBitmap(Common.getBitmap(alarmItem.getPath(), false));
			} else
			{
				imgPic.setImageBitmap(alarmItem.getPic());
			}
			
			imgPic.setOnClickListener(null);
		}
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing the flag ends the loop after its current receive or sleep; join then waits for
		// the thread, so onResume can start a fresh one.
		bThreadRunning = false;
		try
		{
			thread.join();
			thread = null;
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		bThreadRunning = true;
		thread = new Thread(new GetPicThread());
		thread.start();
	}
	
	public class GetPicThread implements Runnable
	{
		@Override
		public void run()
		{
			int[] frmNo = new int[1];
			byte[] headerBuf = new byte[16];
			// A 409,600-byte buffer (200 × 2048), the largest frame size passed to
			// avRecvFrameData2.
			byte[] imgBytes = new byte[200 * 2048];
			int[] outBufSize = new int[1];
			int[] outFrmSize = new int[1];
			int[] outFrmInfoSize = new int[1];
			
			// With no device for the alarm there is nothing to receive from.
			while (bThreadRunning && deviceIndex >= 0)
			{
				try
				{
					int avIndex = getApp().getDeviceItems().get(deviceIndex).getAvIndex();
					if (avIndex >= 0)
					{
						// Fills outBufSize with the received byte count and headerBuf with the
						// frame info that StreamDataHeader parses.
						int rt = AVAPIs.avRecvFrameData2(avIndex, imgBytes, imgBytes.length, outBufSize, outFrmSize, headerBuf, headerBuf.length, outFrmInfoSize, frmNo);
						if (rt >= 0)
						{
							Common.StreamDataHeader header = new Common.StreamDataHeader();
							header.parseContent(headerBuf);
							// data type 4 carries the alarm picture
							if (header.getDataType() == Common.PICTURE_DATA)
							{
								Message message = new Message();
								message.arg1 = outBufSize[0];
								if (message.arg1 != 0)
								{
									// Copies the bytes into a fresh array sized to the received
									// count, so the handler gets exactly the picture bytes.
									byte[] pictureBytes = new byte[message.arg1];
									System.arraycopy(imgBytes, 0, pictureBytes, 0, message.arg1);
									message.obj = pictureBytes;
									message.arg2 = header.getCh();
								}
								
								message.what = GET_PICTURE_DATA;
								mHandler.sendMessage(message);
								// Each thread delivers one picture and then stops; a reply to a
								// later tap is read only after the next onResume starts a new
								// thread.
								bThreadRunning = false;
								break;
							}
						} else
						{
							try
							{
								// Every failed receive waits 100 ms before the code is checked,
								// which keeps polling to about ten tries a second.
								Thread.sleep(100);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							// AV error codes returned by avRecvFrameData2
							if (rt == AVAPIs.AV_ER_DATA_NOREADY)
							{
								continue;
							} else if (rt == AVAPIs.AV_ER_LOSED_THIS_FRAME)
							{
								System.out.printf("[%s] Lost video frame number[%d]\n", Thread.currentThread().getName(), frmNo[0]);
								continue;
							} else if (rt == AVAPIs.AV_ER_INCOMPLETE_FRAME)
							{
								System.out.printf("[%s] Incomplete video frame number[%d]\n", Thread.currentThread().getName(), frmNo[0]);
								continue;
							} else if (rt == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE || rt == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT || rt == AVAPIs.AV_ER_INVALID_SID)
							{
								// When the session ends, it is closed and the device is marked
								// offline with avIndex and sessionId set to -1. From then on the
								// loop takes the 2-second wait branch on each pass.
								IOTCAPIs.IOTC_Session_Close(getApp().getDeviceItems().get(deviceIndex).getSessionId());
								getApp().getDeviceItems().get(deviceIndex).setAvIndex(-1);
								getApp().getDeviceItems().get(deviceIndex).setSessionId(-1);
								getApp().getDeviceItems().get(deviceIndex).setOnline(false);
								Message message = new Message();
								message.what = OFFLINE_TIP;
								message.arg1 = deviceIndex;
								mHandler.sendMessage(message);
								Intent intent = new Intent();
								intent.putExtra("action", Common.getUpdateDeviceInfoAction());
								intent.setAction(Common.getUpdateDeviceInfoAction());
								AlarmDetailActivity.this.sendBroadcast(intent);
								continue;
							}
						}
					} else
					{
						// Waits while the device has no AV channel, then reads its avIndex again.
						Thread.sleep(2000);
					}
					
				} catch (Exception e)
				{
					// Any exception is printed and the loop keeps polling while the flag is set.
					e.printStackTrace();
				}
			}
		}	
	}
	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		// Returns false for every key, the back key included, after finishing.
		return false;
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		progressDialog = null;
	}
		
	private MyApplication getApp()
	{
		return (MyApplication)getApplication();
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG into the picture directory, named by the current
	 * time to the second. Two saves in the same second target the same name, so the older file is
	 * deleted first. The path is returned even if writing fails.
	 */
	public String saveBitmap(Bitmap bitmap)
	{
		//created a file to save the image
		Date d = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String path = getApp().getPicturePath(false, "") + sdf.format(d) + ".jpg";
		File file = new File(path);
		
		if (file.exists())
		{
			file.delete();
		}
		
		try
		{
			file.createNewFile();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}		
		
		FileOutputStream out = null; 
		try
		{
			out = new FileOutputStream(file);
			// compress writes straight to the stream; flush and close in the finally block run
			// whether or not it succeeds.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} finally
		{
			if (out != null)
			{
				try 
				{
	                out.flush();
	                out.close();
	                
	            } catch (IOException e) 
	            {         
	                e.printStackTrace();
	            }
			}
        }
		
		return path;	
	}
}
