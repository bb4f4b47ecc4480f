/*
 * Tests SpeakerManager's binding, language, speaking, waiting and volume against a
 * TextToSpeechService installed before each test. The later tests instead put ISpeaker.Default
 * replacements straight into mManager.mISpeaker, without binding. Speech runs one at a time: speak
 * starts it and reports to the listener, and a second speak before it ends is refused.
 * waitForSpeakFinish blocks until the finish arrives or the timeout passes; the tests expect false
 * when the speech finished and true when the wait timed out.
 */
package com.drarolin.robot.sdk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;

import com.drarolin.robot.coreservice.voiceservice.TextToSpeechService;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeakerManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final EventRecorder mRecorder = new EventRecorder();
    private TextToSpeechService mService;
    private SpeakerManager mManager;

    @Before
    public void setUp() {
        mService = TextToSpeechService.install();
        mManager = new SpeakerManager();
    }

    private void bind() {
        assertTrue(mManager.bindService(mContext, mRecorder));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectRegistersTheWatcherAndUnbindUnregistersIt() {
        bind();
        assertEquals(Collections.singletonList("onBind"), mRecorder.mEvents);
        assertTrue(mService.mWatchers.contains(mContext.getPackageName()));

        mManager.unbindService();
        assertTrue(mService.mWatchers.isEmpty());
    }

    @Test
    public void versionMismatchGivesOnUnbindAndNoBinding() {
        // Version 9000000 with the same minimum must fail Version.check against the SDK, so the
        // listener gets only onUnbind and no binding is kept.
        mService.mVersion = new Version("STABLE", "9.0.0", 9000000, 9000000);
        bind();
        assertEquals(Collections.singletonList("onUnbind"), mRecorder.mEvents);
        assertFalse(mManager.isBind());
    }

    @Test
    public void languageIsZeroForEnglishAndOneForChinese() throws Exception {
        bind();
        assertEquals(0, mManager.getLanguage());
        mService.mLanguage = 1;
        assertEquals(1, mManager.getLanguage());
    }

    /**
     * The second speak comes while Hello is still running; it must throw without adding any event,
     * and the wait then lets onSpeechFinished arrive.
     */
    @Test
    public void speakTellsTheListenerAndRefusesASecondSpeech() throws Exception {
        bind();
        mManager.speak("Hello", mRecorder);
        try {
            mManager.speak("again", mRecorder);
            fail();
        } catch (VoiceException expected) {
        }
        mManager.waitForSpeakFinish(100);
        assertEquals(Arrays.asList("onBind", "onSpeechStarted Hello", "onSpeechFinished Hello"), mRecorder.mEvents);
    }

    /**
     * Empty text, null text and a null listener must each throw IllegalArgumentException; the
     * casts only let one array hold both argument types.
     */
    @Test
    public void speakRefusesEmptyOrNullTextAndANullListener() throws Exception {
        bind();
        for (Object[] args : new Object[][] {{"", mRecorder}, {null, mRecorder}, {"Hello", null}}) {
            try {
                mManager.speak((String) args[0], (EventRecorder) args[1]);
                fail(Arrays.toString(args));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * The text is 41 characters, and the assert demands at least 40 × 5 = 200 ms from start to the
     * end of the wait, so the wait must really block until the finish; false means the speech
     * ended before the 5000 ms timeout.
     */
    @Test
    public void waitForSpeakFinishReturnsOnceTheSpeechHasFinished() throws Exception {
        bind();
        long start = System.currentTimeMillis();
        mManager.speak("A sentence of some forty characters long.", mRecorder);
        assertFalse(mManager.waitForSpeakFinish(5000));
        assertTrue(System.currentTimeMillis() - start >= 40 * 5);
        assertTrue(mRecorder.mEvents.contains("onSpeechFinished A sentence of some forty characters long."));
    }

    /**
     * Finishing in under 1000 ms for a 1000-character text shows that stopSpeak ended the speech
     * early. The third event, after onBind and onSpeechStarted, must be onSpeechFinished, and the
     * next speak must be accepted.
     */
    @Test
    public void stopSpeakCutsTheSpeechShort() throws Exception {
        bind();
        char[] text = new char[1000];
        Arrays.fill(text, 'a');
        long start = System.currentTimeMillis();
        mManager.speak(new String(text), mRecorder);
        mManager.stopSpeak();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals("onSpeechFinished " + new String(text), mRecorder.mEvents.get(2));
        mManager.speak("Next", mRecorder);
    }

    /**
     * No bind here: mISpeaker is set directly. This replacement calls onSpeechFinished inside
     * speak, before speak returns, and the manager must still count the speech as over, so the
     * wait returns false instead of timing out.
     */
    @Test
    public void speakStaysRightWhenTheServiceFinishesAtOnceOrFails() throws Exception {
        mManager.mISpeaker = new ISpeaker.Default() {
            @Override
            public void speak(String text, ITtsListener listener) throws RemoteException {
                listener.onSpeechFinished(text);
            }
        };
        mManager.speak("Hi", mRecorder);
        assertFalse(mManager.waitForSpeakFinish(1000));

        // A RemoteException from the service must come out of speak as VoiceException.
        mManager.mISpeaker = new ISpeaker.Default() {
            @Override
            public void speak(String text, ITtsListener listener) throws RemoteException {
                throw new RemoteException();
            }
        };
        try {
            mManager.speak("Hi", mRecorder);
            fail();
        } catch (VoiceException expected) {
        }
        // The plain Default's speak reports nothing back; this call succeeding shows that the
        // failed speak above did not leave a speech counted as running.
        mManager.mISpeaker = new ISpeaker.Default();
        mManager.speak("Hi", mRecorder);
    }

    /**
     * This replacement keeps the listener and never finishes on its own, so the first wait must
     * time out after 100 ms and return true. It runs on another thread, so a hang fails get after
     * one second instead of blocking the test.
     */
    @Test
    public void waitersEndAtTheTimeoutOrAtALateFinish() throws Exception {
        final ITtsListener[] service = new ITtsListener[1];
        mManager.mISpeaker = new ISpeaker.Default() {
            @Override
            public void speak(String text, ITtsListener listener) {
                service[0] = listener;
            }
        };
        mManager.speak("Hi", mRecorder);
        Future<Boolean> timedOut = Executors.newSingleThreadExecutor().submit(() -> mManager.waitForSpeakFinish(100));
        assertTrue(timedOut.get(1, TimeUnit.SECONDS));

        mManager.stopSpeak();
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(() -> {
                try {
                    mManager.waitForSpeakFinish(0);
                } catch (VoiceException e) {
                }
            });
            waiters[i].setDaemon(true);
            waiters[i].start();
            // A timeout of 0 must block without limit, which shows as WAITING rather than
            // TIMED_WAITING; each waiter is seen blocked before the late finish is sent.
            while (waiters[i].getState() != Thread.State.WAITING) {
                assertTrue(waiters[i].isAlive());
                Thread.sleep(1);
            }
        }
        // With this replacement, stopSpeak above did not release the waiters; this late
        // onSpeechFinished must wake both of them, and each is joined for up to a second.
        service[0].onSpeechFinished("Hi");
        for (Thread waiter : waiters) {
            waiter.join(1000);
            assertFalse(waiter.isAlive());
        }
    }

    /**
     * The volume must reach the service's mVolume unchanged.
     */
    @Test
    public void setVolume() throws Exception {
        bind();
        mManager.setVolume(60);
        assertEquals(60, mService.mVolume);
    }
}
