/*
 * Shows a grid of photos whose cells are filled from a list of PhotoItem objects, with each cell's
 * ImageView tagged by the image path from the adapter's own string array. The scroll listener
 * registered on the GridView records the visible range on every scroll. On the first scroll report
 * with visible cells, and each time scrolling goes idle, loadBitmaps walks that range. For each
 * position it takes the thumbnail from an LruCache, or decodes it with Common.getBitmap and caches
 * it, then finds the cell by tag and sets the image directly. The flag field switches the
 * selection marker on or off for every cell.
 */
package com.tutk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.tutk.IOTC.Common;
import com.tutk.model.PhotoItem;
import com.tutk.sample.R;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter {
    /**
     * Forces one load pass on the first onScroll that reports visible cells, because the idle
     * callback only fires after the user scrolls; it is cleared after that pass.
     */
    private boolean isFirstEnterThisActivity = true;
    private Context context;
    private ArrayList<PhotoItem> photoItems;
    /**
     * When true, getView shows the selection marker on every cell; it is set through setFlag and
     * applied on the next rebind.
     */
    private boolean flag=false;
    /**
     * Maps an image path to its decoded thumbnail, with each entry charged in bytes by sizeOf
     * below.
     */
    private LruCache mLruCache;
    private GridView mGridView;
    //第一个可见的item的下标
    private int mFirstVisibleItem;
    /**
     * Paired with mFirstVisibleItem so the idle callback, which receives no range, can reuse the
     * last range onScroll reported.
     */
    private int mVisibleItemCount;
    public void setFlag(boolean flag){
        this.flag=flag;
    }
    private class ScrollListenerImpl implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The range is recorded on every scroll so onScrollStateChanged has current values
            // when scrolling stops.
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;

            //gridView第一次显示时调用,当底部有新item出现时也会调用
            if (isFirstEnterThisActivity && visibleItemCount > 0) {
                System.out.println("---> 第一次进入该界面");
                loadBitmaps(firstVisibleItem, visibleItemCount);
                isFirstEnterThisActivity=false;
            }
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //GridView滑动停止时才加载图片,过程中不加载图片
            if(scrollState==SCROLL_STATE_IDLE){
                System.out.println("---> GridView停止滑动"+"  mFirstVisibleItem="+mFirstVisibleItem+",mVisibleItemCount="+mVisibleItemCount);
                loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
            }
        }
    }

    public GridViewAdapter(Context context, int resource, String[] objects, ArrayList<PhotoItem> photoItems,GridView gridView) {
        super(context, resource, objects);
        this.context=context;
        this.photoItems=photoItems;
        mGridView=gridView;
        // Installing the listener here replaces any scroll listener already set on the grid.
        mGridView.setOnScrollListener(new ScrollListenerImpl());

        //为了避免程序出现OOM
        int maxSize=(int) (Runtime.getRuntime().maxMemory())/3;
        // The cap is a third of the maximum heap in bytes; for example, a 256 MB heap gives
        // 268435456 / 3 = 89478485 bytes. Past that cap, the least recently used entries are
        // evicted first.
        mLruCache=new LruCache(maxSize){
            //在每次缓存新图片的时候回调
            @Override
            protected int sizeOf(Object key, Object value) {
                Bitmap bitmap=(Bitmap)value;
                // Each entry is charged its pixel byte count: a 100 x 100 ARGB_8888 bitmap has 400
                // row bytes times 100 rows, which is 40000.
                return bitmap.getRowBytes()*bitmap.getHeight();
            }
        };
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoItem photoItem= photoItems.get(position);
        // The tag comes from the adapter's string array, while loadBitmaps searches by PhotoItem
        // path, so loadBitmaps only updates a cell when the two strings at that position are
        // equal.
        String imgPath=(String)getItem(position);
        if(convertView==null){
            convertView  =LayoutInflater.from(getContext()).inflate(R.layout.grid_item, null);
        }
        ImageView imageView=convertView.findViewById(R.id.img_view);
        imageView.setTag(imgPath);
        // Clears whatever a recycled view last showed before choosing the bitmap or the
        // placeholder. The LruCache is not read here, so cached thumbnails reach a cell only
        // through loadBitmaps.
        imageView.setImageBitmap(null);
        if(photoItem.getBitmap()!=null){
            imageView.setImageBitmap(photoItem.getBitmap());
        }else{
            imageView.setImageResource(R.mipmap.ic_placeholder);
        }
        //设置sSelect选择状态
        ImageView imgSelect=convertView.findViewById(R.id.select);
        if(flag){
            imgSelect.setVisibility(View.VISIBLE);
        }else {
            imgSelect.setVisibility(View.GONE);
        }
        if(photoItem.isCheck()){
            imgSelect.setBackgroundResource(R.mipmap.check_a);
        }else {
            imgSelect.setBackgroundResource(R.mipmap.check);
        }
        return convertView;
    }

    /**
     * 从缓存中获取图片
     */
    private void setImageForImageView(String imgPath,ImageView img){
        Bitmap bitmap=getBitmapFromLruCache(imgPath);
        if(bitmap!=null){
            img.setImageBitmap(bitmap);
        }else {
            img.setImageResource(R.mipmap.ic_placeholder);
        }
    }
    /**
     * 将图片保存到LruCache中
     */
    public void addBitmapToLruCache(String url,Bitmap bitmap){
        // Keeps the first bitmap stored for a path and skips nulls, so a failed decode leaves no
        // entry and is tried again on the next pass.
        if(bitmap!=null && getBitmapFromLruCache(url)==null){
            mLruCache.put(url,bitmap);
        }
    }

    /**
     * 从缓存中取出图片
     */
    public Bitmap getBitmapFromLruCache(String url){
        return (Bitmap)mLruCache.get(url);
    }

    /**
     * 加载gridView可见范围内的bitmap对象
     */
    private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
        try {
            // Covers positions first through first + count - 1; for example, first 6 and count 9
            // loads positions 6 through 14.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                String url = photoItems.get(i).getPath();
                Bitmap bitmap = getBitmapFromLruCache(url);
                if(bitmap==null) {//缓存中无图片
                    System.out.println("--->XXXXX 图片" + url + "不在缓存中,所以从SDCard读取");
                    // Decodes a sampled-down thumbnail of the file on the calling thread.
                    Bitmap thumbnail= Common.getBitmap(url, true);
                    // findViewWithTag compares tags with equals, so only a currently attached cell
                    // bound to this path is updated; a path with no such cell just gets cached.
                    ImageView imageView = mGridView.findViewWithTag(url);
                    if(imageView!=null&&thumbnail!=null){
                        imageView.setImageBitmap(thumbnail);
                    }
                    //将bitmap添加到缓存中
                    addBitmapToLruCache(url,thumbnail);
                }else {//缓存中有图片
                    System.out.println("--->OOOOO 图片在缓存中=" + url + ",从缓存中取出即可");
                    ImageView imageView=mGridView.findViewWithTag(url);
                    if(imageView!=null&&bitmap!=null){
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a position beyond the end of photoItems, ends the whole pass,
            // and the cells after it keep their placeholder until the next idle.
            e.printStackTrace();
        }
    }

}
