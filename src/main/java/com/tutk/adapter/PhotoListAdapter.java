/*
 * Shows a grid of PhotoItem cells, each with a name, a selection mark and a thumbnail that is
 * loaded off the UI thread. getView reuses cells through ViewHolder and may start an
 * AsyncLoadImageTask. Before the task runs, it puts a transparent LoadedDrawable into the cell's
 * ImageView, and that drawable holds a weak reference back to the task. The task looks up or
 * builds a scaled bitmap, stores it in PhotoListActivity.gridViewBitmapCaches, and shows it only
 * if the view's drawable still points to that same task. This check keeps a recycled cell from
 * showing another row's image.
 */
package com.tutk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Common;
import com.tutk.model.PhotoItem;
import com.tutk.sample.R;
import com.tutk.sample.photo.PhotoListActivity;
import com.tutk.util.BitmapUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 
 * PhotoListAdapter is used to show photo item.
 *
 */
public class PhotoListAdapter extends BaseAdapter {

	private ArrayList<PhotoItem> beans;
	/**
	 * Selection mode; when true, every cell shows its check mark. Changed through setFlag.
	 */
	private boolean flag = false;
	private Context context;
	/**
	 * Target thumbnail size used by getBitmapFromUrl; the constructor always replaces these
	 * defaults.
	 */
	private int width = 120;
	private int height = 150;
	
	public PhotoListAdapter(Context context , ArrayList<PhotoItem> beans, int width , int height){
		this.beans = beans;
		this.context = context;
		this.width = width;
		this.height = height;
	}
	
	public void setFlag(boolean flag){
		this.flag = flag;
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
		final PhotoItem bean = beans.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.grid_item, null);;
			holder = new ViewHolder();
			holder.imageView = convertView.findViewById(R.id.img_view);
			holder.imgSelect = convertView.findViewById(R.id.select);
			holder.imgPlay = convertView.findViewById(R.id.img_play);
			holder.txtFileName = convertView.findViewById(R.id.txt_file_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Clears the image a recycled cell showed for its previous row.
		holder.imageView.setImageBitmap(null);
		
		// The placeholder drawable is set before execute so that onPostExecute and later getView
		// calls can find which task owns this view. The task gets the position, not the path, and
		// reads the path from beans itself.
		if (cancelPotentialLoad(bean.getPath(), holder.imageView)) {
			AsyncLoadImageTask task = new AsyncLoadImageTask(holder.imageView);
			LoadedDrawable loadedDrawable = new LoadedDrawable(task);
			holder.imageView.setImageDrawable(loadedDrawable);
			task.execute(position);
        }
		
		if(flag){
			holder.imgSelect.setVisibility(View.VISIBLE);
		}else{
			holder.imgSelect.setVisibility(View.GONE);
		}
		
		// Clears the old background first, then sets the checked or unchecked mark from the bean.
		holder.imgSelect.setBackground(null);
		
		if(bean.isCheck()){
			holder.imgSelect.setBackgroundResource(R.mipmap.check_a);
		}else{
			holder.imgSelect.setBackgroundResource(R.mipmap.check);
		}
		
		holder.txtFileName.setText(bean.getName());
		
		// The test is a substring match, so any path containing ".mp4" anywhere shows the play
		// icon.
		if (bean.getPath().contains(".mp4")){
			holder.imgPlay.setVisibility(View.VISIBLE);
		}else{
			holder.imgPlay.setVisibility(View.GONE);
		}
	
		return convertView;
	}

	/**
	 * A cache hit is returned as stored, since entries are put there already scaled. On a miss,
	 * the path picks the video or image decoder, and the result is scaled to width by height; the
	 * calling task writes it to the cache.
	 */
	private Bitmap getBitmapFromUrl(String url) {  
		Bitmap bm = PhotoListActivity.gridViewBitmapCaches.get(url);
        if (bm != null){
        	System.out.println(url);
            return bm;
        }

		if (url.contains(".mp4")){
			bm = getVideoThumbnail(url);
		}else{
			bm = Common.getBitmap(url,true);
		}
        return BitmapUtilities.getBitmapThumbnail(bm, width, height);

	}
	
	/**
	 * Get video thumbnail from video file
	 *
	 * @param videoPath video file name.
	 * @return Bitmap video thumbnail.
	 */
	private Bitmap getVideoThumbnail(String videoPath) {

		return ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Images.Thumbnails.MICRO_KIND);

	}
	
	 /**
	  * Returns true when a new load should start. That holds if the view has no live task, or if
	  * its task is for another path, in which case that task is cancelled. It returns false only
	  * when the same path is already loading. url is set only inside doInBackground, so a queued
	  * task that has not started yet counts as a different path and is cancelled.
	  */
	 private boolean cancelPotentialLoad(String url, ImageView imageView) {
		 	AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageView);

	        if (loadImageTask != null) {
	            String bitmapUrl = loadImageTask.url;
	            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
	            	loadImageTask.cancel(true);
	            } else {
	                // The same URL is already being downloaded.
	                return false;
	            }
	        }
	        return true;
	    }
	 
	 /**
	  * Returns null for a null view, for any drawable that is not a LoadedDrawable, or once the
	  * weakly held task has been collected.
	  */
	 private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageView) {
	        if (imageView != null) {
	            Drawable drawable = imageView.getDrawable();
	            if (drawable instanceof LoadedDrawable) {
	                LoadedDrawable loadedDrawable = (LoadedDrawable)drawable;
	                return loadedDrawable.getLoadImageTask();
	            }
	        }
	        return null;
	    }
	 
	class ViewHolder {  
		ImageView imageView;
		ImageView imgSelect;
		ImageView imgPlay;
		TextView txtFileName;
	}  
	
	@SuppressLint("StaticFieldLeak")
	private class AsyncLoadImageTask extends AsyncTask<Integer, Void, Bitmap> {

		private String url = null;
		/**
		 * The weak reference lets a cell be collected while its load is still running.
		 */
		private final WeakReference<ImageView> imageViewReference;
		
		AsyncLoadImageTask(ImageView view) {
			imageViewReference = new WeakReference<>(view);
		}

		@Override
		protected Bitmap doInBackground(Integer... positions) {
			url = beans.get(positions[0]).getPath();
			Bitmap bitmap = getBitmapFromUrl(url);
			PhotoListActivity.gridViewBitmapCaches.put(beans.get(positions[0]).getPath(),bitmap);
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task still reaches this point, but it shows nothing, because the bitmap
			// is replaced with null.
			if (isCancelled()) {
	            bitmap = null;
	        }
	        
	        if (imageViewReference != null) {
	            // If the view has been collected, get() yields null and getAsyncLoadImageTask
	            // returns null, so the identity check below fails and nothing is set.
	            ImageView imageView = imageViewReference.get();
	            AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageView);
	            // Change bitmap only if this process is still associated with it
	            if (this == loadImageTask) {
	                imageView.setImageBitmap(bitmap);
	                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            }
	        }
			super.onPostExecute(bitmap);
		}
		
		
	}
	
	/**
	 * A transparent placeholder whose only job is to tie an ImageView to its pending load.
	 * getLoadImageTask returns null after the task is collected.
	 */
	public static class LoadedDrawable extends ColorDrawable {
		private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

	    public LoadedDrawable(AsyncLoadImageTask loadImageTask) {
	        super(Color.TRANSPARENT);
	        loadImageTaskReference = new WeakReference<>(loadImageTask);
	    }

	    public AsyncLoadImageTask getLoadImageTask() {
	        return loadImageTaskReference.get();
	    }
	}
}
