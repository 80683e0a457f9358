// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.common.util;

/** A supplier that never gives null. */
@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
