/*
 * Defines a scroll item, limited to one per stack, that carries a custom spell as UTF-8 JSON bytes
 * in its tag, together with a display name and an icon path, plus an Iron's scroll container built
 * from the spell's exported school. create writes all of this, and read reverses it, rejecting
 * stacks without the byte array, payloads over 65536 bytes and spells with no actions. icon and
 * the display name read the same tag keys and fall back to fixed defaults. Using the item on the
 * server only shows a hint, and the tooltip adds the carrier spell's school when one is present.
 */
package com.jalletix.compat.irons;

import com.jalletix.custom.SpellDefinition;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.item.Scroll;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CustomSpellScroll extends Scroll {
    /**
     * These tag keys are shared by create, read, icon and the display name, so renaming one leaves
     * data on scrolls already written unreadable.
     */
    private static final String SCRIPT = "jalletix_script", NAME = "jalletix_name",
            ICON = "jalletix_icon";

    public CustomSpellScroll() {
        super(new Item.Properties().m_41487_(1));
    }

    public static ItemStack create(SpellDefinition spell) {
        ItemStack scroll = new ItemStack(IronsCompat.SCROLL.get());
        scroll.m_41784_().m_128382_(SCRIPT, spell.toJson().getBytes(StandardCharsets.UTF_8));
        scroll.m_41784_().m_128359_(NAME, spell.name());
        scroll.m_41784_().m_128359_(ICON, spell.icon());
        // The container is built from IronsCompat.export(spell.school()) with 1 as its level
        // argument, and the tooltip later looks for a CarrierSpell at index 0 of this container.
        ISpellContainer.createScrollContainer(IronsCompat.export(spell.school()), 1, scroll);
        return scroll;
    }

    public static SpellDefinition read(ItemStack scroll) {
        // 7 is the NBT byte array tag type
        if (!(scroll.m_41720_() instanceof CustomSpellScroll)
                || scroll.m_41783_() == null
                || !scroll.m_41783_().m_128425_(SCRIPT, 7)) {
            throw new IllegalArgumentException("This custom scroll has no saved spell.");
        }
        // The size limit is checked on the raw bytes before decoding, so a 70000-byte payload is
        // refused without building a string from it.
        byte[] payload = scroll.m_41783_().m_128463_(SCRIPT);
        if (payload.length > 65536) {
            throw new IllegalArgumentException("This scroll's spell is too large.");
        }
        SpellDefinition spell = SpellDefinition.fromJson(new String(payload, StandardCharsets.UTF_8));
        // An empty action list is refused as well, so callers get either a spell with at least one
        // action or an IllegalArgumentException.
        if (spell.actions().isEmpty()) {
            throw new IllegalArgumentException("This scroll's spell has no actions.");
        }
        return spell;
    }

    public static String icon(ItemStack scroll) {
        if (scroll.m_41720_() instanceof CustomSpellScroll && scroll.m_41783_() != null) {
            String icon = scroll.m_41783_().m_128461_(ICON);
            // An icon path is returned only if SpellDefinition.isValidIcon accepts it; a missing
            // key, a rejected path or a foreign item all yield the default texture.
            if (SpellDefinition.isValidIcon(icon)) return icon;
        }
        return "jalletix:textures/spell_icons/default.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A missing tag gives an empty name, and a blank name or one longer than 64 characters
        // falls back to the generic title; otherwise " Scroll" is appended, so a spell named Fire
        // shows as Fire Scroll.
        String name = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_(NAME);
        return Component.m_237113_(name.isBlank() || name.length() > 64 ? "Custom Spell Scroll" : name + " Scroll");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server side sends the action-bar hint; the held stack is returned unchanged,
        // with the level's client flag passed into the result.
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237113_("Inscribe this scroll into a spell book at an inscription table."), true);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        ISpellContainer container = ISpellContainer.get(stack);
        // The School line appears only when the container has at least one slot and its first
        // spell is a CarrierSpell; the three fixed lines are added in every case.
        if (container != null && container.getMaxSpellCount() > 0
                && container.getSpellAtIndex(0).getSpell() instanceof CarrierSpell carrier) {
            tooltip.add(Component.m_237113_("School: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(carrier.getSchoolType().getDisplayName()));
        }
        tooltip.add(Component.m_237113_("Inscribe into an Iron's spell book to learn and cast.").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Uses one of your 10 saved spells. 20 mana per cast.").m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237113_("Scrolls can be traded; learned book entries belong to the learner.").m_130940_(ChatFormatting.GRAY));
    }
}
