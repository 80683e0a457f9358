// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.network;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the player's current mana. */
public class SyncManaPacket {
    private final float mana;

    public SyncManaPacket(MagicData magicData) { this.mana = magicData.getMana(); }

    public SyncManaPacket(FriendlyByteBuf buf) { this.mana = buf.readFloat(); }

    public void toBytes(FriendlyByteBuf buf) { buf.writeFloat(mana); }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMagicData.setMana(mana)));
        context.setPacketHandled(true);
        return true;
    }
}
