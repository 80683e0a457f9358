// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.ai.attributes;

/** An attribute with a default value kept between min and max. */
public class RangedAttribute extends Attribute {

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue, min, max);
    }

    /** setSyncable */
    public Attribute m_22084_(boolean syncable) {
        return this;
    }
}
