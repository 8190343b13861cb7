/*
 * Plays one local video file whose path arrives in the "videoUrl" extra. It adds the standard
 * media controller, a back button and a toast when playback ends. In portrait the video view spans
 * the screen width in a 16:11 box; in landscape it fills the display and the title bar is hidden.
 */
package com.tutk.sample;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class LocalVideoActivity extends Activity {
    private VideoView videoView;
    private RelativeLayout layoutTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);

        Intent intent = getIntent();
        // The caller must supply "videoUrl"; without it path is null and new File(path) throws
        // NullPointerException.
        String path = intent.getStringExtra("videoUrl");

        File file = new File(path);
        Uri uri = null;
        // Android 7 and later get a content URI from the FileProvider with this fixed authority;
        // earlier versions use a plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.tutk.sample.antarvis.FileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        videoView = findViewById(R.id.videoView);
        layoutTitle = findViewById(R.id.layout_view_title);
        ImageView imageView = findViewById(R.id.img_back);
        imageView.setBackgroundResource(R.mipmap.back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
        videoView.setVideoURI(uri);
        videoView.start();
        final int width = getWindowManager().getDefaultDisplay().getWidth();
        // Integer division runs first: a width of 1080 gives 1080 / 16 = 67, times 11 = 737
        // pixels, just under the exact 742.5.
        int height = width / 16 * 11;
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        videoView.setLayoutParams(layoutParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 当前为横屏
            layoutTitle.setVisibility(View.INVISIBLE);
            final int width = getWindowManager().getDefaultDisplay().getWidth();
            final int height = getWindowManager().getDefaultDisplay().getHeight();
            ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            videoView.setLayoutParams(layoutParams);
        } else {// 当前为竖屏
            layoutTitle.setVisibility(View.VISIBLE);
            final int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = width / 16 * 11;
            ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            videoView.setLayoutParams(layoutParams);
        }
    }

    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer player) {
            // Only a toast is shown when playback ends; the screen is not closed and playback is
            // not restarted.
            Toast.makeText(LocalVideoActivity.this, "播放完成了", Toast.LENGTH_SHORT).show();
        }
    }
}
