/*
 * Runs one app session through the voice SDK in a fixed order and prints each call's result and
 * each listener callback to standard output, so the printed log is the example's whole output. The
 * single test binds RecognizerManager and idles the main looper so the connection arrives. It then
 * works through grammars, recognition, wake-up, beam-forming and settings, pushing speech, wake-up
 * words and audio in through the installed RecognitionService's hear, wakeUp and feed. After
 * unbinding, it shows a call failing without a connection, then binds SpeakerManager for speech
 * and volume. The four listener fields are shared by all the steps and only print what they
 * receive.
 */
package com.drarolin.robot.sdk.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.drarolin.robot.coreservice.voiceservice.RecognitionService;
import com.drarolin.robot.coreservice.voiceservice.TextToSpeechService;
import com.drarolin.robot.sdk.base.bind.ServiceBinder;
import com.drarolin.robot.sdk.voice.audiodata.RawDataListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;
import com.drarolin.robot.sdk.voice.recognition.RecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupListener;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;
import com.drarolin.robot.sdk.voice.tts.TtsListener;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the voice SDK, against the stand-in voice service in stubs/. Run it with
 * mvn -B test -Dtest=VoiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {

    /**
     * All of the example's output goes through here to standard output, so a test run shows it in
     * the console.
     */
    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Tags each bind event with name, so the recognizer's binding (step 1) and the speaker's
     * binding (step 11) can be told apart in the output.
     */
    private static ServiceBinder.BindStateListener bindStateListener(final String name) {
        return new ServiceBinder.BindStateListener() {
            @Override
            public void onBind() {
                print(name + " onBind");
            }

            @Override
            public void onUnbind(String reason) {
                print(name + " onUnbind: " + reason);
            }
        };
    }

    /**
     * Shared by steps 5 and 6: it is passed to startRecognition, startRecognitionAndWakeup and
     * startWakeupMode, so its output shows when each of them reports standby and wake-up words.
     */
    private final WakeupListener mWakeupListener = new WakeupListener() {
        @Override
        public void onStandby() {
            print("  onStandby");
        }

        @Override
        public void onWakeupResult(WakeupResult wakeupResult) {
            print("  onWakeupResult: " + wakeupResult.getWakeupWord());
        }

        @Override
        public void onWakeupError(String error) {
            print("  onWakeupError: " + error);
        }
    };

    /**
     * Both callbacks return true, which under RecognitionListener's contract reports the result or
     * error as handled by the app.
     */
    private final RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onRecognitionStart() {
            print("  onRecognitionStart");
        }

        @Override
        public boolean onRecognitionResult(RecognitionResult recognitionResult) {
            print("  onRecognitionResult: " + recognitionResult.getRecognitionResult());
            return true;
        }

        @Override
        public boolean onRecognitionError(String error) {
            print("  onRecognitionError: " + error);
            return true;
        }
    };

    /**
     * Step 7 feeds {1, 2, 3} and {4, 5} while listening and {6} after stopBeamFormingListen, so
     * the output shows which of the feeds arrive here.
     */
    private final RawDataListener mRawDataListener = new RawDataListener() {
        @Override
        public void onRawData(byte[] data, int dataLength) {
            print("  onRawData: " + dataLength + " bytes " + Arrays.toString(data));
        }
    };

    /**
     * Each callback carries the spoken text, so the output shows which of the sentences in steps
     * 13 to 15 each event belongs to.
     */
    private final TtsListener mTtsListener = new TtsListener() {
        @Override
        public void onSpeechStarted(String text) {
            print("  onSpeechStarted: " + text);
        }

        @Override
        public void onSpeechFinished(String text) {
            print("  onSpeechFinished: " + text);
        }

        @Override
        public void onSpeechError(String text, String error) {
            print("  onSpeechError: " + text + ", " + error);
        }
    };

    /**
     * The steps share state and must run in this order; for example, the utterances in step 5 are
     * matched against the grammars added in step 4.
     */
    @Test
    public void run() throws Exception {
        // The fields of these service objects are printed below to show what each SDK call
        // changed, and their hear, wakeUp and feed methods push input into the SDK.
        RecognitionService recognitionService = RecognitionService.install();
        TextToSpeechService speechService = TextToSpeechService.install();
        Context context = RuntimeEnvironment.getApplication();

        print("1. connect the recognizer");
        RecognizerManager recognizer = new RecognizerManager();
        print("bindService: " + recognizer.bindService(context, bindStateListener("recognizer")));
        // Robolectric delivers the service connection on the main looper, so idling it here lets
        // the connection arrive before the calls below use it.
        shadowOf(Looper.getMainLooper()).idle();
        print("watchers: " + recognitionService.mWatchers);

        print("2. language: " + recognizer.getLanguage());

        print("3. grammars from JSON");
        // The JSON gives the name and a slotList whose entries have name, isOptional and a word
        // array; here the first slot takes hello or hi, and the optional second slot takes robot
        // or there.
        GrammarConstraint greeting = recognizer.createGrammarConstraint("{\"name\": \"greeting\", \"slotList\": ["
                + "{\"name\": \"hello\", \"isOptional\": false, \"word\": [\"hello\", \"hi\"]},"
                + "{\"name\": \"who\", \"isOptional\": true, \"word\": [\"robot\", \"there\"]}]}");
        print(greeting.getName() + ": " + greeting.getSlotList().size() + " slots");
        // The first string uses the reserved grammar name wakeup, and the second is cut off; the
        // loop prints the message of the VoiceException each one throws.
        for (String json : new String[] {"{\"name\": \"wakeup\", \"slotList\": []}", "{\"name\": "}) {
            try {
                recognizer.createGrammarConstraint(json);
            } catch (VoiceException e) {
                print(json + " -> " + e.getMessage());
            }
        }

        print("4. add and remove grammars");
        // The same kind of grammar built by hand: action must be move or turn and direction may be
        // left out, so move, turn left and move right all fit it.
        Slot action = new Slot("action");
        action.addWordsArray(new String[] {"move", "turn"});
        Slot direction = new Slot("direction");
        direction.addWordsArray(new String[] {"left", "right"});
        direction.setOptional(true);
        GrammarConstraint move = new GrammarConstraint("move", Arrays.asList(action, direction));
        // The tests expect a grammar of Chinese words to be refused with VoiceException while the
        // language is 0, English, so this add may print a message instead.
        Slot chinese = new Slot("chinese");
        chinese.addWordsArray(new String[] {"你好"});
        // Each add is tried on its own, so one refused grammar does not stop the others from being
        // added.
        for (GrammarConstraint gc : Arrays.asList(greeting, move,
                new GrammarConstraint("chinese", Collections.singletonList(chinese)))) {
            try {
                recognizer.addGrammarConstraint(gc);
                print("added " + gc.getName());
            } catch (VoiceException e) {
                print(gc.getName() + " -> " + e.getMessage());
            }
        }

        print("5. recognition with wake-up");
        // startRecognition takes the wake-up listener first, while startRecognitionAndWakeup below
        // takes the recognition listener first.
        recognizer.startRecognition(mWakeupListener, mRecognitionListener);
        // Which utterances get a result depends on the grammars added in step 4; fly away fits
        // none of them.
        for (String utterance : new String[] {"hello robot", "turn left", "move", "fly away"}) {
            print("hear: " + utterance);
            recognitionService.hear(utterance);
        }
        // Once move is removed, turn right fits none of the remaining grammars.
        recognizer.removeGrammarConstraint(move);
        print("removed move, hear: turn right");
        recognitionService.hear("turn right");
        // The tests expect no callback for speech heard after stopRecognition.
        recognizer.stopRecognition();
        print("stopped, hear: hi");
        recognitionService.hear("hi");
        recognizer.startRecognitionAndWakeup(mRecognitionListener, mWakeupListener);
        print("wake up: hello robot");
        recognitionService.wakeUp("hello robot");
        recognizer.stopRecognition();

        print("6. wake-up alone, then recognition alone");
        // Wake-up mode takes only the wake-up listener; startRecognitionMode then switches to
        // recognition without wake-up.
        recognizer.startWakeupMode(mWakeupListener);
        recognitionService.wakeUp("hi robot");
        recognizer.startRecognitionMode(mRecognitionListener);
        print("hear: hi there");
        recognitionService.hear("hi there");
        recognizer.stopRecognition();

        print("7. beam-forming and raw audio");
        // The flag is read back from the service's mBeamForming on the next line to show it
        // arrived.
        recognizer.beamForming(true);
        print("beam-forming: " + recognitionService.mBeamForming);
        recognizer.startBeamFormingListen(mRawDataListener);
        recognitionService.feed(new byte[] {1, 2, 3});
        recognitionService.feed(new byte[] {4, 5});
        recognizer.stopBeamFormingListen();
        print("stopped, feed 6");
        recognitionService.feed(new byte[] {6});

        // Like beam-forming, the setting is read back from a service field to show the call
        // reached it.
        recognizer.setSoundEnabled(false);
        print("8. sound enabled: " + recognitionService.mSoundEnabled);

        // disconnectService sets the service's mDisconnected, and unbindService below then removes
        // this app from mWatchers.
        recognizer.disconnectService();
        print("9. disconnected: " + recognitionService.mDisconnected);

        recognizer.unbindService();
        print("unbound, watchers: " + recognitionService.mWatchers);
        // Once unbound, calls on the manager throw VoiceException; the tests expect the same for
        // startWakeupMode.
        try {
            recognizer.getLanguage();
        } catch (VoiceException e) {
            print("10. without a connection: " + e.getMessage());
        }

        print("11. connect the speaker");
        SpeakerManager speaker = new SpeakerManager();
        // The speaker binds the same way as the recognizer, with its own named listener and an
        // idle of the main looper.
        print("bindService: " + speaker.bindService(context, bindStateListener("speaker")));
        shadowOf(Looper.getMainLooper()).idle();

        print("12. language: " + speaker.getLanguage());

        print("13. 14. speak and wait");
        speaker.speak("Hello, I am your robot.", mTtsListener);
        // This blocks for up to 1000 ms; the tests expect it to print false when the speech
        // finished in time and true when the wait timed out.
        print("waitForSpeakFinish: " + speaker.waitForSpeakFinish(1000));
        print("15. speak and stop");
        // A second speak while this one is still running is refused with VoiceException; stopSpeak
        // then ends the first speech.
        speaker.speak("This sentence is cut short, long before its end.", mTtsListener);
        try {
            speaker.speak("Me too!", mTtsListener);
        } catch (VoiceException e) {
            print("speak again: " + e.getMessage());
        }
        speaker.stopSpeak();

        // The volume is read back from the service's mVolume, and unbinding then empties its
        // mWatchers.
        speaker.setVolume(60);
        print("16. volume: " + speechService.mVolume);
        speaker.unbindService();
        print("unbound, watchers: " + speechService.mWatchers);
    }
}
