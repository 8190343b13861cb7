package com.tutk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * An inline video player page; start() (from VideoView) plays the video set with setVideoPath.
 */
public class CommonVideoView extends VideoView {

	public CommonVideoView(Context context) {
		super(context);
	}

	public CommonVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
