// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Mod bus: add listeners that run on each client resource reload. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The collected listeners, in order. */
    public List<PreparableReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
