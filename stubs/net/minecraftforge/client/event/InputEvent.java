// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Raw input events. */
public class InputEvent extends Event {
    public InputEvent() {
    }

    /** A keyboard key was pressed, repeated or released (GLFW codes), screen open or not. */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        /** GLFW_PRESS, GLFW_RELEASE or GLFW_REPEAT */
        public int getAction() {
            return action;
        }
    }
}
