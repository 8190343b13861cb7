package com.lordetra;

/**
 * One zoom level of the time bar: the seconds one screen shows, the spacing of the labelled and
 * the small ticks, the label's date pattern and the bar's length in pixels.
 */
public class TimebarTickCriterion {
	private int totalSecondsInOneScreen;
	private int keyTickInSecond;
	private int minTickInSecond;
	private String datePattern;
	private int viewLength;

	public int getTotalSecondsInOneScreen() {
		return totalSecondsInOneScreen;
	}

	public void setTotalSecondsInOneScreen(int totalSecondsInOneScreen) {
		this.totalSecondsInOneScreen = totalSecondsInOneScreen;
	}

	public int getKeyTickInSecond() {
		return keyTickInSecond;
	}

	public void setKeyTickInSecond(int keyTickInSecond) {
		this.keyTickInSecond = keyTickInSecond;
	}

	public int getMinTickInSecond() {
		return minTickInSecond;
	}

	public void setMinTickInSecond(int minTickInSecond) {
		this.minTickInSecond = minTickInSecond;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public int getViewLength() {
		return viewLength;
	}

	public void setViewLength(int viewLength) {
		this.viewLength = viewLength;
	}
}
