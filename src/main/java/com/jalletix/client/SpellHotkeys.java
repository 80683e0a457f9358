/*
 * Maps personal spell hotkeys to spells and casts them. Key events arrive through the Forge client
 * handlers and pass through the shared SpellHotkeyInput tracker. When a press is accepted and the
 * key is still valid, the bound spell id is resolved against the current spell library and handed
 * to SpellNetwork.castSpell. Bindings load lazily from jalletix/spell_keys.json in the config
 * directory on first use. That one attempt's outcome, either the bindings or the IOException, is
 * kept for the session and shared by labels, conflict checks, assignment and casting.
 */
package com.jalletix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.jalletix.JalleTix;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jalletix", value = Dist.CLIENT)
public final class SpellHotkeys {
    /**
     * Null until load succeeds, and it stays null for the session if the single load attempt
     * failed.
     */
    private static SpellHotkeyBindings bindings;
    /**
     * Set only when loading threw; assign rethrows it wrapped, so callers still see the original
     * cause.
     */
    private static IOException loadFailure;
    /**
     * Set before the read, so a failed load is never retried and every caller sees the same
     * outcome.
     */
    private static boolean initialized;
    private static final SpellHotkeyInput INPUT = new SpellHotkeyInput();

    private SpellHotkeys() { }

    private static void load() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            bindings = SpellHotkeyBindings.load(FMLPaths.CONFIGDIR.get().resolve("jalletix/spell_keys.json"));
        } catch (IOException exception) {
            loadFailure = exception;
            JalleTix.LOGGER.warn("Could not load personal spell keys", exception);
        }
    }

    /**
     * Rejects keys that SpellHotkeyBindings refuses, the open-book key, and keys used by either of
     * the two option mappings checked below. matches compares only KEYSYM keys, so a control bound
     * to a mouse button never blocks a keyboard key.
     */
    public static boolean validKey(int key) {
        if (!SpellHotkeyBindings.validKey(key) || matches(SpellKeys.OPEN_BOOK, key)) {
            return false;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        return !matches(options.f_92102_, key) && !matches(options.f_92105_, key);
    }

    /**
     * Returns -1 when no bindings are loaded; keyLabel shows that, like any negative key, as
     * Unassigned.
     */
    public static int key(UUID spell) {
        load();
        return bindings == null ? -1 : bindings.key(spell);
    }

    public static String label(UUID spell) {
        return keyLabel(key(spell));
    }

    public static String keyLabel(int key) {
        return key < 0 ? "Unassigned" : InputConstants.Type.KEYSYM.m_84895_(key).m_84875_().getString();
    }

    /**
     * Spell ids in SpellBookClient's current order, so conflicts and resolution are judged against
     * the spells the player has now.
     */
    private static List<UUID> library() {
        return SpellBookClient.spells().stream().map(SpellDefinition::id).toList();
    }

    /**
     * Maps the conflicting id back to its definition. If that id is no longer among the client's
     * spells, the result is empty, the same as no conflict.
     */
    public static Optional<SpellDefinition> conflict(UUID spell, int key) {
        load();
        if (bindings == null) {
            return Optional.empty();
        }
        return bindings.conflict(spell, key, library())
                .flatMap(id -> SpellBookClient.spells().stream().filter(spellDefinition -> spellDefinition.id().equals(id)).findFirst());
    }

    /**
     * Lists display names of every KEYSYM mapping in the options' mapping array that uses this
     * key, with F1 added by hand as Hide GUI. A key that validKey rejects yields an empty list
     * rather than its clashes.
     */
    public static List<String> minecraftConflicts(int key) {
        if (!validKey(key)) {
            return List.of();
        }
        var conflicts = new ArrayList<String>();
        for (var mapping : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (mapping.getKey().m_84868_() == InputConstants.Type.KEYSYM && mapping.getKey().m_84873_() == key) {
                conflicts.add(Component.m_237115_(mapping.m_90860_()).getString());
            }
        }
        if (key == GLFW.GLFW_KEY_F1) {
            conflicts.add("Hide GUI");
        }
        return List.copyOf(conflicts);
    }

    /**
     * Refuses to write after a failed load, copying the stored exception's message and cause. A
     * negative key skips the reserved-key check and goes straight to bindings.assign along with
     * the current library.
     */
    public static void assign(UUID spell, int key) throws IOException {
        load();
        if (loadFailure != null) {
            throw new IOException(loadFailure.getMessage(), loadFailure);
        }
        if (key >= 0 && !validKey(key)) {
            throw new IllegalArgumentException("That key is reserved. Choose another key or change the conflicting control in Controls.");
        }
        bindings.assign(spell, key, library());
    }

    private static boolean matches(KeyMapping mapping, int key) {
        return mapping.getKey().m_84868_() == InputConstants.Type.KEYSYM && mapping.getKey().m_84873_() == key;
    }

    /**
     * receiveCanceled lets presses on screens reach the tracker even when another handler
     * cancelled the event; the release handler below does the same, so the two stay paired.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void screenKey(ScreenEvent.KeyPressed.Pre event) { INPUT.fromScreen(event.getKeyCode()); }

    @SubscribeEvent(receiveCanceled = true)
    public static void screenKeyReleased(ScreenEvent.KeyReleased.Pre event) { INPUT.release(event.getKeyCode()); }

    @SubscribeEvent
    public static void keyInput(InputEvent.Key event) {
        int key = event.getKey();
        // Releases are always forwarded so the tracker never keeps a key marked as held; actions
        // other than press and release, such as repeats, are dropped after that.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            INPUT.release(key);
            return;
        }
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        // Keys pressed while F3 is held belong to debug shortcuts
        boolean gameplay = minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null
                && !minecraft.m_91104_() && minecraft.m_91302_()
                && !InputConstants.m_84830_(minecraft.m_91268_().m_85439_(), GLFW.GLFW_KEY_F3);
        // INPUT.press decides from the key and the gameplay flag whether this press may cast.
        // validKey is checked again here because a saved binding can clash with a game control
        // changed since it was assigned.
        if (!INPUT.press(key, gameplay) || !validKey(key) || matches(SpellKeys.OPEN_BOOK, key)) {
            return;
        }
        load();
        if (bindings != null) {
            // An unbound key resolves to empty, and nothing is sent.
            bindings.resolve(key, library()).ifPresent(SpellNetwork::castSpell);
        }
    }

    /**
     * Package-level reset of the shared tracker's key state.
     */
    static void clearInput() { INPUT.clear(); }
}
