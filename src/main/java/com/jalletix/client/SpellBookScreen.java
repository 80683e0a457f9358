package com.jalletix.client;

import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellNetwork;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;
import org.lwjgl.glfw.GLFW;

/**
 * The player's spell book: up to ten spells in two columns of five, and the jobs for the selected
 * one. Everything shown is read from SpellBookClient in init, so the editor, confirm and choice
 * screens can return to this same instance and still see answers that arrived meanwhile.
 */
final class SpellBookScreen extends BookScreen {
    private static final int ROWS = 5;
    private static final int KEY_WIDTH = 66;

    private List<SpellDefinition> spells = List.of();
    /** Kept by id, so the selection survives a new snapshot and the spell's moves in the list. */
    private UUID selected;
    /** The spell whose key the next key press sets, or null when no key is being captured. */
    private UUID capturing;

    SpellBookScreen() { super("Spell book"); }

    @Override protected void m_7856_() {
        super.m_7856_();
        boolean loaded = SpellBookClient.loaded();
        spells = loaded ? SpellBookClient.spells().stream().limit(PlayerSpellStore.MAX_SPELLS).toList() : List.of();
        // A selection that left the book falls back to the first spell, or to none.
        if (spells.stream().noneMatch(spell -> spell.id().equals(selected))) {
            selected = spells.isEmpty() ? null : spells.get(0).id();
        }
        if (capturing != null && !capturing.equals(selected)) capturing = null;
        SpellDefinition spell = selected();
        status = !loaded ? "Loading spell book..."
                : capturing != null ? "Press the key that casts " + spell.name() + ". Esc cancels." : SpellBookClient.message();
        UUID equipped = SpellBookClient.equipped();
        // Two columns with a 6 px gap; a span of 376 gives columns of 185: the icon, the name
        // button and the key label.
        int column = (span - 6) / 2;
        for (int index = 0; index < spells.size(); index++) {
            SpellDefinition entry = spells.get(index);
            int x = left + index / ROWS * (column + 6) + 24;
            button((entry.id().equals(selected) ? "> " : "") + (entry.id().equals(equipped) ? "* " : "") + entry.name(),
                    x, 40 + index % ROWS * 22, column - 24 - KEY_WIDTH, () -> {
                selected = entry.id();
                m_232761_();
            });
        }
        boolean room = loaded && spells.size() < PlayerSpellStore.MAX_SPELLS;
        boolean castable = spells.stream().anyMatch(entry -> entry.id().equals(equipped));
        int part = (span - 16) / 5;
        button("New spell", left, f_96544_ - 67, part, this::newSpell).f_93623_ = room;
        button("From template", left + part + 4, f_96544_ - 67, part, this::fromTemplate).f_93623_ = room;
        button("Edit", left + 2 * (part + 4), f_96544_ - 67, part,
                () -> f_96541_.m_91152_(new SpellEditorScreen(this, spell, false))).f_93623_ = spell != null;
        button("Delete", left + 3 * (part + 4), f_96544_ - 67, part, () -> delete(spell)).f_93623_ = spell != null;
        button("Equip", left + 4 * (part + 4), f_96544_ - 67, part, () -> {
            SpellNetwork.equipSpell(spell.id());
            status = "Equipping " + spell.name() + "...";
        }).f_93623_ = spell != null && !spell.id().equals(equipped);
        // Export needs Iron's Spells 'n Spellbooks, so without it the second row has four buttons.
        boolean irons = ModList.get().isLoaded("irons_spellbooks");
        int count = irons ? 5 : 4;
        int wide = (span - 4 * (count - 1)) / count;
        int x = left;
        button("Cast equipped", x, f_96544_ - 29, wide, () -> {
            SpellNetwork.castEquipped();
            status = "Casting the equipped spell; the result shows above the hotbar.";
        }).f_93623_ = castable;
        x += wide + 4;
        if (irons) {
            button("Export scroll", x, f_96544_ - 29, wide, () -> {
                SpellNetwork.exportScroll(spell.id());
                status = "Exporting " + spell.name() + " as a scroll...";
            }).f_93623_ = spell != null && !spell.actions().isEmpty();
            x += wide + 4;
        }
        button(capturing != null ? "Press a key..." : "Set key", x, f_96544_ - 29, wide, () -> {
            capturing = spell.id();
            m_232761_();
        }).f_93623_ = spell != null;
        x += wide + 4;
        button("Clear key", x, f_96544_ - 29, wide, () -> assign(spell, -1))
                .f_93623_ = spell != null && SpellHotkeys.key(spell.id()) >= 0;
        x += wide + 4;
        button("Close", x, f_96544_ - 29, left + span - x, this::m_7379_);
    }

    /** Called when a snapshot or notice arrives while this screen is shown. */
    void refresh() { m_232761_(); }

    @Override protected String heading() {
        return SpellBookClient.loaded() ? "Spell book (" + spells.size() + " / " + PlayerSpellStore.MAX_SPELLS + ")" : "Spell book";
    }

    private SpellDefinition selected() {
        return spells.stream().filter(spell -> spell.id().equals(selected)).findFirst().orElse(null);
    }

    private void newSpell() {
        f_96541_.m_91152_(new SpellEditorScreen(this, CustomSpellTemplates.blank(freeName("New Spell")), true));
    }

    private void fromTemplate() {
        List<SpellDefinition> templates;
        // The documented failures are a missing template (NullPointerException), a read error
        // (IllegalStateException) and a template that does not parse (IllegalArgumentException).
        try { templates = CustomSpellTemplates.all(); }
        catch (RuntimeException exception) { status = "Templates unavailable: " + exception.getMessage(); return; }
        List<BookChoiceScreen.Choice> choices = templates.stream().map(template -> new BookChoiceScreen.Choice(template.name(),
                // Renamed like a learned copy when the book already holds the name, so it can be
                // saved as it is.
                () -> f_96541_.m_91152_(new SpellEditorScreen(this, new SpellDefinition(template.id(), freeName(template.name()),
                        template.cooldownSeconds(), template.rangeBlocks(), template.variables(), template.actions(),
                        template.icon(), template.school()), true)))).toList();
        f_96541_.m_91152_(new BookChoiceScreen(this, "Start from a template", choices));
    }

    /**
     * The first of base, "base 2", "base 3"... that no spell uses, ignoring case as the store does;
     * the base is cut so the name stays within 64 characters.
     */
    private String freeName(String base) {
        String name = base;
        for (int suffix = 2; taken(name); suffix++) {
            String ending = " " + suffix;
            name = base.substring(0, Math.min(base.length(), 64 - ending.length())).stripTrailing() + ending;
        }
        return name;
    }

    private boolean taken(String name) {
        return spells.stream().anyMatch(spell -> spell.name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT)));
    }

    private void delete(SpellDefinition spell) {
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            f_96541_.m_91152_(this);
            if (confirmed) {
                SpellNetwork.deleteSpell(spell.id());
                status = "Deleting " + spell.name() + "...";
            }
        }, Component.m_237113_("Delete " + spell.name() + "?"),
                Component.m_237113_("Its file is removed from your spell book. This cannot be undone."),
                Component.m_237113_("Delete"), Component.m_237113_("Keep")));
    }

    /** While a key is being captured, the next key press sets it; Esc cancels. */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (capturing == null) return super.m_7933_(keyCode, scanCode, modifiers);
        SpellDefinition spell = selected();
        capturing = null;
        m_232761_();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || spell == null) {
            status = "Key unchanged.";
        } else if (keyCode < 0) {
            status = "That key cannot be used.";
        } else {
            chooseKey(spell, keyCode);
        }
        return true;
    }

    /** A click anywhere ends key capture; the Set key button then starts it again. */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (capturing != null) {
            capturing = null;
            m_232761_();
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void chooseKey(SpellDefinition spell, int key) {
        // Reserved keys go straight to assign, which refuses them with the reason.
        Optional<SpellDefinition> other = SpellHotkeys.validKey(key) ? SpellHotkeys.conflict(spell.id(), key) : Optional.empty();
        if (other.isEmpty()) {
            assign(spell, key);
            return;
        }
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            f_96541_.m_91152_(this);
            if (confirmed) assign(spell, key);
            else status = "Key unchanged.";
        }, Component.m_237113_("Move " + SpellHotkeys.keyLabel(key) + " to " + spell.name() + "?"),
                Component.m_237113_(other.get().name() + " uses this key now and will lose it."),
                Component.m_237113_("Move key"), Component.m_237113_("Keep")));
    }

    /** Sets the key, or clears it when key is negative, and reports the outcome on the status line. */
    private void assign(SpellDefinition spell, int key) {
        try {
            SpellHotkeys.assign(spell.id(), key);
            m_232761_();
            if (key < 0) {
                status = spell.name() + " has no key now.";
            } else {
                List<String> clashes = SpellHotkeys.minecraftConflicts(key);
                status = SpellHotkeys.keyLabel(key) + " casts " + spell.name() + "."
                        + (clashes.isEmpty() ? "" : " It also triggers: " + String.join(", ", clashes) + ".");
            }
        } catch (IOException exception) {
            status = "Could not save spell keys: " + exception.getMessage();
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
        }
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.m_88315_(graphics, mouseX, mouseY, delta);
        if (!SpellBookClient.loaded()) {
            label(graphics, "Waiting for your spells from the server...", left, 44, span, 0xC4CECA);
            return;
        }
        if (spells.isEmpty()) {
            label(graphics, "No spells yet. Start a new spell or one from a template.", left, 44, span, 0xC4CECA);
            return;
        }
        int column = (span - 6) / 2;
        for (int index = 0; index < spells.size(); index++) {
            SpellDefinition spell = spells.get(index);
            int x = left + index / ROWS * (column + 6);
            int y = 40 + index % ROWS * 22;
            SpellIcons.draw(graphics, spell.icon(), x, y, 20);
            int key = SpellHotkeys.key(spell.id());
            // Unassigned keys are dim; a key another spell also holds (a hand-edited file) is
            // marked, since neither spell casts with it.
            int color = key < 0 ? 0x7F9A8C : SpellHotkeys.conflict(spell.id(), key).isPresent() ? 0xE4CF9A : 0xD9E7DE;
            label(graphics, SpellHotkeys.keyLabel(key), x + column - KEY_WIDTH + 4, y + 6, KEY_WIDTH - 4, color);
        }
        label(graphics, "> selected   * equipped", left, 40 + ROWS * 22 + 4, span, 0x93B69D);
    }
}
