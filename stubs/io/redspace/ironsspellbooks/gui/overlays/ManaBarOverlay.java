// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.gui.overlays;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.config.ClientConfigs;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/** The mana bar above the hotbar's right half: "mana/max" text over a filled bar. */
public final class ManaBarOverlay {
    public enum Display { Never, Always, Contextual }

    /** Contextual shows the bar only while mana is below the maximum. */
    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Display display = ClientConfigs.MANA_BAR_DISPLAY.get();
        if (player == null || display == Display.Never) return;
        float max = player.m_21051_(AttributeRegistry.MAX_MANA.get()) == null ? 100f : (float) player.m_21133_(AttributeRegistry.MAX_MANA.get());
        float mana = ClientMagicData.getMana();
        if (display == Display.Contextual && mana >= max) return;
        int x = screenWidth / 2 + 10, y = screenHeight - 49, width = 80;
        int filled = max <= 0 ? 0 : Math.round(width * Math.min(1f, mana / max));
        graphics.m_280509_(x, y, x + width, y + 5, 0xFF1E1E3C);
        graphics.m_280509_(x, y, x + filled, y + 5, 0xFF3C8CFF);
        graphics.m_280488_(Minecraft.m_91087_().f_91062_, (int) mana + "/" + (int) max, x + width / 2 - 12, y - 9, 0x9BD7FF);
    }
}
