/*
 * Defines the spell channel and the messages it carries. Client helpers turn each spell-book
 * action into a BookRequest with an operation code, and its handler dispatches to SpellBookService
 * on the server thread. Server-side senders push book snapshots, notices, cooldowns and sounds to
 * individual players. Each message pairs an encode with a decode that reads fields in the same
 * order, plus a handle that defers work through enqueueWork and marks the packet handled. register
 * binds each class to its id and direction, so the send helpers depend on it having run.
 */
package com.jalletix.network;

import com.jalletix.client.SpellBookClient;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;
import com.jalletix.util.GeneralMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SpellNetwork {
    /**
     * Both accepted-version predicates compare against this string, so a peer that reports any
     * other channel version is not accepted.
     */
    private static final String VERSION = "20";
    /**
     * Byte limit for spell JSON, shared by the writer and the reader of requests and snapshots so
     * both sides agree on the bound.
     */
    private static final int MAX_JSON = 65536;
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            GeneralMethods.fromNamespaceAndPath("jalletix", "spells"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    private SpellNetwork() {}

    /**
     * The ids 1 to 5 and the directions must be registered identically on client and server,
     * because the id selects which decode runs for an incoming message.
     */
    public static void register() {
        CHANNEL.registerMessage(1, BookRequest.class, BookRequest::encode, BookRequest::decode,
                BookRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, BookSnapshot.class, BookSnapshot::encode, BookSnapshot::decode,
                BookSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, BookNotice.class, BookNotice::encode, BookNotice::decode,
                BookNotice::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, SpellSoundPacket.class, SpellSoundPacket::encode, SpellSoundPacket::decode,
                SpellSoundPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(5, SpellCooldownPacket.class, SpellCooldownPacket::encode,
                SpellCooldownPacket::decode, SpellCooldownPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Operation codes used by these helpers are 0 open, 1 save, 2 delete, 3 equip, 4 cast
     * equipped, 5 export scroll and 6 cast by id. Only the fields that the code needs are ever
     * written.
     */
    public static void requestBook() { CHANNEL.sendToServer(new BookRequest(0, null, "")); }

    public static void saveSpell(String json) { CHANNEL.sendToServer(new BookRequest(1, null, json)); }

    public static void deleteSpell(UUID spell) { CHANNEL.sendToServer(new BookRequest(2, spell, "")); }

    public static void equipSpell(UUID spell) { CHANNEL.sendToServer(new BookRequest(3, spell, "")); }

    public static void castEquipped() { CHANNEL.sendToServer(new BookRequest(4, null, "")); }

    public static void exportScroll(UUID spell) { CHANNEL.sendToServer(new BookRequest(5, spell, "")); }

    public static void castSpell(UUID spell) { CHANNEL.sendToServer(new BookRequest(6, spell, "")); }

    public static void sendBook(ServerPlayer player, List<SpellDefinition> spells, UUID equipped,
                                String message, boolean success) {
        if (player.f_8906_ == null) { // No connection to send to.
            return;
        }
        // Keep the status within the wire limit.
        String safeMessage = message.length() <= 2048
                ? message : message.substring(0, 2048);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BookSnapshot(spells.stream().map(SpellDefinition::toJson).toList(), equipped,
                        safeMessage, success));
    }

    public static void sendNotice(ServerPlayer player, String message) {
        // As in sendBook, nothing is sent when f_8906_ is null.
        if (player.f_8906_ != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BookNotice(message));
        }
    }

    public static void sendCooldowns(ServerPlayer player, List<SpellCooldownState> cooldowns) {
        if (player.f_8906_ != null) {
            // Constructing the packet runs its checks here, so more than ten entries or a
            // duplicate spell id throws on the server before anything is sent.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SpellCooldownPacket(cooldowns));
        }
    }

    /** Sends the sound to connected players within hearing range. */
    public static void playSound(ServerLevel level, SpellSoundPacket packet) {
        // Volumes up to 1 keep the base radius of 16, and louder sounds scale it. For example,
        // volume 2.5 gives 40, and the squared limit is 1600.
        double radius = 16.0F * Math.max(1.0F, packet.volume());
        // Comparing against the squared radius lets the check use m_20275_ directly, with no
        // square root.
        double maxDistanceSq = radius * radius;
        for (ServerPlayer player : level.m_6907_()) {
            // Players without a connection are skipped, as in the other senders.
            if (player.f_8906_ != null && player.m_20275_(packet.x(), packet.y(), packet.z()) <= maxDistanceSq) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    /**
     * Package-private so that other code in this package can build requests. A request carries
     * only the field its operation needs: json for operation 1, and spell for operations 2, 3, 5
     * and 6.
     */
    record BookRequest(int operation, UUID spell, String json) {
        void encode(FriendlyByteBuf buffer) {
            buffer.writeByte(operation);
            if (operation == 1) {
                // Operation 1 never sends a spell id, so encode and decode stay aligned even
                // though they handle json and spell in opposite orders.
                buffer.m_130072_(json, MAX_JSON);
            }
            if (operation == 2 || operation == 3 || operation == 5 || operation == 6) {
                buffer.m_130077_(spell);
            }
        }

        static BookRequest decode(FriendlyByteBuf buffer) {
            // An unsigned byte is 0 to 255, so an upper bound is the only check needed to reject
            // unknown codes.
            int operation = buffer.readUnsignedByte();
            if (operation > 6) {
                throw new IllegalArgumentException("Unknown spell book operation");
            }
            UUID spell = operation == 2 || operation == 3 || operation == 5 || operation == 6
                    ? buffer.m_130259_() : null;
            return new BookRequest(operation, spell,
                    operation == 1 ? buffer.m_130136_(MAX_JSON) : "");
        }

        void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The sender is read on the server thread.
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Without a sending player there is no one to act for, so the request is dropped.
                if (sender == null) {
                    return;
                }
                switch (operation) {
                    case 0 -> SpellBookService.open(sender);
                    case 1 -> SpellBookService.save(sender, json);
                    case 2 -> SpellBookService.delete(sender, spell);
                    case 3 -> SpellBookService.equip(sender, spell);
                    case 4 -> SpellBookService.cast(sender);
                    case 5 -> SpellBookService.exportScroll(sender, spell);
                    case 6 -> SpellBookService.cast(sender, spell);
                    // Unreachable after the range check in decode. It keeps the switch exhaustive
                    // for any operation value built locally.
                    default -> {}
                }
            });
            // The packet is marked handled right away, since the real work has already been
            // queued.
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries a single status line for SpellBookClient.notice, and uses the same 2048 limit on
     * write and read.
     */
    private record BookNotice(String message) {
        void encode(FriendlyByteBuf buffer) {
            buffer.m_130072_(message, 2048);
        }

        static BookNotice decode(FriendlyByteBuf buffer) {
            return new BookNotice(buffer.m_130136_(2048));
        }

        void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> SpellBookClient.notice(message)));
            context.setPacketHandled(true);
        }
    }

    /**
     * spells holds one JSON string per SpellDefinition. Parsing waits until the client handler
     * runs, so decode only checks the count and the string lengths.
     */
    private record BookSnapshot(List<String> spells, UUID equipped, String message, boolean success) {
        void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(spells.size());
            for (String json : spells) {
                buffer.m_130072_(json, MAX_JSON);
            }
            // The flag tells decode whether a UUID follows, because a null equipped spell cannot
            // be written as a UUID.
            buffer.writeBoolean(equipped != null);
            if (equipped != null) {
                buffer.m_130077_(equipped);
            }
            buffer.m_130072_(message, 2048);
            buffer.writeBoolean(success);
        }

        static BookSnapshot decode(FriendlyByteBuf buffer) {
            int size = buffer.m_130242_();
            // The entry count is capped at the store's MAX_SPELLS before the list is allocated or
            // any string is read.
            if (size < 0 || size > PlayerSpellStore.MAX_SPELLS) {
                throw new IllegalArgumentException("Invalid spell book size");
            }
            List<String> spells = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                spells.add(buffer.m_130136_(MAX_JSON));
            }
            UUID equipped = buffer.readBoolean() ? buffer.m_130259_() : null;
            // Java evaluates arguments left to right, so the message is read before the success
            // flag, matching the order in encode.
            return new BookSnapshot(spells, equipped, buffer.m_130136_(2048), buffer.readBoolean());
        }

        void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // If any single entry fails to parse, the whole book is replaced with an empty
                // list, a null equipped spell and a failure message, so the client never shows a
                // partial book.
                try {
                    SpellBookClient.receive(spells.stream().map(SpellDefinition::fromJson).toList(),
                            equipped, message, success);
                } catch (IllegalArgumentException exception) {
                    SpellBookClient.receive(List.of(), null,
                            "Invalid spell book: " + exception.getMessage(), false);
                }
            }));
            context.setPacketHandled(true);
        }
    }
}
