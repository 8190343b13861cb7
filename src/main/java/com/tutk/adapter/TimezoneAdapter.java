/*
 * Shows a list of Timezone beans, one text row each, with a check image visible only on beans
 * whose check flag is set. Rows are reused through ViewHolder, so every field is set again on each
 * getView call.
 */
package com.tutk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.model.Timezone;
import com.tutk.sample.R;

import java.util.ArrayList;

/**
 * TimezoneAdapter shows the time zones and marks the checked one.
 * 
 */
public class TimezoneAdapter extends BaseAdapter {
	
	private ArrayList<Timezone> beans;
	private Context context;
	
	public TimezoneAdapter(Context context, ArrayList<Timezone> beans){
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The bean at this position supplies both the row label and the check state.
		final Timezone bean = beans.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder holder = null;
		if(convertView == null)
		{   
			convertView = inflater.inflate(R.layout.timezone_item, null);
			holder = new ViewHolder();
			holder.txtTimezone = convertView.findViewById(R.id.txt_timezone);
			holder.imgTimezone = convertView.findViewById(R.id.img_timezone);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtTimezone.setText(bean.getTimezone());
		// GONE rather than INVISIBLE, so an unchecked row keeps no space for the image.
		if(bean.isCheck()){
			holder.imgTimezone.setVisibility(View.VISIBLE);
		}else{
			holder.imgTimezone.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	/**
	 * Caches the two child views so a reused row skips findViewById.
	 */
	class ViewHolder {  
		TextView txtTimezone;
		ImageView imgTimezone;
	}  

}
