/*
 * Turns icon id strings into drawable textures with known pixel sizes and lists the icons
 * available in loaded resources. texture validates the id and looks the resource up, then reads
 * width and height from the PNG header. Results are cached per id in a concurrent map. An invalid
 * id, missing resource or unreadable header gives the 64 × 64 default. A reload listener on the
 * mod bus empties the cache, so resource-pack changes are read again. draw scales a texture to fit
 * a square while keeping its proportions.
 */
package com.jalletix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.util.GeneralMethods;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jalletix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellIcons {
    public static final ResourceLocation DEFAULT = GeneralMethods.fromNamespaceAndPath("jalletix:textures/spell_icons/default.png");
    private record Texture(ResourceLocation location, int width, int height) { }
    /**
     * Size assumed for the default texture without reading it.
     */
    private static final Texture FALLBACK = new Texture(DEFAULT, 64, 64);
    /**
     * Fallbacks are cached too, so a missing texture is looked up once until the next reload.
     */
    private static final Map<String, Texture> RESOLVED = new ConcurrentHashMap<>();

    private SpellIcons() { }

    public static ResourceLocation resolve(String icon) {
        return texture(icon).location();
    }

    private static Texture texture(String icon) {
        if (!SpellDefinition.isValidIcon(icon)) {
            return FALLBACK;
        }
        return RESOLVED.computeIfAbsent(icon, value -> {
            ResourceLocation location = GeneralMethods.fromNamespaceAndPath(value);
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
            if (resource.isEmpty()) {
                return FALLBACK;
            }
            // Read the texture size from the PNG signature and IHDR chunk header
            try (DataInputStream data = new DataInputStream(resource.get().m_215507_())) {
                // The signature must be followed by a 13-byte IHDR chunk, whose first two ints are
                // width and height. Anything else falls back, and so does a truncated stream
                // through the IOException catch.
                if (data.readLong() != 0x89504E470D0A1A0AL || data.readInt() != 13 || data.readInt() != 0x49484452) {
                    return FALLBACK;
                }
                int width = data.readInt();
                int height = data.readInt();
                // Zero or negative sizes fall back, so draw never divides by zero.
                return width > 0 && height > 0 ? new Texture(location, width, height) : FALLBACK;
            } catch (IOException exception) {
                return FALLBACK;
            }
        });
    }

    public static void draw(GuiGraphics graphics, String icon, int x, int y, int size) {
        Texture texture = texture(icon);
        // Fits inside size × size with proportions kept: a 64 × 32 texture at size 24 scales by
        // 0.375 to 24 × 12 and is centred 6 px down.
        double scale = Math.min((double) size / texture.width(), (double) size / texture.height());
        int drawWidth = Math.max(1, (int) Math.round(texture.width() * scale));
        int drawHeight = Math.max(1, (int) Math.round(texture.height() * scale));
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        // Blending is on so transparent pixels show through, and it is turned off again after the
        // blit.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280163_(texture.location(), x + (size - drawWidth) / 2, y + (size - drawHeight) / 2,
                0.0F, 0.0F, drawWidth, drawHeight, drawWidth, drawHeight);
        RenderSystem.disableBlend();
    }

    /**
     * Sorted, duplicate-free valid icon ids from three texture roots, with the default always
     * included.
     */
    static List<String> available() {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        TreeSet<String> icons = new TreeSet<>();
        icons.add("jalletix:textures/spell_icons/default.png");
        for (String root : List.of("textures/spell_icons", "textures/gui/spell_icons", "textures/item")) {
            resources.m_214159_(root, id -> SpellDefinition.isValidIcon(id.toString())).keySet()
                    .forEach(id -> icons.add(id.toString()));
        }
        return List.copyOf(icons);
    }

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // Each resource reload clears the cache, so the next lookup reads the new packs.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> RESOLVED.clear());
    }
}
