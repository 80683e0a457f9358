// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.setup;

import io.redspace.ironsspellbooks.network.SyncManaPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Iron's network channel irons_spellbooks:main. */
public final class Messages {
    private static final String VERSION = "1";
    private static SimpleChannel INSTANCE;

    public static void register() {
        if (INSTANCE != null) return;
        INSTANCE = NetworkRegistry.newSimpleChannel(new ResourceLocation("irons_spellbooks", "main"),
                () -> VERSION, VERSION::equals, VERSION::equals);
        INSTANCE.registerMessage(0, SyncManaPacket.class, SyncManaPacket::toBytes, SyncManaPacket::new,
                (message, context) -> message.handle(context), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Sends to that player's client (dropped when the channel is not registered or the player has no connection, as fake players). */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        if (INSTANCE != null && player.f_8906_ != null) INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
