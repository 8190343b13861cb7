/*
 * Shows the application's device list in a pull-to-refresh list, ten items at a time, and opens
 * the alarm list for a tapped device. mListItems is the page handed to the adapter, and mCurIndex
 * counts how many of the application's items it holds. The first page is filled when the view is
 * created. A pull down refills it from the start, and a pull up appends the next ten, both through
 * GetDataTask. When the application has no devices, an add-device layout replaces the list.
 */
package com.tutk.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.refersh.PullToRefreshBase;
import com.refersh.PullToRefreshListView;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.adapter.AlarmDeviceAdapter;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;
import com.tutk.sample.alarm.AlarmListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmDeviceFragment extends Fragment  {

	/**
	 * Number of application items already copied into mListItems; the next pull up starts copying
	 * from this index.
	 */
	private int mCurIndex = 0;
	private final static int LOAD_DATA_COUNT = 10;
	/**
	 * True for a pull down (restart from the first item), false for a pull up (append);
	 * GetDataTask reads it when it finishes.
	 */
	private boolean mIsStart = true;
	private PullToRefreshListView pullToRefreshListView = null;
	private ListView lvAlarmDevice = null;
	private AlarmDeviceAdapter alarmDeviceAdapter = null;


	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Backing list shared with the adapter, so it is mutated in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<DeviceItem> mListItems = new ArrayList<>();

	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm_device, container, false);
		pullToRefreshListView = view.findViewById(R.id.lv_device_list);
		pullToRefreshListView.setPullLoadEnabled(false);
		pullToRefreshListView.setScrollLoadEnabled(true);
		// With 23 devices this is 10, with 4 devices it is 4, matching the count copied into
		// mListItems below.
		mCurIndex = Math.min(LOAD_DATA_COUNT, getApp().getDeviceItems().size());
		lvAlarmDevice = pullToRefreshListView.getRefreshableView();
		lvAlarmDevice.setDividerHeight(0);

		mListItems.clear();
		int loadCount = LOAD_DATA_COUNT;

		if (LOAD_DATA_COUNT > getApp().getDeviceItems().size()) {
			loadCount = getApp().getDeviceItems().size();
		}

		for (int i = 0; i < loadCount; ++i) {
			mListItems.add(getApp().getDeviceItems().get(i));
		}

		alarmDeviceAdapter = new AlarmDeviceAdapter(getActivity(), mListItems);
		lvAlarmDevice.setAdapter(alarmDeviceAdapter);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsStart = true;
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsStart = false;
				// IOTC_Search_Device_Stop is called only on the pull-up path, before the next page
				// is loaded.
				IOTCAPIs.IOTC_Search_Device_Stop();
				new GetDataTask().execute();
			}
		});


		lvAlarmDevice.setOnItemClickListener(new OnListViewItemListSelectedListener());
		setLastUpdateTime();


		// Same view id as pullToRefreshListView, so both fields refer to one view; it is hidden in
		// favour of layoutAddDevice when the device list is empty.
		lvDeviceList = view.findViewById(R.id.lv_device_list);
		layoutAddDevice = view.findViewById(R.id.layout_add_device);


		if (getApp().getDeviceItems().size() == 0){
			lvDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		}else {
			lvDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
		}


		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The empty check is repeated on each resume and in update(), so the visible view follows
		// the current size of the application's device list.
		if (getApp().getDeviceItems().size() == 0){
			lvDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		}else {
			lvDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
			alarmDeviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Public entry that applies the same empty or non-empty switch as onResume without waiting for
	 * a resume.
	 */
	public void update(){
		if (getApp().getDeviceItems().size() == 0){
			lvDeviceList.setVisibility(View.GONE);
			layoutAddDevice.setVisibility(View.VISIBLE);
		}else {
			lvDeviceList.setVisibility(View.VISIBLE);
			layoutAddDevice.setVisibility(View.GONE);
			alarmDeviceAdapter.notifyDataSetChanged();
		}
	}




    private class OnListViewItemListSelectedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent intent = new Intent();
            // Pages are always copied from the start of the application's list, so this position
            // equals the item's index in that list.
            intent.putExtra("selectIndex",position);
			intent.setClass(getActivity(),AlarmListActivity.class);
			startActivity(intent);
        }

    }

	@SuppressLint("StaticFieldLeak")
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<DeviceItem>> {
		@Override
		protected ArrayList<DeviceItem> doInBackground(Void... params) {
				// Only hands back the application's list; onPostExecute reads that list again
				// directly and does not use result.
				return getApp().getDeviceItems();
		}

		@Override
		protected void onPostExecute(ArrayList<DeviceItem> result) {
			boolean hasMore = true;
			int loadCount = 0;
			// Pull down refills from index 0. With exactly 10 devices, loadCount >= size holds, so
			// setHasMoreData receives false.
			if (mIsStart) {
				loadCount = LOAD_DATA_COUNT;
				if (loadCount >= getApp().getDeviceItems().size()) {
					loadCount = getApp().getDeviceItems().size();
					hasMore = false;
				}

				mListItems.clear();
				for (int i = 0; i < loadCount; ++i) {
					mListItems.add(getApp().getDeviceItems().get(i));
				}
				mCurIndex = loadCount;

			} else {
				// Pull up extends the window by ten. With 23 devices and mCurIndex 20, loadCount
				// 30 is clamped to 23, items 20 to 22 are appended, mCurIndex becomes 23 and
				// hasMore is false.
				loadCount = mCurIndex + LOAD_DATA_COUNT;
				if (loadCount >= getApp().getDeviceItems().size()) {
					loadCount = getApp().getDeviceItems().size();
					hasMore = false;
				}

					int startIndex = mCurIndex;
					for (; startIndex < loadCount; ++startIndex) {
						mListItems.add(getApp().getDeviceItems().get(startIndex));
					}
					mCurIndex = loadCount;
			}

			alarmDeviceAdapter.notifyDataSetChanged();
			// Both completion calls are made because the same task serves either pull direction.
			pullToRefreshListView.onPullDownRefreshComplete();
			pullToRefreshListView.onPullUpRefreshComplete();
			pullToRefreshListView.setHasMoreData(hasMore);
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}

    private void setLastUpdateTime() {
		pullToRefreshListView.setLastUpdatedLabel(formatDateTime(System.currentTimeMillis()));
	}
	
    /**
     * A time of 0 yields an empty label; otherwise the result is month-day hour:minute.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

	private PullToRefreshListView lvDeviceList = null;
	private RelativeLayout layoutAddDevice = null;

	/**
	 * Casts the host activity's application; getActivity() is used directly, so the fragment must
	 * be attached.
	 */
	private MyApplication getApp (){
		return (MyApplication)getActivity().getApplication();
	}
}
