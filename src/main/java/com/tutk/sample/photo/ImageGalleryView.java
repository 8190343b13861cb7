/*
 * Shows a swipeable pager of the still images whose paths arrive in the intent, opened at the one
 * named by the "name" extra. onCreate drops .mp4 entries, builds one ZoomImageView per remaining
 * path and finds the start index in that filtered list. The adapter only adds and removes those
 * prebuilt views. Bitmaps are decoded on demand: the selected page gets its bitmap and the page
 * listener clears the one it leaves, with mPagerPosition as the cursor they share. A rotation
 * rebuilds every view for the new orientation, toggles fullscreen and the title bar, and reloads
 * the current page.
 */
package com.tutk.sample.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.sample.R;
import com.tutk.view.CommonVideoView;
import com.tutk.view.ZoomImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageGalleryView extends Activity {
	private ViewPager mViewPager;
	private int mPagerPosition = 0;//记录点击跳入的那张图片的位置
	/**
	 * imagePaths and views stay parallel, since each kept path adds exactly one view, so one index
	 * addresses both.
	 */
	private ArrayList<String> imagePaths = new ArrayList<>();// list 放照片路径
	private ArrayList<View> views = new ArrayList<>();// 放ImageView的集合
	private MyPagerAdapter viewPagerAdapter = null;
    private TextView txtTitle = null;
	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_gallery_view);
        getApp().addActivity(this);
		String name = getIntent().getStringExtra("name");
		// The "path" extra is the caller's whole directory listing, so videos are filtered out
		// here; any path containing ".mp4" anywhere is dropped.
		for (String image : getIntent().getStringArrayListExtra("path")) {
			if(image.contains(".mp4"))
				// 如果是视频的话，跳过
				continue;
			imagePaths.add(image);
			ZoomImageView view = new ZoomImageView(this);
			try {
				// Landscape pages fill the screen; portrait pages get a fixed height of 400
				// pixels.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				} else {
					 view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			views.add(view);
		}

		// Counts entries until the one equal to the "name" extra, e.g. with filtered paths [a.jpg,
		// b.jpg, c.jpg] and name b.jpg the loop stops at 1. It runs after filtering, so the index
		// matches views.
		mPagerPosition = 0;
        for (String imagePath : imagePaths) {
            if (imagePath.equals(name)) {
                break;
            }
            mPagerPosition++;
        }

		// 实例化布局文件
        txtTitle = findViewById(R.id.title_preview);
        mViewPager = findViewById(R.id.mPager);

		viewPagerAdapter = new MyPagerAdapter(this, views);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mViewPager.setAdapter(viewPagerAdapter);
		// Only the start page is decoded now; the other pages stay empty until onPageSelected
		// loads them.
		mViewPager.setCurrentItem(mPagerPosition);
		Bitmap bitmap = Common.getBitmap(imagePaths.get(mPagerPosition), false);
        ((ZoomImageView) views.get(mPagerPosition)).setImageBitmap(bitmap);
		if (imagePaths.get(mPagerPosition).contains(".mp4")) {
            ((CommonVideoView) views.get(mPagerPosition)).start();
		}

        File f = new File(imagePaths.get(mPagerPosition));
        // Title is the file name plus the 1-based position, e.g. "b.jpg(2/3)" for index 1 of 3
        // images.
        txtTitle.setText(f.getName() + "(" + Integer.toString(mPagerPosition + 1) + "/"
                + Integer.toString(imagePaths.size()) + ")");

        ImageView imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
	}
    private MyApplication getApp()
    {
        return (MyApplication)getApplication();
    }

	/**
	 * Runs when the activity handles rotation itself, so mPagerPosition survives. The views are
	 * recreated because their layout height depends on orientation, and the new views hold no
	 * bitmap, so the current page is decoded again at the end.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fullscreen(true);
			findViewById(R.id.layout_storage_title).setVisibility(View.GONE);
		} else {
			fullscreen(false);
			findViewById(R.id.layout_storage_title).setVisibility(View.VISIBLE);
		}
		views.clear();
		for (String image : imagePaths) {
			ZoomImageView view = new ZoomImageView(this);
			try {
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				} else {
					 view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			views.add(view);
		}
		viewPagerAdapter = new MyPagerAdapter(this.getApplicationContext(), views);
		mViewPager.setAdapter(viewPagerAdapter);
		mViewPager.setCurrentItem(mPagerPosition);
		Bitmap bitmap = Common.getBitmap(imagePaths.get(mPagerPosition), false);
		((ZoomImageView) views.get(mPagerPosition)).setImageBitmap(bitmap);
	}

	/**
	 * Pages are the prebuilt views themselves: instantiateItem adds the view for a position and
	 * returns it as the page key, isViewFromObject matches by identity, and destroyItem removes it
	 * again, so nothing is inflated here.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		Context mContext = null;
		// 用来放ImageView的集合
		ArrayList<View> photoViews = null;
		Bitmap bitmap;

		MyPagerAdapter(Context context, ArrayList<View> views) {
			this.mContext = context;
			this.photoViews = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return photoViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// ViewGroup.addView throws if the view still has a parent; that is caught and logged,
			// and the view is returned either way so the pager still has a key for the page.
			try {
				((ViewPager) container).addView(photoViews.get(position), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photoViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * Returning null means the pager keeps no adapter state of its own across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}


		@SuppressLint("SetTextI18n")
        @Override
		public void onPageSelected(int pagerPosition) {
			try {
				// The drawing cache of the page being left is built and its bitmap recycled; any
				// exception here, such as a null cache, is logged and the swap continues.
				views.get(mPagerPosition).setDrawingCacheEnabled(true);

                Bitmap bitmap = views.get(mPagerPosition).getDrawingCache();
                views.get(mPagerPosition).setDrawingCacheEnabled(false);
                bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The page left gives up its decoded bitmap; it is decoded again when selected.
			((ZoomImageView) views.get(mPagerPosition)).setImageBitmap(null);
			mPagerPosition = pagerPosition;
			Bitmap bitmap = Common.getBitmap(imagePaths.get(pagerPosition), false);
			((ZoomImageView) views.get(pagerPosition)).setImageBitmap(bitmap);

            File f = new File(imagePaths.get(mPagerPosition));
            txtTitle.setText(f.getName() + "(" + Integer.toString(mPagerPosition + 1) + "/"
                    + Integer.toString(imagePaths.size()) + ")");

            if (imagePaths.get(pagerPosition).contains(".mp4")) {
                ((CommonVideoView) views.get(pagerPosition)).start();
            }

        }

	}

	/**
	 * Landscape sets FLAG_FULLSCREEN in the window attributes and adds FLAG_LAYOUT_NO_LIMITS so
	 * the window may extend past the screen bounds; portrait masks the first flag out and clears
	 * the second.
	 */
	private void fullscreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
}
