package com.tutk.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Thumbnails for the photo grid.
 */
public class BitmapUtilities {

	/**
	 * Scales and centre-crops src to width by height; null when src is null.
	 */
	public static Bitmap getBitmapThumbnail(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(src, width, height);
	}
}
