/*
 * Wraps a remote recognizer interface reached through an Android service binding and turns each
 * SDK call into one remote call. bindService starts and binds the service. When the connection
 * arrives, the version exchange and watcher registration decide whether the bind listener hears
 * onBind or onUnbind. Every operation first calls checkConnectionStatus, so each one fails with
 * VoiceException until mIRecognizer is set, and again after a disconnect or unbind clears it. The
 * start methods store user listeners in fields that the local stub objects read under per-listener
 * locks when the service calls back, and stopRecognition clears those fields under the same locks.
 */
package com.drarolin.robot.sdk.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.com.drarolin.robot.sdk.voice.BuildConfig;
import com.drarolin.robot.sdk.base.bind.ServiceBinder;
import com.drarolin.robot.sdk.base.log.Logger;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.base.version.VersionMismatchException;
import com.drarolin.robot.sdk.voice.audiodata.IRawDataListener;
import com.drarolin.robot.sdk.voice.audiodata.RawDataListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarCheckUtil;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;
import com.drarolin.robot.sdk.voice.recognition.IRecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.IWakeupListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupListener;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the recognition service
 *
 * generate grammar, start/stop speech recognition
 *
 * Handles binding to the recognition service and checking its version. It keeps one set of
 * wakeup, recognition and raw-data listeners and forwards the service's callbacks to them.
 */
class RecognizerManager implements ServiceBinder {

    private static final String TAG = RecognizerManager.class.getSimpleName();

    /**
     * Both package and class are set on the intent, so the bind targets exactly this component
     * instead of resolving an action.
     */
    private static final String RECOGNIZER_SERVICE_PACKAGE_NAME = "com.drarolin.robot.coreservice.voiceservice";
    private static final String RECOGNIZER_SERVICE_CLASS_NAME = "com.drarolin.robot.coreservice.voiceservice."
            + "RecognitionService";

    final int BIT_RATE = 16;
    final int SAMPLE_RATE = 16000;

    /**
     * Application context set by bindService; while it is still null, unbindService skips both the
     * unregister call and Context.unbindService.
     */
    private Context mContext;
    /**
     * Set from the return value of Context.bindService, not from the actual connection, so it can
     * be true while mIRecognizer is still null; cleared by unbindService and
     * onServiceDisconnected.
     */
    private boolean isBind = false;

    /**
     * Remote proxy; non-null is what checkConnectionStatus treats as connected. Package-private,
     * and setIRecognizer can also replace it without any binding.
     */
    IRecognizer mIRecognizer;

    /**
     * Listener given to bindService; it gets onBind once the version and watcher steps pass, and
     * onUnbind with a reason string on each failure or disconnect.
     */
    private ServiceBinder.BindStateListener mListener;

    private WakeupListener mWakeupListener;
    private RecognitionListener mRecognitionListener;
    private RawDataListener mRawDataListener;

    /**
     * Two separate locks let wakeup and recognition callbacks run at the same time; each lock
     * guards only its own listener field.
     */
    private final Object mLockWakeupListener = new Object();
    private final Object mLockRecognitionListener = new Object();

    /**
     * Runs on each connection. The version check comes first, and on a remote failure or mismatch
     * it reports onUnbind, drops the proxy and unbinds, so onBind is not sent for that connection.
     */
    protected void afterOnServiceConnected() {

        try {
            Version serviceVersion = mIRecognizer.getVersion();
            // Either of these two calls may fail; the two catches below handle a remote failure
            // and a version mismatch separately.
            getVersion().check("VersionInfo", serviceVersion);
        } catch (RemoteException e) {
            String log = "Cannot get Recognition Service version, err = " + e.getMessage();
            mListener.onUnbind(log);
            // The proxy is cleared before unbindService, so unbindService skips unregisterWatcher,
            // since no watcher was registered yet, and only releases the binding.
            this.mIRecognizer = null;
            unbindService();
            Logger.e(TAG, log, e);
            return;
        } catch (VersionMismatchException e) {
            String log = "Version mismatch: " + e.getMessage();
            mListener.onUnbind(log);
            this.mIRecognizer = null;
            unbindService();
            Logger.e(TAG, "Version mismatch", e);
            return;
        }

        // If the proxy is null at this point, neither onBind nor onUnbind is sent from here.
        if (mIRecognizer != null) {
            try {
                // A fresh Binder token and the caller's package name register this client as a
                // watcher; unbindService later unregisters by package name alone.
                mIRecognizer.registerWatcher(new Binder(), mContext.getPackageName());
            } catch (RemoteException e) {
                Logger.e(TAG, "onServiceConnected: ", e);
                // register failed, unbind service
                mListener.onUnbind(e.getMessage());
                unbindService();
                return;
            }

            // Reached only after both the version check and the watcher registration succeeded.
            mListener.onBind();
        }
    }

    /**
     * Android calls these on the main thread; with BIND_AUTO_CREATE, onServiceConnected can fire
     * again after a disconnect, repeating the version check and registration.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Logger.i(TAG, "service connected");

            // The proxy must be stored before afterOnServiceConnected runs, because that method
            // reads the field and not a parameter.
            mIRecognizer = IRecognizer.Stub.asInterface(service);

            afterOnServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i(TAG, "service disconnected");

            // Clearing isBind lets a later bindService call start a new bind instead of returning
            // true early.
            RecognizerManager.this.isBind = false;
            mListener.onUnbind("The recognition service disconnected!");
            mIRecognizer = null;
        }
    };

    /**
     * Stub handed to the service by the start methods; each callback takes mLockWakeupListener and
     * forwards only if a listener is set, so events after stopRecognition are dropped.
     */
    private IWakeupListener.Stub mIWakeupListener = new IWakeupListener.Stub() {

        @Override
        public void onStandby() {
            synchronized (mLockWakeupListener) {
                if (mWakeupListener != null) {
                    mWakeupListener.onStandby();
                }
            }
        }

        @Override
        public void onWakeupResult(WakeupResult wakeupResult) {
            synchronized (mLockWakeupListener) {
                if (mWakeupListener != null) {
                    mWakeupListener.onWakeupResult(wakeupResult);
                }
            }
        }

        @Override
        public void onWakeupError(String error) {
            synchronized (mLockWakeupListener) {
                if (mWakeupListener != null) {
                    mWakeupListener.onWakeupError(error);
                }
            }
        }
    };

    /**
     * Same forwarding pattern for recognition events, under mLockRecognitionListener.
     */
    private IRecognitionListener.Stub mIRecognitionListener = new IRecognitionListener.Stub() {
        @Override
        public void onRecognitionStart() {
            synchronized (mLockRecognitionListener) {
                if (mRecognitionListener != null) {
                    mRecognitionListener.onRecognitionStart();
                }
            }
        }

        @Override
        public boolean onRecognitionResult(RecognitionResult recognitionResult) {
            synchronized (mLockRecognitionListener) {
                // The boolean returned to the service is the listener's answer, or false when no
                // listener is set, as after stopRecognition.
                boolean result = false;
                if (mRecognitionListener != null) {
                    result = mRecognitionListener.onRecognitionResult(recognitionResult);
                }
                return result;
            }
        }

        @Override
        public boolean onRecognitionError(String error) {
            synchronized (mLockRecognitionListener) {
                boolean result = false;
                if (mRecognitionListener != null) {
                    result = mRecognitionListener.onRecognitionError(error);
                }
                return result;
            }
        }
    };

    /**
     * Raw-audio stub passed by startBeamFormingListen; unlike the other stubs it takes no lock and
     * forwards straight to mRawDataListener.
     */
    private IRawDataListener.Stub mIRawDataListener = new IRawDataListener.Stub() {
        @Override
        public void onRawData(byte[] data, int dataLength) {
            mRawDataListener.onRawData(data, dataLength);
        }
    };

//---------------------------------------- ServiceBinder interface (begin) ----------------------------------------

    @Override
    public synchronized boolean bindService(Context context, ServiceBinder.BindStateListener listener) {

        Logger.i(TAG, "RecognizerManager bindService");

        // While a bind is in effect, repeat calls return true without storing the new context or
        // listener, so the first listener stays in effect.
        if (isBind) {
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null!");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The BindStateListener cannot be null!");
        }

        // Keeping the application context means the binding does not hold a reference to an
        // Activity passed in by the caller.
        mContext = context.getApplicationContext();
        mListener = listener;

        Intent voiceServiceIntent = new Intent();
        voiceServiceIntent.setClassName(RECOGNIZER_SERVICE_PACKAGE_NAME, RECOGNIZER_SERVICE_CLASS_NAME);

        // start recognition service
        mContext.startService(voiceServiceIntent);

        Logger.i(TAG, "try to connect to the recognition service");

        // A true result only means the bind request was accepted; onBind or onUnbind arrives later
        // through mServiceConnection.
        this.isBind = mContext.bindService(voiceServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        return isBind;
    }

    @Override
    public synchronized void unbindService() {

        Logger.i(TAG, "unbindService");

        Logger.i(TAG, "isBind: " + isBind);

        // This guard makes repeated calls no-ops, including the calls made from
        // afterOnServiceConnected on failure.
        if (!isBind) {
            return;
        }

        if (mContext != null) {
            // unregisterWatcher is attempted only with a live proxy; a RemoteException is logged
            // and unbinding continues.
            if (mIRecognizer != null) {
                try {
                    mIRecognizer.unregisterWatcher(mContext.getPackageName());
                } catch (RemoteException e) {
                    Logger.e(TAG, "RemoteException: ", e);
                }
            }
            mContext.unbindService(mServiceConnection);
        }

        isBind = false;
        mIRecognizer = null;
    }

    @Override
    public boolean isBind() {
        return isBind;
    }

    @Override
    public ServiceBinder.BindStateListener getBindStateListener() {
        return mListener;
    }

//----------------------------------------- ServiceBinder interface (end) -----------------------------------------

    /**
     * get recognition language.
     * @return 1 Chinese
     *         0 English
     */
    int getLanguage() throws VoiceException {

        checkConnectionStatus();

        int language = 0;
        try {
            language = mIRecognizer.getLanguage();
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


    void beamForming(boolean active) throws VoiceException {

        checkConnectionStatus();

        try {
            // Passes the flag as is; as in every remote wrapper below, a RemoteException is
            // rethrown as VoiceException carrying the call's name.
            mIRecognizer.beamForming(active);
        } catch (RemoteException e) {
            throw new VoiceException("beamForming", e);
        }
    }

    /**
     * Convert Json object to grammar constraint object
     * can use this object as the argument of addGrammarConstraint(GrammarConstraint)
     *
     * @param json json string describing the grammar constraint
     * @return grammar constraint object
     */
    GrammarConstraint createGrammarConstraint(String json) throws VoiceException {

        GrammarConstraint grammarConstraint;

        try {
            // Parses locally with no connection needed. For example,
            // {"name":"g","slotList":[{"name":"s","isOptional":false,"word":["a","b"]}]} gives one
            // required slot s with words a and b; a missing key or wrong type becomes
            // VoiceException.
            JSONObject grammarObject = new JSONObject(json);
            List<Slot> slotList = new ArrayList<>();

            String name = grammarObject.getString("name");
            JSONArray slotObjects = grammarObject.getJSONArray("slotList");
            int slotCount = slotObjects.length();
            for (int index = 0; index < slotCount; ++index) {
                JSONObject slotObject = slotObjects.getJSONObject(index);
                String slotName = slotObject.getString("name");
                Slot slot = new Slot(slotName);
                boolean optional = slotObject.getBoolean("isOptional");
                slot.setOptional(optional);
                JSONArray words = slotObject.getJSONArray("word");
                int wordCount = words.length();
                // An empty word array gives a zero-length array here, so the slot is added with no
                // words.
                String[] sWords = new String[wordCount];
                for (int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
                    sWords[wordIndex] = words.getString(wordIndex);
                }
                slot.addWordsArray(sWords);
                slotList.add(slot);
            }
            grammarConstraint = new GrammarConstraint(name, slotList);
        } catch (JSONException e) {
            throw new VoiceException("Json illegal, exception: ", e);
        }

        // The same system-grammar check runs again in addGrammarConstraint, so a constraint built
        // by hand is also rejected there.
        if (GrammarCheckUtil.containSystemGrammar(grammarConstraint)) {
            throw new VoiceException("This GrammarConstraint("
                    + grammarConstraint.getName() + ") contains one or more system grammars.");
        }

        return grammarConstraint;
    }

    /**
     * add GrammarConstraint to grammar JSGF
     * @param gc the grammar constraint you will add
     * @throws VoiceException
     */
    void addGrammarConstraint(GrammarConstraint gc) throws VoiceException {

        checkConnectionStatus();

        // A null or empty name is reported as IllegalArgumentException rather than VoiceException,
        // and it is found before any remote call.
        if (gc.getName() == null || gc.getName().equals("")) {
            throw new IllegalArgumentException("Your grammar constraint has no name!");
        }

        boolean isLegalSlot;
        // getLanguage makes its own remote call and connection check; its 0 or 1 picks the slot
        // checker in the loop below.
        int recognitionLanguage = getLanguage();
        Logger.i(TAG, "RecognitionLanguage: " + recognitionLanguage);
        List<Slot> slots = gc.getSlotList();
        int slotCount = slots.size();
        if (slotCount == 0) {
            throw new IllegalArgumentException("Your grammar constraint has no slot!");
        }

        for (Slot slot : slots) {
            // English or Chinese
            if (recognitionLanguage == 0) {
                isLegalSlot = CheckUtil.isEnSlot(slot);
            } else {
                isLegalSlot = CheckUtil.isCnSlot(slot);
            }

            if (!isLegalSlot) {
                Logger.e(TAG, "\"" + slot.getName() + "\" is an illegal slot");
                throw new VoiceException("\"" + slot.getName() + "\" is an illegal slot");
            }
        }

        if (GrammarCheckUtil.containSystemGrammar(gc)) {
            throw new VoiceException("This GrammarConstraint("
                    + gc.getName() + ") contains one or more system grammars.");
        }

        try {
            // Sent only after the name, slot count, per-slot language check and system-grammar
            // check all pass.
            mIRecognizer.addGrammarConstraint(gc);
        } catch (RemoteException e) {
            throw new VoiceException("addGrammarConstraint", e);
        }
    }

    /**
     * remove grammar constraint from grammar
     * @param gc the grammar constraint you will remove
     */
    void removeGrammarConstraint(GrammarConstraint gc) throws VoiceException {

        checkConnectionStatus();

        // No local checks here; the constraint is passed to the service as given.
        try {
            mIRecognizer.removeGrammarConstraint(gc);
        } catch (RemoteException e) {
            throw new VoiceException("removeGrammarConstraint", e);
        }
    }

    /**
     * for APP start recognition
     * @param wakeUpListener for notify wakeup listener, active listener...
     * @param recognitionListener recognition listener , call onStart,onGetResult onError..
     */
    synchronized void startRecognition(WakeupListener wakeUpListener,
                                              RecognitionListener recognitionListener) throws VoiceException {

        checkConnectionStatus();

        if (wakeUpListener == null) {
            throw new IllegalArgumentException("The WakeupListener cannot be null!");
        }
        if (recognitionListener == null) {
            throw new IllegalArgumentException("The RecognitionListener cannot be null!");
        }

        // The listeners are stored before the remote call, so callbacks that arrive during the
        // call are forwarded; they stay stored if the call throws.
        mWakeupListener = wakeUpListener;
        mRecognitionListener = recognitionListener;

        try {
            // The same two stub objects are reused for every start, so which user listeners they
            // reach depends only on these fields.
            mIRecognizer.startRecognition(mIWakeupListener, mIRecognitionListener);
        } catch (RemoteException e) {
            throw new VoiceException("startRecognition", e);
        }
    }

    /**
     * Stop recognition
     */
    void stopRecognition() throws VoiceException {

        checkConnectionStatus();

        // Listeners are cleared before the remote stop, so any callbacks still in flight are
        // dropped. These writes take the callback locks, so no callback sees one cleared midway.
        synchronized (mLockWakeupListener) {
            // Clearing under the callback lock means any callback already inside its synchronized
            // block finishes with the old listener before this write.
            mWakeupListener = null;
        }
        synchronized (mLockRecognitionListener) {
            mRecognitionListener = null;
        }

        try {
            mIRecognizer.stopRecognition();
        } catch (RemoteException e) {
            throw new VoiceException("stopRecognition", e);
        }
    }

    /**
     * Start beamforming
     */
    void startBeamFormingListen(RawDataListener dataListener) throws VoiceException {

        checkConnectionStatus();

        // A later call replaces this listener, and stopBeamFormingListen leaves it in place.
        mRawDataListener = dataListener;
        try {
            mIRecognizer.startBeamFormingListen(mIRawDataListener);
        } catch (RemoteException e) {
            throw new VoiceException("startBeamFormingListen", e);
        }
    }

    void stopBeamFormingListen() throws VoiceException {

        checkConnectionStatus();

        try {
            mIRecognizer.stopBeamFormingListen();
        } catch (RemoteException e) {
            throw new VoiceException("stopBeamFormingListen", e);
        }
    }

    void setSoundEnabled(boolean enabled) throws VoiceException {

        checkConnectionStatus();

        try {
            mIRecognizer.setSoundEnabled(enabled);
        } catch (RemoteException e) {
            throw new VoiceException("setSoundEnabled", e);
        }
    }

    void disconnectService() throws VoiceException {

        checkConnectionStatus();

        try {
            // This only asks the service over the binder; isBind and the local binding are left as
            // they are, and unbindService releases them.
            mIRecognizer.disconnectService();
        } catch (RemoteException e) {
            throw new VoiceException("disconnectService", e);
        }
    }

    public Version getVersion() {
        // This descriptor is what gets checked against the service's version when the connection
        // is made.
        return new Version("STABLE", BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE, 500000);
    }

    synchronized void startWakeupMode(WakeupListener wakeupListener) throws VoiceException {

        checkConnectionStatus();

        if (wakeupListener == null) {
            throw new IllegalArgumentException("The WakeupListener cannot be null!");
        }

        // Only the wakeup listener is replaced; a recognition listener set earlier stays in place
        // and keeps receiving events.
        mWakeupListener = wakeupListener;

        try {
            mIRecognizer.startWakeupMode(mIWakeupListener);
        } catch (RemoteException e) {
            throw new VoiceException("startWakeupMode", e);
        }
    }

    synchronized void startRecognitionMode(RecognitionListener recognitionListener) throws VoiceException {

        checkConnectionStatus();

        if (recognitionListener == null) {
            throw new IllegalArgumentException("The RecognitionListener cannot be null!");
        }

        // Only the recognition listener is replaced; a wakeup listener set earlier stays in place.
        mRecognitionListener = recognitionListener;

        try {
            mIRecognizer.startRecognitionMode(mIRecognitionListener);
        } catch (RemoteException e) {
            throw new VoiceException("startRecognitionMode", e);
        }

    }

    synchronized void startRecognitionAndWakeup(RecognitionListener recognitionListener,
                                                       WakeupListener wakeupListener) throws VoiceException {

        checkConnectionStatus();

        if (wakeupListener == null) {
            throw new IllegalArgumentException("The WakeupListener cannot be null!");
        }
        if (recognitionListener == null) {
            throw new IllegalArgumentException("The RecognitionListener cannot be null!");
        }


        mWakeupListener = wakeupListener;
        mRecognitionListener = recognitionListener;

        try {
            // Calls startNewRecognition, a different remote entry than startRecognition, with the
            // same two stubs.
            mIRecognizer.startNewRecognition(mIWakeupListener, mIRecognitionListener);
        } catch (RemoteException e) {
            throw new VoiceException("startRecognitionAndWakeup", e);
        }

    }

    void checkConnectionStatus() throws VoiceException {
        // Tests only the proxy field and not isBind, so it passes whenever mIRecognizer is set,
        // including a proxy supplied through setIRecognizer.
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }
    }

    protected void setIRecognizer(IRecognizer iRecognizer) {
        // Sets the proxy with no binding, version check or watcher registration;
        // checkConnectionStatus then treats the manager as connected.
        this.mIRecognizer = iRecognizer;
    }
}
