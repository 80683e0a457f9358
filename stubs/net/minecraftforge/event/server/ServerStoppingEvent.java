// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** The server is stopping. */
public class ServerStoppingEvent extends Event {

    public ServerStoppingEvent(MinecraftServer server) {
    }
}
