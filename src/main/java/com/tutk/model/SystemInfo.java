/*
 * Four app-wide boolean settings for capture voice, alarm voice, vibration and list display, each
 * false until its setter is called, with plain getters and setters and no other logic.
 */
package com.tutk.model;

public class SystemInfo {

    private boolean isCaptureVoice = false;
    private boolean isAlarmVoice = false;
    private boolean isVibrate = false;
    private boolean isShowList = false;

    public boolean isCaptureVoice() {
        return isCaptureVoice;
    }

    public void setCaptureVoice(boolean isCaptureVoice) {
        this.isCaptureVoice = isCaptureVoice;
    }

    public boolean isAlarmVoice() {
        return isAlarmVoice;
    }

    public void setAlarmVoice(boolean isAlarmVoice) {
        this.isAlarmVoice = isAlarmVoice;
    }

    public boolean isVibrate() {
        return isVibrate;
    }

    public void setVibrate(boolean isVibrate) {
        this.isVibrate = isVibrate;
    }

    public boolean isShowList() {
        return isShowList;
    }

    public void setShowList(boolean isShowList) {
        this.isShowList = isShowList;
    }
}
