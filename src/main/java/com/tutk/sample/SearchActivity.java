/*
 * Finds devices on the local network over UDP and lists them so they can be added to the app.
 * SendThread sets isDiscovery, broadcasts a discovery request three times, then clears the flag.
 * RecvThread listens on port 8634 while the flag is set and turns each accepted reply into a
 * DeviceItem posted to mHandler. On the UI thread, mHandler drops duplicate UUIDs into searchList
 * and copies entries into mListItems, the adapter's list, up to a page limit. Pull-down clears the
 * lists and searches again through GetDataTask, pull-up shows the next ten found devices, and each
 * row can save its device to the database.
 */
package com.tutk.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.refersh.PullToRefreshBase;
import com.refersh.PullToRefreshListView;
import com.tutk.IOTC.Common;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SearchActivity extends Activity {
	/**
	 * Page size for both the first fill and each pull-up step.
	 */
	private static final int LOAD_DATA_COUNT = 10;
	/**
	 * Used as a page counter by mHandler's limit but as a shown-item count by onPostExecute.
	 */
	private int mCurIndex = 0;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True for a pull-down (new search) and false for a pull-up (next page); GetDataTask branches
	 * on it.
	 */
	private boolean mIsStart = true;
	/**
	 * Every distinct device found in the current search; mListItems holds the shown slice of it.
	 */
	private ArrayList<DeviceItem> searchList = new ArrayList<DeviceItem>();
	private ArrayList<DeviceItem> mListItems = new ArrayList<DeviceItem>();
	private PullToRefreshListView pullToRefreshListView = null;
	private SearchDeviceAdapter searchDeviceAdapter = null;
	private Thread sendThread = null;
	private Thread recvThread = null;
	private ProgressDialog progressDialog = null;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// What 0 carries a DeviceItem built by RecvThread; handling it here keeps both lists
			// and the adapter on the UI thread.
			switch (msg.what) {
			case 0:
				DeviceItem item = (DeviceItem) msg.obj;
				boolean isExist = false;
				for (DeviceItem listed : searchList) {
					if (listed.getUuid().equals(item.getUuid())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					searchList.add(item);
					// Example: right after onCreate, mCurIndex is 10, so up to 10*10+10 = 110
					// items are shown live; further items stay only in searchList.
					if (mListItems.size() < mCurIndex * LOAD_DATA_COUNT
							+ LOAD_DATA_COUNT) {
						mListItems.add(item);
					}
					searchDeviceAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	/**
	 * Written by SendThread and read by RecvThread, GetDataTask and onDestroy: true only while the
	 * broadcasts are still being sent.
	 */
	private boolean isDiscovery = false;
	/**
	 * Kept across searches and closed only in onDestroy, since each thread creates its socket only
	 * when the field is null.
	 */
	private DatagramSocket sendSocket = null;
	private DatagramSocket recvSocket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getApp().addActivity(this);
		findViewById(R.id.img_back)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setResult(RESULT_OK);
						finish();
					}
				});
		final TextView txtSearch = findViewById(R.id.txt_search);
		txtSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog cannot be cancelled; it closes when the first device is accepted or
				// when the sending ends.
				progressDialog = ProgressDialog.show(SearchActivity.this,
						getString(R.string.holdtip),
						getString(R.string.search_device), true);
				// Clearing both lists before the threads start means replies from this search land
				// in empty lists.
				searchList.clear();
				mListItems.clear();
				searchDeviceAdapter.notifyDataSetChanged();
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (sendThread == null) {
							sendThread = new Thread(new SendThread());
							sendThread.start();
						} else {
							if (sendThread.isInterrupted()) {
								sendThread.start();
							}
						}
						try {
							// The pause lets SendThread set isDiscovery before RecvThread checks
							// its loop condition; without it the receive loop could exit at once.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (recvThread == null) {
							recvThread = new Thread(new RecvThread());
							recvThread.start();
						} else {
							if (recvThread.isInterrupted()) {
								recvThread.start();
							}
						}
					}
				}).start();
			}
		});
		pullToRefreshListView = findViewById(R.id.lv_device_list);
		pullToRefreshListView.setPullLoadEnabled(false);// 关闭上啦加载
		pullToRefreshListView.setScrollLoadEnabled(true);// 开启自动滑倒底部加载功能
		// Starting at 10 gives mHandler a limit of 110 until the first onPostExecute resets it to
		// the count it shows.
		mCurIndex = LOAD_DATA_COUNT;
		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setDividerHeight(0);
		mListItems.clear();
		searchDeviceAdapter = new SearchDeviceAdapter(this, mListItems);
		listView.setAdapter(searchDeviceAdapter);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsStart = true;
						searchList.clear();
						mListItems.clear();
						searchDeviceAdapter.notifyDataSetChanged();
						new GetDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsStart = false;
						IOTCAPIs.IOTC_Search_Device_Stop();
						// With mIsStart false, the task returns searchList at once and
						// onPostExecute appends the next page.
						new GetDataTask().execute();
					}
				});
		setLastUpdateTime();
		// Clicking here, after the adapter is set, starts a search as soon as the screen opens;
		// the handler needs searchDeviceAdapter set before it can notify it.
		txtSearch.performClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back ends the screen with RESULT_OK, the same result as the back image.
			setResult(RESULT_OK);
			finish();
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag first lets both thread loops end, so the joins can return.
		isDiscovery = false;
		// Each thread clears its own field when it ends, so the joins use the threads read here.
		Thread send = sendThread, recv = recvThread;
		if (send != null) {
			try {
				// Ends SendThread's 2 s sleep, so leaving does not wait for the rest of the broadcasts.
				send.interrupt();
				send.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (recv != null) {
			try {
				recv.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The fields are nulled only after both joins, so no running thread still relies on them.
		sendThread = null;
		recvThread = null;
		// Sockets are closed after the threads have ended, so no send or receive is still using
		// them.
		if (sendSocket != null) {
			sendSocket.close();
		}
		if (recvSocket != null) {
			recvSocket.close();
		}
		// Drops device messages posted late, so none reaches the adapter after the activity is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		progressDialog = null;
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time yields an empty label; the callers here always pass the current time, shown
		// as "MM-dd HH:mm".
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	private MyApplication getApp() {
		return (MyApplication) getApplication();
	}

	private class SearchDeviceAdapter extends BaseAdapter {
		private ArrayList<DeviceItem> beans;
		private Context context;

		SearchDeviceAdapter(Context context, ArrayList<DeviceItem> beans) {
			this.beans = beans;
			this.context = context;
		}

		@Override
		public int getCount() {
			return beans.size();
		}

		@Override
		public Object getItem(int position) {
			return beans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DeviceItem bean = beans.get(position);
			ViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_device_item,
						null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_device_name);
				holder.imgAdd = (ImageView) convertView
						.findViewById(R.id.img_add_device);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			boolean isExist = false;
			// A found device counts as already added when its UUID equals a saved one or contains
			// it.
			for (DeviceItem deviceItem : getApp().getDeviceItems()) {
				if (deviceItem.getUuid().equals(bean.getUuid())
						|| bean.getUuid().contains(deviceItem.getUuid())) {
					isExist = true;
					break;
				}
			}

			// Falls back to the UUID when the device reported no name.
			if (bean.getName() != null && !bean.getName().equals("")) {
				holder.tvName.setText(bean.getName());
			} else {
				holder.tvName.setText(bean.getUuid());
			}
			// Saved devices are greyed and lose the add button; new ones stay black with the
			// button shown.
			if (isExist) {
				holder.imgAdd.setVisibility(View.GONE);
				holder.tvName.setTextColor(0xFF686868);
			} else {
				holder.imgAdd.setVisibility(View.VISIBLE);
				holder.tvName.setTextColor(0xFF000000);
			}
			holder.imgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageInfo pi;
					try {
						// The app's version code is passed to the database helper.
						pi = getPackageManager().getPackageInfo(getPackageName(), 0);
						DatabaseUtil dbUtil = new DatabaseUtil(context, pi.versionCode);
						// New devices are saved with voice capture, voice recording and motion
						// warning on, and decode off.
						bean.setCapVoice(true);
						bean.setRecordVoice(true);
						bean.setMotionWarn(true);
						bean.setDecode(false);
						DeviceItem item = dbUtil.saveDevice(bean);
						// Only a saved item with a positive id is added to the app list; the
						// refresh then greys this row. Anything else shows an "add failed" toast.
						if(item != null
								&& item.getId() > 0){
							getApp().getDeviceItems().add(item);
							searchDeviceAdapter.notifyDataSetChanged();
						}else{
							Common.tutkToast(context, getString(R.string.add_failed));
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			ImageView imgAdd;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<DeviceItem>> {

		@Override
		protected ArrayList<DeviceItem> doInBackground(Void... params) {
			// A pull-up shows the next page of the devices already found, without a new search.
			if (!mIsStart) return searchList;
			if (sendThread == null) {
				sendThread = new Thread(new SendThread());
				sendThread.start();
			} else {
				if (sendThread.isInterrupted()) {
					sendThread.start();
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (recvThread == null) {
				recvThread = new Thread(new RecvThread());
				recvThread.start();
			} else {
				if (recvThread.isInterrupted()) {
					recvThread.start();
				}
			}
			// Waits in 200 ms steps until the first device is found or sending ends, so a search
			// with no answers returns an empty list after about 6 s.
			while (true) {
				if (!isDiscovery) {
					break;
				}
				if (searchList.size() == 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			return searchList;
		}

		@Override
		protected void onPostExecute(ArrayList<DeviceItem> result) {
			int index = 0;
			boolean hasMoreData = true;
			// Example with 25 found: a pull-down shows items 0-9 and sets mCurIndex to 10.
			// Pull-ups then add 10-19 and 20-24, and the last one sets hasMoreData to false. With
			// 10 or fewer found, the first page already clears hasMoreData.
			if (mIsStart) {
				int count = LOAD_DATA_COUNT;
				if (count >= searchList.size()) {
					count = searchList.size();
					hasMoreData = false;
				}
				mListItems.clear();
				for (int i = index; i < count; i++) {
					mListItems.add(searchList.get(i));
				}
				mCurIndex = count;
			} else {
				index = mCurIndex;
				int count = mCurIndex + LOAD_DATA_COUNT;
				if (count >= searchList.size()) {
					count = searchList.size();
					hasMoreData = false;
				}
				for (int i = index; i < count; i++) {
					mListItems.add(searchList.get(i));
				}
				mCurIndex = count;
			}
			searchDeviceAdapter.notifyDataSetChanged();
			// Both completion calls run, so the list leaves either refresh state whichever gesture
			// started the task.
			pullToRefreshListView.onPullDownRefreshComplete();
			pullToRefreshListView.onPullUpRefreshComplete();
			pullToRefreshListView.setHasMoreData(hasMoreData);
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}

	private class RecvThread implements Runnable {

		@Override
		public void run() {
			try {
				byte[] buffer = new byte[1024];
				DatagramPacket recvDatagramPacket = new DatagramPacket(buffer,
						buffer.length);
				// The socket is bound to port 8634 once and reused by later searches.
				if (recvSocket == null) {
					recvSocket = new DatagramSocket(8634);
				}
				while (isDiscovery) {
					try {
						// The one-second timeout makes receive() give up with an IOException,
						// caught inside the loop, so isDiscovery is checked again at least once
						// per second.
						recvSocket.setSoTimeout(1000);
						recvSocket.receive(recvDatagramPacket);
						if (buffer == recvDatagramPacket.getData()) {
							// Only the received bytes, taken from the packet's offset, are parsed,
							// not the whole 1024-byte buffer.
							byte[] reply = new byte[recvDatagramPacket.getLength()];
							System.arraycopy(recvDatagramPacket.getData(),
									recvDatagramPacket.getOffset(), reply, 0,
									recvDatagramPacket.getLength());
							Common.LanDiscoveryResponse response = new Common.LanDiscoveryResponse();
							response.parseContent(reply);
							// Only serials containing "0b" or "05" (either case) yield a device.
							// Other replies are skipped.
							if(response.getSerial().toLowerCase().contains("0b")
									|| response.getSerial().toLowerCase().contains("05")) {
                                DeviceItem item = new DeviceItem();
                                item.setUuid(response.getUID());
                                item.setType(response.getDeviceType());
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = item;
                                mHandler.sendMessage(msg);
                                // The first accepted device closes the search dialog; later ones
                                // find it null.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }else{
								// Skipped replies also skip the 200 ms pause before the next
								// receive.
								continue;
							}
						}
						Thread.sleep(200);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (InterruptedException | IOException e) {
				e.printStackTrace();
			}
			// Clearing the field lets the next search create a new receiver thread.
			recvThread = null;
		}
	}

	private class SendThread implements Runnable {

		@Override
		public void run() {
			isDiscovery = true;
			try {
				if (sendSocket == null) {
					// The socket is created unbound so reuse-address can be set before the bind to
					// port 8159; that option only takes effect when set before binding.
					sendSocket = new DatagramSocket(null);
					sendSocket.setReuseAddress(true);
					sendSocket.bind(new InetSocketAddress(8159));
				}
				sendSocket.setBroadcast(true);
				sendSocket.setReuseAddress(true);
				// Broadcast (setting lan.broadcast, by default the limited broadcast) to port 8633,
				// sent three times 2 s apart.
				InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("lan.broadcast", "255.255.255.255"));
				Common.LanDiscoveryRequest request = new Common.LanDiscoveryRequest(
						Common.DISCOVERY_REQUEST.getBytes());
				DatagramPacket sendDatagramPacket = new DatagramPacket(
						request.packContent(), request.packContent().length);
				sendDatagramPacket.setAddress(broadcastAddress);
				sendDatagramPacket.setPort(8633);
				for (int i = 3; i > 0; i--) {
					sendSocket.send(sendDatagramPacket);
					Thread.sleep(2000);
				}

			} catch (InterruptedException | IOException e) {
				e.printStackTrace();
			}
			// Clearing the flag ends RecvThread's loop and GetDataTask's wait.
			isDiscovery = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Clearing the field lets the next search create a new sender.
			sendThread = null;
		}
	}
}
