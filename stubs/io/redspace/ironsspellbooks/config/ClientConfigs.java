// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.config;

import io.redspace.ironsspellbooks.gui.overlays.ManaBarOverlay;
import io.redspace.ironsspellbooks.gui.overlays.SpellBarOverlay;

/** Iron's client settings (defaults of the game; no config file is read in the stand-in). */
public final class ClientConfigs {
    public static final Value<ManaBarOverlay.Display> MANA_BAR_DISPLAY = new Value<>(ManaBarOverlay.Display.Contextual);
    public static final Value<ManaBarOverlay.Display> SPELL_BAR_DISPLAY = new Value<>(ManaBarOverlay.Display.Always);
    public static final Value<SpellBarOverlay.Anchor> SPELL_BAR_ANCHOR = new Value<>(SpellBarOverlay.Anchor.Hotbar);
    public static final Value<Integer> SPELL_BAR_X_OFFSET = new Value<>(0);
    public static final Value<Integer> SPELL_BAR_Y_OFFSET = new Value<>(0);

    /** One setting (in Iron's a ForgeConfigSpec.ConfigValue): get() and plain set(). */
    public static final class Value<T> {
        private T value;

        Value(T value) { this.value = value; }

        public T get() { return value; }

        public void set(T value) { this.value = value; }
    }
}
