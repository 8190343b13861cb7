/*
 * Mutable holder for one device's state: the session, AV and playback handles, identity strings,
 * hardware counts, storage figures, alarm and voice flags, and the live status of connection,
 * capture and decoding. Each accessor reads or writes its field directly, with no validation,
 * copying or range checks. Strings start empty rather than null, handles start at -1, and the
 * counts of channels and alarm inputs and outputs start at 1.
 */
package com.tutk.model;

import android.graphics.Bitmap;

public class DeviceItem {
	
	/**
	 * These handles are -1 until a setter stores a value, so callers can test for -1 before using
	 * them.
	 */
	private int avIndex = -1;
	private int playbackChannel = -1;
	private int sessionId = -1;
    private int id = 0;
	/**
	 * Strings start as "" so getters return a non-null value until a setter is called, but setters
	 * accept null and store it.
	 */
	private String uuid = "";
    private String name = "";
    private String verification = "";
    private String serial = "";
    /**
     * Null until setImage is called, so getImage can return null.
     */
    private Bitmap image = null;
    private int type = 0;
    private String ip = "";
    private String version = "";
    private String ICVersion = "";
    private int channelCount = 1;
    private int alarmInCount = 1;
    private int alarmOutCount = 1;
    private String MAC = "";
    private int recordStatus = 0;
    private int diskCount = 0;
    /**
     * Warning and voice options default to on, while online, capture and decode status default to
     * off.
     */
    private boolean isMotionWarn = true;
    private boolean isCapVoice = true;
    private boolean isRecordVoice = true;
    /**
     * Defaults to 3; setIntercomSound stores any int without a range check.
     */
    private int intercomSound = 3;
    /**
     * Both capacities start at 0.0, and nothing keeps surplusCapacity at or below totalCapacity.
     */
    private double totalCapacity = 0.0;
    private double surplusCapacity = 0.0;
    private int timezone = 0;
    private boolean isOnline = false;
    private boolean isCap = false;
    private boolean isDecode = false;
    private boolean isSendIOCtrl = false;

    public int getPlaybackChannel() {
        return playbackChannel;
    }

    public void setPlaybackChannel(int playbackChannel) {
        this.playbackChannel = playbackChannel;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * The parameter shadows the field, so the assignment needs this.
     */
    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * The given reference is stored, so later changes to that Bitmap show through getImage.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getICVersion() {
        return ICVersion;
    }

    /**
     * The parameter differs from the field only in the case of its first letter, so the field is
     * assigned without this.
     */
    public void setICVersion(String iCVersion) {
        ICVersion = iCVersion;
    }

    public int getAlarmInCount() {
        return alarmInCount;
    }

    public void setAlarmInCount(int alarmInCount) {
        this.alarmInCount = alarmInCount;
    }

    public int getAlarmOutCount() {
        return alarmOutCount;
    }

    public void setAlarmOutCount(int alarmOutCount) {
        this.alarmOutCount = alarmOutCount;
    }

    public String getMAC() {
        return MAC;
    }

    /**
     * As with setICVersion, mAC and MAC differ only in case.
     */
    public void setMAC(String mAC) {
        MAC = mAC;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(int recordStatus) {
        this.recordStatus = recordStatus;
    }

    public int getDiskCount() {
        return diskCount;
    }

    public void setDiskCount(int diskCount) {
        this.diskCount = diskCount;
    }

    public boolean isMotionWarn() {
        return isMotionWarn;
    }

    public void setMotionWarn(boolean isMotionWarn) {
        this.isMotionWarn = isMotionWarn;
    }

    public boolean isCapVoice() {
        return isCapVoice;
    }

    public void setCapVoice(boolean isCapVoice) {
        this.isCapVoice = isCapVoice;
    }

    public boolean isRecordVoice() {
        return isRecordVoice;
    }

    public void setRecordVoice(boolean isRecordVoice) {
        this.isRecordVoice = isRecordVoice;
    }

    public double getTotalCapacity() {
        return totalCapacity;
    }

    public void setTotalCapacity(double totalCapacity) {
        this.totalCapacity = totalCapacity;
    }

    public double getSurplusCapacity() {
        return surplusCapacity;
    }

    public void setSurplusCapacity(double surplusCapacity) {
        this.surplusCapacity = surplusCapacity;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getAvIndex() {
        return avIndex;
    }

    /**
     * Accepts any int, including -1 to return the field to its initial value.
     */
    public void setAvIndex(int avIndex) {
        this.avIndex = avIndex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isCap() {
        return isCap;
    }

    public void setCap(boolean isCap) {
        this.isCap = isCap;
    }

    public boolean isDecode() {
        return isDecode;
    }

    public void setDecode(boolean isDecode) {
        this.isDecode = isDecode;
    }

    public int getIntercomSound() {
        return intercomSound;
    }

    public void setIntercomSound(int intercomSound) {
        this.intercomSound = intercomSound;
    }

    public String getVerification() {
        return verification;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

}
