// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world;

/** The outcome of using something. */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS;

    /** sidedSuccess(clientSide) */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
