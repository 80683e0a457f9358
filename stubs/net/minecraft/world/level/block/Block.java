// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A kind of block. Full solid cube unless a subclass says otherwise. */
public class Block {
    private final String id;
    private final boolean solid;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    /** Plain ctor: id and whether it is a solid full cube (false: no collision). */
    public Block(String id, boolean solid) {
        this(id, solid, Map.of());
    }

    protected Block(String id, boolean solid, Map<Property<?>, Comparable<?>> defaults) {
        this.id = id;
        this.solid = solid;
        this.defaultState = state(new LinkedHashMap<>(defaults));
    }

    /** Plain: the shared state for these values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** Plain: the collision shape of a state of this block. */
    public VoxelShape collisionShape(BlockState state) {
        return solid ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    @Override
    public String toString() {
        return id;
    }
}
