/*
 * Provides the shared layout and drawing for the book-style screens. m_7856_ centres a column
 * whose position and width subclasses read from left and span to place their widgets. The helpers
 * build buttons and text boxes and register them with the screen. Subclasses set status to show
 * one line near the bottom, with the full text as a hover tooltip. Each m_86600_ call also calls
 * m_94120_ on every EditBox.
 */
package com.jalletix.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class BookScreen extends Screen {
  protected int left;
  protected int span;
  protected String status = "";

  BookScreen(String title) { super(Component.m_237113_(title)); }

  @Override protected void m_7856_() {
    // Leaves 12 on each side until the cap: at f_96543_ 400, span is 376 and left is 12; above
    // 584, span stays 560 and left grows.
    span = Math.min(560, f_96543_ - 24);
    left = (f_96543_ - span) / 2;
  }

  protected Button button(String label, int x, int y, int width, Runnable action) {
    Button button = Button.m_253074_(Component.m_237113_(label), pressed -> action.run())
        .m_252987_(x, y, width, 20).m_253136_();
    // A 10-pixel margin is allowed for the button border; a longer label also gets its full text
    // as a tooltip.
    if (f_96547_.m_92895_(label) > width - 10) {
      button.m_257544_(Tooltip.m_257550_(Component.m_237113_(label)));
    }
    return m_142416_(button);
  }

  protected EditBox input(String label, String value, int x, int y, int width,
      Consumer<String> change) {
    EditBox box = new EditBox(f_96547_, x, y, width, 18, Component.m_237113_(label));
    box.m_94199_(160);
    box.m_94144_(value);
    box.m_94151_(change);
    return m_142416_(box);
  }

  protected void label(GuiGraphics graphics, String text, int x, int y, int width, int color) {
    // A negative width is clamped to 0 before the text is fitted with m_92834_.
    graphics.m_280488_(f_96547_, f_96547_.m_92834_(text, Math.max(0, width)), x, y, color);
  }

  protected String heading() { return f_96539_.getString(); }

  @Override public boolean m_7043_() { return false; }

  @Override public void m_86600_() {
    super.m_86600_();
    m_6702_().stream().filter(widget -> widget instanceof EditBox)
        .forEach(widget -> ((EditBox) widget).m_94120_());
  }

  @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    // The order of drawing matters: background, panel, heading bar and labels come first, then
    // super draws the widgets on top, and the tooltip is drawn last so it covers everything.
    m_280273_(graphics);
    graphics.m_280509_(left - 8, 10, left + span + 8, f_96544_ - 8, 0xe51a2521);
    graphics.m_280509_(left - 8, 10, left + span + 8, 33, 0xf02a4035);
    label(graphics, heading(), left, 18, span, 0xe1f1e5);
    // The status line is skipped while it is empty.
    if (!status.isEmpty()) label(graphics, status, left, f_96544_ - 41, span, 0xe4cf9a);
    super.m_88315_(graphics, mouseX, mouseY, delta);
    // The hover band, from f_96544_ - 43 to f_96544_ - 31, surrounds the status text drawn at
    // f_96544_ - 41.
    if (!status.isEmpty() && mouseX >= left && mouseX <= left + span && mouseY >= f_96544_ - 43
        && mouseY <= f_96544_ - 31) {
      graphics.m_280557_(f_96547_, Component.m_237113_(status), mouseX, mouseY);
    }
  }
}
