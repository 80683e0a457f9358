/*
 * Hooks two InscriptionTableMenu methods at their head to send custom-spell actions to
 * ScrollInscription, using the menu's shadowed player and selectedSpellIndex.
 */
package com.jalletix.compat.irons.mixin;

import com.jalletix.compat.irons.ScrollInscription;

import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InscriptionTableMenu.class, remap = false)
public abstract class InscriptionTableMixin {
	@Shadow @Final private Player player;
	@Shadow private int selectedSpellIndex;

	/**
	 * Only button -2 is intercepted, and it returns true only when the clicking sender is this
	 * menu's player and the discard succeeds; other ids run the original method.
	 */
	@Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true, remap = true)
	private void jalletix$discard(Player sender, int button, CallbackInfoReturnable<Boolean> callback) {
		// Button id -2 is the discard request sent by the screen's Discard button.
		if (button == -2) callback.setReturnValue(sender == player
				&& ScrollInscription.discard((InscriptionTableMenu) (Object) this, sender, selectedSpellIndex));
	}

	/**
	 * When handle claims the scroll, the original inscription is cancelled; otherwise the table
	 * inscribes as usual. The slot comes from the call's own index, not from selectedSpellIndex.
	 */
	@Inject(method = "doInscription", at = @At("HEAD"), cancellable = true)
	private void jalletix$inscribe(int index, CallbackInfo callback) {
		if (ScrollInscription.handle((InscriptionTableMenu) (Object) this, player, index)) callback.cancel();
	}
}
