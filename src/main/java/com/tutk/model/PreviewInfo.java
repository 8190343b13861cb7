/*
 * Holder for one preview slot, pairing an AV index and channel with a stream type, a window index
 * and a device uuid, plus a flag for whether the preview is active. Indexes default to -1, the
 * window index to 0 and the stream type to 1.
 */
package com.tutk.model;

public class PreviewInfo {
	private int avIndex = -1;
	private int channel = -1;
	private int streamType = 1;
	private int winIndex = 0;
    private int serverIndex = -1;
	private String uuid = "";
    private boolean isPreview = false;


    /**
     * Leaves every field at its default, including the -1 indexes.
     */
    public PreviewInfo(){}

    /**
     * Sets five fields; serverIndex and isPreview keep their defaults.
     */
    public PreviewInfo(int avIndex, int channel, int streamType, int winIndex, String uuid){
        this.avIndex = avIndex;
        this.channel = channel;
        this.streamType = streamType;
        this.winIndex = winIndex;
        this.uuid = uuid;
    }

	public int getAvIndex() {
		return avIndex;
	}
	public void setAvIndex(int avIndex) {
		this.avIndex = avIndex;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public int getWinIndex() {
		return winIndex;
	}

	public void setWinIndex(int winIndex) {
		this.winIndex = winIndex;
	}
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }
}
