/*
 * Shows the application's shared device list as a pull-to-refresh list, copying it into mListItems
 * ten devices at a time; mListItems backs DeviceBlockAdapter. A pull-down or pull-up runs
 * GetDataTask, which restarts the connect service and then either reloads the first page or
 * appends the next one. Tapping a connected row opens PreviewActivity. The manager icon opens
 * DeviceInfoActivity for a result, and an OK result removes the chosen device from the app list,
 * closes its alarms, AV channel and session, then reloads the shown rows. When no devices exist,
 * an add-device layout replaces the list.
 */
package com.tutk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.refersh.PullToRefreshBase;
import com.refersh.PullToRefreshListView;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;
import com.tutk.sample.DeviceInfoActivity;
import com.tutk.sample.PreviewActivity;
import com.tutk.sample.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainBlockFragment extends Fragment{
	private DeviceBlockAdapter deviceBlockAdapter = null;
	
	private ListView mListView = null;
	private PullToRefreshListView mPullListView = null;
	/**
	 * Page size used both for the first fill and for each pull-up append.
	 */
	private final static int LOAD_DATA_COUNT = 10;
	/**
	 * Number of app-list devices already copied into mListItems; the next pull-up starts copying
	 * from here.
	 */
	private int mCurIndex = 0;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Set by the refresh listener just before GetDataTask runs; true makes onPostExecute replace
	 * the rows with the first page, false makes it append the next page.
	 */
	private boolean mIsStart = true; 
	
	/**
	 * The adapter holds this same list object, so it is only ever mutated in place (clear/add) and
	 * never reassigned.
	 */
	private ArrayList<DeviceItem> mListItems = new ArrayList<>();
	
	/**
	 * Row whose settings screen was opened, or -1 when none; onActivityResult reads it to know
	 * which device to remove.
	 */
	private int selectIndex = -1;
	
	private LinearLayout layoutDeviceList = null;
	private RelativeLayout layoutAddDevice = null;
	private ImageView imageAddDevice = null;
	
	/**
	 * Built by initControls; the channel click and background click handlers dismiss this same
	 * field.
	 */
	public PopupWindow popupWindowChannel = null;
	private MyApplication app = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept, so that a refresh still finishing after the screen has gone reaches the app.
		app = (MyApplication)getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_list, container, false);	
		
		mPullListView = view.findViewById(R.id.pull_device_list);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		// Set to the page size even when fewer devices exist; with 5 devices the first pull-up
		// computes start 10, clamps end to 5, adds nothing and sets mCurIndex to 5.
		mCurIndex = LOAD_DATA_COUNT;

		mListView = mPullListView.getRefreshableView();
		mListView.setDividerHeight(0);
		
		mListItems.clear();
		// Copies at most the first ten devices from the shared app list.
		for (int i = 0; i < LOAD_DATA_COUNT && i < getApp().getDeviceItems().size(); i++) {
			mListItems.add(getApp().getDeviceItems().get(i));
		}
		deviceBlockAdapter = new DeviceBlockAdapter(getActivity(), mListItems);
		mListView.setAdapter(deviceBlockAdapter);
        // Both directions run the same task; only mIsStart tells onPostExecute which kind of
        // refresh finished.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
            	mIsStart = true;
                new GetDataTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                mIsStart = false;
                new GetDataTask().execute();
            }
        });
        
		mListView.setOnItemClickListener(new OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// A negative AV index means the device has no open AV channel, so a toast is shown
				// instead of a preview.
				if(mListItems.get(position).getAvIndex() < 0) {
					Common.tutkToast(getActivity(), getString(R.string.device_offline_tip));
				} else {
					Intent intent = new Intent();
					// Preview type 2 for devices with more than one channel, 3 otherwise; the
					// channel count is read from the app list at the same position as the clicked
					// row.
					intent.putExtra("type", (getApp().getDeviceItems().get(position).getChannelCount() > 1 ? 2 : 3));
					intent.putExtra("deviceIndex", position);
					intent.putExtra("position", 0);
					intent.setClass(getActivity(), PreviewActivity.class);
					startActivity(intent);
				}
			}        	
        });  
		setLastUpdateTime();
		
		layoutDeviceList = view.findViewById(R.id.layout_device_list);
		layoutAddDevice = view.findViewById(R.id.layout_add_device);
		imageAddDevice = view.findViewById(R.id.image_add_device);
		imageAddDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				Intent intent = new Intent();
				// The add-device action goes out as an app-wide broadcast, carried both as an
				// extra and as the intent action.
				intent.putExtra("action", Common.getAddDeviceAction());
				intent.setAction(Common.getAddDeviceAction());				
				getApp().sendBroadcast(intent);
			}
		});
		
		// Shows the add-device layout instead of the list when the app has no devices.
		if(getApp().getDeviceItems().size() == 0) {
			layoutDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		} else {
			layoutDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
		}
		
		return view;
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result removes a device; any other result just refreshes the layout
		// visibility below.
		if(resultCode == Activity.RESULT_OK) {
			DeviceItem deviceItem;
			if(selectIndex >= 0) {
				deviceItem = getApp().getDeviceItems().get(selectIndex);
				// The device is taken off the shared list first, while the local reference is kept
				// for closing its connections.
				getApp().getDeviceItems().remove(selectIndex);

				try {
					// Blocks the calling thread for 200 ms between the removal and the close
					// commands.
					Thread.sleep(200) ;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			

				// For a connected device with motion warnings on, two IO-control packets are sent,
				// each with a fresh sequence number in a single slice: close the alarm callback,
				// then close the alarm push keyed by the token device ID.
				if(deviceItem.getAvIndex() >= 0 && deviceItem.isMotionWarn()) {
	    			int nSeq = getApp().getSeqNo();
	        		Common.Packets packets = new Common.Packets(Common.CLOSE_ALARM_CALLBACK, nSeq, null, 0);
	        		Common.PackSlice packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
	        		getApp().avSendIOCtrl(deviceItem.getAvIndex(), nSeq, packSlice);
	        		
	        		Common.AlarmPushParam param = new Common.AlarmPushParam(getApp().getTokenDeviceID());
	        		nSeq = getApp().getSeqNo();
	        		packets = new Common.Packets(Common.CLOSE_ALARM_PUSH, nSeq, param.packContent(), param.packContent().length);
	        		packSlice = new Common.PackSlice(packets.getSeqNo(), 1, 0, packets.packContent(), packets.packContent().length);
	        		getApp().avSendIOCtrl(deviceItem.getAvIndex(), nSeq, packSlice);  
				}

				// The AV client is stopped before its IOTC session is closed; each step runs only
				// when its handle is non-negative.
				if(deviceItem.getAvIndex() >= 0) {			
					AVAPIs.avClientStop(deviceItem.getAvIndex());			
					System.out.printf("avClientStop OK\n");
				}
				if(deviceItem.getSessionId() >= 0) {
					IOTCAPIs.IOTC_Session_Close(deviceItem.getSessionId());			
					System.out.printf("IOTC_Session_Close OK\n");
				}
			}
			
			// Reloads the same number of rows from the shrunken list, then clears the selection so
			// a later result does not remove another device.
			notifyDataSetChanged();

			setSelectIndex(-1);
		}
		
		// Runs after any result, so removing the last device switches to the add-device layout.
		if(getApp().getDeviceItems().size() == 0) {
			layoutDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		} else {
			layoutDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a full-screen popup listing the channels of the device at this row position; tapping
	 * a channel opens a type-2 preview for that channel, and tapping the background dismisses the
	 * popup.
	 */
	private void initControls(final int position) {
		View contentView;
		SimpleAdapter adapter;
		ListView listView;
		RelativeLayout layoutParent;
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		contentView = inflater.inflate(R.layout.listview_channel, null);

		adapter = new SimpleAdapter(getActivity(), getData(position), R.layout.listview_channel_item,
				new String [] {"channel"},new int[] {R.id.txt_channel});
		
		listView = contentView.findViewById(R.id.listview);
		// For a device without an AV channel the channel list is hidden, leaving only the
		// dismissable background.
		if(mListItems.get(position).getAvIndex() < 0) {
			listView.setVisibility(View.GONE);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int channelId,
					long arg3) {
				Intent intent = new Intent();
				intent.putExtra("type", 2);
				intent.putExtra("deviceIndex", position);
				intent.putExtra("position", channelId);
				intent.setClass(getActivity(), PreviewActivity.class);
				startActivity(intent);
				popupWindowChannel.dismiss();
			}
		});
		
		layoutParent = contentView.findViewById(R.id.layout_parent);
		layoutParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(popupWindowChannel.isShowing()) {
					popupWindowChannel.dismiss();
				}
			}
		});

		popupWindowChannel = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindowChannel.setOutsideTouchable(true);
		popupWindowChannel.setAnimationStyle(R.style.take_photo_anim);
		popupWindowChannel.update();
		popupWindowChannel.setTouchable(true);
		popupWindowChannel.setFocusable(true);
	}
	
	/**
	 * Builds one map per channel under the key "channel", matching the SimpleAdapter's from/to
	 * arrays in initControls.
	 */
	private List<Map<String, String>> getData(int position) {
		List<Map<String, String>> data = new ArrayList<>();
		Map<String, String> map;
		String index;
		// channel labels are 1-based and zero-padded to two digits
		for(int i = 0; i < mListItems.get(position).getChannelCount();) {
			map = new HashMap<>();
			// i is incremented before the comparison, so the counter itself becomes the label; for
			// 12 channels, i 0 gives "01", i 8 gives "09", and i 9 gives "10".
			index = (++i) < 10 ? "0"+Integer.toString(i):Integer.toString(i);
			map.put("channel", getString(R.string.ch)+index);
			data.add(map);
		}
		
		return data;
	}
	
	/**
	 * Called by the adapter's manager-icon click just before the settings screen starts.
	 */
	public void setSelectIndex(int index) {
		selectIndex = index;
	}
	public int getSelectIndex() {
		return selectIndex;
	}
	/**
	 * Holds a reference to mListItems, so fragment changes appear once notifyDataSetChanged is
	 * called.
	 */
	private class DeviceBlockAdapter extends BaseAdapter {
		private ArrayList<DeviceItem> deviceInfoList;
		private LayoutInflater mInflater;

		DeviceBlockAdapter(Context context, ArrayList<DeviceItem> deviceItems) {
			super();
			deviceInfoList = deviceItems;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return deviceInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceInfoList.get(position);
		}
		
		/**
		 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {	
			RelativeLayout layoutDevicePreview;
			ImageView imgPreview;
			ImageView imgPlay;
			
			TextView txtName;
			TextView txtStatus;
			
			ImageView imgDeviceManager;
		}
		@Override
        public long getItemId(int position) {
            return position;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			DeviceItem deviceItem;
			deviceItem = deviceInfoList.get(position);
			
			// Inflates only when the list has no recycled row to reuse.
			if(convertView == null) {
				holder = new ViewHolder(); 
				convertView = mInflater.inflate(R.layout.device_block_item, null);
				
				holder.layoutDevicePreview = convertView.findViewById(R.id.layout_device_preview);				
				holder.imgPreview = convertView.findViewById(R.id.img_preview);			
				holder.imgPlay = convertView.findViewById(R.id.img_play);
				
				holder.txtName = convertView.findViewById(R.id.txt_name);
				holder.txtStatus = convertView.findViewById(R.id.txt_status);
				
				holder.imgDeviceManager = convertView.findViewById(R.id.img_device_manager);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Falls back to the UUID when the device name is null or empty.
			if(deviceItem.getName() == null || deviceItem.getName().equals("")) {
				holder.txtName.setText(deviceItem.getUuid());
			} else {
				holder.txtName.setText(deviceItem.getName());
			}
			
			holder.imgPreview.setTag(deviceItem.getUuid());
			
			// Clearing first prevents a recycled row from keeping the previous device's bitmap.
			holder.imgPreview.setImageBitmap(null);
			if(deviceItem.getImage() != null) {
				holder.imgPreview.setImageBitmap(deviceItem.getImage());
			} else {
				holder.imgPreview.setBackgroundResource(R.drawable.main_preview_bg);
			}
			
			holder.imgPlay.setBackgroundResource(R.mipmap.click_play);
			
			if(deviceItem.isOnline()) {
				holder.txtStatus.setText(getString(R.string.online));
			} else {
				holder.txtStatus.setText(getString(R.string.offline));
			}
			
			// A new listener is set on every bind so that it captures the current position;
			// selectIndex is stored before the request-code-0 activity starts so onActivityResult
			// can find the device.
			holder.imgDeviceManager.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("settingIndex", position);
					setSelectIndex(position);
					intent.setClass(getActivity(), DeviceInfoActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			
			return convertView;
		}
	}

	private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }
	
	private String formatDateTime(long time) {
        // Zero is treated as "no time" and yields an empty label.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }

	/**
	 * The background step restarts the connect service and, if the app list is empty, reloads
	 * devices from the database; onPostExecute then rebuilds the shown rows on the main thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<DeviceItem>> {
		@Override
		protected ArrayList<DeviceItem> doInBackground(Void... params) {

			getApp().stopConnectService();			
        	// The database is read only when the app list is empty; any exception is printed and
        	// the list stays as it was.
        	if(getApp().getDeviceItems().size() == 0) {
	    		try {
					// The app's version code is passed to DatabaseUtil.
					PackageInfo packInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	    			DatabaseUtil dbUtil = new DatabaseUtil(getActivity(), packInfo.versionCode);
					getApp().setDeviceItems(dbUtil.getAllDevice());
				} catch (Exception e) {
					e.printStackTrace();
				}        	
        	}
        	getApp().startConnectService();	
        	
			// onPostExecute ignores this result and reads the app list directly.
			return getApp().getDeviceItems();
		}

		@Override
		protected void onPostExecute(ArrayList<DeviceItem> result) {
			int start, end;
			boolean hasMoreData = true;
			if (mIsStart) {
				// Pull-down example: 25 devices give end 10 with more data; 7 give end 7 and no
				// more; exactly 10 also give end 10 with hasMoreData false.
				if(LOAD_DATA_COUNT < getApp().getDeviceItems().size()) {
					end = LOAD_DATA_COUNT;
				} else {
					end = getApp().getDeviceItems().size();
					hasMoreData = false;
				}
				mListItems.clear();
				for (int i = 0; i < end; i++) {
					mListItems.add(getApp().getDeviceItems().get(i));
				}
				mCurIndex = end;
			} else {
				// Pull-up appends the next page after mCurIndex. With 25 devices, the first
				// pull-up adds 10..19. The second adds 20..24 and clears hasMoreData.
				start = mCurIndex;
				end = mCurIndex + LOAD_DATA_COUNT;

				// The empty branch keeps end as computed; only overflow clamps it and ends paging.
				if(end < getApp().getDeviceItems().size()) {
					
				} else {
					end = getApp().getDeviceItems().size();
					hasMoreData = false;
				}
				
				for (int i = start; i < end; i++) {
					mListItems.add(getApp().getDeviceItems().get(i));
				}				
				mCurIndex = end;	
			}
			
			deviceBlockAdapter.notifyDataSetChanged();

			// One task serves both directions, so both completion calls are made.
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
			mPullListView.setHasMoreData(hasMoreData);
			setLastUpdateTime();

			super.onPostExecute(result);
		}
	}

	/**
	 * Shows the add-device layout when the app list is empty; otherwise, while fewer than ten rows
	 * are shown, it appends only the app list's last device, one per call.
	 */
	public void update() {	
		if(getApp().getDeviceItems().size() == 0) {
			layoutDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		} else {
			layoutDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
			
			if(getApp().getDeviceItems().size() > 0 && mListItems.size() < LOAD_DATA_COUNT) {
				mListItems.add(getApp().getDeviceItems().get(getApp().getDeviceItems().size()-1));
				deviceBlockAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Keeps the number of shown rows the same but reloads them from the app list, so a removal
	 * shifts the later devices up. With 10 shown and 9 left, 9 are shown.
	 */
	public void notifyDataSetChanged() {
		// The row count is captured before clearing, since clearing would reset it to zero.
		int shownCount = mListItems.size();

		mListItems.clear();
		for (DeviceItem deviceItem : getApp().getDeviceItems()) {
			if(mListItems.size() >= shownCount)
				break;
			mListItems.add(deviceItem);
		}
		deviceBlockAdapter.notifyDataSetChanged();
	}

	/**
	 * The app kept in onCreate, so it is there also after the fragment has left its activity.
	 */
	private MyApplication getApp(){
		// Returns the field set in onCreate, without calling getActivity().
		return app;
	}
}
