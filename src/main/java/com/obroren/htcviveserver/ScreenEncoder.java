/*
 * Captures the screen into a virtual display, passes it through a GL proxy into an H.264 encoder's
 * input surface, and streams the encoded output to an OutputStream. streamScreen starts a sender
 * thread, then loops: each pass builds a codec, a display and the proxy, and runs encode until it
 * stops. encode turns each output buffer into a serialized VideoPacket in packetQueue, and
 * StreamVideoThread writes them to the stream. The static updateMediaConfig can change resolution
 * and frame rate from another thread; a resolution change sets resolutionUpdated, which ends the
 * current pass so the loop rebuilds at the new size.
 */
package com.obroren.htcviveserver;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import com.obroren.htcviveserver.connection.Server;
import com.obroren.htcviveserver.model.MediaPacket;
import com.obroren.htcviveserver.model.VideoPacket;
import com.obroren.htcviveserver.wrappers.SurfaceControl;
import com.teldatra.hm.videomerge.glsl.GLSurfaceProxy;
import com.teldatra.hm.videomerge.glsl.OnGLSurfaceProxyInitializedListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScreenEncoder {

    private static final int DEFAULT_I_FRAME_INTERVAL = 10; // seconds

    /**
     * Static, so every instance shares these, and updateMediaConfig rewrites frameRate without an
     * instance.
     */
    private static int bitRate;
    private static int frameRate;
    /**
     * Mean of the last three roughly one-second packet counts, recomputed in encode after every
     * third window.
     */
    private static int avgFps = 0;
    private int iFrameInterval;
    private final String TAG = "HVD_SCRENCJ";
    private static MediaCodec codec = null;
    private static int bitrateUpThreshold = 0;
    /**
     * Cut-offs compared directly with updateMediaConfig's argument; setSpeedThresholdsKbps
     * replaces them.
     */
    private static int KbpsPoor = 800000;
    private static int KbpsAverage = 3200000;
    private static int KbpsGood = 4800000;
    /**
     * defaultResolution is what closeStreamEncoder restores; resolution is the value the next
     * codec pass applies and each packet carries.
     */
    private static int defaultResolution = 1080;
    private static int resolution = defaultResolution;
    /**
     * Volatile because updateMediaConfig may set it from another thread while encode polls it;
     * streamScreen clears it once the new resolution is applied.
     */
    private static volatile boolean resolutionUpdated = false;
    /**
     * While false, updateMediaConfig ignores throughput reports.
     */
    private static boolean enableABR = false;

    private Thread videoThread = null;
    private OutputStream videoOutputStream = null;
    /**
     * Hand-off between the encoding thread, which puts, and StreamVideoThread, which takes.
     */
    private BlockingQueue<byte[]> packetQueue = new LinkedBlockingQueue<byte[]>();
    private GLSurfaceProxy glSurfaceProxy;
    /**
     * stoprecording ends encode and makes streamScreen leave its loop; streamVideo keeps the
     * sender thread running, and while it is false encode spins without draining the codec.
     */
    public volatile boolean stoprecording = false;
    public volatile boolean streamVideo = false;
    private OutputStream fileOutputStream = null;
    /**
     * fps counts packets in the current window; ctr and fps_sum gather three windows for avgFps.
     */
    private int fps_sum = 0;
    private int ctr = 0;
    private int fps = 0;
    /**
     * Used in encode's pacing as interval * 60 / frameRate microseconds: 15000 at 60 fps, 30000 at
     * 30 fps.
     */
    private int interval = 15*(1000);

    /**
     * The given resolution becomes both the current and the default one; the single GL proxy
     * created here is reused by every pass of streamScreen.
     */
    public ScreenEncoder(int bitRate, int frameRate, int iFrameInterval
        , int resolution, boolean enableadaptive){
        this.bitRate = bitRate;
        this.bitrateUpThreshold = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.defaultResolution = resolution;
        this.resolution = resolution;
        this.enableABR = enableadaptive;
        // Prepare everything
        glSurfaceProxy = new GLSurfaceProxy();
    }

    /**
     * The screen height from options becomes the resolution.
     */
    public ScreenEncoder(Options options) {
        this(options.getBitRate(), options.getFps(), DEFAULT_I_FRAME_INTERVAL, options.getScreenHeight(),
                options.isEnableAbr());
    }

    private static MediaCodec createCodec() throws IOException {
        return MediaCodec.createEncoderByType("video/avc");
    }

    private static MediaFormat createFormat(int bitRate, int frameRate, int iFrameInterval) throws IOException {
        MediaFormat format = new MediaFormat();
        format.setInteger(MediaFormat.KEY_LATENCY, 0);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Surface colour format: frames arrive through createInputSurface, not through input byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // Makes the encoder repeat the last frame when no new one arrives within one frame period,
        // in microseconds: at 30 fps, 1000000 / 30 = 33333. A zero frameRate throws
        // ArithmeticException here.
        format.setLong("repeat-previous-frame-after", 1000000L / frameRate);
        return format;
    }

    private static IBinder createDisplay() {
        return SurfaceControl
                .createDisplay("nstream", false);
    }

    private static void configure(MediaCodec codec, MediaFormat format) {
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    private static void setSize(MediaFormat format, int width, int height) {
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
    }

    /**
     * Groups the three display changes in one transaction; the finally closes it even if a call
     * throws. The projection uses orientation 0 and maps deviceRect onto displayRect.
     */
    private static void setDisplaySurface(IBinder display, Surface surface, Rect deviceRect, Rect displayRect) {
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayProjection(display, 0, deviceRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, 0);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    private static void destroyDisplay(IBinder display) {
        SurfaceControl.destroyDisplay(display);
    }

    public void streamScreen(Device device, OutputStream outputStream, Context rcvdContext,
                             StreamingConnection mConnection) throws IOException {

        // Built once, before the loop; each pass only resets width and height, so later passes
        // keep this bit rate and frame rate.
        MediaFormat format = createFormat(bitRate, frameRate, iFrameInterval);
        //spawn the video sender thread
        videoOutputStream = outputStream;
        // Set before the thread starts so its loop does not exit at once; clear drops packets left
        // from an earlier session.
        streamVideo = true;
        packetQueue.clear();
        videoThread = new StreamVideoThread();
        videoThread.start();

        boolean alive;
        try {
            // Repeats while encode returns true, which happens when a resolution change ended the
            // pass.
            do {
                codec = createCodec();
                IBinder display = createDisplay();
                Rect deviceRect, videoRect;
                //in case resolution lowering is in action
                if(resolutionUpdated){
                    device.updateDeviceInfo(resolution);
                    Log.d(TAG, "updated resolution to "+resolution+" at fps:"+frameRate);
                    resolutionUpdated = false;
                }
                // The device rect may be a crop chosen in preferences; the video rect is always
                // the full video size.
                deviceRect = device.getScreenInfo().getDeviceSize().toRect(false, rcvdContext);
                videoRect = device.getScreenInfo().getVideoSize().toRect(true, rcvdContext);
                setSize(format, videoRect.width(), videoRect.height());

                boolean vflip;
                boolean use5kHmd = device.getScreenInfo().getDeviceSize().use5kHmd(rcvdContext);

                // Example: Auto with the 5k HMD preference on gives vflip true; flipVert and None
                // ignore the preference.
                switch (Server.FlipOpt) {
                    case flipVert:
                        vflip = true;
                        break;
                    case None:
                        vflip = false;
                        break;
                    case Auto:
                    default:
                        //flip vertically only when the 5k HMD is used
                        vflip = use5kHmd;
                        break;
                }
                Log.d(TAG, "flipOpt: "+Server.FlipOpt);
                Log.d(TAG, "use5kHmd: "+use5kHmd);
                Log.d(TAG, "deviceRect: "+deviceRect);
                Log.d(TAG, "videoRect: "+videoRect);
                Log.d(TAG, "width , height : "+videoRect.width()+" "+videoRect.height());

                // configure must come before createInputSurface, and start after it, as MediaCodec
                // requires.
                configure(codec, format);

                Surface surface = codec.createInputSurface();

                // Start the refresh thread!
                initGLSurfaceProxy(surface, display, videoRect, deviceRect, vflip);

                codec.start();

                // Teardown runs even if encode throws; the exception then leaves streamScreen
                // without re-checking alive.
                try {
                    Log.d(TAG, "Keep encoding");
                    alive = encode(codec);
                } finally {
                    codec.stop();
                    codec.release();
                    surface.release();
                    destroyDisplay(display);
                    Log.d(TAG, "codec and surface destroyed released");
                    // We can release the thread
                    deinitGLSurfaceProxy();
                    // Release the file
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception err) {
                            Log.w(TAG, "failed closing debug file");
                        }
                    }
                }
            } while (alive);
        } finally{
            Log.d(TAG, "finally block called." );
        }
    }

    /**
     * The proxy gets the codec's input surface. The listener, set before start, runs when the
     * proxy reports it is initialized: it wraps the proxy's SurfaceTexture in a Surface and points
     * the virtual display at it, so screen content flows display to texture to proxy to encoder.
     * Exceptions are printed and swallowed, so streamScreen still starts the codec.
     */
    private void initGLSurfaceProxy(final Surface surface, final IBinder display, final Rect videoRect, final Rect deviceRect, final boolean vflip) {
        try {
            Log.d(TAG, "initGLSurfaceProxy::"+"videoRect"+videoRect);
            Log.d(TAG, "initGLSurfaceProxy::"+"deviceRect"+deviceRect);
            glSurfaceProxy.init(surface, videoRect.width(), videoRect.height(), frameRate, vflip);
            glSurfaceProxy.onInited = new OnGLSurfaceProxyInitializedListener() {
                @Override
                public void onInitialized(GLSurfaceProxy proxy) {
                    Log.d(TAG, "initGLSurfaceProxy::"+"onInitialized"+proxy);
                    SurfaceTexture surfaceTexture = proxy.surfaceTexture;
                    Surface inputSurface = new Surface(surfaceTexture);
                    Log.d(TAG, "initGLSurfaceProxy::"+"inputSurface"+inputSurface);
                    setDisplaySurface(display, inputSurface, deviceRect, videoRect);
                }
            };
            glSurfaceProxy.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deinitGLSurfaceProxy() {
        glSurfaceProxy.release();
    }

    /**
     * Drains the codec with a zero-timeout dequeue, skipping negative ids. Returns !eof &&
     * !stoprecording, which is true when resolutionUpdated ended the loop, telling streamScreen to
     * rebuild.
     */
    private boolean encode(MediaCodec codec) throws IOException {
        boolean eof = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long start_time = System.currentTimeMillis();
        // Counters restart on each pass.
        fps = 0;
        ctr = 0;
        fps_sum = 0;
        while (!eof && !stoprecording && !resolutionUpdated) {
            if(!streamVideo) continue;
            long tp_start = System.currentTimeMillis();
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0);
            eof = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

            try {
                if (outputBufferId >= 0) {
                    ByteBuffer outputBuffer;
                    // Before Lollipop, output buffers are only reachable through the array.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        outputBuffer = codec.getOutputBuffers()[outputBufferId];
                    else
                        outputBuffer = codec.getOutputBuffer(outputBufferId);
                    if (bufferInfo.size > 0 && outputBuffer != null) {
                        // Narrows the buffer to the valid bytes: offset 0 with size 5000 gives a
                        // 5000-byte array.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        byte[] b = new byte[outputBuffer.remaining()];

                        // read the output buffer to byte array
                        outputBuffer.get(b);
                        // Priority is END, then KEY_FRAME, then FRAME for flags equal to 0; any
                        // other flag combination stays CONFIG.
                        MediaPacket.Type type = MediaPacket.Type.VIDEO;
                        VideoPacket.Flag flag = VideoPacket.Flag.CONFIG;
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            flag = VideoPacket.Flag.END;
                         else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME)
                            flag = VideoPacket.Flag.KEY_FRAME;
                         else if (bufferInfo.flags == 0)
                            flag = VideoPacket.Flag.FRAME;

                        VideoPacket vp = new VideoPacket(type, flag, bufferInfo.presentationTimeUs, b, resolution);
                        //print fps once in every second
                        if(System.currentTimeMillis() - start_time > 1000) {
                            ctr = ctr + 1;
                            fps_sum = fps_sum + fps;
                            if(ctr == 3){
                                avgFps = fps_sum / 3;
                                fps_sum = 0;
                                ctr = 0;
                            }
                            Log.v(TAG,"Current FPS: " + fps + " resolution: "+ resolution);
                            start_time = System.currentTimeMillis();
                            fps = 0;
                        }
                        //send only the relevant bytes
                        // The queue is unbounded, so put never blocks here, and the queue grows if
                        // the sender falls behind.
                        packetQueue.put(vp.toByteArray());
                        fps = fps + 1;
                        // Writes the raw encoded bytes, without the packet wrapper.
                        if (fileOutputStream != null) {
                            fileOutputStream.write(b);
                        }
                        long t = System.currentTimeMillis() - tp_start;
                        try {
                            // Example: at 60 fps wait is 15000 µs; if handling took t = 5 ms it
                            // sleeps 15000 - 5000 = 10000 µs. A zero or negative result does not
                            // sleep.
                            int wait = interval * 60 / frameRate;
                            TimeUnit.MICROSECONDS.sleep(wait - 1000 * t);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Returns the buffer to the codec even on an exception; false means nothing is
                // rendered to a surface.
                if (outputBufferId >= 0)
                    codec.releaseOutputBuffer(outputBufferId, false);
            }
        }
        Log.d(TAG, "Inside encoding completed.");
        return !eof && !stoprecording;
    }

    /**
     * Clearing first discards queued packets; the interrupt unblocks take in the sender thread.
     * stoprecording is untouched, so encode keeps looping but stops draining while streamVideo is
     * false.
     */
    public void closeStreamEncoder(){
        streamVideo = false;
        if(videoThread != null) {
            packetQueue.clear();
            videoThread.interrupt();
            videoThread = null;
        }
        // Resets resolution without setting resolutionUpdated, so a running pass is not rebuilt by
        // this.
        resolution = defaultResolution;
    }

    /**
     * A zero throughput, and any while adaptive mode is off, is ignored. Otherwise the throughput
     * is checked in order against KbpsPoor, KbpsAverage and KbpsGood, which picks 360@30, 720@30,
     * 1080@30 or 1080@60.
     */
    public static void updateMediaConfig(int avgThroughput){
        if (avgThroughput == 0) return;

        if (!enableABR) {
            Log.d("ADBR", "auto mode disabled");
            return;
        } else {
            Log.d("ADBR", "auto mode is enabled");
            int resolutionOld = resolution;
            // Example with the default cut-offs: 2000000 is below KbpsAverage but not KbpsPoor,
            // giving 720 at 30 fps.
            if (avgThroughput < KbpsPoor) {
                resolution = 360;
                frameRate = 30;
            }
            else if (avgThroughput < KbpsAverage) {
                resolution = 720;
                frameRate = 30;
            }
            else if (avgThroughput < KbpsGood) {
                resolution = 1080;
                frameRate = 30;
            }
            else {
                resolution = 1080;
                frameRate = 60;
            }

            // Only a resolution change triggers a rebuild: moving from 1080@30 to 1080@60 changes
            // frameRate alone.
            if(resolutionOld != resolution) resolutionUpdated = true;
       }
    }

    /**
     * res becomes the default that closeStreamEncoder restores; the current resolution is
     * unchanged.
     */
    public static void setSpeedThresholdsKbps(int poor, int avg, int good, int res){
        KbpsPoor = poor;
        KbpsAverage = avg;
        KbpsGood = good;
        defaultResolution = res;
    }

    /**
     * Only turns adaptive mode off; later updateMediaConfig calls return early.
     */
    public static void reconfigure_media_codec(){
        enableABR = false;
    }

    /**
     * take blocks until a packet arrives, and streamVideo is checked only between writes, so
     * closeStreamEncoder interrupts the thread. Any exception, interruption included, ends it, and
     * the finally then closes the child servers.
     */
    private class StreamVideoThread extends Thread {
        @Override
        public void run() {
            Log.v(TAG, "started streaming video thread ");
            try {
                while (streamVideo) {
                    videoOutputStream.write(packetQueue.take());
                }
            } catch (SocketException ex) {
                Log.v(TAG, "got socket exception: " + ex.toString());
                ex.printStackTrace();
            }catch (Exception ex) {
                Log.v(TAG, "got exception: " + ex.toString());
                ex.printStackTrace();
            } finally {
                TcpServerService.closeChildServers();
            }
        }
    }
}
