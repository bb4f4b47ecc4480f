package com.drarolin.robot.sdk.voice;

import com.drarolin.robot.sdk.voice.grammar.Slot;

/**
 * Checks that the words of a slot are of the recognition language
 */
class CheckUtil {

    /**
     * Letters, apostrophe and space only: "don't" and "turn left" pass, while digits or hyphens
     * fail.
     */
    private static final String EN_WORD = "[A-Za-z' ]+";
    /**
     * Only CJK ideographs with no spaces or Latin letters: "你好" passes, while "hi 你好" fails both
     * patterns.
     */
    private static final String CN_WORD = "[\\u4e00-\\u9fa5]+";

    static boolean isEnSlot(Slot slot) {
        return isSlotOf(slot, EN_WORD);
    }

    static boolean isCnSlot(Slot slot) {
        return isSlotOf(slot, CN_WORD);
    }

    /**
     * true when the slot has at least one word and every word matches the regex
     */
    private static boolean isSlotOf(Slot slot, String regex) {
        if (slot.getWordList().isEmpty()) {
            return false;
        }
        for (String word : slot.getWordList()) {
            // A null word fails the check rather than throwing.
            if (word == null || !word.matches(regex)) {
                return false;
            }
        }
        return true;
    }
}
