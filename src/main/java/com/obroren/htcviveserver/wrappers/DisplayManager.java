/*
 * Reads the logical width and height of display 0 from the system display service, which is held
 * as a bare IInterface and reached through reflection. It then scales that size by the "frame"
 * option kept in the "MY_PREFS_NAME" shared preferences. The caller must supply a Context so the
 * preferences can be read and written.
 */
package com.obroren.htcviveserver.wrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IInterface;
import android.util.Log;

import com.obroren.htcviveserver.DisplayInfo;
import com.obroren.htcviveserver.Size;

import java.lang.reflect.Method;

public final class DisplayManager {
    private final IInterface manager;

    private final String TAG = "HVD_DISPMGRJ";

    public DisplayManager(IInterface manager) {
        this.manager = manager;
    }

    public DisplayInfo getDisplayInfo(Context rcvdcontext) {
        // Reads the hidden DisplayInfo of display 0 through reflection
        try {
            // The method is looked up on the runtime class because IInterface itself declares no
            // getDisplayInfo.
            Method getDisplayInfoMethod = manager.getClass().getMethod("getDisplayInfo", int.class);
            Object displayInfo = getDisplayInfoMethod.invoke(manager, 0);
            Class<?> infoClass = displayInfo.getClass();
            int width = infoClass.getDeclaredField("logicalWidth").getInt(displayInfo);
            int height = infoClass.getDeclaredField("logicalHeight").getInt(displayInfo);

            Log.e(TAG,"screen width:" +width);
            Log.e(TAG,"screen height:" +height);

            // Only an exact logical size of 4896 by 2448 sets use5kHmd to true. Nothing here ever
            // resets it to false, so once stored it stays set for later calls.
            if(width == 4896 && height==2448 ){
                Log.d(TAG," selecting 5k hmd devic");
                SharedPreferences sharedPreferences = rcvdcontext.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("use5kHmd",true);
                editor.apply();
                Log.d(TAG,"putBoolean use5kHmd: true");
            }

            SharedPreferences frameoptionPreferences = rcvdcontext.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
            // If no "frame" value was ever stored, the full logical size is used.
            String frameoptionstring = frameoptionPreferences.getString("frame","full_screen");
            Log.e(TAG, "frame option is : " + frameoptionstring);
            if(frameoptionstring.equalsIgnoreCase("full_screen")) {

                return new  DisplayInfo(new Size(width, height));
            }
            else if (frameoptionstring.equalsIgnoreCase("half_screen")) {

                // Halves only the width, so 4896 by 2448 becomes 2448 by 2448.
                return new  DisplayInfo(new Size(width/2, height));
            }
            else  {
                // Any other stored value halves both sides, so 4896 by 2448 becomes 2448 by 1224.
                return new  DisplayInfo(new Size(width/2, height/2));
            }

        } catch (Exception e) {
            // Any reflection or preference failure is rethrown as an unchecked error, so callers
            // never get a null result.
            throw new AssertionError(e);
        }
    }
}
