/*
 * Keeps a system service binder for window operations but exposes no methods.
 */
package com.obroren.htcviveserver.wrappers;

import android.os.IInterface;

public final class WindowManager {
    private final IInterface manager;

    public WindowManager(IInterface manager) {
        this.manager = manager;
    }

}
