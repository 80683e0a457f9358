// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A player on the server. Messages sent to it are recorded. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** connection: null until connected */
    public ServerGamePacketListenerImpl f_8906_;
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    private final List<Component> actionBar = new ArrayList<>();
    private final List<Component> chat = new ArrayList<>();

    /** Plain ctor: not yet in the level nor connected. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    /** Plain: gives the player a connection (f_8906_). */
    public ServerGamePacketListenerImpl connect() {
        if (f_8906_ == null) f_8906_ = new ServerGamePacketListenerImpl(this);
        return f_8906_;
    }

    /** Plain: drops the connection. */
    public void disconnect() {
        f_8906_ = null;
    }

    /** Plain: action-bar messages received, oldest first. */
    public List<Component> actionBar() {
        return Collections.unmodifiableList(actionBar);
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** displayClientMessage(text, actionBar) */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message);
    }

    /** setGameMode: false when unchanged */
    public boolean m_143403_(GameType type) {
        return f_8941_.m_143473_(type);
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** teleportTo(level, x, y, z, yaw, pitch): across dimensions posts PlayerChangedDimensionEvent */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = m_284548_();
        if (target == from) {
            m_7678_(x, y, z, yaw, pitch);
            return;
        }
        from.removePlayer(this, RemovalReason.CHANGED_DIMENSION);
        revive();
        setLevel(target);
        m_7678_(x, y, z, yaw, pitch);
        target.m_8834_(this);
        ResourceKey<Level> fromKey = from.m_46472_();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, target.m_46472_()));
    }
}
