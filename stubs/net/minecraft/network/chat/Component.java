// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.network.chat;

/** Chat text: literal or translatable, with appended siblings. */
public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("", null, new Object[0]);
    }

    /** The plain text of this component and its siblings. */
    String getString();
}
