/*
 * Wraps the hidden static methods of android.view.SurfaceControl. createDisplay yields a token,
 * and the setDisplay calls give that display a surface, a layer stack and a projection.
 * openTransaction and closeTransaction bracket those calls so they apply together, and
 * destroyDisplay ends the display. Each public method looks its target up by name and exact
 * parameter types on every call and invokes it with no receiver.
 */
package com.obroren.htcviveserver.wrappers;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import java.lang.reflect.Method;

/**
 * The hidden static calls of android.view.SurfaceControl, reached by reflection. Any reflection
 * failure is rethrown as an AssertionError.
 */
public final class SurfaceControl {
    private static final Class<?> CLASS;

    static {
        try {
            // Looked up once at class load. If it is missing, class initialization fails and every
            // later use of this wrapper throws NoClassDefFoundError.
            CLASS = Class.forName("android.view.SurfaceControl");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private SurfaceControl() {
    }

    /**
     * The receiver is null since every wrapped method is static. A missing method, wrong parameter
     * types or an exception thrown inside the call all surface here as AssertionError.
     */
    private static Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = CLASS.getMethod(name, types);
            return method.invoke(null, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void openTransaction() {
        invoke("openTransaction", new Class<?>[0]);
    }

    public static void closeTransaction() {
        invoke("closeTransaction", new Class<?>[0]);
    }

    public static void setDisplayProjection(IBinder displayToken, int orientation, Rect layerStackRect, Rect displayRect) {
        invoke("setDisplayProjection", new Class<?>[]{IBinder.class, int.class, Rect.class, Rect.class},
                displayToken, orientation, layerStackRect, displayRect);
    }

    public static void setDisplayLayerStack(IBinder displayToken, int layerStack) {
        invoke("setDisplayLayerStack", new Class<?>[]{IBinder.class, int.class}, displayToken, layerStack);
    }

    public static void setDisplaySurface(IBinder displayToken, Surface surface) {
        invoke("setDisplaySurface", new Class<?>[]{IBinder.class, Surface.class}, displayToken, surface);
    }

    /**
     * Returns the token that the other calls take as displayToken; the cast relies on the hidden
     * method returning an IBinder.
     */
    public static IBinder createDisplay(String name, boolean secure) {
        return (IBinder) invoke("createDisplay", new Class<?>[]{String.class, boolean.class}, name, secure);
    }

    public static void destroyDisplay(IBinder displayToken) {
        invoke("destroyDisplay", new Class<?>[]{IBinder.class}, displayToken);
    }
}
