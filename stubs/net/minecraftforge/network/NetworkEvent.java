// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Network events; Context is what a message handler gets. */
public class NetworkEvent extends Event {
    private NetworkEvent() {
    }

    /** Where a received message came from. */
    public static class Context {
        private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("SimpleChannel");
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player for a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Runs the work on the main thread. There is one thread here, so it runs at once; a failure is
         * logged (as the game's task queue does) and recorded in SimpleChannel.errors().
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task", exception);
                net.minecraftforge.network.simple.SimpleChannel.recordError(exception);
                return CompletableFuture.failedFuture(exception);
            }
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
