// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** The client's side of the game mode: what it asks the server to do with menus. */
public class MultiPlayerGameMode {
    private final List<String> buttonClicks = new ArrayList<>();
    private BiConsumer<Integer, Integer> server = (containerId, buttonId) -> {};

    /** handleInventoryButtonClick(containerId, buttonId): sent to the server. */
    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(containerId + ":" + buttonId);
        server.accept(containerId, buttonId);
    }

    /** Plain: where menu button clicks go (the host routes them to the server player's open menu). */
    public void setServer(BiConsumer<Integer, Integer> server) { this.server = server; }

    /** Plain: every button click sent, as "containerId:buttonId". */
    public List<String> buttonClicks() { return List.copyOf(buttonClicks); }
}
