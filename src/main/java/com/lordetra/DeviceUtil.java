package com.lordetra;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measures for the time bar.
 */
public class DeviceUtil {

	/**
	 * dp to pixels with the system display metrics, so it needs no Context.
	 */
	public static int dip2px(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * {width, height} in pixels in the current orientation.
	 */
	public static int[] getScreenResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}
}
