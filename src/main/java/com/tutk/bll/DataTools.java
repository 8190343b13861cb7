package com.tutk.bll;

/**
 * Keys of the record search cache.
 */
public class DataTools {

	/**
	 * The key of the segments found for one day ("yyyy-MM-dd") of one AV index and channel.
	 */
	public static String getRecordHashMapKey(String date, int avIndex, int channel) {
		return date + "-" + avIndex + "-" + channel;
	}
}
