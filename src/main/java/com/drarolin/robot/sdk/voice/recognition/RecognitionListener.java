package com.drarolin.robot.sdk.voice.recognition;

/**
 * The app's listener for recognition
 */
public interface RecognitionListener {

    /**
     * In the tests this comes before each result or error.
     */
    void onRecognitionStart();

    /**
     * @return true when the app handled the result
     */
    boolean onRecognitionResult(RecognitionResult recognitionResult);

    /**
     * @return true when the app handled the error
     */
    boolean onRecognitionError(String error);
}
