package com.drarolin.robot.sdk.voice;

/**
 * Thrown when a call to the voice service fails
 */
public class VoiceException extends Exception {

    public VoiceException(String message) {
        super(message);
    }

    /**
     * For wrapping a lower failure as the cause.
     */
    public VoiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
