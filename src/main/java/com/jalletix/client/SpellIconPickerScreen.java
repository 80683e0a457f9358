/*
 * Lets the player pick a spell icon from every texture SpellIcons.available finds, filtered by a
 * source category and a case-insensitive search on the resource id, in a paged grid. Any change to
 * search, category, page or selection calls rebuildRows, which removes every Button child and adds
 * back the category buttons, the current page of icons and the navigation buttons. The search box
 * is not a Button, so it survives rebuilds. Use icon passes the selection to the chosen callback
 * and returns to the parent; Back and closing return without calling it.
 */
package com.jalletix.client;

import com.jalletix.custom.SpellDefinition;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class SpellIconPickerScreen extends BookScreen {
    private final Screen parent;
    private final Consumer<String> chosen;
    private List<String> icons = List.of();
    /**
     * Always a valid icon id: the constructor falls back to the default, and later values come
     * from the listed icons.
     */
    private String selected;
    private String search = "";
    private Source source = Source.SPELLS;
    /**
     * Zero-based, and clamped into 0..pages-1 on every rebuild.
     */
    private int page;
    private int pages = 1;

    private enum Source {
        ALL("All"), SPELLS("Spells"), ITEMS("Items"), IRON("Iron's");

        final String label;

        Source(String label) { this.label = label; }

        /**
         * Categories match on fragments of the resource id. An icon can fall in several of them,
         * and All accepts everything.
         */
        boolean includes(String id) {
            return switch (this) {
                case ALL -> true;
                case SPELLS -> id.contains(":textures/spell_icons/");
                case ITEMS -> id.contains(":textures/item/");
                case IRON -> id.startsWith("irons_spellbooks:textures/gui/spell_icons/");
            };
        }
    }

    SpellIconPickerScreen(Screen parent, String selected, Consumer<String> chosen) {
        super("Choose spell icon");
        this.parent = parent;
        // An invalid icon becomes the default. The starting category is Iron's or Items if either
        // contains the icon, else Spells if it contains it, else All.
        this.selected = SpellDefinition.isValidIcon(selected) ? selected : "jalletix:textures/spell_icons/default.png";
        if (Source.IRON.includes(this.selected)) {
            source = Source.IRON;
        } else if (Source.ITEMS.includes(this.selected)) {
            source = Source.ITEMS;
        } else if (!Source.SPELLS.includes(this.selected)) {
            source = Source.ALL;
        }
        this.chosen = chosen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Re-read each time this runs, so a fresh open reflects the current resources.
        icons = SpellIcons.available();
        // Typing returns to the first page, because the match count, and with it the page count,
        // changes.
        EditBox search = input("Search icon names", this.search, left, 40, span, value -> {
            this.search = value;
            page = 0;
            rebuildRows();
        });
        search.m_257771_(Component.m_237113_("Search icon names..."));
        rebuildRows();
    }

    private void rebuildRows() {
        // Removes from a copy because the removal changes the list being read; only Buttons go.
        List.copyOf(m_6702_()).stream().filter(child -> child instanceof Button).forEach(this::m_169411_);
        // Four category buttons share the width with three 4 px gaps: span 212 gives (212-12)/4 =
        // 50 px each.
        int sourceWidth = (span - 12) / 4;
        for (Source category : Source.values()) {
            button((source == category ? "> " : "") + category.label,
                    left + category.ordinal() * (sourceWidth + 4), 63, sourceWidth, () -> {
                source = category;
                page = 0;
                rebuildRows();
            });
        }

        String query = search.toLowerCase(Locale.ROOT);
        List<String> matches = icons.stream()
                .filter(source::includes)
                .filter(id -> id.toLowerCase(Locale.ROOT).contains(query))
                .toList();
        // 28 px cells: columns come from the span and rows from the screen height less 177. Span
        // 224 and height 289 give 8 × 4 = 32 icons per page.
        int columns = Math.max(1, span / 28);
        int rows = Math.max(1, (f_96544_ - 177) / 28);
        int pageSize = columns * rows;
        // At least one page even with no matches, e.g. 40 matches at 32 per page make 2. The clamp
        // then pulls page back if the list shrank.
        pages = Math.max(1, (matches.size() + pageSize - 1) / pageSize);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int index = page * pageSize; index < Math.min(matches.size(), (page + 1) * pageSize); index++) {
            String icon = matches.get(index);
            // Position within the current page, laid out row-major from y 88.
            int slot = index % pageSize;
            m_142416_(new IconButton(left + slot % columns * 28, 88 + slot / columns * 28,
                    icon, icon.equals(selected), () -> {
                selected = icon;
                rebuildRows();
            }));
        }

        // The arrows stay in place, but the flag set on each is false at the first or last page.
        button("<", left, f_96544_ - 29, 24, () -> { page--; rebuildRows(); }).f_93623_ = page > 0;
        button(">", left + 28, f_96544_ - 29, 24, () -> { page++; rebuildRows(); }).f_93623_ = page + 1 < pages;
        button("Use icon", left + span - 152, f_96544_ - 29, 72, () -> {
            chosen.accept(selected);
            f_96541_.m_91152_(parent);
        });
        button("Back", left + span - 76, f_96544_ - 29, 76, this::m_7379_);
        status = matches.isEmpty() ? "No matching icons. Try another category or search."
                : matches.size() + " icons. Resource packs add textures/spell_icons/*.png.";
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(graphics, mouseX, mouseY, delta);
        SpellIcons.draw(graphics, selected, left, f_96544_ - 85, 28);
        label(graphics, selected, left + 36, f_96544_ - 83, span - 36, 0xD6E8DE);
        // resolve returns the default location for a missing or unreadable texture, so a differing
        // string means the chosen file will not show.
        boolean missing = !SpellIcons.resolve(selected).toString().equals(selected);
        label(graphics, missing ? "Texture missing; showing the default icon" : "Selected icon", left + 36, f_96544_ - 68, span - 36,
                missing ? 0xE4CF9A : 0x93B69D);
        label(graphics, page + 1 + " / " + pages, left + 58, f_96544_ - 23, span - 216, 0xADCAB9);
        // Shows the full id as a tooltip when hovering over the preview strip.
        if (mouseX >= left && mouseX < left + span && mouseY >= f_96544_ - 88 && mouseY < f_96544_ - 57) {
            graphics.m_280557_(f_96547_, Component.m_237113_(selected), mouseX, mouseY);
        }
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    /**
     * Grid cell that draws the icon at 20 px inside a 26 px button and outlines it if it was
     * selected at build time. Each pick triggers a rebuild, so that flag matches the current
     * selection.
     */
    private static final class IconButton extends Button {
        private final String icon;
        private final boolean selected;

        IconButton(int x, int y, String icon, boolean selected, Runnable choose) {
            super(x, y, 26, 26, Component.m_237119_(), button -> choose.run(), f_252438_);
            this.icon = icon;
            this.selected = selected;
            m_257544_(Tooltip.m_257550_(Component.m_237113_(icon)));
        }

        @Override
        protected MutableComponent m_5646_() {
            return Component.m_237113_("Spell icon " + icon);
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            super.m_87963_(graphics, mouseX, mouseY, delta);
            SpellIcons.draw(graphics, icon, m_252754_() + 3, m_252907_() + 3, 20);
            if (selected) {
                graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFF9EEDB1);
            }
        }
    }
}
