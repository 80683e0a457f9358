// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A property whose values are enum constants. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {

    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
    }

    /** create(name, enum class) */
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }
}
