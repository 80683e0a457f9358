package com.jalletix.network;

import com.jalletix.client.SpellSoundPlayer;
import com.jalletix.sound.SoundReference;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A spell sound at a world position, played on the client by SpellSoundPlayer. */
public record SpellSoundPacket(String source, String sound, double x, double y, double z,
        float volume, float pitch) {

    /** Longest source name on the wire; "event" and "ogg" both fit. */
    private static final int MAX_SOURCE = 16;

    /** Field order here must match decode: source, sound, x, y, z, volume, pitch. */
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(source, MAX_SOURCE);
        buffer.m_130072_(sound, SoundReference.MAX_NAME_LENGTH);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(volume);
        buffer.writeFloat(pitch);
    }

    public static SpellSoundPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the reads happen in the order encode wrote
        // them.
        return new SpellSoundPacket(
                buffer.m_130136_(MAX_SOURCE),
                buffer.m_130136_(SoundReference.MAX_NAME_LENGTH),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Sound code runs only on the client and only from the enqueued main-thread task.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SpellSoundPlayer.play(source, sound, x, y, z, volume, pitch)
        ));
        context.setPacketHandled(true);
    }
}
