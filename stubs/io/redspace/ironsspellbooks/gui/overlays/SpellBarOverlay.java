// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.gui.overlays;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.config.ClientConfigs;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import io.redspace.ironsspellbooks.player.ClientRenderCache;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec2;

/**
 * The spell bar: one 22 x 22 box per castable spell with its icon, the selected one outlined in gold. Boxes sit at
 * ClientRenderCache.relativeSpellBarSlotLocations from the anchor point (Hotbar: max(110, width/4) left of the
 * centre and max(55, height/8) above the bottom) plus the configured offsets.
 */
public final class SpellBarOverlay {
    public enum Anchor { Hotbar, Center, TopLeft, TopRight, BottomLeft, BottomRight }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (Minecraft.m_91087_().f_91074_ == null || ClientConfigs.SPELL_BAR_DISPLAY.get() == ManaBarOverlay.Display.Never) return;
        SpellSelectionManager selections = ClientMagicData.getSpellSelectionManager();
        if (selections == null || selections.getSpellCount() == 0) {
            ClientRenderCache.clear();
            return;
        }
        if (ClientRenderCache.relativeSpellBarSlotLocations.size() != selections.getSpellCount()) {
            ClientRenderCache.generateRelativeLocations(selections.getSpellCount());
        }
        List<Vec2> locations = ClientRenderCache.relativeSpellBarSlotLocations;
        Anchor anchor = ClientConfigs.SPELL_BAR_ANCHOR.get();
        int originX = switch (anchor) {
            case Hotbar -> screenWidth / 2 - Math.max(110, screenWidth / 4);
            case Center -> screenWidth / 2;
            case TopRight, BottomRight -> screenWidth;
            case TopLeft, BottomLeft -> 0;
        };
        int originY = switch (anchor) {
            case Hotbar -> screenHeight - Math.max(55, screenHeight / 8);
            case Center -> screenHeight / 2;
            case TopLeft, TopRight -> 0;
            case BottomLeft, BottomRight -> screenHeight;
        };
        int x = originX + ClientConfigs.SPELL_BAR_X_OFFSET.get() - (locations.size() / 3) * 5;
        int y = originY + ClientConfigs.SPELL_BAR_Y_OFFSET.get();
        List<SpellSelectionManager.SelectionOption> options = selections.getAllSpells();
        for (int i = 0; i < options.size(); i++) {
            int boxX = x + (int) locations.get(i).f_82470_, boxY = y + (int) locations.get(i).f_82471_;
            graphics.m_280637_(boxX, boxY, 22, 22, i == selections.getGlobalSelectionIndex() ? 0xFFFFD700 : 0xFF555555);
            graphics.m_280163_(options.get(i).spellData.getSpell().getSpellIconResource(), boxX + 3, boxY + 3, 0, 0, 16, 16, 16, 16);
        }
    }
}
