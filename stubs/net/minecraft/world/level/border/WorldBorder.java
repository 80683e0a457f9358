// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square world border. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /** Plain: moves the centre. */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /** Plain: sets the edge length. */
    public void setSize(double size) {
        this.size = size;
    }

    /** getMinX */
    public double m_61955_() { return centerX - size / 2; }
    /** getMinZ */
    public double m_61956_() { return centerZ - size / 2; }
    /** getMaxX */
    public double m_61957_() { return centerX + size / 2; }
    /** getMaxZ */
    public double m_61958_() { return centerZ + size / 2; }

    /** isWithinBounds(pos) */
    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }
}
