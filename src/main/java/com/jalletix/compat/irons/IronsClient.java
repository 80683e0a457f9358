/*
 * Keeps the client's copy of custom spell slot metadata received through IronsNetwork and answers
 * rendering queries from it. update replaces the owner UUID and a copy of the entries, logout
 * clears both, and entry returns metadata only when the local player's UUID matches the owner and
 * the slot is in range, so any other case reads as Entry.EMPTY. A negative slot stands for a
 * previewed scroll, which is looked up in the open inscription table's input or in either hand.
 * spellBarBounds rebuilds Iron's spell bar slot rectangles from its client config and its cached
 * slot offsets.
 */
package com.jalletix.compat.irons;

import com.jalletix.client.SpellIcons;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.config.ClientConfigs;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.gui.overlays.ManaBarOverlay;
import io.redspace.ironsspellbooks.gui.overlays.SpellBarOverlay;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import io.redspace.ironsspellbooks.player.ClientRenderCache;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

public final class IronsClient {
    /**
     * update and logout always replace owner and entries together, and entry checks both before it
     * hands out anything.
     */
    private static UUID owner;
    private static List<IronsNetwork.Entry> entries = List.of();

    private IronsClient() {
    }

    /**
     * Registers the listener that wipes the cached owner and entries when the client logs out.
     */
    static void install() {
        MinecraftForge.EVENT_BUS.addListener(IronsClient::logout);
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        owner = null;
        entries = List.of();
    }

    static void update(UUID player, List<IronsNetwork.Entry> metadata) {
        owner = player;
        // List.copyOf takes a snapshot, so later changes to the caller's list do not show here,
        // and it throws on null elements.
        entries = List.copyOf(metadata);
    }

    private static IronsNetwork.Entry entry(int slot) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !player.m_20148_().equals(owner) || slot < 0 || slot >= entries.size()) {
            return IronsNetwork.Entry.EMPTY;
        }
        return entries.get(slot);
    }

    /**
     * A negative slot names the previewed scroll, with the generic title when none is found; a
     * blank entry name at slot 2 shows as Empty Custom Spell 3.
     */
    public static String name(int slot) {
        if (slot < 0) {
            ItemStack scroll = previewScroll();
            return scroll.m_41619_() ? "Custom Spell Scroll" : scroll.m_41786_().getString();
        }
        String name = entry(slot).name();
        return name.isBlank() ? "Empty Custom Spell " + (slot + 1) : name;
    }

    public static int cooldown(int slot) {
        // The synced cooldown is returned only when Minecraft.m_18695_() is true; otherwise a
        // fixed 20 is returned.
        return Minecraft.m_91087_().m_18695_() ? entry(slot).cooldownTicks() : 20;
    }

    public static ResourceLocation icon(int slot) {
        return SpellIcons.resolve(slot < 0 ? CustomSpellScroll.icon(previewScroll()) : entry(slot).icon());
    }

    public static boolean isCustomIcon(ResourceLocation texture) {
        // A texture counts as custom if it is the default icon, the previewed scroll's icon, or
        // the icon of any cached slot whose entry has a non-null id.
        if (texture.equals(SpellIcons.resolve("jalletix:textures/spell_icons/default.png")) || texture.equals(icon(-1))) return true;
        for (int slot = 0; slot < entries.size(); slot++) {
            if (entry(slot).id() != null && texture.equals(icon(slot))) return true;
        }
        return false;
    }

    public static List<Rect2i> spellBarBounds(int width, int height) {
        if (Minecraft.m_91087_().f_91074_ == null
                || ClientConfigs.SPELL_BAR_DISPLAY.get() == ManaBarOverlay.Display.Never) return List.of();
        SpellSelectionManager selections = ClientMagicData.getSpellSelectionManager();
        List<Vec2> locations = ClientRenderCache.relativeSpellBarSlotLocations;
        // No rectangles are returned when there are no selectable spells or when the slot offsets
        // have not been cached yet.
        if (selections == null || selections.getSpellCount() == 0 || locations == null
                || locations.isEmpty()) return List.of();
        SpellBarOverlay.Anchor anchor = ClientConfigs.SPELL_BAR_ANCHOR.get();
        // Hotbar starts at least 110 px left of centre; width 960 gives 480 - 240 = 240.
        // Center uses the middle, TopRight and BottomRight the right edge, and other anchors 0.
        int originX = anchor == SpellBarOverlay.Anchor.Hotbar ? width / 2 - Math.max(110, width / 4)
                : anchor == SpellBarOverlay.Anchor.Center ? width / 2
                : anchor == SpellBarOverlay.Anchor.TopRight || anchor == SpellBarOverlay.Anchor.BottomRight ? width : 0;
        // Hotbar sits max(55, height/8) above the bottom. Center uses the middle, TopLeft and
        // TopRight 0, and other anchors the bottom edge.
        int originY = anchor == SpellBarOverlay.Anchor.Hotbar ? height - Math.max(55, height / 8)
                : anchor == SpellBarOverlay.Anchor.Center ? height / 2
                : anchor == SpellBarOverlay.Anchor.TopLeft || anchor == SpellBarOverlay.Anchor.TopRight ? 0 : height;
        // The origin shifts 5 px left for every full group of three slots, so 7 slots move it 10
        // px; each slot then becomes a 22 by 22 rectangle at its cached offset.
        int x = originX + ClientConfigs.SPELL_BAR_X_OFFSET.get() - (locations.size() / 3) * 5;
        int y = originY + ClientConfigs.SPELL_BAR_Y_OFFSET.get();
        return locations.stream()
                .map(point -> new Rect2i(x + (int) point.f_82470_, y + (int) point.f_82471_, 22, 22))
                .toList();
    }

    private static ItemStack previewScroll() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return ItemStack.f_41583_;
        // The inscription table's input takes priority, then the main hand, then the off hand;
        // anything else yields the empty stack.
        if (player.f_36096_ instanceof InscriptionTableMenu menu
                && menu.getScrollSlot().m_7993_().m_41720_() instanceof CustomSpellScroll) {
            return menu.getScrollSlot().m_7993_();
        }
        if (player.m_21205_().m_41720_() instanceof CustomSpellScroll) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof CustomSpellScroll) return player.m_21206_();
        return ItemStack.f_41583_;
    }
}
