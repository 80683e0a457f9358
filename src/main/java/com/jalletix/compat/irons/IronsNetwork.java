/*
 * Sends each player the display data for the custom spells assigned to the Iron's alias slots,
 * over a dedicated channel whose protocol version must be "1" on both sides. register() adds
 * Metadata as message 0, allowed only from server to client, and installs the client hook when
 * running on a client. sync() builds IronsCompat.SLOT_COUNT entries in slot order and sends them
 * to that one player. decode() reads the same fixed count back, validates each entry and passes
 * the list to IronsClient.update on the client's work queue.
 */
package com.jalletix.compat.irons;

import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.SpellMath;
import com.jalletix.util.GeneralMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

final class IronsNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        GeneralMethods.fromNamespaceAndPath("jalletix", "iron_bindings"),
        () -> "1",
        version -> "1".equals(version),
        version -> "1".equals(version)
    );

    private IronsNetwork() {}

    static void register() {
        CHANNEL.registerMessage(0, Metadata.class, Metadata::encode, Metadata::decode,
            Metadata::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> IronsClient::install);
    }

    static void sync(ServerPlayer player, List<SpellDefinition> spells, List<UUID> slots) {
        // Nothing is sent while f_8906_ is null.
        if (player.f_8906_ == null) {
            return;
        }
        List<Entry> entries = new ArrayList<>();
        // Builds SLOT_COUNT entries because decode reads a fixed count with no length prefix. A
        // slot past the end of slots, or whose UUID has no matching definition, becomes EMPTY;
        // with duplicate ids the first match wins.
        for (int slot = 0; slot < IronsCompat.SLOT_COUNT; slot++) {
            UUID id = slot < slots.size() ? slots.get(slot) : null;
            SpellDefinition spell = spells.stream()
                .filter(value -> value.id().equals(id)).findFirst().orElse(null);
            // Cooldown seconds become whole ticks rounded up, and at least 1, so a zero-second
            // spell still sends 1 and passes the decoder's lower bound.
            entries.add(spell == null ? Entry.EMPTY : new Entry(spell.id(), spell.name(),
                spell.icon(), Math.max(1, (int) Math.ceil(spell.cooldownSeconds() * SpellMath.TICKS_PER_SECOND))));
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new Metadata(player.m_20148_(), List.copyOf(entries)));
    }

    private record Metadata(UUID owner, List<Entry> entries) {
        void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(owner);
            // Each entry starts with a presence flag; an empty entry writes nothing more and
            // decodes back to Entry.EMPTY.
            for (Entry entry : entries) {
                buffer.writeBoolean(entry.id != null);
                if (entry.id != null) {
                    buffer.m_130077_(entry.id);
                    // The 64 and 256 limits must match the reads in decode.
                    buffer.m_130072_(entry.name, 64);
                    buffer.m_130072_(entry.icon, 256);
                    buffer.m_130130_(entry.cooldownTicks);
                }
            }
        }

        static Metadata decode(FriendlyByteBuf buffer) {
            UUID owner = buffer.m_130259_();
            List<Entry> entries = new ArrayList<>();
            for (int slot = 0; slot < IronsCompat.SLOT_COUNT; slot++) {
                if (!buffer.readBoolean()) {
                    entries.add(Entry.EMPTY);
                    continue;
                }
                UUID id = buffer.m_130259_();
                String name = buffer.m_130136_(64);
                String icon = buffer.m_130136_(256);
                int cooldown = buffer.m_130242_();
                // An icon that SpellDefinition does not accept, or a cooldown outside 1 to 72000
                // ticks, fails the whole packet rather than a single entry.
                if (!SpellDefinition.isValidIcon(icon) || cooldown < 1
                    || cooldown > 72000) {
                    throw new IllegalArgumentException("Invalid custom spell presentation");
                }
                entries.add(new Entry(id, name, icon, cooldown));
            }
            return new Metadata(owner, List.copyOf(entries));
        }

        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The update is queued onto the client's work thread and runs only on the client dist.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> IronsClient.update(owner, entries)));
            context.setPacketHandled(true);
        }
    }

    record Entry(UUID id, String name, String icon, int cooldownTicks) {
        /**
         * Marks an unassigned slot; it is never encoded, and the decoder rebuilds it from a false
         * presence flag.
         */
        static final Entry EMPTY = new Entry(null, "", "jalletix:textures/spell_icons/default.png", 20);
    }
}
