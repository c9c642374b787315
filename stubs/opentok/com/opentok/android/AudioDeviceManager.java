// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

/**
 * Stand-in for OpenTok's audio device manager (com.opentok.android.AudioDeviceManager): one
 * audio device for the JVM.
 */
public class AudioDeviceManager {
    private static final BaseAudioDevice audioDevice = new BaseAudioDevice() {
    };

    public static BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}
