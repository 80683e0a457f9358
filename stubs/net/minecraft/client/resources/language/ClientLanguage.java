// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client's language: every assets/&lt;ns&gt;/lang/en_us.json, over a few names of the game's own
 * controls (standing in for its language file). Installed as the text of translatable components.
 */
public final class ClientLanguage {
    private static final String[][] GAME = {
        {"key.attack", "Attack/Destroy"}, {"key.use", "Use Item/Place Block"}, {"key.forward", "Walk Forwards"},
        {"key.left", "Strafe Left"}, {"key.back", "Walk Backwards"}, {"key.right", "Strafe Right"},
        {"key.jump", "Jump"}, {"key.sneak", "Sneak"}, {"key.sprint", "Sprint"}, {"key.drop", "Drop Selected Item"},
        {"key.inventory", "Open/Close Inventory"}, {"key.chat", "Open Chat"}, {"key.playerlist", "List Players"},
        {"key.pickItem", "Pick Block"}, {"key.command", "Open Command"},
        {"key.socialInteractions", "Social Interactions Screen"}, {"key.screenshot", "Take Screenshot"},
        {"key.togglePerspective", "Toggle Perspective"}, {"key.smoothCamera", "Toggle Cinematic Camera"},
        {"key.fullscreen", "Toggle Fullscreen"}, {"key.spectatorOutlines", "Highlight Players (Spectators)"},
        {"key.swapOffhand", "Swap Item With Offhand"}, {"key.saveToolbarActivator", "Save Hotbar Activator"},
        {"key.loadToolbarActivator", "Load Hotbar Activator"}, {"key.advancements", "Advancements"},
    };

    /** Plain: loads the language of these namespaces and makes it the translation of components. */
    public static void install(ResourceManager resources, Collection<String> namespaces) {
        Map<String, String> entries = new HashMap<>();
        for (String[] pair : GAME) entries.put(pair[0], pair[1]);
        for (int slot = 1; slot <= 9; slot++) entries.put("key.hotbar." + slot, "Hotbar Slot " + slot);
        for (String namespace : namespaces) {
            // Only en_us is read, and only one file per namespace, while the game's language
            // merges that file from every pack and lays the selected language over en_us.
            Optional<Resource> file = resources.m_213713_(new ResourceLocation(namespace, "lang/en_us.json"));
            if (file.isEmpty()) continue;
            try (Reader reader = new InputStreamReader(file.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) entries.put(entry.getKey(), entry.getValue().getAsString());
            } catch (IOException | RuntimeException exception) {
                System.err.println("Invalid " + namespace + ":lang/en_us.json: " + exception);
            }
        }
        Map<String, String> language = Map.copyOf(entries);
        MutableComponent.translator = key -> language.getOrDefault(key, key);
    }
}
