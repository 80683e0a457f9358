// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/** The (integrated) server: levels, players, registries, ticking. 20 ticks per second, one thread. */
public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess registries = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private int tickCount;
    private boolean stopped;

    /** Plain ctor: a server whose world folder is worldDir, with the overworld and the nether. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        registries.add(loadDamageTypes(new ClasspathResourceManager("data")));
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, this.worldDir.resolve("data")));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, this.worldDir.resolve("DIM-1").resolve("data")));
    }

    /** Plain: the registries (damage types). */
    public RegistryAccess registries() {
        return registries;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel(dimension): null when absent */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getWorldPath(resource) */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    /** Plain: one server tick: count +1, ServerTickEvent START, every level ticks, ServerTickEvent END. */
    public void tick() {
        if (stopped) throw new IllegalStateException("Server stopped");
        tickCount++;
        ForgeHooks.onServerTick(this, TickEvent.Phase.START);
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        ForgeHooks.onServerTick(this, TickEvent.Phase.END);
    }

    /** Plain: ServerStoppingEvent, players leave, SavedData is written. */
    public void stop() {
        if (stopped) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var player : new ArrayList<>(playerList.m_11314_())) playerList.leave(player);
        for (ServerLevel level : levels.values()) level.save();
        stopped = true;
    }

    // ---- data ----

    private static MappedRegistry<DamageType> loadDamageTypes(ClasspathResourceManager data) {
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.f_268580_);
        for (String name : List.of("generic", "player_attack", "mob_attack", "mob_attack_no_aggro", "magic", "indirect_magic")) {
            registry.register(new ResourceLocation("minecraft", name), new DamageType(name, 0.1F));
        }
        data.m_214159_("damage_type", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            JsonObject json = read(resource).getAsJsonObject();
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("damage_type/".length(), path.length() - 5));
            // A missing exhaustion or scaling falls back to 0 and never here; the game's damage
            // type codec requires both fields and rejects such a file.
            registry.register(id, new DamageType(json.get("message_id").getAsString(),
                    json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F,
                    json.has("scaling") ? json.get("scaling").getAsString() : "never"));
        });
        Map<ResourceLocation, Set<String>> raw = new LinkedHashMap<>();
        data.m_214159_("tags/damage_type", id -> id.m_135815_().endsWith(".json")).keySet().forEach(file -> {
            String path = file.m_135815_();
            ResourceLocation tag = new ResourceLocation(file.m_135827_(), path.substring("tags/damage_type/".length(), path.length() - 5));
            for (Resource copy : data.all(file)) {
                JsonObject json = read(copy).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) raw.remove(tag);
                Set<String> members = raw.computeIfAbsent(tag, k -> new LinkedHashSet<>());
                for (JsonElement v : json.getAsJsonArray("values")) {
                    // Object entries count by id alone, so every listed id is kept here; the game
                    // skips a missing entry marked required false and fails the whole tag on a
                    // missing required one.
                    members.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                }
            }
        });
        Map<TagKey<DamageType>, List<ResourceLocation>> tags = new LinkedHashMap<>();
        raw.keySet().forEach(tag -> tags.put(TagKey.m_203882_(Registries.f_268580_, tag), new ArrayList<>(resolve(tag, raw, new LinkedHashSet<>()))));
        registry.bindTags(tags);
        return registry;
    }

    private static Set<ResourceLocation> resolve(ResourceLocation tag, Map<ResourceLocation, Set<String>> raw, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        // A tag already being resolved yields nothing, so a cycle is cut silently; the game
        // reports circular tag references as an error instead.
        if (!visiting.add(tag)) return out;
        for (String member : raw.getOrDefault(tag, Set.of())) {
            if (member.startsWith("#")) out.addAll(resolve(new ResourceLocation(member.substring(1)), raw, visiting));
            else out.add(new ResourceLocation(member));
        }
        return out;
    }

    private static JsonElement read(Resource resource) {
        try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
