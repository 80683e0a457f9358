// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.block.state.properties;

/** A named block state property. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> type) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
