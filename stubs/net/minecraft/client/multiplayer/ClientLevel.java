// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of the level: the players it shows and the registries the server sent. */
public class ClientLevel extends Level {
    private final RegistryAccess registries;
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries) {
        super(dimension, true);
        this.registries = registries;
    }

    @Override public RegistryAccess m_9598_() { return registries; }

    @Override public List<AbstractClientPlayer> m_6907_() { return players; }

    /** Plain: a client tick advances the game time. */
    public void tick() { gameTime++; }
}
