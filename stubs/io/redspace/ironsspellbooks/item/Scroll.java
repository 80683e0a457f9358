// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A scroll: a one-spell container (index 0). Using it casts that spell from the SCROLL source (no mana, no
 * cooldown); one scroll is used up when the cast starts (not in creative).
 */
public class Scroll extends Item {
    public Scroll() { this(new Item.Properties().m_41487_(1)); }

    public Scroll(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        ISpellContainer container = ISpellContainer.get(stack);
        SpellData data = container == null ? SpellData.EMPTY : container.getSpellAtIndex(0);
        if (level.f_46443_ || data.equals(SpellData.EMPTY)) return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        String slot = hand == InteractionHand.MAIN_HAND ? "mainhand" : "offhand";
        if (data.getSpell().attemptInitiateCast(stack, data.getLevel(), level, player, CastSource.SCROLL, false, slot)) {
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }
}
