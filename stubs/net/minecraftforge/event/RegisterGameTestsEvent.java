// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Collects game test holder classes (mod bus). Nothing runs them here. */
public class RegisterGameTestsEvent extends Event {
    private final List<Class<?>> holders = new ArrayList<>();

    public RegisterGameTestsEvent() {
    }

    public void register(Class<?> testClass) {
        holders.add(testClass);
    }
}
