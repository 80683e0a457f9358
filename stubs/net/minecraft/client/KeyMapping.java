// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A named control bound to a key: counts clicks and knows whether its key is held. */
public class KeyMapping {
    /** Every mapping made, in order; key events reach them through click and set. */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext context;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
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
        this.category = category;
        this.context = context;
        this.defaultKey = type.m_84895_(key);
        this.key = defaultKey;
        synchronized (ALL) { ALL.add(this); }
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

    /** Forge: rebind (plain use by hosts and options). */
    public void setKey(InputConstants.Key key) { this.key = key; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public IKeyConflictContext getKeyConflictContext() { return context; }

    /** Plain: the category translation key. */
    public String getCategory() { return category; }

    /** Plain: whether its key is held (and its context active). */
    public boolean isDown() { return down && context.isActive(); }

    /** Plain: clicks not yet consumed. */
    public int clicks() { return clickCount; }

    /** A press of key: every mapping on it whose context is active counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) {
            if (mapping.key == key && mapping.context.isActive()) mapping.clickCount++;
        }
    }

    /** A press or release of key: every mapping on it is held or not. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) mapping.down = held;
        }
    }

    /** Every mapping lets go (a screen opened). Counted clicks stay. */
    public static void releaseAll() {
        for (KeyMapping mapping : all()) mapping.down = false;
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) { return List.copyOf(ALL); }
    }

    @Override public String toString() { return name + "=" + key; }
}
