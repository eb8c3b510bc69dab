/*
 * Streams engine audio. start builds and plays a streaming AudioTrack, then starts a thread that
 * loops, filling one period from the engine and writing it to the track. stop ends the loop, waits
 * for the thread and releases the track. Calls to start and stop must alternate, since start
 * replaces track and thread without stopping the old ones.
 */
package com.ralvetix.FLM;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the engine's sound through an AudioTrack: a thread asks the engine for one period of
 * 16-bit stereo samples at a time and writes it to the track.
 */
public class AudioTrackRenderer {

    private static native void nativeRenderAudio(byte[] buffer, int frames);

    AudioTrack track;
    Thread thread;
    /**
     * Volatile so the render thread sees stop's false and leaves its loop after the current
     * period.
     */
    private volatile boolean running;

    public void start(double sampleRate, final int framesPerPeriod, int numPeriods) {
        // Four bytes per frame (two channels of 16 bits), so 256 frames give 1024 bytes.
        final byte[] buffer = new byte[framesPerPeriod * 4];
        // The track holds numPeriods periods, e.g. 1024 × 4 = 4096 bytes, so a streaming write
        // blocks while that much is queued.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, (int) sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                buffer.length * numPeriods, AudioTrack.MODE_STREAM);
        track.play();
        running = true;
        thread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    nativeRenderAudio(buffer, framesPerPeriod);
                    track.write(buffer, 0, buffer.length);
                }
            }
        });
        thread.start();
    }

    public void stop() {
        if (thread == null) {
            return;
        }
        running = false;
        try {
            // Joining before stop and release means the loop never writes to a released track.
            thread.join();
        } catch (InterruptedException e) {
        }
        thread = null;
        track.stop();
        track.release();
        track = null;
    }
}
