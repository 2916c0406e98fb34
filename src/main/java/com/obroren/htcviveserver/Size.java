/*
 * Holds an immutable width and height with value equality and hashing, and turns them into
 * rectangles for the encoder. For the device side, toRect and use5kHmd read the app's shared
 * preferences, so a left- or right-screen setting there changes which area is captured.
 */
package com.obroren.htcviveserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Log;

import java.util.Objects;

public final class Size {
    private final String TAG = "HVD_DISPMGRJ";
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Size rotate() {
        return new Size(height, width);
    }

    /**
     * Video sizes always map to the full rect. For device sizes, left_screen and right_screen give
     * the same fixed crop: 1995 by 1544 (320,440 to 2315,1984) with the 5k HMD, otherwise 1080 by
     * 800 (240,360 to 1320,1160). Any other frame value, full_screen by default, gives the full
     * rect.
     */
    public Rect toRect(boolean videoType, Context rcvdCntxt) {
        if(!videoType) {
            SharedPreferences prefs = rcvdCntxt.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
            String frame = prefs.getString("frame", "full_screen");
            boolean use5kHmd = prefs.getBoolean("use5kHmd", false);

            if (frame.equalsIgnoreCase("right_screen") || frame.equalsIgnoreCase("left_screen")) {
                if (use5kHmd) {
                    Log.d(TAG, "1995 ,1544");
                    return new Rect(320, 440, 2315, 1984);
                } else {
                    Log.d(TAG, "1080 ,800 ");
                    return new Rect(240, 360, 1320, 1160);
                }
            } else {
                return new Rect(0, 0, width, height);
            }
        }
        else {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * Defaults to false when the preference has never been written.
     */
    public boolean use5kHmd(Context rcvdCntxt){
        SharedPreferences prefs = rcvdCntxt.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
        return prefs.getBoolean("use5kHmd", false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Size size = (Size) o;

        if (width != size.width) {
            return false;
        }
        return height == size.height;
    }

    /**
     * Hashes the same two fields equals compares, so equal sizes hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }

    @Override
    public String toString() {
        return "Size{"
                + "width=" + width
                + ", height=" + height
                + '}';
    }
}
