/*
 * Runs a started service that streams the screen to a client on port 7007 and device audio on port
 * 7008. Each start request either launches a StreamingProcessThread, which turns the intent's
 * string extras into Options and calls stream, or, if streaming is running, tears it all down
 * through closeStreamingServer. Threads, encoders, connections and the isStopped flag are static,
 * so they outlive one service instance and stay reachable for shutdown.
 */
package com.obroren.htcviveserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class Mbservice extends Service {
    Context context;
    private String clientIp;
    private String bitrate;
    private String frameheight;
    private String fps;
    private String mediatype;
    private String enableAbr;
    private final String TAG = "HVD_MBSRJ";
    /**
     * Set from the first argument in createOptions and read by stream and AudioThread when opening
     * their connections.
     */
    private static String ip = null;
    private static StreamingConnection videoconnectionobj = null;
    private static StreamingConnection audioconnectionobj = null;

    private static Thread audioRecThread = null;
    private static Thread streamingProcessThread = null;
    private static ScreenEncoder screenEncoder   = null;
    /**
     * Cleared when onStartCommand starts a stream and set again by closeStreamingServer, so
     * successive start requests alternate between starting and stopping.
     */
    private static  boolean isStopped = true;
    private static AudioEncoder audioEncoder = null;

    public Mbservice() {
    }

    /**
     * Returning null means the service cannot be bound and runs only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = Mbservice.this;
        // Extras are optional; a missing value stays null and StreamingProcessThread supplies a
        // default.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            clientIp = (String) extras.get("clientIp");
            bitrate = (String) extras.get("bitrate");
            frameheight = (String) extras.get("frameheight");
            fps = (String) extras.get("fps");
            mediatype = (String) extras.get("mediatype");
            enableAbr = (String) extras.get("EnableABR");

        }
        if (isStopped) {
            Log.d("TAG", "stopped flag is true");
            streamingProcessThread = new StreamingProcessThread();
            streamingProcessThread.start();
            isStopped = false;
        } else {
            Log.d("TAG", "stopped flag is false");
            closeStreamingServer();
        }
        // Asks Android to restart the service with the last intent if its process is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Reads arguments by position (ip, resolution, bitrate, fps, media type, ABR flag) and returns
     * as soon as one is absent, leaving later fields at 0 or false; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static Options createOptions(String... args) {
        Options options = new Options();
        if (args.length < 1) {
            return options;
        }
        ip = args[0];
        Log.d("HVD_MBSRJ", "First arg client's ip " + args[0]);

        if (args.length < 2) {
            return options;
        }

        // round the resolution down to a multiple of 8
        int maxSize = Integer.parseInt(args[1]) & ~7;
        // The rounded value is both maximum size and screen height, e.g. 1085 & ~7 gives 1080.
        options.setMaxSize(maxSize);
        options.setScreenHeight(maxSize);
        Log.d("HVD_MBSRJ", "Second arg resolution" + args[1]);

        if (args.length < 3) {
            return options;
        }

        options.setBitRate(Integer.parseInt(args[2]));

        if (args.length < 4) {
            return options;
        }

        options.setFps(Integer.parseInt(args[3]));

        if (args.length < 5) {
            return options;
        }

        options.setMediatype(Integer.parseInt(args[4]));

        if (args.length < 6) {
            return options;
        }

        // Only "true", in any letter case, enables ABR; any other text gives false.
        options.setEnableAbr(Boolean.parseBoolean(args[5]));

        return options;
    }

    /**
     * Media type 1 or 2 starts audio on its own thread first; the video connection and encoder are
     * created for every type, but the screen is streamed only for 0 or 2, so 1 is audio only.
     * streamScreen blocks until streaming ends, and failures are logged and swallowed.
     */
    private void stream(Options options, Context context) throws IOException {
        Device device = new Device(options, context);
        Log.d(TAG,"media type:: "+options.getMediatype());
        if(options.getMediatype()==1 || options.getMediatype()==2 ) {
            Log.d(TAG,"Starting audio thread.");
            audioRecThread = new AudioThread(options.getBitRate(),options.getFps());
            audioRecThread.start();
        }
        try {
            videoconnectionobj = StreamingConnection.open(ip, 7007);
            screenEncoder = new ScreenEncoder(options);
            if(options.getMediatype()==0 || options.getMediatype()==2 ) {
                Log.d(TAG,"initiating video mode");
                try {
                    screenEncoder.streamScreen(device, videoconnectionobj.getOutputStream(), context, videoconnectionobj);
                }catch (IOException ie){
                    Log.e(TAG,"Screen streaming stopped ");
                }
            }
        }catch (Exception e1){
            Log.d(TAG,"e1");
        }
    }


    /**
     * Stops both encoders so their loops exit and the recorder is released, then interrupts the
     * audio thread, closes both sockets, interrupts the processing thread and marks the service
     * stopped.
     */
    public void closeStreamingServer() {
        Log.d(TAG, "closing streaming socket");

        if(screenEncoder != null){
            screenEncoder.stoprecording = true;
            screenEncoder.closeStreamEncoder();
            screenEncoder = null;
        }

        if(audioEncoder != null){
            audioEncoder.isRecording = false;
            audioEncoder.closeAudioStreaming();
            audioEncoder = null;
        }

        if(audioRecThread != null){
            audioRecThread.interrupt();
            audioRecThread = null;
        }
        if(videoconnectionobj != null){
            videoconnectionobj.closeStreamingSocket();
        }

        if(audioconnectionobj != null){
            audioconnectionobj.closeStreamingSocket();
        }

        Log.d(TAG, "closed streaming socket");
        if (streamingProcessThread != null) {
            streamingProcessThread.interrupt();
            streamingProcessThread = null;
        }
        isStopped = true;
    }


    private class AudioThread extends Thread{
        int bitrate;
        int fps;
        AudioThread(int bitrate,int fps){
            this.bitrate = bitrate;
            this.fps = fps;
        }
        @Override
        public void run(){
            try {
                // Storing the encoder in the static field lets closeStreamingServer stop it from
                // another thread; streamAudio blocks until recording ends, and any exception,
                // including a recorder that fails to initialize, is only logged.
                audioconnectionobj = StreamingConnection.open(ip, 7008);
                Log.d(TAG,"Starting audio encoder.");
                audioEncoder = new AudioEncoder(bitrate, fps);
                audioEncoder.isRecording = true;
                audioEncoder.streamAudio(audioconnectionobj.getOutputStream());
            }catch (Exception e1){
                Log.d(TAG,"e1");
            }
        }
    }

    private class StreamingProcessThread extends Thread {

        @Override
        public void run() {
            // Defaults for missing extras include height 720, bitrate 1024000, 30 fps, media type
            // 2 and ABR off.
            if (clientIp == null) {
                clientIp = "/192.168.0.86";
            }
            if (frameheight == null) {
                frameheight = "720";
            }
            if (bitrate == null) {
                bitrate = "1024000";
            }
            if (fps == null) {
                fps = "30";
            }
            if (mediatype == null) {
                mediatype = "2";
            }
            if (enableAbr == null) {
                enableAbr = "false";
            }

            // The order must match the positional reading in createOptions.
            String[] args = {clientIp, frameheight, bitrate, fps, mediatype, enableAbr};

            Log.d(TAG, "extracting params");

            Log.d(TAG, "clientIp:" + clientIp);
            Log.d(TAG, "resolution :" + frameheight);
            Log.d(TAG, "bitrate:" + bitrate);
            Log.d(TAG, "fps is:" + fps);
            Log.d(TAG, "mediaType is:" + mediatype);
            Log.d(TAG, "EnableAbr is:" + enableAbr);

            try {
                Options options = createOptions(args);
                // Ends the loop of an audio encoder left from an earlier stream.
                if (audioEncoder != null) {
                    audioEncoder.isRecording = false;
                }
                stream(options, context);

            } catch (IOException e1) {
                e1.printStackTrace();
            }


        }
    }


    @Override
    public void onDestroy() {
        closeStreamingServer();
        super.onDestroy();
    }
}
