/*
 * Lets the player pick a spell sound from two sources, registered sound events or .ogg files under
 * sounds/wc3sounds, and reports the source and id to a callback. open shows a Picker. available
 * lists the ids of one source and keeps only those that isAvailable accepts. Picker recreates all
 * its buttons from source, search, page and selection after each change. It stops any
 * SpellSoundPlayer preview when the selection or source changes, when the player goes back, and in
 * m_7861_.
 */
package com.jalletix.client;

import com.jalletix.sound.SoundReference;
import com.jalletix.sound.SpellSounds;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;

final class SoundChoices {
  private SoundChoices() {}

  static void open(Screen parent, String source, String sound,
      BiConsumer<String, String> chosen) {
    open(parent, "Choose a spell sound", source, sound, chosen);
  }

  static void open(Screen parent, String title, String source, String sound,
      BiConsumer<String, String> chosen) {
    Minecraft.m_91087_().m_91152_(new Picker(parent, title, source, sound, chosen));
  }

  /**
   * Returns false when SoundReference.parse rejects the pair, when an ogg resource is not found,
   * for CUSTOM_SPELL_SOUND_ID, and when the event lookup gives null or an m_7789_ that is not
   * positive.
   */
  static boolean isAvailable(String source, String sound) {
    SoundReference reference;
    try {
      reference = SoundReference.parse(source, sound);
    } catch (IllegalArgumentException invalid) {
      return false;
    }

    Minecraft minecraft = Minecraft.m_91087_();
    if (reference.isOgg()) {
      return minecraft.m_91098_().m_213713_(reference.resource()).isPresent();
    }
    // The custom spell sound id is never reported as available, so it never appears in the event
    // list.
    if (reference.resource().equals(SpellSounds.CUSTOM_SPELL_SOUND_ID)) return false;
    WeighedSoundEvents event = minecraft.m_91106_().m_120384_(reference.resource());
    return event != null && event.m_7789_() > 0;
  }

  private static List<String> available(String source) {
    Minecraft minecraft = Minecraft.m_91087_();
    // Any source other than "ogg" takes its ids from m_91106_().m_120354_(). Each id from either
    // source is then checked with isAvailable, so the picker offers only ids that pass it.
    return ("ogg".equals(source)
        ? minecraft.m_91098_().m_214159_("sounds/wc3sounds",
            id -> id.m_135815_().endsWith(".ogg")).keySet().stream()
        : minecraft.m_91106_().m_120354_().stream())
        .map(Object::toString).filter(id -> isAvailable(source, id)).sorted().toList();
  }

  private static final class Picker extends BookScreen {
    private final Screen parent;
    private final BiConsumer<String, String> chosen;
    private String source;
    private String selected;
    private String search = "";
    private List<String> available = List.of();
    private int page;
    private int pages = 1;
    private boolean previewing;

    private Picker(Screen parent, String title, String source, String sound,
        BiConsumer<String, String> chosen) {
      super(title);
      this.parent = parent;
      // Normalises the source to "ogg" or "event", so the equals checks and tab states only ever
      // see these two values.
      this.source = "ogg".equals(source) ? "ogg" : "event";
      this.selected = sound;
      this.chosen = chosen;
    }

    @Override protected void m_7856_() {
      super.m_7856_();
      available = SoundChoices.available(source);
      // A starting sound that is not in the list is dropped, which leaves Preview and Use sound
      // disabled.
      if (!available.contains(selected)) selected = null;
      input("Search sounds", search, left, 66, span,
          value -> { search = value; page = 0; rebuildRows(); });
      rebuildRows();
    }

    /**
     * Picking the current source does nothing. Otherwise the preview stops, the selection is
     * cleared, the list is reloaded and the view returns to page 0.
     */
    private void changeSource(String next) {
      if (source.equals(next)) return;
      stopPreview();
      source = next;
      selected = null;
      available = SoundChoices.available(source);
      page = 0;
      rebuildRows();
    }

    private void rebuildRows() {
      List.copyOf(m_6702_()).stream().filter(widget -> widget instanceof Button)
          .forEach(this::m_169411_);
      // The tab for the current source gets f_93623_ false, so only the other source can be
      // picked.
      button("Minecraft / registered", left, 40,
          (span - 4) / 2, () -> changeSource("event")).f_93623_ = !source.equals("event");
      button("Custom OGG files", left + (span + 4) / 2, 40,
          (span - 4) / 2, () -> changeSource("ogg")).f_93623_ = !source.equals("ogg");

      List<String> filtered = available.stream().filter(name -> name.toLowerCase(Locale.ROOT)
          .contains(search.toLowerCase(Locale.ROOT))).toList();
      // Reserves 192 for the tabs, search box and controls: at f_96544_ 300, (300 - 192) / 22
      // gives 4 rows.
      int rows = Math.max(1, (f_96544_ - 192) / 22);
      pages = Math.max(1, (filtered.size() + rows - 1) / rows);
      page = Math.min(page, pages - 1);
      for (int index = page * rows; index < Math.min(filtered.size(), (page + 1) * rows); index++) {
        String id = filtered.get(index);
        // The selected row is marked with "> ". Picking a row stops the preview first, so the old
        // sound does not keep playing.
        button((id.equals(selected) ? "> " : "") + id, left,
            90 + index % rows * 22, span, () -> {
              stopPreview(); selected = id; rebuildRows();
            });
      }

      button("<", left, f_96544_ - 79, 26, () -> { page--; rebuildRows(); })
          .f_93623_ = page > 0;
      button(">", left + 30, f_96544_ - 79, 26, () -> { page++; rebuildRows(); })
          .f_93623_ = page + 1 < pages;
      // Three equal controls with 4-pixel gaps: at span 376 each is 122 wide, at left, left + 126
      // and left + 252.
      int controlWidth = (span - 8) / 3;
      button(previewing ? "Stop preview" : "Preview", left, f_96544_ - 29,
          controlWidth, this::preview).f_93623_ = selected != null;
      button("Use sound", left + controlWidth + 4, f_96544_ - 29, controlWidth, () -> {
        // Hands over the current source and selection; the picker stays open unless the callback
        // changes the screen.
        stopPreview(); chosen.accept(source, selected); }).f_93623_ = selected != null;
      button("Back", left + (controlWidth + 4) * 2, f_96544_ - 29, controlWidth,
          this::m_7379_);
      // The resource-pack hint appears only when the ogg source has no files at all, not when a
      // search filters them out.
      status = filtered.isEmpty()
          ? available.isEmpty() && source.equals("ogg")
              ? "Add a pack: assets/<namespace>/sounds/wc3sounds/*.ogg"
              : "No sounds match your search."
          : "Select a sound, then Preview or Use sound.";
    }

    /**
     * Toggles the preview. rebuildRows runs before status is set because rebuildRows overwrites
     * status.
     */
    private void preview() {
      if (previewing) {
        stopPreview(); rebuildRows(); status = "Preview stopped."; return;
      }
      // previewing is true only when SpellSoundPlayer.preview reports success, so the button reads
      // "Stop preview" only then.
      previewing = SpellSoundPlayer.preview(source, selected);
      rebuildRows();
      status = previewing ? "Previewing at Players volume. Choose Use sound to keep it."
          : "Sound unavailable. Enable its resource pack and reopen this picker.";
    }

    private void stopPreview() { SpellSoundPlayer.stopPreview(); previewing = false; }
    /**
     * Stops the preview before returning to the parent screen.
     */
    @Override public void m_7379_() { stopPreview(); f_96541_.m_91152_(parent); }
    /**
     * Also stops the preview in m_7861_, which covers leaving the screen without the Back button.
     */
    @Override public void m_7861_() { stopPreview(); super.m_7861_(); }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
      super.m_88315_(graphics, mouseX, mouseY, delta);
      label(graphics, selected == null ? "No sound selected" : "Selected: " + selected,
          left, f_96544_ - 98, span, 0xadcab9);
      label(graphics, "Page " + (page + 1) + " / " + pages + "   "
          + available.size() + " sounds", left + 64, f_96544_ - 73, span - 64, 0xadcab9);
      // The heading tooltip takes precedence; the full selected id shows only when the pointer is
      // over the selection line instead.
      if (f_96547_.m_92895_(heading()) > span && mouseX >= left && mouseX <= left + span
          && mouseY >= 14
          && mouseY <= 30) {
        graphics.m_280557_(f_96547_, Component.m_237113_(heading()), mouseX, mouseY);
      } else if (selected != null && mouseX >= left && mouseX <= left + span && mouseY >= f_96544_ - 100
          && mouseY <= f_96544_ - 86) {
        graphics.m_280557_(f_96547_, Component.m_237113_(selected), mouseX, mouseY);
      }
    }
  }
}
