/*
 * Immutable pair of sizes, the captured device area and the encoded video, from which streamScreen
 * builds its rectangles.
 */
package com.obroren.htcviveserver;

public final class ScreenInfo {
    private final Size deviceSize;
    private final Size videoSize;

    public ScreenInfo(Size deviceSize, Size videoSize) {
        this.deviceSize = deviceSize;
        this.videoSize = videoSize;
    }

    public Size getDeviceSize() {
        return deviceSize;
    }

    public Size getVideoSize() {
        return videoSize;
    }
}
