/*
 * Carries up to ten spell cooldowns from the server to the client HUD. The compact constructor
 * copies and validates the list. encode writes a count and then each entry's id, remaining ticks
 * and total ticks; decode reads them back in that order and rebuilds through the constructor, so
 * the receiving side runs the same checks. handle queues the hand-off on the context's work queue,
 * and it only runs on the client dist.
 */
package com.jalletix.network;

import com.jalletix.client.SpellHudClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Spell cooldowns sent to the client HUD. */
public record SpellCooldownPacket(List<SpellCooldownState> cooldowns) {

    private static final int MAX_COOLDOWNS = 10;

    public SpellCooldownPacket {
        // Copying first means the size and duplicate checks and the stored field all see one
        // snapshot, which later changes to the caller's list cannot alter.
        cooldowns = List.copyOf(cooldowns);
        if (cooldowns.size() > MAX_COOLDOWNS) {
            throw new IllegalArgumentException("Too many spell cooldowns");
        }

        // Set.add returns false for an id it has already seen, so two entries for the same spell
        // are rejected.
        var ids = new HashSet<UUID>();
        for (var cooldown : cooldowns) {
            if (!ids.add(cooldown.spellId())) {
                throw new IllegalArgumentException("Duplicate spell cooldown");
            }
        }
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(cooldowns.size());
        for (var cooldown : cooldowns) {
            buffer.m_130077_(cooldown.spellId());
            buffer.m_130130_(cooldown.remainingTicks());
            buffer.m_130130_(cooldown.totalTicks());
        }
    }

    public static SpellCooldownPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The count is checked before it sizes the ArrayList, so a negative or oversized value
        // fails before anything is allocated or read.
        if (count < 0 || count > MAX_COOLDOWNS) {
            throw new IllegalArgumentException("Invalid spell cooldown count");
        }

        var cooldowns = new ArrayList<SpellCooldownState>(count);
        for (int index = 0; index < count; index++) {
            cooldowns.add(new SpellCooldownState(
                    buffer.m_130259_(),
                    buffer.m_130242_(),
                    buffer.m_130242_()
            ));
        }
        return new SpellCooldownPacket(cooldowns);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SpellHudClient.receiveCooldowns(cooldowns)
        ));
        context.setPacketHandled(true);
    }
}
