/*
 * Reads switches from the comma-separated system property equation.cheats, and offers a helper
 * that swaps thumbs-up and thumbs-down emoji.
 */
package io.pelvilin.equation;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class CheatManager {
    public static final String CHEAT_RECEIPT = "receipt";
    public static final String CHEAT_INCOMING_THUMB_SWITCH = "thumbswitch";
    private static final int THUMBS_UP = 0x1F44D;
    private static final int THUMBS_DOWN = 0x1F44E;

    private final List<String> cheats = List.of(System.getProperty("equation.cheats", "").split(","));

    public CheatManager(EquationManager waveManager) {
    }

    public boolean hasCheatFor(String cheat) {
        return cheats.contains(cheat);
    }

    /**
     * Works per code point, so skin-tone modifiers and other characters pass through unchanged;
     * for example, bytes F0 9F 91 8D become F0 9F 91 8E.
     */
    public static byte[] flipThumbsUpDown(byte[] emoji) {
        int[] cps = new String(emoji, StandardCharsets.UTF_8).codePoints()
                .map(c -> c == THUMBS_UP ? THUMBS_DOWN : c == THUMBS_DOWN ? THUMBS_UP : c).toArray();
        return new String(cps, 0, cps.length).getBytes(StandardCharsets.UTF_8);
    }
}
