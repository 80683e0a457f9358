// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sound events from every assets/&lt;ns&gt;/sounds.json, plus the game's own events (standing in for
 * its sounds.json, which is not here): the minecraft events in the sound event registry and the
 * list below. Nothing is heard: played and stopped instances are recorded.
 */
public class SoundManager {
    /** Some of the game's own sound events (each one file of the same name). */
    private static final java.util.Set<String> GAME_EVENTS = java.util.Set.of(
            "ambient.cave", "block.amethyst_block.chime", "block.anvil.land", "block.beacon.activate",
            "block.beacon.power_select", "block.fire.ambient", "block.fire.extinguish", "block.glass.break",
            "block.note_block.bell", "block.portal.trigger", "entity.arrow.hit", "entity.arrow.shoot",
            "entity.blaze.ambient", "entity.blaze.shoot", "entity.ender_dragon.growl", "entity.ender_dragon.shoot",
            "entity.enderman.teleport", "entity.evoker.cast_spell", "entity.evoker.prepare_attack",
            "entity.evoker.prepare_summon", "entity.experience_orb.pickup", "entity.firework_rocket.blast",
            "entity.firework_rocket.launch", "entity.generic.explode", "entity.ghast.shoot",
            "entity.illusioner.cast_spell", "entity.lightning_bolt.impact", "entity.lightning_bolt.thunder",
            "entity.player.attack.sweep", "entity.player.levelup", "entity.snowball.throw",
            "entity.splash_potion.break", "entity.warden.sonic_boom", "entity.wither.shoot", "entity.wither.spawn",
            "entity.zombie_villager.cure", "item.firecharge.use", "item.flintandsteel.use", "item.totem.use",
            "item.trident.riptide_1", "item.trident.thunder", "ui.button.click");

    private final Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Plain: reads sounds.json of each namespace (warnings for bad entries go to stderr). */
    public void reload(ResourceManager resources, Collection<String> namespaces) {
        events.clear();
        for (String namespace : namespaces) {
            Optional<Resource> file = resources.m_213713_(new ResourceLocation(namespace, "sounds.json"));
            if (file.isEmpty()) continue;
            try (Reader reader = new InputStreamReader(file.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    read(new ResourceLocation(namespace, entry.getKey()), entry.getValue().getAsJsonObject());
                }
            } catch (IOException | RuntimeException exception) {
                System.err.println("Invalid " + namespace + ":sounds.json: " + exception);
            }
        }
    }

    private void read(ResourceLocation id, JsonObject definition) {
        WeighedSoundEvents event = new WeighedSoundEvents(id, null);
        events.put(id, event);
        if (!definition.has("sounds")) return;
        for (JsonElement element : definition.getAsJsonArray("sounds")) {
            JsonObject sound = element.isJsonPrimitive() ? new JsonObject() : element.getAsJsonObject();
            String name = element.isJsonPrimitive() ? element.getAsString() : sound.get("name").getAsString();
            if (!name.contains(":")) name = id.m_135827_() + ":" + name;
            int weight = sound.has("weight") ? sound.get("weight").getAsInt() : 1;
            event.m_120451_(new Sound(name, null, null, weight, Sound.Type.FILE, false, false, 16));
        }
    }

    /** getSoundEvent: null when no pack defines it. */
    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        WeighedSoundEvents event = events.get(id);
        if (event == null && gameEvent(id)) {
            event = new WeighedSoundEvents(id, null);
            event.m_120451_(new Sound(id.m_135827_() + ":" + id.m_135815_().replace('.', '/'), null, null, 1, Sound.Type.FILE, false, false, 16));
            events.put(id, event);
        }
        return event;
    }

    /** getAvailableSounds: every known event id. */
    public Collection<ResourceLocation> m_120354_() {
        TreeSet<ResourceLocation> ids = new TreeSet<>(events.keySet());
        for (ResourceLocation id : ForgeRegistries.SOUND_EVENTS.getKeys()) if (gameEvent(id)) ids.add(id);
        for (String path : GAME_EVENTS) ids.add(new ResourceLocation("minecraft", path));
        return ids;
    }

    private static boolean gameEvent(ResourceLocation id) {
        return "minecraft".equals(id.m_135827_())
                && (GAME_EVENTS.contains(id.m_135815_()) || ForgeRegistries.SOUND_EVENTS.containsKey(id));
    }

    /** play: resolved, recorded, and kept playing until stopped (a sound without file is skipped). */
    public void m_120367_(SoundInstance sound) {
        WeighedSoundEvents event = sound.m_6775_(this);
        played.add(sound);
        if (event != null && sound.getSound() != null) playing.add(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Plain: every instance given to play, in order. */
    public List<SoundInstance> played() { return List.copyOf(played); }

    /** Plain: instances playing now (resolved, not stopped). */
    public List<SoundInstance> playing() { return List.copyOf(playing); }

    /** Plain: forget the records; stops everything. */
    public void clearRecords() {
        played.clear();
        playing.clear();
    }
}
