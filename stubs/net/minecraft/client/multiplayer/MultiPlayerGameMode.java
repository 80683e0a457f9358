// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.multiplayer;

/** The client's side of the game mode: what it asks the server to do with menus. */
public class MultiPlayerGameMode {
    /** handleInventoryButtonClick(containerId, buttonId): the host opens no menu screen, so nothing is sent. */
    public void m_105208_(int containerId, int buttonId) {}
}
