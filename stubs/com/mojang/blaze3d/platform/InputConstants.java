// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): plain replacement so the mod can run here.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

/** Keyboard and mouse key ids. No GLFW call runs: held keys are tracked here by the input entry. */
public final class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    /** getKey(keyCode, scanCode): a key code below 0 gives the scan code key. */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /** isKeyDown(window, key): whether the key is held, as tracked by {@link #setHeld}. */
    public static boolean m_84830_(long window, int key) {
        return HELD.contains(key);
    }

    /** Plain: the input entry marks a key held or released. */
    public static void setHeld(int key, boolean held) {
        if (held) HELD.add(key); else HELD.remove(key);
    }

    /** Plain: forget every held key. */
    public static void releaseAll() { HELD.clear(); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** getOrCreate(value) */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() { return type; }

        /** getValue */
        public int m_84873_() { return value; }

        /** getDisplayName: the key as the controls screen shows it (English names, printable keys as their character). */
        public Component m_84875_() { return Component.m_237113_(label()); }

        private String label() {
            if (type == Type.MOUSE) return value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1);
            if (type == Type.SCANCODE) return "Scancode " + value;
            return name(value);
        }
    }

    private static String name(int key) {
        if (key >= 65 && key <= 90 || key >= 48 && key <= 57) return String.valueOf((char) key);
        if (key >= 290 && key <= 314) return "F" + (key - 289);
        if (key >= 320 && key <= 329) return "Keypad " + (key - 320);
        return switch (key) {
            case -1 -> "Not Bound";
            case 32 -> "Space";
            case 39 -> "'";
            case 44 -> ",";
            case 45 -> "-";
            case 46 -> ".";
            case 47 -> "/";
            case 59 -> ";";
            case 61 -> "=";
            case 91 -> "[";
            case 92 -> "\\";
            case 93 -> "]";
            case 96 -> "`";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 260 -> "Insert";
            case 261 -> "Delete";
            case 262 -> "Right Arrow";
            case 263 -> "Left Arrow";
            case 264 -> "Down Arrow";
            case 265 -> "Up Arrow";
            case 266 -> "Page Up";
            case 267 -> "Page Down";
            case 268 -> "Home";
            case 269 -> "End";
            case 280 -> "Caps Lock";
            case 281 -> "Scroll Lock";
            case 282 -> "Num Lock";
            case 283 -> "Print Screen";
            case 284 -> "Pause";
            case 330 -> "Keypad .";
            case 331 -> "Keypad /";
            case 332 -> "Keypad *";
            case 333 -> "Keypad -";
            case 334 -> "Keypad +";
            case 335 -> "Keypad Enter";
            case 336 -> "Keypad =";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 343 -> "Left Win";
            case 344 -> "Right Shift";
            case 345 -> "Right Control";
            case 346 -> "Right Alt";
            case 347 -> "Right Win";
            case 348 -> "Menu";
            default -> "Key " + key;
        };
    }
}
