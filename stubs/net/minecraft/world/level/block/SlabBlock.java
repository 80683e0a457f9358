// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A half block: bottom, top or double. */
public class SlabBlock extends Block {
    /** TYPE */
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.m_61587_("type", SlabType.class);
    private static final VoxelShape BOTTOM = Shapes.m_83048_(0, 0, 0, 1, 0.5, 1);
    private static final VoxelShape TOP = Shapes.m_83048_(0, 0.5, 0, 1, 1, 1);

    public SlabBlock(String id) {
        // Only the type property is defined; the game's slab also has waterlogged, which states of
        // this stub lack.
        super(id, true, Map.of(f_56353_, SlabType.BOTTOM));
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return switch (state.m_61143_(f_56353_)) {
            case BOTTOM -> BOTTOM;
            case TOP -> TOP;
            case DOUBLE -> Shapes.m_83144_();
        };
    }
}
