package com.drarolin.robot.sdk.voice.grammar;

/**
 * Finds the grammar names that the recognition service keeps for its own grammars
 */
public class GrammarCheckUtil {

    /**
     * Compared ignoring case, so "WAKEUP" or "Wakeup" is reserved too.
     */
    private static final String SYSTEM_GRAMMAR_NAME = "wakeup";

    /**
     * @return true when the constraint's name or one of its slots' names is a system grammar's
     */
    public static boolean containSystemGrammar(GrammarConstraint gc) {
        if (SYSTEM_GRAMMAR_NAME.equalsIgnoreCase(gc.getName())) {
            return true;
        }
        // A slot named "wakeup" is refused just like a grammar of that name.
        for (Slot slot : gc.getSlotList()) {
            if (SYSTEM_GRAMMAR_NAME.equalsIgnoreCase(slot.getName())) {
                return true;
            }
        }
        return false;
    }
}
