package com.tutk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;

import java.util.ArrayList;

/**
 * One row per device: its name (the UID when it has none) and its count of unread alarms.
 * The caller's list is kept by reference.
 */
public class AlarmDeviceAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DeviceItem> deviceItems;

	public AlarmDeviceAdapter(Context context, ArrayList<DeviceItem> deviceItems) {
		this.context = context;
		this.deviceItems = deviceItems;
	}

	@Override
	public int getCount() {
		return deviceItems.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		DeviceItem item = deviceItems.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_device, parent, false);
			holder = new ViewHolder();
			holder.txtName = convertView.findViewById(R.id.txt_name);
			holder.txtNoRead = convertView.findViewById(R.id.txt_no_read);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (item.getName() != null && !item.getName().equals("")) {
			holder.txtName.setText(item.getName());
		} else {
			holder.txtName.setText(item.getUuid());
		}
		long noRead = 0;
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			DatabaseUtil database = new DatabaseUtil(context, versionCode);
			noRead = database.getNoReadCount(item.getUuid());
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.txtNoRead.setText(String.valueOf(noRead));
		return convertView;
	}

	class ViewHolder {
		TextView txtName;
		TextView txtNoRead;
	}
}
