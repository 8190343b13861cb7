package com.tutk.model;

/**
 * One day folder of captures: its path (ending with "/"), its date "yyyy-MM-dd", the time
 * "HH:mm:ss" it last changed, its first file and its file count.
 */
public class CaptureItem {
	private String path;
	private String date;
	private String time;
	private String firstPath;
	private int count;
	private boolean check = false;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFirstPath() {
		return firstPath;
	}

	public void setFirstPath(String firstPath) {
		this.firstPath = firstPath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
