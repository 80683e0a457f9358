// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A plain container of a fixed number of stacks. */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override public boolean m_7983_() {
        for (ItemStack item : items) if (!item.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_; }

    @Override public ItemStack m_7407_(int slot, int count) {
        if (slot < 0 || slot >= items.length || items[slot].m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = items[slot].m_41620_(count);
        if (items[slot].m_41619_()) items[slot] = ItemStack.f_41583_;
        m_6596_();
        return taken;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        // Unlike Minecraft's SimpleContainer, an oversized stack is not cut down to the maximum
        // stack size.
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
        m_6596_();
    }

    /**
     * Empty, while Minecraft's version notifies listeners.
     */
    @Override public void m_6596_() {}
}
