/*
 * Runs its own thread that owns an EGL context on a target Surface. Decoded frames land on a
 * SurfaceTexture, and each one is drawn through a GLFramebuffer to that Surface. init must be
 * called before start so that the size, frame rate and flip flag are known when the GL objects are
 * built. onFrameAvailable and release talk to the render loop only through the mSync lock and its
 * flags. All GL objects are created and freed on this thread.
 */
package com.teldatra.hm.videomerge.glsl;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.TimeUnit;

public class GLSurfaceProxy extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Set only on the render thread inside initGLSL, so producers should take it from the onInited
     * callback.
     */
    public SurfaceTexture surfaceTexture;

    private int cropWidth;
    private int cropHeight;
    private long intervals;

    private final String TAG="HVD_SCRENCJ";
    private EGLUtils eglUtils;
    private GLFramebuffer framebuffer;
    private final Object mSync = new Object();
    private Surface scrSurface;
    private boolean videoThreadRunning = false;
    private boolean requestDraw = false;
    public OnGLSurfaceProxyInitializedListener onInited = null;
    private boolean flipVert = false;


    public void init(Surface scrSurface,
                     int crop_width,
                     int crop_height,
                     int fps,
                     boolean flip_vert){

        this.cropWidth = crop_width;
        this.cropHeight = crop_height;
        this.scrSurface = scrSurface;
        // Frame period in milliseconds, for example 30 fps gives 1000/30 = 33.
        this.intervals=(long)(1000.0f/fps);
        this.flipVert = flip_vert;
        Log.d(TAG,"GLSurfaceProxy::init: flipVert: "+this.flipVert);
    }
    private void initGLSL(){
        Log.d(TAG,"GLSurfaceProxy::initGLSL");
        eglUtils = new EGLUtils();
        eglUtils.initEGL(scrSurface);
        // Create the Framebuffer
        framebuffer = new GLFramebuffer(flipVert,cropWidth,cropHeight);
        surfaceTexture = framebuffer.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(cropWidth, cropHeight);
        surfaceTexture.setOnFrameAvailableListener(this);
        Log.d(TAG,"GLSurfaceProxy::prepared");
    }

    @Override
    public void run(){
        try {
            initGLSL();
            // Called on the render thread before the loop starts; onFrameAvailable ignores frames
            // until videoThreadRunning is set just after.
            if(onInited!=null){ onInited.onInitialized(this); }
            videoThreadRunning = true;
            Log.d(TAG,"GLSurfaceProxy:: run");
            while(videoThreadRunning){

                boolean local_request_draw;
                synchronized (mSync){
                    local_request_draw = requestDraw;
                    if(!requestDraw){
                        try{
                            // The timed wait lets the loop recheck videoThreadRunning at least
                            // once per frame period, even when no frames arrive.
                            mSync.wait(intervals);
                            local_request_draw = requestDraw;
                            requestDraw = false;
                        }catch (InterruptedException ex){ ex.printStackTrace();break; }
                    }
                }
                try {
                    if(local_request_draw & videoThreadRunning){
                        framebuffer.drawFrameBuffer();
                        eglUtils.swap();
                        // intervals milliseconds expressed as microseconds, so each drawn frame is
                        // followed by about 33 ms of sleep at 30 fps.
                        long sleep_time = intervals*1000;
                        TimeUnit.MICROSECONDS.sleep(sleep_time);
                    }

                } catch (Exception ex){ ex.printStackTrace();  }
            }
        }
        catch (Exception ex){ ex.printStackTrace(); }

        Log.d(TAG,"prepare: stop");
        try {
            // Runs on the render thread after the loop ends. The EGL context is released last so
            // the texture and framebuffer can still free their GL resources.
            surfaceTexture.release();
            Log.d(TAG,"surfaceTexture: released");
            framebuffer.release();
            Log.d(TAG,"framebuffer: released");
            eglUtils.release() ;
            Log.d(TAG,"eglUtils: released");
        }
        catch (Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if(videoThreadRunning) {
            synchronized (mSync) {
                requestDraw = true;
                mSync.notifyAll();
            }
        }
    }

    /**
     * Only stops the loop; the GL resources are freed later on the render thread itself.
     */
    public void release(){
        Log.d(TAG,"release");
        synchronized (mSync){
            videoThreadRunning = false;
            mSync.notifyAll();
        }
    }
}
