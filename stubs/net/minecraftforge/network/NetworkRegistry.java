// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Creates network channels. */
public final class NetworkRegistry {
    /**
     * @param clientAcceptedVersions tests the server's version string on the client
     * @param serverAcceptedVersions tests the client's version string on the server
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        return SimpleChannel.create(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
    }
}
