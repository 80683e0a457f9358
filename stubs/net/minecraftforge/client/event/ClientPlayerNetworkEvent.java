// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/** The client's connection to a server. */
public class ClientPlayerNetworkEvent extends Event {

    public ClientPlayerNetworkEvent(LocalPlayer player) {
    }

    /** The client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
