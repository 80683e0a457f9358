/*
 * Shows a searchable, paged list of labelled choices, where pressing a row runs that choice's
 * action. Typing in the search box resets to the first page, and both page buttons also rebuild
 * the rows, so every button is recreated from the current search and page after each change. The
 * search box is added once in m_7856_ and survives rebuilds, while m_7379_ switches back to the
 * screen this one was opened from.
 */
package com.jalletix.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BookChoiceScreen extends BookScreen {
  record Choice(String label, Runnable action) {}

  private final Screen parent;
  private final List<Choice> choices;
  private String search = "";
  private int page;

  BookChoiceScreen(Screen parent, String title, List<Choice> choices) {
    super(title);
    this.parent = parent;
    // Keeps an unmodifiable copy, so later edits to the caller's list do not change the rows.
    this.choices = List.copyOf(choices);
  }

  @Override protected void m_7856_() {
    super.m_7856_();
    input("Search", search, left, 40, span, value -> { search = value; page = 0; rebuildRows(); })
        .m_257771_(Component.m_237113_("Search..."));
    rebuildRows();
  }

  private void rebuildRows() {
    // Removes only buttons, leaving the search box in place; copying the widget list first avoids
    // removing from it while streaming over it.
    List.copyOf(m_6702_()).stream().filter(widget -> widget instanceof Button)
        .forEach(this::m_169411_);
    // Matching ignores case, and an empty search matches every label.
    List<Choice> filtered = choices.stream().filter(choice -> choice.label()
        .toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))).toList();
    // With f_96544_ at 300, (300 - 125) / 22 gives 7 rows; the floor of 1 keeps the page division
    // below from dividing by zero.
    int rows = Math.max(1, (f_96544_ - 125) / 22);
    // Ceiling division: 15 matches at 7 rows give 3 pages, and no matches still give 1 page.
    int pages = Math.max(1, (filtered.size() + rows - 1) / rows);
    // Clamps the page after a narrower search shrinks the page count.
    page = Math.min(page, pages - 1);
    for (int index = page * rows; index < Math.min(filtered.size(), (page + 1) * rows); index++) {
      Choice choice = filtered.get(index);
      // index % rows turns the overall index into a slot on the current page.
      button(choice.label(), left, 65 + index % rows * 22, span, choice.action());
    }
    status = filtered.isEmpty() ? "No matching choices" : "Page " + (page + 1) + " / " + pages;
    button("<", left, f_96544_ - 67, 26, () -> { page--; rebuildRows(); }).f_93623_ = page > 0;
    button(">", left + 30, f_96544_ - 67, 26, () -> { page++; rebuildRows(); })
        .f_93623_ = page + 1 < pages;
    button("Back", left + span - 76, f_96544_ - 29, 76, this::m_7379_);
  }

  @Override public void m_7379_() { f_96541_.m_91152_(parent); }

  @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    super.m_88315_(graphics, mouseX, mouseY, delta);
    // The heading tooltip appears only when the heading is wider than the column.
    if (f_96547_.m_92895_(heading()) > span && mouseX >= left && mouseX <= left + span
        && mouseY >= 14 && mouseY <= 30) {
      graphics.m_280557_(f_96547_, Component.m_237113_(heading()), mouseX, mouseY);
    }
  }
}
