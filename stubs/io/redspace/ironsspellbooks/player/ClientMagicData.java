// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;

import net.minecraft.client.Minecraft;

/** What the client knows of the local player's magic: mana (from SyncManaPacket) and the spell selection. */
public final class ClientMagicData {
    private static float mana = 100;

    public static float getMana() { return mana; }

    public static void setMana(float value) { mana = value; }

    /** The local player's castable spells (their equipped book and hand items), or null without a player. */
    public static SpellSelectionManager getSpellSelectionManager() {
        return Minecraft.m_91087_().f_91074_ == null ? null : new SpellSelectionManager(Minecraft.m_91087_().f_91074_);
    }

    public static void reset() {
        mana = 100;
        ClientRenderCache.clear();
    }
}
