// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Network events; Context is what a message handler gets. */
public class NetworkEvent extends Event {
    /** Where a received message came from. */
    public static class Context {
        private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("SimpleChannel");
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player for a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Runs the work on the main thread. There is one thread here, so it runs at once; a failure is
         * logged (as the game's task queue does).
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task", exception);
                return CompletableFuture.failedFuture(exception);
            }
        }

        public void setPacketHandled(boolean handled) {
        }
    }
}
