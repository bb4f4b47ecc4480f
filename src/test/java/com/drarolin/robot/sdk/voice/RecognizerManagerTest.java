/*
 * Tests RecognizerManager against a RecognitionService installed before each test, covering
 * binding, the version check, language, grammar creation and checks, recognition and wake-up
 * modes, beam-forming and settings. Tests that need a connection call bind(), which idles the main
 * looper so onBind arrives before the manager is used. Input is pushed in through the service's
 * wakeUp, hear and feed, and what reaches the app is read from the shared EventRecorder's mEvents.
 * Service state is checked through its fields, such as mWatchers and mGrammarConstraints.
 */
package com.drarolin.robot.sdk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.drarolin.robot.coreservice.voiceservice.RecognitionService;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognizerManagerTest {

    /**
     * The hello slot takes hello or hi, and who is optional and takes robot, so hi robot and hello
     * fit this grammar while robot hi does not.
     */
    private static final String GREETING_JSON = "{\"name\": \"greeting\", \"slotList\": ["
            + "{\"name\": \"hello\", \"isOptional\": false, \"word\": [\"hello\", \"hi\"]},"
            + "{\"name\": \"who\", \"isOptional\": true, \"word\": [\"robot\"]}]}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final EventRecorder mRecorder = new EventRecorder();
    private RecognitionService mService;
    private RecognizerManager mManager;

    /**
     * Tests change service fields such as mVersion and mLanguage directly on the object that
     * install returns.
     */
    @Before
    public void setUp() {
        mService = RecognitionService.install();
        mManager = new RecognizerManager();
    }

    /**
     * Asserts that bindService returned true, then idles the main looper so Robolectric delivers
     * the connection; bind events reach mRecorder only after that.
     */
    private void bind() {
        assertTrue(mManager.bindService(mContext, mRecorder));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a slot with the given words that is not optional.
     */
    private static Slot slot(String name, String... words) {
        Slot slot = new Slot(name);
        slot.addWordsArray(words);
        return slot;
    }

    @Test
    public void connectRegistersTheWatcherAndUnbindUnregistersIt() {
        bind();
        assertEquals(Collections.singletonList("onBind"), mRecorder.mEvents);
        assertTrue(mService.mWatchers.contains(mContext.getPackageName()));

        mManager.unbindService();
        assertFalse(mManager.isBind());
        assertTrue(mService.mWatchers.isEmpty());
    }

    /**
     * Calls onServiceDisconnected on the first connection Robolectric recorded, as if the service
     * had gone away; the manager must report onUnbind and no longer count as bound.
     */
    @Test
    public void serviceGoingAwayGivesOnUnbind() throws Exception {
        bind();
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(null);
        assertEquals(Arrays.asList("onBind", "onUnbind"), mRecorder.mEvents);
        assertFalse(mManager.isBind());
    }

    /**
     * Version.check fails when either side's code is below the other's minimum, so this service
     * version must fail against the SDK: onUnbind comes without onBind, and no watcher is
     * registered.
     */
    @Test
    public void versionMismatchGivesOnUnbindAndNoBinding() {
        mService.mVersion = new Version("STABLE", "0.4.0", 400000, 400000);
        bind();
        assertEquals(Collections.singletonList("onUnbind"), mRecorder.mEvents);
        assertFalse(mManager.isBind());
        assertTrue(mService.mWatchers.isEmpty());
    }

    @Test
    public void nullContextOrListenerIsRefused() {
        try {
            mManager.bindService(null, mRecorder);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            mManager.bindService(mContext, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Changing mLanguage after binding changes the next result, so the manager must ask the
     * service on each call.
     */
    @Test
    public void languageIsZeroForEnglishAndOneForChinese() throws Exception {
        bind();
        assertEquals(0, mManager.getLanguage());
        mService.mLanguage = 1;
        assertEquals(1, mManager.getLanguage());
    }

    @Test
    public void grammarFromJson() throws Exception {
        GrammarConstraint gc = mManager.createGrammarConstraint(GREETING_JSON);
        assertEquals("greeting", gc.getName());
        Slot who = gc.getSlotList().get(1);
        assertEquals("who", who.getName());
        assertTrue(who.isOptional());
        assertEquals(Arrays.asList("hello", "hi"), gc.getSlotList().get(0).getWordList());
    }

    /**
     * The first JSON has no slotList; the second renames the slot who to WAKEUP, which
     * GrammarCheckUtil matches, ignoring case, against the reserved name wakeup.
     */
    @Test
    public void malformedJsonOrSystemGrammarIsAVoiceException() {
        for (String json : new String[] {"{\"name\": \"greeting\"}", GREETING_JSON.replace("who", "WAKEUP")}) {
            try {
                mManager.createGrammarConstraint(json);
                fail(json);
            } catch (VoiceException expected) {
            }
        }
    }

    /**
     * After the add, the service's mGrammarConstraints must hold exactly gc, and after the remove
     * it must be empty.
     */
    @Test
    public void addAndRemoveGrammar() throws Exception {
        bind();
        GrammarConstraint gc = mManager.createGrammarConstraint(GREETING_JSON);
        mManager.addGrammarConstraint(gc);
        assertEquals(Collections.singletonList(gc), mService.mGrammarConstraints);
        mManager.removeGrammarConstraint(gc);
        assertTrue(mService.mGrammarConstraints.isEmpty());
    }

    /**
     * There are two kinds of refusal: an empty name or no slots throws IllegalArgumentException,
     * while Chinese words in English mode or the reserved name wakeup throws VoiceException; none
     * of the four grammars may reach the service.
     */
    @Test
    public void addGrammarRefusesNoNameNoSlotWrongLanguageAndSystemGrammar() throws Exception {
        bind();
        for (GrammarConstraint gc : Arrays.asList(
                new GrammarConstraint("", Collections.singletonList(slot("a", "hello"))),
                new GrammarConstraint("empty", Collections.<Slot>emptyList()))) {
            try {
                mManager.addGrammarConstraint(gc);
                fail(gc.getName());
            } catch (IllegalArgumentException expected) {
            }
        }
        for (GrammarConstraint gc : Arrays.asList(
                new GrammarConstraint("chinese", Collections.singletonList(slot("a", "你好"))),
                new GrammarConstraint("wakeup", Collections.singletonList(slot("a", "hello"))))) {
            try {
                mManager.addGrammarConstraint(gc);
                fail(gc.getName());
            } catch (VoiceException expected) {
            }
        }
        assertTrue(mService.mGrammarConstraints.isEmpty());
    }

    /**
     * The expected events trace the mode changes: starting gives onStandby, and each hear gives
     * onRecognitionStart, then a result or an error, then onStandby. After stopRecognition, hello
     * brings nothing, and after startRecognitionAndWakeup, hello is recognized with no wake-up
     * word first.
     */
    @Test
    public void recognitionWithWakeupReachesTheAppUntilStopped() throws Exception {
        bind();
        mManager.addGrammarConstraint(mManager.createGrammarConstraint(GREETING_JSON));
        mManager.startRecognition(mRecorder, mRecorder);
        mService.wakeUp("hello robot");
        mService.hear("hi robot");
        // The words of the grammar come in the wrong order here, so this ends in
        // onRecognitionError.
        mService.hear("robot hi");
        mManager.stopRecognition();
        mService.hear("hello");
        mManager.startRecognitionAndWakeup(mRecorder, mRecorder);
        mService.hear("hello");
        assertEquals(Arrays.asList("onBind", "onStandby", "onWakeupResult hello robot",
                "onRecognitionStart", "onRecognitionResult hi robot", "onStandby",
                "onRecognitionStart", "onRecognitionError", "onStandby",
                "onStandby", "onRecognitionStart", "onRecognitionResult hello", "onStandby"), mRecorder.mEvents);
    }

    /**
     * Chinese is set before the grammar is added, so its Chinese words pass the language check. In
     * wake-up mode the heard 前进快 adds no event; after startRecognitionMode, 后退快 is recognized
     * without a wake-up word.
     */
    @Test
    public void wakeupAloneThenRecognitionAlone() throws Exception {
        bind();
        mService.mLanguage = 1;
        mManager.addGrammarConstraint(new GrammarConstraint("go",
                Arrays.asList(slot("verb", "前进", "后退"), slot("speed", "快"))));
        mManager.startWakeupMode(mRecorder);
        mService.wakeUp("你好");
        mService.hear("前进快");
        mManager.startRecognitionMode(mRecorder);
        mService.hear("后退快");
        assertEquals(Arrays.asList("onBind", "onStandby", "onWakeupResult 你好", "onStandby",
                "onStandby", "onRecognitionStart", "onRecognitionResult 后退快", "onStandby"), mRecorder.mEvents);
    }

    /**
     * Two feeds of 320 bytes, one before and one after stopBeamFormingListen, so exactly one
     * onRawData 320 is expected.
     */
    @Test
    public void beamFormingPassesRawAudioUntilStopped() throws Exception {
        bind();
        mManager.beamForming(true);
        assertTrue(mService.mBeamForming);
        mManager.startBeamFormingListen(mRecorder);
        mService.feed(new byte[320]);
        mManager.stopBeamFormingListen();
        mService.feed(new byte[320]);
        assertEquals(Arrays.asList("onBind", "onRawData 320"), mRecorder.mEvents);
    }

    @Test
    public void soundEnabled() throws Exception {
        bind();
        mManager.setSoundEnabled(true);
        assertTrue(mService.mSoundEnabled);
    }

    @Test
    public void disconnectService() throws Exception {
        bind();
        mManager.disconnectService();
        assertTrue(mService.mDisconnected);
    }

    /**
     * After unbindService, a call that needs the service must throw VoiceException.
     */
    @Test(expected = VoiceException.class)
    public void callWithoutConnectionIsAVoiceException() throws Exception {
        bind();
        mManager.unbindService();
        mManager.startWakeupMode(mRecorder);
    }
}
