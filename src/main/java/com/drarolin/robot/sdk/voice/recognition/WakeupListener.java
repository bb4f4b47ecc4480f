package com.drarolin.robot.sdk.voice.recognition;

/**
 * The app's listener for wake-up
 */
public interface WakeupListener {

    /**
     * waiting for the wake-up word
     */
    void onStandby();

    /**
     * In the tests, onStandby follows each wake-up result again.
     */
    void onWakeupResult(WakeupResult wakeupResult);

    void onWakeupError(String error);
}
