/*
 * Lists devices found by a search and marks those already in the app-wide device list held by
 * MyApplication. Known devices appear in black without an add icon. Others appear in grey with an
 * add icon, and tapping it appends the device to the app list and redraws. The context must be a
 * SearchActivity, because getApp casts it.
 */
package com.tutk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;
import com.tutk.sample.R;
import com.tutk.sample.SearchActivity;

import java.util.ArrayList;

/**
 * 探索设备时的设备item适配器
 * Device item adapter when searching device.
 * 
 */

public class SearchDeviceAdapter extends BaseAdapter {
	
	private ArrayList<DeviceItem> beans;
	private Context context;
	
	public SearchDeviceAdapter(Context context, ArrayList<DeviceItem> beans){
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
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.search_device_item, null);
			holder = new ViewHolder();
			holder.tvName = convertView.findViewById(R.id.tv_device_name);
			holder.imgAdd = convertView.findViewById(R.id.img_add_device);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// A linear scan of the app's list, matching by uuid equality alone; names are not
		// compared.
		boolean isExisted = false;
		for (DeviceItem deviceItem : getApp().getDeviceItems()) {
			if (deviceItem.getUuid().equals(bean.getUuid())) {
				isExisted = true;
				break;
			}
		}
		
		// Falls back to the uuid when the name is null or empty, so a row is never blank.
		if (bean.getName() == null || bean.getName().equals("")){
			holder.tvName.setText(bean.getUuid());
		}else{
			holder.tvName.setText(bean.getName());
		}
		if (isExisted) {
			holder.imgAdd.setVisibility(View.GONE);
			holder.tvName.setTextColor(Color.BLACK);
		} else {
			holder.imgAdd.setVisibility(View.VISIBLE);
			// A non-added row's name is drawn in an opaque grey.
			holder.tvName.setTextColor(0xFF686868);
		}
		
		// Adds this bean to the app's list; the refresh then shows the row as added, without its
		// add icon.
		holder.imgAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				getApp().getDeviceItems().add(bean);
				notifyDataSetChanged();
				
			}
		});
		
		return convertView;
	}
	
	private MyApplication getApp() {
        // Throws ClassCastException if the adapter was built with any context other than a
        // SearchActivity.
        return (MyApplication) ((SearchActivity) context).getApplication();
    }
	
	class ViewHolder {  
		TextView tvName;
		ImageView imgAdd;
	}  

}
