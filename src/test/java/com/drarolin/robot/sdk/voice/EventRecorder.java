/*
 * One object serves as every listener the SDK takes, so a test can pass it for binding, wake-up,
 * recognition, raw audio and speech, then compare mEvents with the expected sequence in a single
 * assertEquals. Each callback appends one string: the callback's name, followed by the word,
 * result, byte count or text where a test checks it. Error texts and unbind reasons are left out,
 * so the expected lists do not depend on those messages.
 */
package com.drarolin.robot.sdk.voice;

import com.drarolin.robot.sdk.base.bind.ServiceBinder;
import com.drarolin.robot.sdk.voice.audiodata.RawDataListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupListener;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;
import com.drarolin.robot.sdk.voice.tts.TtsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's listeners in the tests: each callback is one event, in the order they came
 */
class EventRecorder implements ServiceBinder.BindStateListener, WakeupListener, RecognitionListener,
        RawDataListener, TtsListener {

    /**
     * Callbacks may arrive on threads other than the test's; a CopyOnWriteArrayList lets them add
     * entries while the test reads or compares the list.
     */
    final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Override
    public void onBind() {
        mEvents.add("onBind");
    }

    @Override
    public void onUnbind(String reason) {
        mEvents.add("onUnbind");
    }

    @Override
    public void onStandby() {
        mEvents.add("onStandby");
    }

    @Override
    public void onWakeupResult(WakeupResult wakeupResult) {
        mEvents.add("onWakeupResult " + wakeupResult.getWakeupWord());
    }

    @Override
    public void onWakeupError(String error) {
        mEvents.add("onWakeupError");
    }

    @Override
    public void onRecognitionStart() {
        mEvents.add("onRecognitionStart");
    }

    @Override
    public boolean onRecognitionResult(RecognitionResult recognitionResult) {
        mEvents.add("onRecognitionResult " + recognitionResult.getRecognitionResult());
        return true;
    }

    @Override
    public boolean onRecognitionError(String error) {
        mEvents.add("onRecognitionError");
        return true;
    }

    @Override
    public void onRawData(byte[] data, int dataLength) {
        // Only the length is recorded, so a test that feeds new byte[320] expects the entry
        // onRawData 320.
        mEvents.add("onRawData " + dataLength);
    }

    @Override
    public void onSpeechStarted(String text) {
        mEvents.add("onSpeechStarted " + text);
    }

    @Override
    public void onSpeechFinished(String text) {
        mEvents.add("onSpeechFinished " + text);
    }

    @Override
    public void onSpeechError(String text, String error) {
        mEvents.add("onSpeechError " + text);
    }
}
