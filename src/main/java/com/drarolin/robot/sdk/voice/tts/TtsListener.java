package com.drarolin.robot.sdk.voice.tts;

/**
 * The app's listener for one speech
 */
public interface TtsListener {

    void onSpeechStarted(String text);

    /**
     * Also comes when stopSpeak cuts the speech short.
     */
    void onSpeechFinished(String text);

    void onSpeechError(String text, String error);
}
