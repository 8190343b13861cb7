package com.tutk.model;

import android.graphics.Bitmap;

/**
 * One alarm of a device. time is in epoch ms; type 0 is motion. path is the alarm picture, "" for
 * none.
 */
public class AlarmItem {
	private int aid;
	private int sno;
	private String uuid;
	private int channel;
	private int type = 0;
	private long time;
	private String path = "";
	private Bitmap pic;
	private boolean read = false;
	private boolean checked = false;

	public AlarmItem() {
	}

	public AlarmItem(int sno, String uuid, int channel, long time) {
		this.sno = sno;
		this.uuid = uuid;
		this.channel = channel;
		this.time = time;
	}

	public int getAid() {
		return aid;
	}

	public void setAid(int aid) {
		this.aid = aid;
	}

	public int getSno() {
		return sno;
	}

	public void setSno(int sno) {
		this.sno = sno;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Bitmap getPic() {
		return pic;
	}

	public void setPic(Bitmap pic) {
		this.pic = pic;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
