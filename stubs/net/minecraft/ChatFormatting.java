// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft;

/** Chat colours and styles. */
public enum ChatFormatting {
    DARK_AQUA('3'), DARK_RED('4'), GOLD('6'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
