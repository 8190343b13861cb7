package com.lordetra;

import java.util.Calendar;

/**
 * One stretch of recording, start and end in epoch ms. The end may be extended.
 */
public class RecordDataExistTimeSegment {
	private long startTimeInMillisecond;
	private long endTimeInMillisecond;

	public RecordDataExistTimeSegment(long startTimeInMillisecond, long endTimeInMillisecond) {
		this.startTimeInMillisecond = startTimeInMillisecond;
		this.endTimeInMillisecond = endTimeInMillisecond;
	}

	public long getStartTimeInMillisecond() {
		return startTimeInMillisecond;
	}

	public long getEndTimeInMillisecond() {
		return endTimeInMillisecond;
	}

	public void setEndTimeInMillisecond(long endTimeInMillisecond) {
		this.endTimeInMillisecond = endTimeInMillisecond;
	}

	/**
	 * Local midnight (default time zone) of the day the segment starts on, in epoch ms.
	 */
	public long getLoopZeroDateInMilliseconds() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTimeInMillisecond);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
