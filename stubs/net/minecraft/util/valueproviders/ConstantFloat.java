// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.util.valueproviders;

/** A float provider that always gives one value. */
public class ConstantFloat implements SampledFloat {

    private ConstantFloat(float value) {
    }

    /** of */
    public static ConstantFloat m_146458_(float value) {
        return new ConstantFloat(value);
    }
}
