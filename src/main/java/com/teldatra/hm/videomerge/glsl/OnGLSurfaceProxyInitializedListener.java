/*
 * Callback fired on the proxy's render thread once its GL setup is ready.
 */
package com.teldatra.hm.videomerge.glsl;

public interface OnGLSurfaceProxyInitializedListener {
    public void onInitialized(GLSurfaceProxy proxy);
}
