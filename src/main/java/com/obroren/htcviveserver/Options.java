/*
 * Holds the streaming settings that Mbservice.createOptions fills from positional arguments; an
 * argument left out keeps its Java default of 0 or false.
 */
package com.obroren.htcviveserver;

public class Options {
    private int maxSize;
    private int bitRate;
    /**
     * Set to the same multiple-of-8 value as maxSize by createOptions.
     */
    private int screenHeight;
    private int fps;
    /**
     * Read by Mbservice.stream, where 0 streams video, 1 audio and 2 both.
     */
    private int mediatype;
    private boolean enableAbr;


    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getMediatype() {
        return mediatype;
    }

    public void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public boolean isEnableAbr() {
        return enableAbr;
    }

    public void setEnableAbr(boolean enableAbr) {
        this.enableAbr = enableAbr;
    }

}
