package com.obroren.htcviveserver;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obroren.htcviveserver.model.MediaPacket;
import com.obroren.htcviveserver.model.VideoPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Captures the audio the device is playing as 16-bit stereo PCM at 44100 Hz and writes it to a
 * stream as AUDIO packets until isRecording is cleared or a write fails.
 */
public class AudioEncoder {

    public volatile boolean isRecording;
    private final String  AUDIO_MIME_TYPE = "audio/vnd.wav";

    private static final int DEFAULT_I_FRAME_INTERVAL = 10;
    private final String TAG = "HVD_ADENJ";
    private static  boolean locked = false;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;

    private static boolean recorderon = false;

    private AudioRecord audioRecord;

    /**
     * bitRate, frameRate and iFrameInterval are only stored here; the capture settings in
     * streamAudio do not use them.
     */
    public AudioEncoder(int bitRate, int frameRate, int iFrameInterval) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
    }

    public AudioEncoder(int bitRate, int fps) {
        this(bitRate, fps, DEFAULT_I_FRAME_INTERVAL);
    }

    public void streamAudio(OutputStream conn) throws IOException {

        // REMOTE_SUBMIX records the device's playback output, not the microphone.
        int audioSource = MediaRecorder.AudioSource.REMOTE_SUBMIX;
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int bufferElements2Rec = 10240;
        int bytesPerElement = 2; // 2 bytes in 16bit format
        // Grows the read size past the platform minimum; for example, a minimum of 14144 bytes
        // gives (13 + 1) * 1024 * 2 = 28672.
        if(bufferElements2Rec < minBufferSize)
            bufferElements2Rec = (minBufferSize /1024 + 1)*1024*bytesPerElement;

        // With the default size, 10240 * 8 = 81920 bytes are used both per read and for the record
        // buffer.
        int bufferSize = bufferElements2Rec * 8;

        byte[] audioData = new byte[bufferSize];
        audioRecord = new AudioRecord(audioSource,sampleRate,channelConfig, audioFormat,bufferSize);

        // recorderon is still false at this point, so the close paths will not try to stop this
        // recorder.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG,"Unable to initialize AudioRecord");
            audioRecord.release();
            throw new RuntimeException("Unable to initialize AudioRecord");
        }
        audioRecord.startRecording();
        recorderon = true;
        isRecording = true;
        // now actual recording
        while (isRecording) {
            VideoPacket packet;
            try {
                // Under the lock closeAudioRecorder takes, so the recorder is not released while
                // it is read.
                synchronized (this) {
                    audioRecord.read(audioData, 0, bufferSize);
                }
                // Every audio packet carries timestamp 0.
                final long presentationTimeUs = 0;
                packet = new VideoPacket(MediaPacket.Type.AUDIO, VideoPacket.Flag.FRAME, presentationTimeUs, audioData);
                locked =true;
            } catch (Exception e) {
                Log.e(TAG, "audio write terminated unlocking: ");
                isRecording = false;
                continue;
            }
            // a failed write releases the lock and ends recording: the client is gone
            try {
                conn.write(packet.toByteArray());
                locked = false;
            } catch (Exception e) {
                isRecording = false;
                try {
                    if(locked)
                        locked = false;
                } catch (Exception e1){
                }
            }
        }

        // closeAudioRecorder checks and clears recorderon in one synchronized step, so whichever
        // of this and closeAudioStreaming runs second does nothing.
        if (audioRecord != null && recorderon) {
            closeAudioRecorder();
        }

    }

    public void closeAudioStreaming(){
        isRecording = false;
        if(locked){
            locked = false;
        }
        Log.d(TAG, "closeAudioStreaming ");
        if (audioRecord != null && recorderon) {
            closeAudioRecorder();
        }
    }

    private synchronized void closeAudioRecorder(){
        Log.d(TAG, "Stopping audiorecorder ");
        if(audioRecord != null && recorderon){
            audioRecord.stop();
            audioRecord.release();
            recorderon=false;
            audioRecord = null;
        }
    }

}
