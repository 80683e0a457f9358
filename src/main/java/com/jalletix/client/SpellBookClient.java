/*
 * Holds the player's spell book on the client and updates it from the server's replies through
 * receive. The screens read this state through the package accessors. open shows SpellBookScreen
 * and asks the server for the book. save stores one callback, and the next receive or notice
 * consumes it, so only one save is tracked at a time. Logging out clears the book along with the
 * hotkey input and HUD.
 */
package com.jalletix.client;

import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellNetwork;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jalletix", value = Dist.CLIENT)
public final class SpellBookClient {
  private static List<SpellDefinition> spells = List.of();
  private static UUID equipped;
  private static boolean loaded;
  private static String message = "";
  private static Consumer<Boolean> pendingSave;

  private SpellBookClient() {}

  public static void open() {
    Minecraft.m_91087_().m_91152_(new SpellBookScreen());
    SpellNetwork.requestBook();
  }

  public static void receive(List<SpellDefinition> definitions, UUID selected,
      String response, boolean success) {
    // The definitions are mapped through copy into an unmodifiable list.
    spells = definitions.stream().map(SpellDefinition::copy).toList();
    equipped = selected;
    message = response == null ? "" : response;
    loaded = true;
    // The callback is taken and cleared before it runs, so a save started inside it sets a new
    // pending callback that is not wiped.
    Consumer<Boolean> callback = pendingSave;
    pendingSave = null;
    if (callback != null) callback.accept(success);
    // An open book screen always refreshes. An editor screen gets the message only when no save
    // callback was waiting for it.
    if (Minecraft.m_91087_().f_91080_ instanceof SpellBookScreen book) book.refresh();
    else if (callback == null
        && Minecraft.m_91087_().f_91080_ instanceof SpellEditorScreen editor) {
      editor.receiveStatus(message);
    }
  }

  /**
   * Reports a message without new book data: any pending save callback receives false, while
   * spells, equipped and loaded are left unchanged.
   */
  public static void notice(String response) {
    message = response == null ? "" : response;
    Consumer<Boolean> callback = pendingSave;
    pendingSave = null;
    if (callback != null) callback.accept(false);
    if (Minecraft.m_91087_().f_91080_ instanceof SpellBookScreen book) book.refresh();
    else if (callback == null
        && Minecraft.m_91087_().f_91080_ instanceof SpellEditorScreen editor) {
      editor.receiveStatus(message);
    }
  }

  static List<SpellDefinition> spells() { return spells; }
  static UUID equipped() { return equipped; }
  static boolean loaded() { return loaded; }
  static String message() { return message; }

  static void save(SpellDefinition spell, Consumer<Boolean> callback) {
    // The callback is set before sending so the reply can find it; a second save before a reply
    // replaces the first callback.
    pendingSave = callback;
    // An IllegalArgumentException from building or sending the spell goes through notice, so the
    // callback receives false.
    try { SpellNetwork.saveSpell(spell.toJson()); }
    catch (IllegalArgumentException exception) { notice(exception.getMessage()); }
  }

  /** Clears the player-local spell book, hotkey and HUD state. */
  public static void clear() {
    SpellHotkeys.clearInput();
    SpellHudClient.clear();
    spells = List.of();
    equipped = null;
    loaded = false;
    message = "";
    pendingSave = null;
  }

  /**
   * Clears all cached state when the client logs out.
   */
  @SubscribeEvent
  public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
}
