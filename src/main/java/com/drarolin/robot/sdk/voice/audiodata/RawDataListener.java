package com.drarolin.robot.sdk.voice.audiodata;

/**
 * The app's listener for the raw audio of beam-forming
 */
public interface RawDataListener {

    /**
     * dataLength is the count of audio bytes; a 320-byte feed arrives as 320.
     */
    void onRawData(byte[] data, int dataLength);
}
