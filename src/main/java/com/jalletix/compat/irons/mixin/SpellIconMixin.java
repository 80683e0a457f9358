/*
 * Intercepts icon lookup for every AbstractSpell. A CarrierSpell gets its icon from
 * IronsClient.icon for its carrier slot and skips the original getSpellIconResource, while every
 * other spell keeps its own icon.
 */
package com.jalletix.compat.irons.mixin;

import com.jalletix.compat.irons.CarrierSpell;
import com.jalletix.compat.irons.IronsClient;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractSpell.class, remap = false)
public abstract class SpellIconMixin {
	@Inject(method = "getSpellIconResource", at = @At("HEAD"), cancellable = true)
	private void jalletix$customIcon(CallbackInfoReturnable<ResourceLocation> callback) {
		if ((Object) this instanceof CarrierSpell carrier) callback.setReturnValue(IronsClient.icon(carrier.slot()));
	}
}
