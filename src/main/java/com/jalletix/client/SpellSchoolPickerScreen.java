/*
 * Book-style screen for picking a spell school. A text field holds a free-form name or namespaced
 * ID, and ten preset buttons submit fixed values. A live label shows what the current text
 * resolves to through SpellSchoolNames. A pick is handed to the caller's consumer before parent is
 * passed on. Back passes parent on without calling the consumer.
 */
package com.jalletix.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SpellSchoolPickerScreen extends BookScreen {
    private record Choice(String name, String value) {
    }

    /**
     * Values are the lowercase keys SpellSchoolNames matches; "none" falls to its default branch
     * and so also resolves to General.
     */
    private static final List<Choice> CHOICES = List.of(
            new Choice("General", "none"),
            new Choice("Fire", "fire"),
            new Choice("Ice", "ice"),
            new Choice("Lightning", "lightning"),
            new Choice("Holy", "holy"),
            new Choice("Ender", "ender"),
            new Choice("Blood", "blood"),
            new Choice("Evocation", "evocation"),
            new Choice("Nature", "nature"),
            new Choice("Eldritch", "eldritch"));
    private final Screen parent;
    private final Consumer<String> chosen;
    private String selected;

    SpellSchoolPickerScreen(Screen parent, String selected, Consumer<String> chosen) {
        super("Choose school");
        this.parent = parent;
        this.selected = selected;
        this.chosen = chosen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The callback updates selected on every edit, so the render label and "Use entered value"
        // always see the current text.
        EditBox field = input("School name or registered ID", selected, left, 45,
                span, value -> selected = value);
        field.m_94199_(256);
        field.m_94144_(selected);
        field.m_257771_(Component.m_237113_("School name or namespace:school"));
        field.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Names are case-insensitive when resolved. Unknown names are preserved and use General.")));
        // Two columns split the span with a 6-pixel gap; for example, index 5 lands in the right
        // column at y = 80 + 2 * 22 = 124.
        int half = (span - 6) / 2;
        for (int index = 0; index < CHOICES.size(); index++) {
            Choice choice = CHOICES.get(index);
            button(choice.name(), left + (index % 2) * (half + 6), 80 + (index / 2) * 22,
                    half, () -> choose(choice.value()));
        }
        // Two footer buttons share the span with a 4-pixel gap between them.
        int footer = (span - 4) / 2;
        button("Use entered value", left, f_96544_ - 29, footer,
                () -> choose(selected));
        button("Back", left + footer + 4, f_96544_ - 29, footer, this::m_7379_);
        status = "Unregistered names use General.";
    }

    /**
     * The consumer receives the value before parent is passed to m_91152_.
     */
    private void choose(String value) {
        chosen.accept(value);
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        label(graphics, "Resolves to: " + SpellSchoolNames.displayName(selected),
                left, 68, span, 0xADCAB9);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
