// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.ChatFormatting;

/** A component that can be appended to and styled. */
public class MutableComponent implements Component {
    /** Plain hook: turns a translation key into text (the client sets it from its language file). */
    public static Function<String, String> translator = key -> key;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        // Formats pile up in call order, so RED then BLUE is unequal here to BLUE alone; the game
        // merges each call into one Style, where a later colour replaces the earlier.
        formats.add(format);
        return this;
    }

    private String own() {
        if (literal != null) return literal;
        String text = translator.apply(key);
        if (text == null) text = key;
        if (args.length > 0) {
            Object[] plain = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
            }
            try {
                text = String.format(text, plain);
            } catch (RuntimeException ignored) {
                // keep the raw text
            }
        }
        return text;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(own());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.literal, literal) && java.util.Objects.equals(m.key, key)
                && java.util.Arrays.equals(m.args, args) && m.siblings.equals(siblings) && m.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }
}
