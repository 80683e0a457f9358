// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

/** A scroll: a one-spell container (index 0). */
public class Scroll extends Item {
    public Scroll() { this(new Item.Properties().m_41487_(1)); }

    public Scroll(Item.Properties properties) { super(properties); }
}
