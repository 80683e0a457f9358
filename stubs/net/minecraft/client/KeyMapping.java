// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A named control bound to a key: counts clicks. */
public class KeyMapping {
    /** Every mapping made, in order; key presses reach them through click. */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this(name, InputConstants.Type.KEYSYM, key, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, key, category);
    }

    /** Forge's constructor with a conflict context. */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.context = context;
        this.key = type.m_84895_(key);
        ALL.add(this);
    }

    /** consumeClick: true once per counted click. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** getName: the translation key, e.g. "key.jump". */
    public String m_90860_() { return name; }

    /** Forge: the bound key. */
    public InputConstants.Key getKey() { return key; }

    /** A press of key: every mapping on it whose context is active counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : List.copyOf(ALL)) {
            if (mapping.key == key && mapping.context.isActive()) mapping.clickCount++;
        }
    }
}
