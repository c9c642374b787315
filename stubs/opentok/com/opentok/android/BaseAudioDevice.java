// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

/**
 * Stand-in for OpenTok's audio device (com.opentok.android.BaseAudioDevice): it keeps the output
 * route the call uses.
 */
public abstract class BaseAudioDevice {
    private OutputMode outputMode = OutputMode.SpeakerPhone;

    public enum OutputMode {
        SpeakerPhone,
        Handset
    }

    public boolean setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
        return true;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }
}
