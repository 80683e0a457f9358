/*
 * Exposes custom spells to the Iron's spell library by registering fixed carrier spells for every
 * school: ten numbered slot carriers plus one export carrier. install wires the school setup,
 * carrier registration, item registry, networking, Forge event handlers and game tests onto the
 * given bus. registerCarriers fills the shared CARRIERS and EXPORTS maps while the spell registry
 * is built, and carrier and export only read those maps, so lookups depend on that registration
 * having run. castEquipped casts a learned spell through a matching bound spellbook, exportScroll
 * gives the player a scroll of a saved spell, and cooldown lets only executed carrier casts put a
 * cooldown in place.
 */
package com.jalletix.compat.irons;

import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;
import com.jalletix.util.GeneralMethods;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

public final class IronsCompat {
    /**
     * Carriers per school; valid slot indexes are 0 to 9, and slot -1 is reserved for the export
     * carrier.
     */
    public static final int SLOT_COUNT = 10;
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "jalletix");
    /**
     * Keyed by school id; each list holds SLOT_COUNT carriers where list index equals the
     * carrier's slot.
     */
    private static final Map<ResourceLocation, List<CarrierSpell>> CARRIERS = new LinkedHashMap<>();
    /**
     * One export carrier per school id, built with slot -1.
     */
    private static final Map<ResourceLocation, CarrierSpell> EXPORTS = new LinkedHashMap<>();
    /**
     * A supplier, because EXPORTS is still empty when the class loads; the lookup runs only when
     * get is called.
     */
    static final Supplier<CarrierSpell> EXPORT = () -> export("none");
    public static final RegistryObject<Item> SCROLL = ITEMS.register("custom_spell_scroll", CustomSpellScroll::new);

    private IronsCompat() {}

    /**
     * IronsSchools.install runs first, which matches the check in registerCarriers that the
     * general school is already registered. Registering the class on the Forge bus is what
     * activates the static cooldown handler.
     */
    public static void install(IEventBus bus) {
        IronsSchools.install(bus);
        bus.addListener(IronsCompat::registerCarriers);
        ITEMS.register(bus);
        IronsNetwork.register();
        MinecraftForge.EVENT_BUS.register(IronsCompat.class);
        bus.addListener((RegisterGameTestsEvent event) -> {
            event.register(IronsIntegrationGameTests.class);
            event.register(IronsNativeCastGameTests.class);
            event.register(IronsBookRemovalGameTests.class);
            event.register(IronsSchoolGameTests.class);
        });
    }

    /**
     * RegisterEvent fires once per registry, so every other registry key is ignored here.
     */
    private static void registerCarriers(RegisterEvent event) {
        if (!event.getRegistryKey().equals(SpellRegistry.SPELL_REGISTRY_KEY)) {
            return;
        }
        // Sorting by the id string fixes the order in which carriers are registered, independent
        // of the school registry's iteration order.
        List<SchoolType> schools = SchoolRegistry.REGISTRY.get().getValues().stream()
                .sorted(Comparator.comparing(school -> school.getId().toString()))
                .toList();
        // Throws if the general school is absent, which would mean schools were not registered
        // before spells.
        if (schools.stream().noneMatch(school -> school.getId().equals(IronsSchools.GENERAL_ID))) {
            throw new IllegalStateException("School registration must finish before custom spell registration");
        }
        event.register(SpellRegistry.SPELL_REGISTRY_KEY, helper -> {
            for (SchoolType school : schools) {
                List<CarrierSpell> slots = new ArrayList<>();
                for (int slot = 0; slot < SLOT_COUNT; slot++) {
                    CarrierSpell carrier = new CarrierSpell(slot, carrierId(school, slot), school);
                    helper.register(carrier.getSpellResource(), carrier);
                    slots.add(carrier);
                }
                CARRIERS.put(school.getId(), List.copyOf(slots));
                // Slot -1 makes carrierId use the "scroll" suffix instead of a number.
                CarrierSpell export = new CarrierSpell(-1, carrierId(school, -1), school);
                helper.register(export.getSpellResource(), export);
                EXPORTS.put(school.getId(), export);
            }
        });
    }

    /**
     * Slot numbers are shown from 1, so slot 0 of the general school becomes
     * jalletix:custom_spell_1 and slot -1 becomes jalletix:custom_spell_scroll. A school id
     * foo:bar_baz at slot 2 becomes custom_spell_foo_cbar_ubaz_3.
     */
    private static ResourceLocation carrierId(SchoolType school, int slot) {
        String suffix = slot < 0 ? "scroll" : Integer.toString(slot + 1);
        if (school.getId().equals(IronsSchools.GENERAL_ID)) {
            return GeneralMethods.fromNamespaceAndPath("jalletix", "custom_spell_" + suffix);
        }
        // Escape the school id so it fits into a single resource path segment.
        String schoolId = school.getId().toString()
                .replace("_", "_u").replace(":", "_c")
                .replace("/", "_s").replace(".", "_d").replace("-", "_h");
        return GeneralMethods.fromNamespaceAndPath("jalletix", "custom_spell_" + schoolId + "_" + suffix);
    }

    public static CarrierSpell carrier(int slot) {
        return carrier(slot, "none");
    }

    /**
     * Rejects slots outside 0 to SLOT_COUNT - 1 before the school name is resolved through
     * IronsSchools.resolve.
     */
    public static CarrierSpell carrier(int slot, String school) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid custom spell slot");
        }
        return CARRIERS.get(IronsSchools.resolve(school).getId()).get(slot);
    }

    /**
     * Map.get yields null when the resolved school id has no export carrier recorded.
     */
    public static CarrierSpell export(String school) {
        return EXPORTS.get(IronsSchools.resolve(school).getId());
    }

    public static void sync(ServerPlayer player, List<SpellDefinition> spells, List<UUID> slots) {
        IronsNetwork.sync(player, spells, slots);
    }

    /**
     * Returns the result of the carrier's cast attempt. Every IOException or
     * IllegalArgumentException on the way is shown to the player through tell and gives false.
     */
    public static boolean castEquipped(ServerPlayer player, UUID id) {
        try {
            // The learned slot is the position of the spell id in the player's slot list; -1 means
            // the spell is not learned.
            int slot = SpellBookService.ironSlots(player).indexOf(id);
            if (slot < 0) {
                throw new IllegalArgumentException("This spell has no learned slot.");
            }
            SpellDefinition definition = SpellBookService.ironSpell(player, slot)
                    .orElseThrow(() -> new IllegalArgumentException("This learned spell was deleted."));
            // The expected carrier follows the spell's current school, so a book inscribed under
            // an older school holds a different carrier for the same slot.
            CarrierSpell spell = carrier(slot, definition.school());
            SpellSelectionManager selections = new SpellSelectionManager(player);
            boolean staleSchool = false;
            // Only spellbook-sourced options for a carrier in this slot can cast this spell; all
            // other options are skipped.
            for (SpellSelectionManager.SelectionOption option : selections.getAllSpells()) {
                if (!(option.spellData.getSpell() instanceof CarrierSpell entry) || entry.slot() != slot
                        || option.getCastSource() != CastSource.SPELLBOOK) {
                    continue;
                }
                // The stack is read according to the selection slot the option came from: main
                // hand, off hand, or otherwise the player's equipped spellbook.
                ItemStack book;
                if (SpellSelectionManager.MAINHAND.equals(option.slot)) {
                    book = player.m_21205_();
                } else if (SpellSelectionManager.OFFHAND.equals(option.slot)) {
                    book = player.m_21206_();
                } else {
                    book = Utils.getPlayerSpellbookStack(player);
                }
                // The book must be bound to this player's UUID, this slot, this spell id and this
                // carrier entry.
                if (book == null || !BookBindings.matches(book, player.m_20148_(), slot, id, entry)) {
                    continue;
                }
                // A bound carrier of another school is only remembered, so the school-changed
                // message is used only when no current carrier is found.
                if (entry != spell) {
                    staleSchool = true;
                    continue;
                }
                // Casts at level 1 from the spellbook, passing the option's selection slot.
                return spell.attemptInitiateCast(
                        book, 1, player.m_9236_(), player, CastSource.SPELLBOOK, true, option.slot);
            }
            if (staleSchool) {
                throw new IllegalArgumentException(
                        "This spell's school changed. Export its current scroll and inscribe it again.");
            }
            throw new IllegalArgumentException(
                    "Inscribe this spell's scroll into an Iron's spell book, then equip that book in its spellbook slot.");
        } catch (IOException | IllegalArgumentException exception) {
            tell(player, exception.getMessage());
            return false;
        }
    }

    /**
     * Returns 1 on success and 0 on any failure. A null request falls back to the player's
     * equipped spell.
     */
    public static int exportScroll(ServerPlayer player, UUID requested) {
        UUID id = requested == null ? SpellBookService.equipped(player) : requested;
        if (id == null) {
            tell(player, "Equip a saved spell before exporting its scroll.");
            return 0;
        }
        try {
            SpellDefinition spell = SpellBookService.store(player).find(id)
                    .orElseThrow(() -> new IllegalArgumentException("Save this spell before exporting it."));
            // A spell with no actions cannot be exported.
            if (spell.actions().isEmpty()) {
                throw new IllegalArgumentException("Add an action before exporting this spell.");
            }
            ItemStack scroll = CustomSpellScroll.create(spell);
            if (!player.m_150109_().m_36054_(scroll)) {
                player.m_36176_(scroll, false);
            }
            tell(player, "Exported " + spell.name() + ". Place its scroll and a spell book in an inscription table.");
            return 1;
        } catch (IOException | IllegalArgumentException exception) {
            tell(player, "Cannot export scroll: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Applies only to carrier spells cast by server players. The cooldown stands only when the
     * player's extra cast data is a Prepared whose executed flag is set, and then it takes that
     * data's tick count; otherwise the cooldown event is cancelled, so a carrier cast that did not
     * execute leaves no cooldown.
     */
    @SubscribeEvent
    public static void cooldown(SpellCooldownAddedEvent.Pre event) {
        if (!(event.getSpell() instanceof CarrierSpell)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (MagicData.getPlayerMagicData(player).getAdditionalCastData()
                instanceof CarrierSpell.Prepared data && data.executed) {
            event.setEffectiveCooldown(data.cooldownTicks);
        } else {
            event.setCanceled(true);
        }
    }

    /**
     * Shared by the methods above to show status and error text to the player.
     */
    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }
}
