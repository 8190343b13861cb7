/*
 * Shows the app's device list in a pull-to-refresh list that loads pages of LOAD_DATA_COUNT items
 * from the application's device list, and opens a preview screen when an online row is tapped.
 * mListItems is the shown slice: onCreateView fills the first page, GetDataTask either reloads the
 * first page (pull down) or appends the next page from mCurIndex (pull up), and
 * notifyDataSetChanged and update adjust it when the app list changes. DeviceListAdapter draws
 * rows straight from that same list, so each change to it is followed by notifying the adapter.
 * When the app list is empty, an add-device panel replaces the list.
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
import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;
import com.tutk.sample.PreviewActivity;
import com.tutk.sample.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainListFragment extends Fragment {

	/**
	 * Page size: the number of rows loaded first and the number added by each pull-up.
	 */
	public static final int LOAD_DATA_COUNT = 10;
	public DeviceListAdapter deviceListAdapter = null;
	private ListView mListView = null;
	private PullToRefreshListView mPullListView = null;
	/**
	 * Index in the app device list of the next item a pull-up appends, which is also the count of
	 * rows loaded by paging so far.
	 */
	private int mCurIndex = 0;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True for pull-down (reload the first page), false for pull-up (append). It is set just
	 * before a GetDataTask starts and read in its onPostExecute.
	 */
	private boolean mIsStart = true;
	/**
	 * Shared with deviceListAdapter as its backing list, so it is cleared and refilled in place
	 * and never replaced.
	 */
	public ArrayList<DeviceItem> mListItems = new ArrayList<DeviceItem>();
	private LinearLayout layoutDeviceList = null; 

	private RelativeLayout layoutAddDevice= null;
	private ImageView imageAddDevice = null;
	private MyApplication app = null;
	public PopupWindow popupWindowChannel = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept, so that a refresh still finishing after the screen has gone reaches the app.
		app = (MyApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_main_list, container, false);
		
		mPullListView = view.findViewById(R.id.pull_device_list); 
		// Loading more is started by scrolling to the end of the list, not by pulling up past it.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		// Set to a full page even when fewer devices exist. With 3 devices the next pull-up caps
		// end at 3, its loop from 10 to 3 does not run, and mCurIndex drops to 3.
		mCurIndex = LOAD_DATA_COUNT;
        mListView = mPullListView.getRefreshableView();
        mListView.setDividerHeight(0); 
        mListItems.clear();
        // Copies at most LOAD_DATA_COUNT items. With 4 devices the loop breaks at i = 4.
        for (int i = 0; i < LOAD_DATA_COUNT; i++)
        {
        	if(i >= getApp().getDeviceItems().size())
        		break;
        	mListItems.add(getApp().getDeviceItems().get(i));   	
        }
        deviceListAdapter = new DeviceListAdapter(getActivity(), mListItems);
        mListView.setAdapter(deviceListAdapter);     
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				mIsStart = true;
				new GetDataTask().execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				mIsStart = false;
				new GetDataTask().execute();
				
			}
		});
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
        	{
        		// A negative AV index marks a device with no open session, so only a toast is
        		// shown.
        		if (mListItems.get(position).getAvIndex() < 0)
        		{
        			Common.tutkToast(getActivity(), getString(R.string.device_offline_tip));
        			return;
        		}
        		Intent intent = new Intent();
        		// Type 3 is sent for single-channel devices and 2 for multi-channel ones. The row
        		// position is used directly as the device index because the rows are filled from
        		// the start of the app list.
        		int type = 3;
                if(getApp().getDeviceItems().get(position).getChannelCount() > 1)
                {
                	type = 2;
                }
                intent.putExtra("type", type);
        		intent.putExtra("deviceIndex", position);
        		intent.putExtra("position", 0);
        		intent.setClass(getActivity(), PreviewActivity.class);
        		startActivity(intent);
        	}
		});
        // Stamps the header's last-updated label with the current time.
        setLastUpdateTime();
        
        layoutDeviceList = view.findViewById(R.id.layout_device_list);
		layoutAddDevice= view.findViewById(R.id.layout_add_device);
		imageAddDevice = view.findViewById(R.id.image_add_device);
		
		// Asks for a new device by broadcasting the add-device action, both as the intent action
		// and as the "action" extra. This fragment does not open an add screen itself.
		imageAddDevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("action", Common.getAddDeviceAction());
				intent.setAction(Common.getAddDeviceAction());
				getApp().sendBroadcast(intent);
			}
		});
		// Exactly one of the two panels is visible: the add-device panel when the app list is
		// empty, the list otherwise. onActivityResult and update make the same choice.
		if(getApp().getDeviceItems().size() == 0)
		{
			layoutDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result refreshes. The rows are rebuilt to the previous count before the
		// panels are switched.
		if(resultCode== Activity.RESULT_OK)
		{
			notifyDataSetChanged();
			if(getApp().getDeviceItems().size() == 0)
			{
				layoutDeviceList.setVisibility(View.GONE);
				layoutAddDevice.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutDeviceList.setVisibility(View.VISIBLE);
				layoutAddDevice.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the channel picker popup for the device at position. It has one row per channel:
	 * tapping a row opens that channel's preview and closes the popup, and tapping the background
	 * closes it. The popup is built here but not shown.
	 */
	private void initControls(final int position)
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.listview_channel, null);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),getData(position), R.layout.listview_channel_item,	
					new String[] { "channel" }, new int[] { R.id.txt_channel });
		ListView listView = v.findViewById(R.id.listview);
		// For an offline device the channel list is hidden, which leaves only the background that
		// closes the popup.
		if (mListItems.get(position).getAvIndex() < 0)
		{
			listView.setVisibility(View.GONE);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int channel, long id) {
				Intent intent = new Intent();
				intent.putExtra("type", 2);
				intent.putExtra("deviceIndex", position);
				intent.putExtra("position", channel);
				intent.setClass(getActivity(), PreviewActivity.class);
				startActivity(intent);	
				popupWindowChannel.dismiss();
			}
			
		});
		RelativeLayout layoutParent = v.findViewById(R.id.layout_parent);
		layoutParent.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (popupWindowChannel.isShowing())
				{
					popupWindowChannel.dismiss();
				}
			}
		});
		// Full-screen, so the tap-to-close background covers the whole window. Focusable, so it
		// receives keys such as back.
		popupWindowChannel = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindowChannel.setOutsideTouchable(true);
		popupWindowChannel.setAnimationStyle(R.style.take_photo_anim);
		popupWindowChannel.update();
		popupWindowChannel.setTouchable(true);
		popupWindowChannel.setFocusable(true);
	}
	
	/**
	 * Labels each channel as the ch string plus a number counted from 1 and padded to two digits:
	 * index 0 gives "01" and index 11 gives "12".
	 */
	private List<Map<String, String>> getData(int position) 
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (int i = 0; i < mListItems.get(position).getChannelCount(); i++) 
		{
			Map<String, String> map = new HashMap<String, String>();
			String number = null;
			if (i + 1 < 10)
				number = "0" + Integer.toString(i + 1);
			else
				number = Integer.toString(i + 1);
			
			map.put("channel", getString(R.string.ch) + number);
			list.add(map);
		}
		return list;
	}
	
	private void setLastUpdateTime()
	{
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);   
	}
	
	/**
	 * Returns an empty label for time 0. Any other time is formatted as month-day hour:minute.
	 */
	private String formatDateTime(long time)
    {  
        if (0 == time)
        {
            return "";
        }  
        return mDateFormat.format(new Date(time));
    }  

	/**
	 * Reconnects the devices off the main thread, then updates the shown rows on the main thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<DeviceItem>>         
	{  
		@Override
		protected ArrayList<DeviceItem> doInBackground(Void... params)
		{
			// The connect service is stopped before the list may be reloaded and started again
			// after it, so it restarts with the current list.
			getApp().stopConnectService();
			// The database is read only when the app list is empty. A non-empty list is kept as it
			// is, and any failure is printed and leaves the list unchanged.
			if(getApp().getDeviceItems().size() == 0)
			{
				try 
				{
					PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					DatabaseUtil du = new DatabaseUtil(getActivity(), info.versionCode);
					getApp().setDeviceItems(du.getAllDevice());
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			getApp().startConnectService();
			return getApp().getDeviceItems();  
		}
		
		@Override  
		protected void onPostExecute(ArrayList<DeviceItem> result)
		{
			// hasMore becomes false once end reaches the app list size. On pull down, 25 devices
			// give end 10 with more data, and 7 give end 7 with none. On pull up from mCurIndex 10
			// with 25 devices, items 10 to 19 are appended; the next pull up from 20 caps end at
			// 25 and ends paging.
			int end = 0;
			boolean hasMore = true; 
			if (mIsStart)
			{
				end = LOAD_DATA_COUNT;
				if (end >= getApp().getDeviceItems().size())
				{
					end = getApp().getDeviceItems().size();
					hasMore = false;
				}
		        mListItems.clear();
	            for (int i = 0; i < end; i++)
	            {
	            	mListItems.add(getApp().getDeviceItems().get(i));  
	            }
	            mCurIndex = end;
			}
			else
			{
				int start = mCurIndex;
				end = mCurIndex + LOAD_DATA_COUNT;
				if (end >= getApp().getDeviceItems().size())
				{
					end = getApp().getDeviceItems().size();
					hasMore = false;
				}
				for(int i = start; i < end; i++)
				{
					mListItems.add(getApp().getDeviceItems().get(i));  
				}
				mCurIndex = end;
			}    
			deviceListAdapter.notifyDataSetChanged(); 
			// Both refresh states are finished, whichever pull started the task.
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
			mPullListView.setHasMoreData(hasMore);
			setLastUpdateTime();
			super.onPostExecute(result);  
		}
	}
	
	/**
	 * Switches the panels for the current app list. While fewer than a page of rows is shown, it
	 * appends the app list's last item as a new row.
	 */
	public void update()
	{
		if(getApp().getDeviceItems().size() == 0)
		{
			layoutDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
			if (getApp().getDeviceItems().size() > 0)
			{
				if (mListItems.size() < LOAD_DATA_COUNT)
				{
					mListItems.add(getApp().getDeviceItems().get(getApp().getDeviceItems().size() - 1));
					deviceListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
		

	/**
	 * Rebuilds mListItems from the start of the app list, keeping the previous row count. If the
	 * app list is now shorter, all of it is shown.
	 */
	public void notifyDataSetChanged()
	{
		// With 10 rows shown and 4 devices left, 4 rows remain; with 10 shown and 30 devices, the
		// first 10 are shown. If no rows are shown, the list stays empty.
		int shownCount = mListItems.size();
		mListItems.clear();
		for (DeviceItem item : getApp().getDeviceItems()) 
		{
			if (mListItems.size() >= shownCount)
			{
				break;
			}
			mListItems.add(item);
		}
		deviceListAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter over the list passed in, here mListItems. Item ids are the row positions.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<DeviceItem> deviceInfoList = null;

		DeviceListAdapter(Context context, ArrayList<DeviceItem> deviceInfoList) {
			this.deviceInfoList = deviceInfoList;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.deviceInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.deviceInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			LinearLayout layoutInfo;
			RelativeLayout layoutDevicePreview;
			ImageView imgPreview;
			ImageView imgPlay;
			TextView txtName;
			TextView txtSerial;
			TextView txtStatus;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row keeps its child views in a ViewHolder tag, so the views are looked up
			// only when a row is first inflated.
			ViewHolder holder = null;
			DeviceItem item = this.deviceInfoList.get(position);
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.device_list_item, null);
				holder = new ViewHolder();
				holder.layoutInfo = convertView.findViewById(R.id.layout_info);
				holder.layoutDevicePreview = convertView.findViewById(R.id.layout_device_preview);
				holder.imgPreview = convertView.findViewById(R.id.img_preview);
				holder.imgPlay = convertView.findViewById(R.id.img_play);
				holder.txtName = convertView.findViewById(R.id.txt_name);
				holder.txtSerial = convertView.findViewById(R.id.txt_serial);
				holder.txtStatus = convertView.findViewById(R.id.txt_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtName.setText(item.getName());
			// The bitmap is cleared first so a recycled row does not keep the previous device's
			// snapshot.
			holder.imgPreview.setImageBitmap(null);
			if (item.getImage() != null) {
				holder.imgPreview.setImageBitmap(item.getImage());
			} else {
				holder.imgPreview.setBackgroundResource(R.drawable.main_preview_bg);
			}
			holder.imgPlay.setBackgroundResource(R.mipmap.click_play);
			// A null or empty name falls back to the device UUID, which overwrites the name set
			// above.
			if (item.getName() != null && !item.getName().equals("")) {
				holder.txtName.setText(item.getName());
			} else {
				holder.txtName.setText(item.getUuid());
			}
			if (item.isOnline()) {
				holder.txtStatus.setText(getString(R.string.online));
			} else {
				holder.txtStatus.setText(getString(R.string.offline));
			}
			return convertView;
		}
	}

	/**
	 * The app kept in onCreate, so it is there also after the fragment has left its activity.
	 */
	private MyApplication getApp()
	{
		return app;
	}
}
