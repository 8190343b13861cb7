/*
 * Lists the files of the directory given by the "file_path" extra as a grid of thumbnails and
 * opens each in a video player or the image gallery. onResume scans the directory on a worker
 * thread into photos while a progress dialog shows, and mHandler copies the result into photoItems
 * and binds or refreshes the adapter. An edit mode lets the user check items, check all and delete
 * the checked files, keeping the static path list in step. Scrolling removes and recycles cached
 * thumbnails for cells out of view from the shared static cache.
 */
package com.tutk.sample.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.adapter.PhotoListAdapter;
import com.tutk.application.MyApplication;
import com.tutk.model.PhotoItem;
import com.tutk.sample.LocalVideoActivity;
import com.tutk.sample.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PhotoListActivity extends Activity implements AbsListView.OnScrollListener {
    private ArrayList<PhotoItem> photoItems = new ArrayList<>();

    /**
     * Sorted absolute paths of every directory entry, small videos included; it is sent whole to
     * the gallery, which filters videos itself. Being static, it outlives the activity and is
     * replaced on each scan.
     */
    private static ArrayList<String> paths = new ArrayList<>();
    /**
     * Keyed by file path; this activity only removes and recycles entries from it, as cells scroll
     * out of view.
     */
    public static Map<String, Bitmap> gridViewBitmapCaches = new HashMap<>();

    private PhotoListAdapter photoListAdapter;

    private GridView gView;

    private TextView txtChoose = null;
    private LinearLayout layoutOperate = null;
    private Button btnAll = null;
    private boolean isEditMode = false;// 是否进入编辑模式
    /**
     * Toggled by the all button and not reset when edit mode is left, so the next toggle starts
     * from the last state.
     */
    private boolean isChooseAll = false;
    private String path = "";
    ProgressDialog progressDialog = null;
    /**
     * Written by the loading thread and read by mHandler; each load replaces it with a new list
     * instead of filling it in place.
     */
    ArrayList<PhotoItem> photos = new ArrayList<>();
    /**
     * Created without a Looper, so it runs on the thread that built the activity; it refills the
     * list from the last load, the first load binds the adapter, later loads only refresh it.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            photoItems.clear();
            photoItems.addAll(photos);
            if (photoListAdapter == null) {
                bindSource();
            } else {
                photoListAdapter.notifyDataSetChanged();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        getApp().addActivity(this);
        // The caller must supply the "file_path" extra, the directory rescanned on every resume.
        path = getIntent().getExtras().getString("file_path");

        gView = findViewById(R.id.gridview);
        layoutOperate = findViewById(R.id.layout_operate);
        layoutOperate.setVisibility(View.GONE);
        txtChoose = findViewById(R.id.txt_choose);
        btnAll = findViewById(R.id.btn_mark_all);
        Button btnDeleteAll = findViewById(R.id.btn_delete_all);

        ImageView imgBack = findViewById(R.id.img_back);

        imgBack.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               try {
                   PhotoListActivity.this.finish();
               }catch (Exception e) {
                   e.printStackTrace();
               }
           }
       });

       txtChoose.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Entering or leaving edit mode clears every check mark so each selection starts
               // empty. photoListAdapter exists here because bindSource hides this button when
               // there were no items to bind.
               isEditMode = !isEditMode;
               for (int i = 0; i < photoItems.size(); i++) {
                   photoItems.get(i).setCheck(false);
               }
               txtChoose.setText(isEditMode ? getString(R.string.btnCancel) : getString(R.string.choose));
               layoutOperate.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
               photoListAdapter.setFlag(isEditMode);
               photoListAdapter.notifyDataSetChanged();
           }
       });

       btnAll.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               isChooseAll = !isChooseAll;
               for (int i = 0; i < photoItems.size(); i++) {
                   photoItems.get(i).setCheck(isChooseAll);
               }
               btnAll.setText(isChooseAll ? getString(R.string.none) : getString(R.string.all));
               photoListAdapter.notifyDataSetChanged();
           }
       });

       btnDeleteAll.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Walks from the end so removing index i cannot shift items still to be visited;
               // e.g. with checks at 1 and 3, removing 3 first leaves index 1 in place. Each
               // checked file is deleted, dropped from paths so the gallery stops receiving it,
               // then removed from the grid; a failure on one item is logged and the rest
               // continue.
               for (int i = photoItems.size()-1; i >= 0; i--) {
                   try {
                       if (photoItems.get(i).isCheck()) {
                           deleteFile(new File(photoItems.get(i).getPath()));
                           paths.remove(photoItems.get(i).getPath());
                           photoItems.remove(i);
                       }
                   }catch(Exception e) {
                       e.printStackTrace();
                   }
               }
               photoListAdapter.notifyDataSetChanged();
               // With nothing left, the simulated click leaves edit mode and clears the marks,
               // then the choose button is hidden.
               if (photoItems.size() == 0) {
                   txtChoose.performClick();
                   txtChoose.setVisibility(View.GONE);
               }
           }
       });
    }

    /**
     * Creates the adapter only when there are items; an empty directory hides the choose button
     * and leaves the grid without an adapter, so a later load comes back here. Thumbnails are half
     * the display width at 4:3, e.g. a 1080-pixel display gives 540 by 405.
     */
    private void bindSource() {
       if (photoItems.size() > 0) {
            int thumbnailWidth = getWindowManager().getDefaultDisplay().getWidth() / 2;
            int thumbnailHeight = thumbnailWidth * 3 / 4;
            photoListAdapter = new PhotoListAdapter(this.getApplicationContext(), photoItems, thumbnailWidth, thumbnailHeight);
            gView.setAdapter(photoListAdapter);
            gView.setOnScrollListener(this);
            gView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // In edit mode a tap only toggles that item's check mark; otherwise .mp4 files
                    // open in LocalVideoActivity and other files open the gallery with the full
                    // path list and the tapped path as the start.
                    if (isEditMode) {
                        photoItems.get(position).setCheck(!photoItems.get(position).isCheck());
                        photoListAdapter.notifyDataSetChanged();
                    } else {
                        try {
                            // 找到点击图片的路径，判断是否是视频文件
                            String filePath = photoItems.get(position).getPath();
                            if (photoItems.get(position).getPath().contains(".mp4")) {
                                // 视频，直接播放
                                Intent intent = new Intent();
                                intent.setClass(PhotoListActivity.this, LocalVideoActivity.class);
                                intent.putExtra("videoUrl", filePath);
                                PhotoListActivity.this.startActivity(intent);
                            } else {
                                // 图片，进入看大图
                                Intent intent = new Intent();
                                intent.setClass(PhotoListActivity.this, ImageGalleryView.class);
                                intent.putExtra("path", paths);
                                intent.putExtra("name", filePath);
                                PhotoListActivity.this.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(PhotoListActivity.this, getString(R.string.has_no_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
       } else {
           txtChoose.setVisibility(View.GONE);
       }

    }

    /**
     * Rescans synchronously on the calling thread whatever the request or result code, then binds
     * or refreshes the same way mHandler does.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            ArrayList<PhotoItem> thumbnailsPhotos = getThumbnailsPhotos(path);

            photoItems.clear();
            photoItems.addAll(thumbnailsPhotos);
            if (photoListAdapter == null) {
                bindSource();
            } else {
                photoListAdapter.notifyDataSetChanged();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A new dialog is shown on every resume, including returns from the gallery or player, and
        // mHandler dismisses it once the scan ends.
        progressDialog = ProgressDialog.show(this, getString(R.string.holdtip),
                getString(R.string.picture_image_loading), true);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Assigned only when the scan succeeds; after a failure photos still holds the
                    // previous load's list.
                    photos = getThumbnailsPhotos(path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent even when loading threw, so the dialog is always dismissed. The list is
                // refilled there, on the thread that the grid reads it from.
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Removes and recycles the cached thumbnails for positions fromPosition up to but not
     * including toPosition; positions with no cached bitmap are skipped.
     */
    private void recycleBitmapCaches(int fromPosition, int toPosition) {
        Bitmap delbitmap = null;
        for (int del = fromPosition; del < toPosition; del++) {
            delbitmap = gridViewBitmapCaches.get(photoItems.get(del).getPath());
            if (delbitmap != null) {
                try {
                    gridViewBitmapCaches.remove(photoItems.get(del).getPath());
                    delbitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView lview, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Releases every position before the first visible one and every position after the last,
        // so only visible cells keep cached bitmaps; e.g. first 4, 6 visible and 20 in total
        // releases 0 to 3 and 10 to 19.
        recycleBitmapCaches(0, firstVisibleItem);
        recycleBitmapCaches(firstVisibleItem + visibleItemCount,
                totalItemCount);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void deleteFile(File file) {
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Lists every entry of dir, subdirectories included, as absolute paths in lexicographic order,
     * so the grid and the gallery walk the same sequence.
     */
    private static ArrayList<String> imagePath(File dir) {
        ArrayList<String> list = new ArrayList();
        File[] files = dir.listFiles();
        for (File file : files) {
            list.add(file.getAbsolutePath());
        }
        Collections.sort(list);

        return list;
    }

    /**
     * 读取目录中的文件，返回图片以及不小于20k的视频
     *
     * @param imagePath 文件所在目录的路径
     * @return
     */
    private ArrayList<PhotoItem> getThumbnailsPhotos(String imagePath)
            throws IOException {
        // The static list is cleared first and then replaced by a fresh listing, so it mirrors the
        // last scan and stays empty when the directory does not exist.
        paths.clear();
        File file = new File(imagePath);
        ArrayList<PhotoItem> result = new ArrayList<>();
        if (file.exists()) {
            paths = imagePath(file);
            if (!paths.isEmpty()) {
                for (int i = 0; i < paths.size(); i++) {
                    File imageFile = new File(paths.get(i));
                    FileInputStream input = new FileInputStream(imageFile);
                    int available;
                    try {
                        // available() serves as the file size here; the stream is opened only to
                        // read it and is closed at once, even if the call throws.
                        available = input.available();
                    } finally {
                        input.close();
                    }
                    // A file is shown unless its name contains ".mp4" and it is under 20480 bytes,
                    // e.g. a 10 KB .mp4 is hidden while a 10 KB .jpg is shown.
                    if (available >= 1024 * 20
                            || !imageFile.getName().contains(".mp4")) {
                        // 如果大小大于20k或者不是视频，显示
                        PhotoItem item = new PhotoItem();
                        item.setPath(paths.get(i));
                        item.setName(imageFile.getName());
                        result.add(item);
                    }
                }
            }
        }
        return result;

    }

    private MyApplication getApp() {
        return (MyApplication)getApplicationContext();
    }
}
