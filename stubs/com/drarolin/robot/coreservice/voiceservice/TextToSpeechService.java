/*
 * A plain stand-in for the text-to-speech service that runs on the robot. It speaks on a thread of
 * its own for a time that grows with the text's length, and tells the SDK when it starts and ends.
 */
package com.drarolin.robot.coreservice.voiceservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.com.drarolin.robot.sdk.voice.BuildConfig;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.ISpeaker;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;

import java.util.HashSet;
import java.util.Set;

public class TextToSpeechService extends Service {

    private static final String TAG = TextToSpeechService.class.getSimpleName();

    private static final long MILLIS_PER_CHARACTER = 5;

    public Version mVersion = new Version("STABLE", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, 500000);
    public final Set<String> mWatchers = new HashSet<>();
    public int mLanguage = 0;
    public int mVolume;

    private final Object mSpeechLock = new Object();
    private boolean isStopped;

    /**
     * Creates the service and lets the application bind to it, as the robot's system would.
     */
    public static TextToSpeechService install() {
        return VoiceServiceHost.install(TextToSpeechService.class);
    }

    private final ISpeaker.Stub mBinder = new ISpeaker.Stub() {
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
        public void speak(final String text, final ITtsListener ttsListener) {
            synchronized (mSpeechLock) {
                isStopped = false;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ttsListener.onSpeechStarted(text);
                        long end = System.currentTimeMillis() + text.length() * MILLIS_PER_CHARACTER;
                        synchronized (mSpeechLock) {
                            long left;
                            while (!isStopped && (left = end - System.currentTimeMillis()) > 0) {
                                mSpeechLock.wait(left);
                            }
                        }
                        ttsListener.onSpeechFinished(text);
                    } catch (RemoteException | InterruptedException e) {
                        Log.e(TAG, "speak: ", e);
                    }
                }
            }).start();
        }

        @Override
        public void setVolume(int volume) {
            mVolume = volume;
        }

        @Override
        public void stopSpeak() {
            synchronized (mSpeechLock) {
                isStopped = true;
                mSpeechLock.notifyAll();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
