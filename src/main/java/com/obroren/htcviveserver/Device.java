package com.obroren.htcviveserver;

import android.content.Context;
import android.os.IInterface;

import com.obroren.htcviveserver.wrappers.DisplayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The screen to stream: display 0's size and the size of the video made from it.
 */
public final class Device {
    private final DisplayManager displayManager;
    private final Context context;
    private ScreenInfo screenInfo;

    public Device(Options options, Context context) {
        this.context = context;
        this.displayManager = new DisplayManager(getDisplayManagerService());
        screenInfo = computeScreenInfo(options.getMaxSize());
    }

    public synchronized ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    /**
     * Recomputes the video size for a new height, as asked by a resolution change.
     */
    public synchronized void updateDeviceInfo(int height) {
        screenInfo = computeScreenInfo(height);
    }

    /**
     * The video keeps the device's aspect; its height is maxSize when that is smaller than the
     * device's. Both sides are rounded down to multiples of 8, as the encoder wants.
     */
    private ScreenInfo computeScreenInfo(int maxSize) {
        Size deviceSize = displayManager.getDisplayInfo(context).getSize();
        int width = deviceSize.getWidth();
        int height = deviceSize.getHeight();
        if (maxSize > 0 && maxSize < height) {
            width = (int) ((long) width * maxSize / height);
            height = maxSize;
        }
        return new ScreenInfo(deviceSize, new Size(width & ~7, height & ~7));
    }

    /**
     * The platform's IDisplayManager, held by DisplayManagerGlobal; reached by reflection since
     * both are hidden.
     */
    private static IInterface getDisplayManagerService() {
        try {
            Class<?> globalClass = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Method getInstance = globalClass.getMethod("getInstance");
            Object global = getInstance.invoke(null);
            Field dm = globalClass.getDeclaredField("mDm");
            dm.setAccessible(true);
            return (IInterface) dm.get(global);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
