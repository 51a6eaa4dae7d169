package io.github.weltaria.messagecenter;

/**
 * The conversation themes, per chat, on this phone.
 *
 * <p>Each theme is a bubble colour and an accent colour, each as a dark and a light
 * rendering.
 */
final class ChatTheme {

    /**
     * Stored per chat under "theme:". Renaming a key sends chats that chose it back to the
     * default.
     */
    final String key;
    final String label;
    /** A dark and a light rendering of each colour. */
    private final int bubbleDark;
    private final int bubbleLight;
    private final int accentDark;
    private final int accentLight;

    private ChatTheme(String key, String label, int bubbleDark, int bubbleLight,
                      int accentDark, int accentLight) {
        this.key = key;
        this.label = label;
        this.bubbleDark = bubbleDark;
        this.bubbleLight = bubbleLight;
        this.accentDark = accentDark;
        this.accentLight = accentLight;
    }

    /** The bubble's fill, for a dark or light background. */
    int bubble(boolean dark) {
        return dark ? bubbleDark : bubbleLight;
    }

    /** Text on the bubble: a fixed pair, the same for every theme. */
    int onBubble(boolean dark) {
        // Near-white on the dark bubbles, near-black on the light ones.
        return dark ? 0xFFF1F0F7 : 0xFF1A1B20;
    }

    /** The accent colour. */
    int accent(boolean dark) {
        return dark ? accentDark : accentLight;
    }

    /**
     * Text on the accent colour itself.
     */
    int onAccent(boolean dark) {
        return dark ? 0xFF102033 : 0xFFFFFFFF;
    }

    static ChatTheme of(String key) {
        // A null or unknown key matches nothing and falls through to the default.
        for (ChatTheme theme : ALL) if (theme.key.equals(key)) return theme;
        // The first entry is the default, so "default" must stay first in ALL.
        return ALL.get(0);
    }

    /**
     * All themes; the first is the default.
     */
    static final java.util.List<ChatTheme> ALL = java.util.Arrays.asList(
            new ChatTheme("default", "Default", 0xFF3B4766, 0xFFD3E3FD, 0xFFA8C7FA, 0xFF0B57D0),
            new ChatTheme("ocean", "Ocean", 0xFF1D5C63, 0xFFC2EBE8, 0xFF80D5D0, 0xFF006A65),
            new ChatTheme("forest", "Forest", 0xFF2D5733, 0xFFCDE8CD, 0xFF9CD49E, 0xFF2E6B30),
            new ChatTheme("sunset", "Sunset", 0xFF7A3D1F, 0xFFFFDBC8, 0xFFFFB68E, 0xFFA04100),
            new ChatTheme("berry", "Berry", 0xFF5C2A5E, 0xFFF4D3F3, 0xFFE8B3E6, 0xFF8A3F8B),
            new ChatTheme("rose", "Rose", 0xFF6D2C3B, 0xFFFFD9DF, 0xFFFFB1C0, 0xFFA1344C),
            new ChatTheme("gold", "Gold", 0xFF665120, 0xFFFAE5AD, 0xFFE6C66D, 0xFF7A5D00),
            new ChatTheme("graphite", "Graphite", 0xFF45474D, 0xFFE2E2E9, 0xFFC4C6CF, 0xFF44474E)
    );
}
