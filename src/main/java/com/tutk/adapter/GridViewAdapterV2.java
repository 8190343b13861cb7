/*
 * Fills a grid with one GridItem view per PhotoItem, reusing recycled views by casting them back
 * to GridItem. For each cell it shows or hides the selection marker according to flag, sets the
 * checked or unchecked background from the item's isCheck, and binds the item's bitmap.
 */
package com.tutk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.tutk.model.GridItem;
import com.tutk.model.PhotoItem;
import com.tutk.sample.R;

import java.util.ArrayList;

public class GridViewAdapterV2 extends BaseAdapter {
    private Context context;
    private ArrayList<PhotoItem> photoItems;
    private boolean flag;
    public GridViewAdapterV2(Context context, ArrayList<PhotoItem> photoItems) {
        flag=false;
        this.context=context;
        this.photoItems=photoItems;
    }

    @Override
    public int getCount() {
        return photoItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer rather than the PhotoItem, so callers must
        // index photoItems themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoItem photoItem=photoItems.get(position);
        GridItem gridItem;
        if (convertView == null) {
            gridItem = new GridItem(context);
            gridItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            // The cast relies on the grid handing back only views that this method created.
            gridItem = (GridItem) convertView;
        }
        //显示或隐藏select
        if(flag){
            gridItem.getmSelectView().setVisibility(View.VISIBLE);
        }else {
            gridItem.getmSelectView().setVisibility(View.GONE);
        }
        //选择gridView中的item时，在这里设置该图片的状态是选择还是未选择
        if(photoItem.isCheck()){
            gridItem.getmSelectView().setBackgroundResource(R.mipmap.check_a);
        }else {
            gridItem.getmSelectView().setBackgroundResource(R.mipmap.check);
        }
        //将图片信息绑定到每个GridItem中
        gridItem.setImgBitmap(photoItem.getBitmap());
        return gridItem;
    }
    //设置是否显示选择框
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
