/*
 * A plain stand-in for the recognition service that runs on the robot. It keeps what the SDK tells
 * it, and takes in place of the robot's microphones the words given to wakeUp, hear and feed.
 */
package com.drarolin.robot.coreservice.voiceservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.com.drarolin.robot.sdk.voice.BuildConfig;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.IRecognizer;
import com.drarolin.robot.sdk.voice.audiodata.IRawDataListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;
import com.drarolin.robot.sdk.voice.recognition.IRecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.IWakeupListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecognitionService extends Service {

    public Version mVersion = new Version("STABLE", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, 500000);
    public final Set<String> mWatchers = new HashSet<>();
    public int mLanguage = 0;
    public final List<GrammarConstraint> mGrammarConstraints = new CopyOnWriteArrayList<>();
    public boolean mBeamForming;
    public boolean mSoundEnabled;
    public boolean mDisconnected;

    private volatile IWakeupListener mWakeupListener;
    private volatile IRecognitionListener mRecognitionListener;
    private volatile IRawDataListener mRawDataListener;

    /**
     * Creates the service and lets the application bind to it, as the robot's system would.
     */
    public static RecognitionService install() {
        return VoiceServiceHost.install(RecognitionService.class);
    }

    private final IRecognizer.Stub mBinder = new IRecognizer.Stub() {
        @Override
        public Version getVersion() {
            return mVersion;
        }

        @Override
        public void registerWatcher(IBinder token, String packageName) {
            mWatchers.add(packageName);
        }

        @Override
        public void unregisterWatcher(String packageName) {
            mWatchers.remove(packageName);
        }

        @Override
        public int getLanguage() {
            return mLanguage;
        }

        @Override
        public void beamForming(boolean active) {
            mBeamForming = active;
        }

        @Override
        public void addGrammarConstraint(GrammarConstraint gc) {
            mGrammarConstraints.add(gc);
        }

        @Override
        public void removeGrammarConstraint(GrammarConstraint gc) {
            mGrammarConstraints.removeIf(kept -> kept.getName().equals(gc.getName()));
        }

        @Override
        public void startRecognition(IWakeupListener wakeupListener,
                                     IRecognitionListener recognitionListener) throws RemoteException {
            mRecognitionListener = recognitionListener;
            startWakeupMode(wakeupListener);
        }

        @Override
        public void startNewRecognition(IWakeupListener wakeupListener,
                                        IRecognitionListener recognitionListener) throws RemoteException {
            startRecognition(wakeupListener, recognitionListener);
        }

        @Override
        public void startWakeupMode(IWakeupListener wakeupListener) throws RemoteException {
            mWakeupListener = wakeupListener;
            standby();
        }

        @Override
        public void startRecognitionMode(IRecognitionListener recognitionListener) throws RemoteException {
            mRecognitionListener = recognitionListener;
            standby();
        }

        @Override
        public void stopRecognition() {
            mWakeupListener = null;
            mRecognitionListener = null;
        }

        @Override
        public void startBeamFormingListen(IRawDataListener rawDataListener) {
            mRawDataListener = rawDataListener;
        }

        @Override
        public void stopBeamFormingListen() {
            mRawDataListener = null;
        }

        @Override
        public void setSoundEnabled(boolean enabled) {
            mSoundEnabled = enabled;
        }

        @Override
        public void disconnectService() {
            mDisconnected = true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The robot heard the wake-up word.
     */
    public void wakeUp(String word) throws RemoteException {
        IWakeupListener listener = mWakeupListener;
        if (listener != null) {
            listener.onWakeupResult(new WakeupResult(word));
        }
    }

    /**
     * The robot heard an utterance: a result when a kept grammar matches it, else an error.
     */
    public void hear(String utterance) throws RemoteException {
        IRecognitionListener listener = mRecognitionListener;
        if (listener != null) {
            listener.onRecognitionStart();
            if (matchesGrammar(utterance)) {
                listener.onRecognitionResult(new RecognitionResult(utterance));
            } else {
                listener.onRecognitionError("No grammar matches \"" + utterance + "\"");
            }
        }
        standby();
    }

    /**
     * Waiting for the wake-up word again.
     */
    private void standby() throws RemoteException {
        IWakeupListener wakeupListener = mWakeupListener;
        if (wakeupListener != null) {
            wakeupListener.onStandby();
        }
    }

    /**
     * The robot's microphones gave audio.
     */
    public void feed(byte[] audio) throws RemoteException {
        IRawDataListener listener = mRawDataListener;
        if (listener != null) {
            listener.onRawData(audio, audio.length);
        }
    }

    private boolean matchesGrammar(String utterance) {
        for (GrammarConstraint gc : mGrammarConstraints) {
            if (matches(utterance, true, gc.getSlotList(), 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * true when rest is one word of each slot from index on, optional slots left out or not
     */
    private boolean matches(String rest, boolean first, List<Slot> slots, int index) {
        if (index == slots.size()) {
            return rest.isEmpty();
        }
        Slot slot = slots.get(index);
        if (slot.isOptional() && matches(rest, first, slots, index + 1)) {
            return true;
        }
        for (String word : slot.getWordList()) {
            // English words are joined by one space, Chinese words by nothing
            String next = (first || mLanguage != 0 ? "" : " ") + word;
            if (rest.startsWith(next) && matches(rest.substring(next.length()), false, slots, index + 1)) {
                return true;
            }
        }
        return false;
    }
}
