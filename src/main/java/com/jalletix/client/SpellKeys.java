/*
 * Registers the mod's one book key mapping and its model namespace during mod-bus setup, then
 * polls that key on each client tick. The outer class handles the one-time registration events.
 * The nested Input class listens on the default event bus. At the end of each tick it clears held
 * spell input when there is no player or the window check fails, and it opens the spell book at
 * most once however many presses are queued.
 */
package com.jalletix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.wc3model2mc.api.client.WC3ModelResourceAPI;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jalletix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellKeys {
    /**
     * Defaults to the right bracket key; registerKeys must add it before any press is counted.
     */
    static final KeyMapping OPEN_BOOK = binding("open_book", GLFW.GLFW_KEY_RIGHT_BRACKET);

    private SpellKeys() {}

    private static KeyMapping binding(String name, int key) {
        // Produces the translation key "key.jalletix.<name>", for example
        // "key.jalletix.open_book", active only in the in-game conflict context.
        return new KeyMapping("key.jalletix." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, key, "key.categories.jalletix");
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_BOOK);
    }

    @SubscribeEvent
    public static void registerModels(RegisterClientReloadListenersEvent event) {
        WC3ModelResourceAPI.registerModelNamespace("jalletix");
    }

    @Mod.EventBusSubscriber(modid = "jalletix", value = Dist.CLIENT)
    public static final class Input {
        private Input() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Client ticks fire in a start and an end phase; acting only on END runs this once per
            // tick.
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft minecraft = Minecraft.m_91087_();
            // inGame needs all five checks: f_91074_ and f_91073_ set, f_91080_ null, m_91104_
            // false and m_91302_ true.
            boolean inGame = minecraft.f_91074_ != null && minecraft.f_91073_ != null
                    && minecraft.f_91080_ == null && !minecraft.m_91104_()
                    && minecraft.m_91302_();
            // Drop held spell input when there is no player or the window is inactive.
            if (minecraft.f_91074_ == null || !minecraft.m_91302_()) {
                SpellHotkeys.clearInput();
            }
            boolean openBook = false;
            while (SpellKeys.OPEN_BOOK.m_90859_()) openBook = true;
            if (openBook && inGame) SpellBookClient.open();
        }
    }
}
