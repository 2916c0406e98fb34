/*
 * Callback reporting an APK download's integer state for a given package.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

public interface OnCCMEventListener {
    void downloadApkStatus(String packageName, int state);
}
