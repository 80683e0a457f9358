// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Arrays;

/** Game options: the key mappings and the hide-GUI flag. */
public class Options {
    /** keyScreenshot (F2) */
    public final KeyMapping f_92102_ = new KeyMapping("key.screenshot", 291, "key.categories.misc");
    /** keyFullscreen (F11) */
    public final KeyMapping f_92105_ = new KeyMapping("key.fullscreen", 300, "key.categories.misc");
    /** keyMappings: every control, the game's first, then those mods register. */
    public KeyMapping[] f_92059_;
    /** hideGui (F1) */
    public boolean f_92062_;

    /**
     * Unlike the game's constructor, which takes the client and its game folder and reads the
     * saved options file, this one reads nothing, so every mapping keeps its default key and
     * hideGui starts false.
     */
    public Options() {
        String move = "key.categories.movement";
        String play = "key.categories.gameplay";
        String inv = "key.categories.inventory";
        String multi = "key.categories.multiplayer";
        String misc = "key.categories.misc";
        InputConstants.Type mouse = InputConstants.Type.MOUSE;
        KeyMapping[] game = {
            new KeyMapping("key.attack", mouse, 0, play), new KeyMapping("key.use", mouse, 1, play),
            new KeyMapping("key.forward", 87, move), new KeyMapping("key.left", 65, move),
            new KeyMapping("key.back", 83, move), new KeyMapping("key.right", 68, move),
            new KeyMapping("key.jump", 32, move), new KeyMapping("key.sneak", 340, move),
            new KeyMapping("key.sprint", 341, move), new KeyMapping("key.drop", 81, inv),
            new KeyMapping("key.inventory", 69, inv), new KeyMapping("key.chat", 84, multi),
            new KeyMapping("key.playerlist", 258, multi), new KeyMapping("key.pickItem", mouse, 2, play),
            new KeyMapping("key.command", 47, multi), new KeyMapping("key.socialInteractions", 80, multi),
            f_92102_, new KeyMapping("key.togglePerspective", 294, misc),
            new KeyMapping("key.smoothCamera", -1, misc), f_92105_,
            new KeyMapping("key.spectatorOutlines", -1, misc), new KeyMapping("key.swapOffhand", 70, inv),
            new KeyMapping("key.saveToolbarActivator", 67, "key.categories.creative"),
            new KeyMapping("key.loadToolbarActivator", 88, "key.categories.creative"),
            new KeyMapping("key.advancements", 76, misc),
        };
        KeyMapping[] all = Arrays.copyOf(game, game.length + 9);
        for (int slot = 1; slot <= 9; slot++) {
            all[game.length + slot - 1] = new KeyMapping("key.hotbar." + slot, 48 + slot, inv);
        }
        f_92059_ = all;
    }

    /** Plain: a mod's mapping joins the list (RegisterKeyMappingsEvent.register). */
    public void addKeyMapping(KeyMapping mapping) {
        if (Arrays.asList(f_92059_).contains(mapping)) return;
        f_92059_ = Arrays.copyOf(f_92059_, f_92059_.length + 1);
        f_92059_[f_92059_.length - 1] = mapping;
    }
}
