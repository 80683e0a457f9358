// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    private GameType gameType = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Plain: the game mode the server reported. */
    public void setGameMode(GameType gameType) { this.gameType = gameType; }

    /** isCreative */
    @Override public boolean m_7500_() { return gameType == GameType.CREATIVE; }

    /** isSpectator */
    @Override public boolean m_5833_() { return gameType == GameType.SPECTATOR; }
}
