/*
 * Listens for audio devices being added or removed and restarts the engine's audio, stopping and
 * then starting it, whenever a batch of changes holds an output device. The callback is registered
 * in the constructor with a null handler. The first added call is skipped, so devices already
 * present at registration cause no restart.
 */
package com.ralvetix.FLM;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Restarts the engine's audio when an audio output device comes or goes.
 */
public class AudioDeviceManager {

    /**
     * False until the first onAudioDevicesAdded call; the callback alone reads and sets it.
     */
    private boolean registered;

    public AudioDeviceManager(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                // The first call lists the devices already there when the callback was registered.
                if (registered) {
                    restart(devices);
                }
                registered = true;
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                restart(devices);
            }
        }, null);
    }

    /**
     * Restarts at most once per batch: the first sink (output device) found triggers stop then
     * start and returns. A batch of two outputs therefore still restarts once, and a batch of
     * inputs alone does nothing.
     */
    private static void restart(AudioDeviceInfo[] devices) {
        for (AudioDeviceInfo device : devices) {
            if (device.isSink()) {
                MainActivity.nativeStopAudio();
                MainActivity.nativeStartAudio();
                return;
            }
        }
    }
}
