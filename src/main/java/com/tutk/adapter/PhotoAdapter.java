/*
 * Lists groups of captured media, one row per CaptureItem, showing its date, last time, count and
 * a thumbnail of its first path. getView reuses rows through a ViewHolder kept in the row's tag,
 * and it decodes the thumbnail synchronously on every bind. The flag field switches rows between a
 * choose icon and a check box whose background follows isCheck. The class also contains
 * asynchronous loading pieces: a LoadedDrawable set on an ImageView holds a weak reference to an
 * AsyncLoadImageTask, which loads through the shared PhotoFragment cache and applies its bitmap
 * only if the view is still bound to that task.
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
import com.tutk.fragment.PhotoFragment;
import com.tutk.model.CaptureItem;
import com.tutk.sample.R;
import com.tutk.util.DensityUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PhotoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CaptureItem> beans;
    private boolean flag=false;
    /**
     * Holds today's date as yyyy-MM-dd, taken once at construction; getView compares each item's
     * date string to it to decide whether to show the today label.
     */
    private String strToday;
    private int width=120;
    private int height=150;
    public PhotoAdapter(Context context, ArrayList<CaptureItem> beans) {
        this.beans = beans;
        this.context = context;
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
        strToday = dateFormat.format(now);
        width= DensityUtil.dip2px(context,63.0F);
        height= DensityUtil.dip2px(context,63.0F);
    }

    public void setFlag(boolean flag) {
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

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CaptureItem bean = beans.get(position);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.capture_list_item, null);
            holder = new ViewHolder();
            holder.txtDate = convertView.findViewById(R.id.txt_date);
            holder.txtTime = convertView.findViewById(R.id.txt_time);
            holder.imgPhoto = convertView.findViewById(R.id.img_image);
            holder.txtCount = convertView.findViewById(R.id.txt_count);
            holder.imgChoose = convertView.findViewById(R.id.img_choose);
            holder.imgCheck = convertView.findViewById(R.id.img_check);
            // Storing the holder as the row's tag lets recycled rows skip the six findViewById
            // lookups.
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (bean.getDate().equals(strToday)) {

            holder.txtDate.setText(context.getString(R.string.today));

        }else{
            holder.txtDate.setText(bean.getDate());
        }
        holder.txtTime.setText(context.getString(R.string.finally_occurred)+" " +bean.getTime());
        holder.txtCount.setText(bean.getCount()+" "+context.getString(R.string.piece));
        // Clears the recycled row's old image before the new thumbnail is decoded synchronously.
        holder.imgPhoto.setImageBitmap(null);
        // Any path containing .mp4, matched case-sensitively anywhere in the string, takes the
        // video thumbnail branch; all other paths are decoded as images.
        if (bean.getFirstPath().contains(".mp4")){
            holder.imgPhoto.setImageBitmap(getVideoThumbnail(bean.getFirstPath()));
        }else {
            holder.imgPhoto.setImageBitmap(Common.getBitmap(bean.getFirstPath(),false));
        }
        if(flag){//处于编辑状态,显示选择框
            holder.imgCheck.setBackgroundResource(R.mipmap.check);
            holder.imgCheck.setVisibility(View.VISIBLE);
            holder.imgChoose.setVisibility(View.GONE);
        }else {
            //不处于编辑状态
            holder.imgCheck.setVisibility(View.GONE);
            holder.imgChoose.setVisibility(View.VISIBLE);
        }
        //根据checkbox的状态显示选择框的状态
        if(bean.isCheck()){
            holder.imgCheck.setBackgroundResource(R.mipmap.check_a);
        }else {
            holder.imgCheck.setBackgroundResource(R.mipmap.check);
        }
        return convertView;
       }

    class ViewHolder {
        TextView txtDate;
        TextView txtCount;
        TextView txtTime;
        ImageView imgPhoto;
        ImageView imgChoose;
        ImageView imgCheck;
    }

    /**
     * Looks in the shared PhotoFragment cache by path first, then decodes using the same .mp4 rule
     * as getView.
     */
    private Bitmap getBitmapFromUrl(String url){
        //先从缓存中查找是否有匹配的Bitmap对象，缓存中保存了不必从本地获取的Bitmap对象，可以快速进行加载
        Bitmap bitmap= PhotoFragment.listViewBitmapCaches.get(url);
        if(bitmap!=null){
            System.out.println(url);
            return bitmap;
        }
        if(url.contains(".mp4")){
            return getVideoThumbnail(url);
        }else {
            return Common.getBitmap(url,false);
        }
    }
    private Bitmap getVideoThumbnail(String videoPath){
        // MICRO_KIND asks the platform for its smallest thumbnail size, and the result is null
        // when no frame can be extracted.
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    //异步加载图片
    private boolean cancelPotentialLoad(String url,ImageView imgView) {
        // Returns true when the caller should start a new load, which is when no task is bound or
        // the bound task was for another url and has been cancelled. Returns false when the bound
        // task already targets this url. A task whose url is still null has not reached
        // doInBackground, so it is cancelled as well.
        AsyncLoadImageTask imgTask= getAsyncLoadImageTask(imgView);
        if(imgTask!=null){
            String bitmapUrl=imgTask.url;
            //任务的url为空或与传入的url不同时,knockUrl为真,取消旧任务
            boolean knockUrl=(bitmapUrl==null||!bitmapUrl.equals(url));
            if(knockUrl){
                imgTask.cancel(true);//打断前面的线程任务
            }else {
                return false;
            }
        }
        return true;
    }
    //给每个ImageView分配一个LoadedDrawable，来关联每个ImageView,实际上就关联了每个异步线程AsyncLoadImageTask
    private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imgView) {
        if (imgView != null) {
            // The task is reached only through the view's current drawable, so it is found only
            // while a LoadedDrawable is the image; setting any other image unbinds the task.
            Drawable drawable = imgView.getDrawable();//根据ImageView获取drawable对象
            if (drawable instanceof LoadedDrawable) {
                LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
                return loadedDrawable.getLoadImageTask();//获取绑定的异步加载线程对象
            }
        }
        return null;
    }
    /**
     * 此类内部封装了一个AsyncLoadImageTask弱引用，给每个ImageView分配一个LoadedDrawable
     */
    public static class LoadedDrawable extends ColorDrawable {
        /**
         * Held weakly, so the drawable alone does not keep a task alive.
         */
        private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;
        LoadedDrawable(AsyncLoadImageTask loadImageTask) {
            super(Color.TRANSPARENT);//设置LoadedDrawable为透明背景
            loadImageTaskReference = new WeakReference<>(loadImageTask);
        }
        AsyncLoadImageTask getLoadImageTask() {
            return loadImageTaskReference.get();
        }
    }
    @SuppressLint("StaticFieldLeak")
    private class AsyncLoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Held weakly, so a running task does not keep a scrolled-away or destroyed view in
         * memory.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set on the background thread in doInBackground and read from cancelPotentialLoad.
         */
        private String url=null;
        AsyncLoadImageTask(ImageView imgView) {
            imageViewReference = new WeakReference<>(imgView);
        }
        @Override
        protected Bitmap doInBackground(Integer... params) {
            //根据传入的下标position找到要加载的图片路径
            url = beans.get(params[0]).getFirstPath();
            Bitmap bitmap=getBitmapFromUrl(url);
            //添加到缓存中
            PhotoFragment.listViewBitmapCaches.put(beans.get(params[0]).getFirstPath(), bitmap);
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {//检查这个线程是否收到了cancel
                bitmap = null;
            }
            if (imageViewReference != null) {
                ImageView view = imageViewReference.get();
                // If the view has been collected, getAsyncLoadImageTask returns null, the
                // comparison fails and nothing is set.
                AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(view);
                if (this == loadImageTask) {//仅当本任务与ImageView绑定的任务相同时才设置图片
                    view.setImageBitmap(bitmap);
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
            super.onPostExecute(bitmap);
        }
    }
}
