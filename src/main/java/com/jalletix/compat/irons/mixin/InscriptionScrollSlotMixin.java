/*
 * Forces mayPlace to return true for any CustomSpellScroll stack on the inscription table menu's
 * anonymous inner slot class before its own test runs. Every other stack falls through to the
 * original check.
 */
package com.jalletix.compat.irons.mixin;

import com.jalletix.compat.irons.CustomSpellScroll;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets exported custom scrolls into the inscription table's scroll slot. */
@Mixin(targets = "io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu$4", remap = false)
public abstract class InscriptionScrollSlotMixin {
	@Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true, remap = true)
	private void jalletix$acceptExportedScroll(ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
		if (stack.m_41720_() instanceof CustomSpellScroll) callback.setReturnValue(true);
	}
}
