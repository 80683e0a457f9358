/*
 * Builds a BookChoiceScreen listing every resource under wc3model whose path ends in .mdx, sorted
 * by id text, and passes the chosen id to the caller's consumer.
 */
package com.jalletix.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class ModelChoices {
    private ModelChoices() {
    }

    static void open(Screen parent, Consumer<String> selected) {
        open(parent, "Choose an MDX model", selected);
    }

    static void open(Screen parent, String title, Consumer<String> selected) {
        // A row press only calls the consumer; the choice screen stays open unless the consumer
        // changes the screen.
        List<BookChoiceScreen.Choice> choices = Minecraft.m_91087_().m_91098_().m_214159_("wc3model",
                id -> id.m_135815_().endsWith(".mdx")).keySet().stream().map(Object::toString).sorted()
                .map(id -> new BookChoiceScreen.Choice(id, () -> selected.accept(id))).toList();
        Minecraft.m_91087_().m_91152_(new BookChoiceScreen(parent, title, choices));
    }
}
