/*
 * A grid cell view that inflates grid_item into itself and keeps references to its image view and
 * its selection-mark view. It implements Checkable by holding a boolean only; setting or toggling
 * the flag changes no view.
 */
package com.tutk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tutk.sample.R;

public class GridItem extends RelativeLayout implements Checkable {
	private ImageView mImgView = null;
	private ImageView mSelectView = null;
	private boolean mChecked;
	private Context mContext;
	
	
	/**
	 * Only this constructor inflates the layout; the one-argument and two-argument constructors
	 * chain here, passing null attributes and style 0.
	 */
	public GridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

        LayoutInflater.from(mContext).inflate(R.layout.grid_item, this);
		mImgView = findViewById(R.id.img_view);
		mSelectView = findViewById(R.id.select);
	}
	
	
	
	public GridItem(Context context) {
		this(context, null);
	}
	
	public GridItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Stores the flag only; the selection mark is not shown, hidden or refreshed here.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void toggle() {
		setChecked(!mChecked);
	}
	
	public void setImgBitmap(Bitmap bitmap){
		// Guards the case where the inflated layout has no img_view.
		if(mImgView != null)
			mImgView.setImageBitmap(bitmap);
	}



	public ImageView getmSelectView() {
		return mSelectView;
	}



	/**
	 * Replaces the held reference only; the view hierarchy is unchanged.
	 */
	public void setmSelectView(ImageView mSelectView) {
		this.mSelectView = mSelectView;
	}
}
