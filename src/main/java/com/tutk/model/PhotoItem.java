/*
 * A plain holder for one capture file's path and name, plus a check flag that starts false; the
 * bitmap field has a getter only.
 */
package com.tutk.model;

import android.graphics.Bitmap;

/**
 * One picture or video file of a capture folder.
 */
public class PhotoItem {
	private String path;
	private String name;
	/**
	 * Selection state for the grid; false for a new item until setCheck is called.
	 */
	private boolean check = false;
	private Bitmap bitmap;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
