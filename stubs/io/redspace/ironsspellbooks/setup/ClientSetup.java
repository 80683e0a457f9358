// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.setup;

import io.redspace.ironsspellbooks.gui.overlays.ManaBarOverlay;
import io.redspace.ironsspellbooks.gui.overlays.SpellBarOverlay;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/** Client side of Iron's: the overlays drawn after the game's HUD, and the client cache cleared on logout. */
public final class ClientSetup {
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::renderOverlays);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::loggingOut);
    }

    private static void renderOverlays(RenderGuiEvent.Post event) {
        int width = event.getWindow().m_85445_(), height = event.getWindow().m_85446_();
        SpellBarOverlay.render(event.getGuiGraphics(), width, height);
        ManaBarOverlay.render(event.getGuiGraphics(), width, height);
    }

    private static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientMagicData.reset();
    }
}
