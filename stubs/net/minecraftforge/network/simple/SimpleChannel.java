// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message channel between the local client and the integrated server. Every message is encoded
 * into FriendlyByteBuf bytes (a leading unsigned byte holds its id) when sent, queued, and decoded
 * and handed to its handler on the other side when the host calls flush().
 */
public final class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();
    private static final Deque<Packet> QUEUE = new ArrayDeque<>();
    private static ServerPlayer connected;

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, MessageType<?>> byId = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();

    private SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                          Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /** Used by NetworkRegistry.newSimpleChannel. */
    public static SimpleChannel create(ResourceLocation name, Supplier<String> version,
                                       Predicate<String> clientAcceptedVersions,
                                       Predicate<String> serverAcceptedVersions) {
        String protocol = version.get();
        if (protocol == null) {
            throw new IllegalArgumentException("Channel " + name + " has no protocol version");
        }
        synchronized (CHANNELS) {
            if (CHANNELS.containsKey(name)) {
                throw new IllegalArgumentException("Network channel " + name + " already registered");
            }
            SimpleChannel channel = new SimpleChannel(name, protocol, clientAcceptedVersions, serverAcceptedVersions);
            CHANNELS.put(name, channel);
            return channel;
        }
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index out of range 0..255: " + index);
        }
        if (byId.containsKey(index) || byClass.containsKey(messageType)) {
            throw new IllegalArgumentException("Channel " + name + ": message " + index + " / "
                    + messageType.getName() + " registered twice");
        }
        MessageType<M> type = new MessageType<>(index, messageType, encoder, decoder, handler, direction);
        byId.put(index, type);
        byClass.put(messageType, type);
    }

    /** Client: sends to the server as the connected player. */
    public <M> void sendToServer(M message) {
        if (connected == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        QUEUE.add(new Packet(this, NetworkDirection.PLAY_TO_SERVER, encode(message), connected));
    }

    /** Server: sends to a player. Only the connected player has a client here; others get nothing. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = target.player();
        if (player.f_8906_ == null) {
            throw new IllegalStateException("Player " + player + " has no connection");
        }
        byte[] bytes = encode(message);
        if (player == connected) {
            QUEUE.add(new Packet(this, NetworkDirection.PLAY_TO_CLIENT, bytes, player));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        MessageType<M> type = (MessageType<M>) byClass.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(type.index);
        type.encoder.accept(message, buffer);
        return buffer.toByteArray();
    }

    private void receive(Packet packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(packet.bytes);
        int index = buffer.readUnsignedByte();
        MessageType<?> type = byId.get(index);
        if (type == null) {
            throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + name);
        }
        if (type.direction.isPresent() && type.direction.get() != packet.direction) {
            LOGGER.error("Received message {} on channel {} with the wrong direction {}; dropped",
                    type.messageType.getSimpleName(), name, packet.direction);
            return;
        }
        ServerPlayer sender = packet.direction == NetworkDirection.PLAY_TO_SERVER ? packet.player : null;
        type.handle(buffer, new NetworkEvent.Context(packet.direction, sender));
    }

    /**
     * Host: the local client now talks to the server as that player. Every channel's version must be
     * accepted by both sides, or the connection is refused (IllegalStateException).
     */
    public static void connect(ServerPlayer serverSide) {
        synchronized (CHANNELS) {
            for (SimpleChannel channel : CHANNELS.values()) {
                if (!channel.clientAcceptedVersions.test(channel.version)
                        || !channel.serverAcceptedVersions.test(channel.version)) {
                    disconnect();
                    throw new IllegalStateException("Connection refused: channel " + channel.name
                            + " does not accept version " + channel.version);
                }
            }
        }
        QUEUE.clear();
        connected = serverSide;
    }

    /** Host: the client leaves; queued packets are dropped. */
    public static void disconnect() {
        connected = null;
        QUEUE.clear();
    }

    /**
     * Host: delivers every queued packet, both ways, in send order, until none is left (handlers
     * may send more). A packet that fails to decode or handle closes the connection, as in the
     * game; the failure is logged.
     */
    public static void flush() {
        Packet packet;
        while ((packet = QUEUE.poll()) != null) {
            try {
                packet.channel.receive(packet);
            } catch (RuntimeException exception) {
                LOGGER.error("Error handling packet on channel {}; disconnecting", packet.channel.name, exception);
                disconnect();
                return;
            }
        }
    }

    private record Packet(SimpleChannel channel, NetworkDirection direction, byte[] bytes, ServerPlayer player) {
    }

    private record MessageType<M>(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                  Function<FriendlyByteBuf, M> decoder,
                                  BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                  Optional<NetworkDirection> direction) {
        void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M message = decoder.apply(buffer);
            handler.accept(message, () -> context);
        }
    }
}
