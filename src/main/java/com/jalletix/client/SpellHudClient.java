/*
 * Draws a bar of up to ten hotkeyed spells on the HUD, with cooldown overlays and key labels. A
 * private tick counter serves as the clock. It advances once per end-of-tick only while the checks
 * in tick pass. Cooldown snapshots are stamped with that counter in SpellCooldownClock, and
 * rendering reads remaining time against the same counter plus the partial tick. Cell positions
 * come from SpellHudLayout, which keeps clear of Iron's Spellbooks' spell bar when that mod is
 * loaded.
 */
package com.jalletix.client;

import com.jalletix.compat.irons.IronsClient;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellCooldownState;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jalletix", value = Dist.CLIENT)
public final class SpellHudClient {
    /**
     * Its times are measured in ticks below, so the two must be reset together, as clear does.
     */
    private static final SpellCooldownClock COOLDOWNS = new SpellCooldownClock();
    /**
     * Does not advance while the condition in tick fails, so cooldowns do not run down then.
     */
    private static long ticks;

    private SpellHudClient() { }

    /**
     * Stamps the received cooldowns with the current count, so remaining time is measured from the
     * moment of receipt.
     */
    public static void receiveCooldowns(List<SpellCooldownState> cooldowns) {
        COOLDOWNS.receive(cooldowns, ticks);
    }

    static void clear() {
        COOLDOWNS.clear();
        ticks = 0L;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase gives one increment per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91073_ != null && !minecraft.m_91104_()) {
            ticks++;
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null
                || minecraft.f_91074_.m_5833_()) {
            return;
        }

        // A spell is shown only if its key is currently valid and no other spell claims the same
        // key. Spells are ordered by key code and capped at ten, the most SpellHudLayout.cells
        // accepts.
        List<SpellDefinition> bound = SpellBookClient.spells().stream()
                .filter(spell -> SpellHotkeys.validKey(SpellHotkeys.key(spell.id())))
                .filter(spell -> SpellHotkeys.conflict(spell.id(), SpellHotkeys.key(spell.id())).isEmpty())
                .sorted(Comparator.comparingInt(spell -> SpellHotkeys.key(spell.id())))
                .limit(10)
                .toList();
        if (bound.isEmpty()) {
            return;
        }

        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();
        // Iron's Spellbooks bar rectangles become Bounds for the layout to avoid; without that
        // mod, nothing is avoided.
        List<SpellHudLayout.Bounds> occupied = ModList.get().isLoaded("irons_spellbooks")
                ? IronsClient.spellBarBounds(width, height).stream()
                    .map(rect -> new SpellHudLayout.Bounds(rect.m_110085_(), rect.m_110086_(), rect.m_110090_(), rect.m_110091_()))
                    .toList()
                : List.of();
        List<SpellHudLayout.Cell> cells = SpellHudLayout.cells(width, height, bound.size(), occupied);
        GuiGraphics graphics = event.getGuiGraphics();
        // The partial tick is dropped under the same check that stops tick from counting, so the
        // countdown does not run ahead of the frozen counter.
        double now = ticks + (minecraft.m_91104_() ? 0.0F : event.getPartialTick());
        for (int index = 0; index < bound.size(); index++) {
            SpellDefinition spell = bound.get(index);
            SpellHudLayout.Cell cell = cells.get(index);
            int x = cell.x();
            int y = cell.y();
            double remaining = COOLDOWNS.remaining(spell.id(), now);
            boolean cooling = remaining > 0.0;
            // Dark outer frame, then an inner fill whose colour marks the cooling or ready state.
            graphics.m_280509_(x, y, x + SpellHudLayout.BOX, y + SpellHudLayout.BOX, 0xE5111714);
            graphics.m_280509_(x + 1, y + 1, x + SpellHudLayout.BOX - 1, y + SpellHudLayout.BOX - 1,
                    cooling ? 0xFF77634B : 0xFF749184);
            SpellIcons.draw(graphics, spell.icon(), x + 2, y + 2, SpellHudLayout.ICON);
            if (cooling) {
                // The shade rises from the icon's bottom, ICON times the fraction tall. For
                // example, 0.5 covers the lower 12 of 24 px; ceil keeps any fraction above zero at
                // least 1 px tall.
                int overlay = (int) Math.ceil(SpellHudLayout.ICON * COOLDOWNS.fraction(spell.id(), now));
                graphics.m_280509_(x + 2, y + SpellHudLayout.ICON + 2 - overlay,
                        x + SpellHudLayout.ICON + 2, y + SpellHudLayout.ICON + 2, 0xBD080C0A);
                String time = SpellHudLayout.seconds(remaining);
                graphics.m_280488_(minecraft.f_91062_, time, x + (SpellHudLayout.BOX - minecraft.f_91062_.m_92895_(time)) / 2,
                        y + 10, 0xFFF2D6);
            }
            String label = SpellHotkeys.label(spell.id());
            // Labels wider than 26 px shrink to fit: a 52 px label gets zoom 0.5, while narrower
            // ones stay at 1. max(1, ...) avoids dividing by zero for an empty label.
            float labelZoom = Math.min(1.0F, 26.0F / Math.max(1, minecraft.f_91062_.m_92895_(label)));
            graphics.m_280509_(x, y + SpellHudLayout.BOX + 1, x + SpellHudLayout.BOX, y + SpellHudLayout.HEIGHT,
                    0xC2111C17);
            // The pose is saved, moved to the label's top centre and scaled, then restored, so the
            // zoom affects only this label.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + SpellHudLayout.BOX / 2.0F, y + SpellHudLayout.BOX + 2, 0.0F);
            graphics.m_280168_().m_85841_(labelZoom, labelZoom, 1.0F);
            graphics.m_280488_(minecraft.f_91062_, label, -minecraft.f_91062_.m_92895_(label) / 2, 0, 0xD9E7DE);
            graphics.m_280168_().m_85849_();
        }
    }
}
