/*
 * Robolectric-run JUnit checks of the voice SDK's rules: which service versions the SDK accepts,
 * how a slot's words are classed as English or Chinese, when a grammar counts as a system grammar,
 * and whether a grammar constraint survives a Parcel round trip. One helper builds every slot, and
 * Robolectric supplies the Android Parcel that the last test writes and reads.
 */
package com.drarolin.robot.sdk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.base.version.VersionMismatchException;
import com.drarolin.robot.sdk.voice.grammar.GrammarCheckUtil;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {

    /**
     * Because the words are varargs, a call can pass none, which gives the empty slot that the
     * English check refuses.
     */
    private static Slot slot(String name, String... words) {
        Slot slot = new Slot(name);
        slot.addWordsArray(words);
        return slot;
    }

    @Test
    public void versionCheckRefusesNullAndASideOlderThanTheOtherAccepts() throws Exception {
        Version sdk = new Version("STABLE", "0.5.326", 5000326, 500000);
        // Expected to pass: 5000326 is at least the service's 5000000, and 5000000 is at least the
        // SDK's 500000. Each failing version below breaks one of these.
        sdk.check("same", new Version("STABLE", "0.5.0", 5000000, 5000000));
        for (Version service : new Version[] {null, new Version("STABLE", "0.4.0", 400000, 400000),
                new Version("STABLE", "0.6.0", 6000000, 6000000)}) {
            try {
                sdk.check("VersionInfo", service);
                // Reached only when check did not throw. String.valueOf names the version that got
                // through, and gives "null" for the null case.
                fail(String.valueOf(service));
            } catch (VersionMismatchException expected) {
                // The message must begin with the first argument given to check.
                assertTrue(expected.getMessage().startsWith("VersionInfo"));
            }
        }
    }

    @Test
    public void slotWordsOfEnglishAndChinese() {
        assertTrue(CheckUtil.isEnSlot(slot("a", "hello there", "don't")));
        // One word with digits is enough to refuse the whole slot.
        assertFalse(CheckUtil.isEnSlot(slot("a", "hello", "r2d2")));
        assertFalse(CheckUtil.isEnSlot(slot("a")));
        assertTrue(CheckUtil.isCnSlot(slot("a", "你好", "机器人")));
        // Han characters mixed with a space and Latin letters do not count as Chinese.
        assertFalse(CheckUtil.isCnSlot(slot("a", "你好 robot")));
    }

    @Test
    public void systemGrammarByNameOrSlotName() {
        assertTrue(GrammarCheckUtil.containSystemGrammar(
                new GrammarConstraint("WakeUp", Collections.singletonList(slot("a", "hi")))));
        assertTrue(GrammarCheckUtil.containSystemGrammar(
                new GrammarConstraint("greeting", Arrays.asList(slot("a", "hi"), slot("wakeup", "robot")))));
        // A slot name that only begins a system name, such as wake, does not match.
        assertFalse(GrammarCheckUtil.containSystemGrammar(
                new GrammarConstraint("greeting", Collections.singletonList(slot("wake", "hi")))));
    }

    @Test
    public void grammarConstraintCrossesAParcel() {
        Slot who = slot("who", "robot", "there");
        who.setOptional(true);
        Parcel parcel = Parcel.obtain();
        new GrammarConstraint("greeting", Arrays.asList(slot("hello", "hi"), who)).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be rewound for createFromParcel to
        // read from the first byte.
        parcel.setDataPosition(0);
        GrammarConstraint read = GrammarConstraint.CREATOR.createFromParcel(parcel);
        // The asserts run after recycling, so they check only what read kept from the parcel.
        parcel.recycle();
        assertEquals("greeting", read.getName());
        assertEquals(2, read.getSlotList().size());
        Slot readWho = read.getSlotList().get(1);
        assertEquals("who", readWho.getName());
        assertTrue(readWho.isOptional());
        // The list comparison also checks that word order survives the round trip.
        assertEquals(Arrays.asList("robot", "there"), readWho.getWordList());
    }
}
