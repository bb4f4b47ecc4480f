package com.drarolin.robot.sdk.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.com.drarolin.robot.sdk.voice.BuildConfig;
import com.drarolin.robot.sdk.base.bind.ServiceBinder;
import com.drarolin.robot.sdk.base.log.Logger;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.base.version.VersionMismatchException;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;
import com.drarolin.robot.sdk.voice.tts.TtsListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Speaker manager, class to binding/unbinding service.
 * sending/stopping speaking request
 *
 * Handles binding to the text-to-speech service. It allows one utterance at a time, tracked by
 * isSpeaking and mSpeakFinishLock.
 */
class SpeakerManager implements ServiceBinder {

    private static final String TAG = SpeakerManager.class.getSimpleName();

    private static final String SPEAKER_SERVICE_PACKAGE_NAME = "com.drarolin.robot.coreservice.voiceservice";
    private static final String SPEAKER_SERVICE_CLASS_NAME = "com.drarolin.robot.coreservice.voiceservice."
            + "TextToSpeechService";

    private Context mContext;
    private boolean isBind = false;

    private BindStateListener mListener;

    private TtsListener mTtsListener;

    private boolean isSpeaking;

    /**
     * true means no speech is pending. speak sets it false, and the finish or error callbacks set
     * it back to true and wake any waiter.
     */
    private final AtomicBoolean mSpeakFinishLock = new AtomicBoolean(true);

    ISpeaker mISpeaker;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Logger.d(TAG, "The service connected");

            // The flow matches RecognizerManager: a version failure unbinds before onBind, and
            // onBind follows only when registerWatcher succeeds.
            mISpeaker = ISpeaker.Stub.asInterface(service);

            // check version
            try {
                Version serviceVersion = mISpeaker.getVersion();
                getVersion().check("VersionInfo", serviceVersion);
            } catch (RemoteException e) {
                String log = "Cannot get Speaker Service version, err = " + e.getMessage();
                mListener.onUnbind(log);
                mISpeaker = null;
                unbindService();
                Logger.e(TAG, log, e);
                return;
            } catch (VersionMismatchException e) {
                String log = "Version mismatch: " + e.getMessage();
                mListener.onUnbind(log);
                mISpeaker = null;
                unbindService();
                Logger.e(TAG, "Version mismatch", e);
                return;
            }

            if (mISpeaker != null) {
                try {
                    mISpeaker.registerWatcher(new Binder(), mContext.getPackageName());
                } catch (RemoteException e) {
                    Logger.e(TAG, "onServiceConnected: ", e);
                    mListener.onUnbind(e.getMessage());
                    unbindService();
                    return;
                }

                mListener.onBind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Logger.d(TAG, "The service disconnected");

            SpeakerManager.this.isBind = false;
            // The proxy is cleared before listeners are told, so any call made from inside
            // onUnbind fails in checkConnectionStatus.
            mISpeaker = null;
            mListener.onUnbind("The service disconnected.");
        }
    };

    private ITtsListener.Stub mITtsListener = new ITtsListener.Stub() {
        @Override
        public void onSpeechStarted(String text) {
            mTtsListener.onSpeechStarted(text);
        }

        @Override
        public void onSpeechFinished(String text) {
            // isSpeaking is cleared before the user callback runs, so the callback can start
            // another speak call. A finish that comes after stopSpeak has no listener to tell.
            isSpeaking = false;
            TtsListener ttsListener = mTtsListener;
            if (ttsListener != null) {
                ttsListener.onSpeechFinished(text);
            }

            markSpeakFinished();
        }

        @Override
        public void onSpeechError(String text, String error) {
            isSpeaking = false;
            TtsListener ttsListener = mTtsListener;
            if (ttsListener != null) {
                ttsListener.onSpeechError(text, error);
            }

            markSpeakFinished();
        }
    };

//---------------------------------------- ServiceBinder interface (begin) ----------------------------------------

    @Override
    public synchronized boolean bindService(Context context, BindStateListener listener) {

        if (isBind) {
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("The context can not be null!");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The listener can not be null!");
        }

        mContext = context.getApplicationContext();
        mListener = listener;

        Intent connectVoiceIntent = new Intent();
        connectVoiceIntent.setClassName(SPEAKER_SERVICE_PACKAGE_NAME, SPEAKER_SERVICE_CLASS_NAME);

        // start speaker service
        mContext.startService(connectVoiceIntent);

        Logger.d(TAG, "try to connect to the speaker service");

        this.isBind = mContext.bindService(connectVoiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return isBind;
    }

    @Override
    public synchronized void unbindService() {

        Logger.d(TAG, "unbindService");

        if (!isBind) {
            return;
        }

        if (mContext != null) {
            if (mISpeaker != null) {
                try {
                    mISpeaker.unregisterWatcher(mContext.getPackageName());
                } catch (RemoteException e) {
                    Logger.e(TAG, "RemoteException: ", e);
                }
            }
            mContext.unbindService(mServiceConnection);
        }

        isBind = false;
        mISpeaker = null;
    }

    @Override
    public boolean isBind() {
        return isBind;
    }

    @Override
    public ServiceBinder.BindStateListener getBindStateListener() {
        return mListener;
    }

//---------------------------------------- ServiceBinder interface (end) ----------------------------------------

    /**
     * get TTS language.
     * @return 1 Chinese
     *         0 English
     */
    int getLanguage() throws VoiceException {

        checkConnectionStatus();

        int language = 0;
        try {
            language = mISpeaker.getLanguage();
        } catch (RemoteException e) {
            throw new VoiceException("getLanguage", e);
        }

        // English
        if (language == 0) {
            return 0;
        }

        // Chinese
        return 1;
    }

    /**
     * say something
     *
     * @param text say words
     */
    public synchronized void speak(String text, TtsListener ttsListener) throws VoiceException {

        checkConnectionStatus();

        // The empty-string check runs first so it gives its own message. TextUtils.isEmpty then
        // catches null.
        if ("".equals(text)) {
            throw new IllegalArgumentException("The speech has nothing!");
        }
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("The speech text cannot be null!");
        }
        if (ttsListener == null) {
            throw new IllegalArgumentException("The TtsListener cannot be null!");
        }
        // A second call while speaking throws and does not queue the text. Only the finish or
        // error callbacks, or stopSpeak, clear isSpeaking.
        if (isSpeaking) {
            throw new VoiceException("The speaker is speaking!");
        }

        isSpeaking = true;
        this.mTtsListener = ttsListener;

        // This is set before the remote call, so a service that finishes before the call returns
        // still sets it back to true.
        synchronized (mSpeakFinishLock) {
            mSpeakFinishLock.set(false);
        }

        try {
            mISpeaker.speak(text, mITtsListener);
        } catch (RemoteException e) {
            // Nothing is being spoken, so the next speak call and any waiter go on.
            isSpeaking = false;
            markSpeakFinished();
            throw new VoiceException("speak", e);
        }
    }

    void setVolume(int volume) throws VoiceException {

        checkConnectionStatus();

        try {
            mISpeaker.setVolume(volume);
        } catch (RemoteException e) {
            throw new VoiceException("setVolume", e);
        }
    }

    /**
     * stop tts
     */
    public void stopSpeak() throws VoiceException {

        checkConnectionStatus();

        try {
            mISpeaker.stopSpeak();
        } catch (RemoteException e) {
            throw new VoiceException("stopSpeak", e);
        }

        // Waits at most 100 ms for the finish callback. After that the state is reset anyway, and
        // an interrupt ends the wait and stays set for the caller.
        synchronized (mSpeakFinishLock) {
            if (!mSpeakFinishLock.get()) {
                try {
                    mSpeakFinishLock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        this.isSpeaking = false;
        // With mTtsListener cleared, a late finish callback from the service tells no listener.
        this.mTtsListener = null;
    }

    /**
     * Loops until speech is marked finished, or until timeout has passed. It returns true when
     * the speech has not finished in time or the total time passed is more than timeout, so a
     * return of false means speech ended in time. A timeout of 0 waits until notified.
     */
    public boolean waitForSpeakFinish(long timeout) throws VoiceException {

        synchronized (mSpeakFinishLock) {
            long start = System.currentTimeMillis();
            while (!mSpeakFinishLock.get()) {
                if (timeout > 0 && System.currentTimeMillis() - start >= timeout) {
                    return true;
                }
                try {
                    mSpeakFinishLock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            long now = System.currentTimeMillis();
            return (now - start > timeout);
        }
    }

    /**
     * Marks no speech as pending. notifyAll wakes every waiter, stopSpeak and waitForSpeakFinish
     * alike.
     */
    private void markSpeakFinished() {
        synchronized (mSpeakFinishLock) {
            mSpeakFinishLock.set(true);
            mSpeakFinishLock.notifyAll();
        }
    }

    public Version getVersion() {
        return new Version("STABLE", BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE, 500000);
    }

    void checkConnectionStatus() throws VoiceException {
        // mISpeaker is null before connection, after disconnection, and after unbind.
        if (mISpeaker == null) {
            throw new VoiceException("The tts service disconnected!");
        }
    }
}
