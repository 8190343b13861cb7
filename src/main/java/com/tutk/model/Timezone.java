package com.tutk.model;

/**
 * One row of the time zone list, e.g. "GMT +08:00", and whether it is the chosen one.
 */
public class Timezone {
	private String timezone;
	private boolean check = false;

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
