/*
 * Client-side screen mixin that adds a Discard button, which asks the server to remove the
 * selected custom carrier entry from the book. The button is created at the end of init. On every
 * background render it is repositioned and toggled: it is visible only while the selected index
 * holds a carrier with a non-negative slot, and enabled only when the scroll-slot check that
 * ScrollInscription.discard applies also holds. A click sends menu button id -2, which
 * InscriptionTableMixin routes to ScrollInscription.discard, where the same conditions are checked
 * again on the server.
 */
package com.jalletix.compat.irons.mixin;

import com.jalletix.compat.irons.CarrierSpell;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a Discard button for custom spell entries to the inscription table screen. */
@Mixin(targets = "io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableScreen", remap = false)
public abstract class InscriptionDiscardButtonMixin extends AbstractContainerScreen<InscriptionTableMenu> {
	/**
	 * The screen's own selection. A negative or out-of-range value means no custom spell is
	 * selected.
	 */
	@Shadow private int selectedSpellIndex;
	@Unique private Button jalletix$discard;
	@Unique private static final net.minecraft.network.chat.Component jalletix$discardHint =
			net.minecraft.network.chat.Component.m_237113_("Removes this entry from this book; saved spell stays in your library.");

	protected InscriptionDiscardButtonMixin(InscriptionTableMenu menu, Inventory inventory, net.minecraft.network.chat.Component title) {
		super(menu, inventory, title);
	}

	@Inject(method = "init", at = @At("TAIL"), remap = true)
	private void jalletix$addDiscardButton(CallbackInfo callback) {
		// The click handler checks the selection, the scroll slot and the null-guarded client
		// fields again, because state can change between the last render refresh and the click.
		jalletix$discard = m_142416_(Button.m_253074_(Component.m_237113_("Discard"), button -> {
			if (jalletix$selectedCustomSpell() != null && f_97732_.getScrollSlot().m_7993_().m_41619_()
					&& f_96541_ != null && f_96541_.f_91072_ != null && f_96541_.f_91074_ != null
					&& f_96541_.f_91074_.f_36096_ == f_97732_) {
				f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, -2);
			}
		}).m_252987_(f_97735_ + 180, f_97736_ + 168, 72, 18).m_253136_());
		jalletix$discard.m_257544_(Tooltip.m_257550_(jalletix$discardHint));
		jalletix$updateDiscardButton();
	}

	@Inject(method = "renderBg", at = @At("TAIL"), remap = true)
	private void jalletix$refreshDiscardButton(GuiGraphics graphics, float partialTick, int mouseX, int mouseY, CallbackInfo callback) {
		jalletix$updateDiscardButton();
	}

	@Unique
	private void jalletix$updateDiscardButton() {
		if (jalletix$discard == null) return;
		// Repositioning every frame keeps the button at the same offset (180, 168) from the
		// screen's origin fields.
		jalletix$discard.m_252865_(f_97735_ + 180); jalletix$discard.m_253211_(f_97736_ + 168);
		jalletix$discard.f_93624_ = jalletix$selectedCustomSpell() != null;
		jalletix$discard.f_93623_ = jalletix$discard.f_93624_ && f_97732_.getScrollSlot().m_7993_().m_41619_();
	}

	@Unique
	private CarrierSpell jalletix$selectedCustomSpell() {
		// Returns null for a negative index, a missing container, an index at or past the
		// container's maximum, or an entry that is not a carrier with a non-negative slot.
		if (selectedSpellIndex < 0) return null;
		ISpellContainer container = ISpellContainer.get(f_97732_.getSpellBookSlot().m_7993_());
		if (container == null || selectedSpellIndex >= container.getMaxSpellCount()) return null;
		AbstractSpell selected = container.getSpellAtIndex(selectedSpellIndex).getSpell();
		return selected instanceof CarrierSpell carrier && carrier.slot() >= 0 ? carrier : null;
	}
}
