/*
 * Game tests that check how custom JSON spells map onto the spell-book mod's magic schools, from
 * the name lookup through book inscription, native casting, school damage and later library edits.
 * Each test builds its own fake players and a floating cow target through the private fixture
 * helpers, wraps any spell context with IronsSchoolDamage.prepare, and compares target health and
 * motion with values worked out by hand. Spell damage events are watched by registering a
 * SchoolDamageHook on the Forge event bus for one target. Every test must release what it created
 * (the hook, the target and the player's stored spells and runtime) in finally blocks or in the
 * deferred check, so fixtures do not leak into later tests.
 */
package com.jalletix.compat.irons;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.Wc3Actions;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Without the class-name prefix, the "empty" template resolves directly in the jalletix
 * namespace.
 */
@PrefixGameTestTemplate(false)
public final class IronsSchoolGameTests {
    /**
     * Holds only static test methods and is never instantiated.
     */
    private IronsSchoolGameTests() {}

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 10)
    public static void registeredSchoolNamesResolveWhileUnknownValuesStayGeneral(GameTestHelper helper) {
        helper.m_246336_(
                IronsSchools.resolve("fire") == SchoolRegistry.FIRE.get()
                        && IronsSchools.resolve("Fire") == SchoolRegistry.FIRE.get()
                        && IronsSchools.resolve("irons_spellbooks:fire") == SchoolRegistry.FIRE.get()
                        && IronsSchools.resolve("eldritch") == SchoolRegistry.ELDRITCH.get(),
                "Short names, case-insensitive names and registered resource IDs must select the native school");
        // Covers a reserved word, an empty string, a display-style name with spaces, an ID in a
        // namespace that is not installed, and a malformed ID with repeated separators.
        for (String name : new String[]{"none", "", "Unregistered School", "not_installed:water", "invalid:::school"}) {
            helper.m_246336_(IronsSchools.resolve(name) == IronsSchools.general(),
                    "An unregistered school must resolve to General: " + name);
            // Round-tripping through toJson and fromJson shows that the school falling back to
            // General is only a lookup result, while the stored string stays exactly as written.
            SpellDefinition definition = spell(name, "[{\"type\":\"wait\",\"seconds\":0.1}]");
            helper.m_246336_(SpellDefinition.fromJson(definition.toJson()).school().equals(name),
                    "Resolving General must not replace the author's original school string");
        }
        // Compares by reference: a missing school and "none" must both hand back the same carrier
        // object as slot 0 with no school.
        helper.m_246336_(IronsCompat.carrier(0) == IronsCompat.carrier(0, "none")
                && IronsCompat.carrier(0, "missing") == IronsCompat.carrier(0),
                "Unknown schools must share the slot's neutral carrier, without creating unrelated identities");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void twoPlayersCanInscribeAndCastDifferentSchoolsAtTheSamePersonalSlot(GameTestHelper helper)
            throws IOException {
        // Two separate fake players give each spell its own library, so both spells land in the
        // same personal slot index.
        ServerPlayer firePlayer = player(helper);
        ServerPlayer icePlayer = player(helper);
        try {
            Inscribed fire = inscribe(firePlayer, spell("fire", "[{\"type\":\"wait\",\"seconds\":0.1}]"));
            Inscribed ice = inscribe(icePlayer, spell("ice", "[{\"type\":\"wait\",\"seconds\":0.1}]"));
            // Equal slots with different carrier objects show that carriers are keyed by slot and
            // school together, not by slot alone.
            helper.m_246336_(fire.carrier.slot() == ice.carrier.slot()
                            && fire.carrier != ice.carrier,
                    "The same personal slot must have independent registered Fire and Ice identities");
            helper.m_246336_(fire.carrier.getSchoolType() == SchoolRegistry.FIRE.get()
                            && ice.carrier.getSchoolType() == SchoolRegistry.ICE.get(),
                    "Inscribing another player's Ice spell must not mutate an existing Fire carrier");
            helper.m_246336_(fire.saved.school().equals("fire")
                            && ice.saved.school().equals("ice")
                            && ISpellContainer.get(fire.book).getSpellAtIndex(0).getSpell() == fire.carrier
                            && ISpellContainer.get(ice.book).getSpellAtIndex(0).getSpell() == ice.carrier,
                    "The imported JSON and the native book entry must retain the same school");
            // The Fire cast runs first, so the Ice checks below also show that one player's cast
            // leaves the other player's mana and cooldowns untouched.
            cast(helper, firePlayer, fire);
            cast(helper, icePlayer, ice);
            helper.m_246336_(MagicData.getPlayerMagicData(firePlayer).getMana() == 80.0f
                            && MagicData.getPlayerMagicData(icePlayer).getMana() == 80.0f
                            && MagicData.getPlayerMagicData(firePlayer).getPlayerCooldowns()
                            .isOnCooldown(fire.carrier)
                            && MagicData.getPlayerMagicData(icePlayer).getPlayerCooldowns()
                            .isOnCooldown(ice.carrier),
                    "Both schools must execute through the native mana and cooldown lifecycle independently");
            helper.m_177412_();
        } finally {
            cleanup(firePlayer);
            cleanup(icePlayer);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void firePowerAndResistanceApplyOnceAroundTheNativeDamageEvent(GameTestHelper helper) {
        ServerPlayer caster = player(helper);
        Cow target = target(helper);
        // A one-element array lets the event lambda change the count that the test body reads
        // later.
        int[] events = {0};
        SchoolDamageHook hook = new SchoolDamageHook(target, event -> {
            events[0]++;
            // Original amount is 10 times 1.5 general power times 1.2 Fire power, which gives 18;
            // the hook then adds 2, so 20 reaches resistance.
            near(helper, event.getOriginalAmount(), 18.0,
                    "The native event must receive JSON 10 times general 1.5 times Fire 1.2");
            helper.m_246336_(event.getSpellDamageSource().spell().getSchoolType() == SchoolRegistry.FIRE.get(),
                    "Native damage integrations must see the Fire carrier");
            event.setAmount(event.getAmount() + 2.0f);
        });
        MinecraftForge.EVENT_BUS.register(hook);
        try {
            // The caster's powers are set before the context is prepared, so prepare can read
            // them; the target's resistances are read when the hit lands.
            attribute(caster, AttributeRegistry.SPELL_POWER.get(), 1.5);
            attribute(caster, AttributeRegistry.FIRE_SPELL_POWER.get(), 1.2);
            attribute(target, AttributeRegistry.SPELL_RESIST.get(), 1.1);
            attribute(target, AttributeRegistry.FIRE_MAGIC_RESIST.get(), 1.2);
            // A known non-zero velocity is given to the target so the velocity checks can show
            // school damage neither clears it nor adds knockback to it.
            Vec3 moving = new Vec3(0.17, 0.12, -0.23);
            target.m_20256_(moving);
            SpellContext context = IronsSchoolDamage.prepare(
                    context(helper, caster, target), IronsCompat.carrier(0, "fire"));
            helper.m_246336_(Wc3Actions.damage(context, target, 10.0),
                    "The native school hit must be accepted");
            // 20 times 0.68 is 13.6, so health goes from 100 to 86.4; 0.68 matches 2 minus 1.1
            // times 1.2, just as the General test's 0.8 is 2 minus 1.2.
            near(helper, target.m_21223_(), 86.4,
                    "The event-adjusted 20 damage must receive the native 0.68 resistance multiplier exactly once");
            helper.m_246336_(events[0] == 1,
                    "One damage action must dispatch exactly one Iron's SpellDamageEvent");
            velocity(helper, target, moving,
                    "Native school damage must retain preexisting motion without automatic knockback");
            // Same context and same tick as the first hit, so this shows that back-to-back pulses
            // are not swallowed by the target's recovery after a hit.
            helper.m_246336_(Wc3Actions.damage(context, target, 10.0),
                    "The next same-tick action pulse must bypass hurt cooldown without resetting target i-frames");
            // A second 13.6 from 86.4 leaves 72.8, the same reduction as the first pulse.
            near(helper, target.m_21223_(), 72.8,
                    "Rapid repeated school damage must apply the full amount on every configured pulse");
            helper.m_246336_(events[0] == 2,
                    "Two action pulses must emit exactly two native school damage events");
            velocity(helper, target, moving,
                    "Repeated school damage must not accumulate knockback or erase existing motion");
            helper.m_246336_(target.m_21188_() == caster
                            && target.m_21232_() == caster,
                    "School damage must retain caster attribution and kill credit");
            // The hook is removed here, before the ordinary hit, so its extra 2 damage cannot
            // reach it; the finally block removes it again for paths that fail earlier.
            MinecraftForge.EVENT_BUS.unregister(hook);
            // Velocity and the recovery field are zeroed so the ordinary hit below starts from
            // rest, and its knockback alone can be measured by nativeKnockback.
            target.m_20256_(Vec3.f_82478_);
            target.f_19802_ = 0;
            helper.m_246336_(target.m_6469_(helper.m_177100_().m_269111_()
                                    .m_269075_(caster), 2.0f),
                    "An ordinary hit after school damage must still use LivingEntity.hurt");
            // A plain 2-damage hit takes 72.8 down to 70.8, which shows that no spell power or
            // resistance multiplier is left on the target.
            near(helper, target.m_21223_(), 70.8,
                    "Spell power and resistance must not leak into ordinary damage");
            nativeKnockback(helper, target);
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(hook);
            target.m_146870_();
            cleanup(caster);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void generalDamageUsesOnlyGeneralPowerAndResistance(GameTestHelper helper) {
        ServerPlayer caster = player(helper);
        Cow target = target(helper);
        try {
            attribute(caster, AttributeRegistry.SPELL_POWER.get(), 1.5);
            // Large Fire and Ender values are decoys: any use of them would move the result far
            // away from 88.
            attribute(caster, AttributeRegistry.FIRE_SPELL_POWER.get(), 4.0);
            attribute(caster, AttributeRegistry.ENDER_SPELL_POWER.get(), 4.0);
            attribute(target, AttributeRegistry.SPELL_RESIST.get(), 1.2);
            attribute(target, AttributeRegistry.FIRE_MAGIC_RESIST.get(), 4.0);
            attribute(target, AttributeRegistry.ENDER_MAGIC_RESIST.get(), 4.0);
            SpellContext context = IronsSchoolDamage.prepare(
                    context(helper, caster, target), IronsCompat.carrier(0, "Unknown Magic"));
            helper.m_246336_(Wc3Actions.damage(context, target, 10.0),
                    "An unknown school must still deal General damage");
            // 10 times 1.5 is 15, times 0.8 (2 minus 1.2) is 12, so health goes from 100 to 88.
            near(helper, target.m_21223_(), 88.0,
                    "General uses 10 times 1.5 general power times 0.8 general resistance without elemental factors");
            velocity(helper, target, Vec3.f_82478_,
                    "General school damage must also suppress automatic knockback");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            cleanup(caster);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void canceledSchoolDamageDoesNotHurtAndReleasesKnockbackSuppression(GameTestHelper helper) {
        ServerPlayer caster = player(helper);
        Cow target = target(helper);
        int[] events = {0};
        // This hook cancels every spell damage event for the target, so the hit must be rejected
        // before health or motion change.
        SchoolDamageHook hook = new SchoolDamageHook(target, event -> {
            events[0]++;
            event.setCanceled(true);
        });
        MinecraftForge.EVENT_BUS.register(hook);
        try {
            SpellContext context = IronsSchoolDamage.prepare(
                    context(helper, caster, target), IronsCompat.carrier(0, "eldritch"));
            helper.m_277053_(Wc3Actions.damage(context, target, 10.0),
                    "Canceling Iron's damage event must reject the spell hit");
            near(helper, target.m_21223_(), 100.0,
                    "A canceled school hit must not subtract health");
            velocity(helper, target, Vec3.f_82478_,
                    "A canceled school hit must not introduce motion");
            // The hurt-state field staying at zero shows the hit never reached the ordinary hurt
            // path.
            helper.m_246336_(events[0] == 1 && target.f_20916_ == 0,
                    "The native cancellation must happen before ordinary hurt processing");
            MinecraftForge.EVENT_BUS.unregister(hook);
            helper.m_246336_(target.m_6469_(helper.m_177100_().m_269111_()
                    .m_269075_(caster), 2.0f), "The ordinary hit after cancellation must succeed");
            near(helper, target.m_21223_(), 98.0,
                    "Only the later ordinary hit may reduce health");
            nativeKnockback(helper, target);
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(hook);
            target.m_146870_();
            cleanup(caster);
        }
    }

    /**
     * A longer time limit leaves room for the 0.3-second timer and the 12-tick deferred check.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 25)
    public static void detachedTimerRetainsSchoolAndPowerCapturedBeforeLibraryEdits(GameTestHelper helper)
            throws IOException {
        ServerPlayer caster = player(helper);
        Cow target = target(helper);
        // Because events is checked only in the deferred callback, the count covers the timer's
        // pulse after the library was edited.
        int[] events = {0};
        SchoolDamageHook hook = new SchoolDamageHook(target, event -> {
            events[0]++;
            helper.m_246336_(event.getSpellDamageSource().spell().getSchoolType() == SchoolRegistry.FIRE.get(),
                    "A running timer must retain the school's cast snapshot after its JSON changes");
            // 10 damage times 2.0 Fire power (general power left at its default) gives 20; after
            // the edits the same pulse would be 40 with Fire power 4 or 30 with Ice power 3.
            near(helper, event.getOriginalAmount(), 20.0,
                    "A delayed pulse must use the power captured when the cast began");
        });
        MinecraftForge.EVENT_BUS.register(hook);
        try {
            attribute(caster, AttributeRegistry.FIRE_SPELL_POWER.get(), 2.0);
            SpellDefinition source = spell("fire", """
                    [{"type":"forEachNearby","position":"target","radius":1,"actions":[
                      {"type":"startTimer","name":"School snapshot","delay":0.3,
                       "actions":[{"type":"damage","amount":10}]}]}]
                    """);
            SpellBookService.store(caster).save(source);
            // Execution starts with the definition as saved, so the timer's actions and school are
            // fixed here, before the store is rewritten below.
            ActionCoreTickEventMethods.execute(
                    caster, new CustomSpellAction(context(helper, caster, target), source));
            // Rebuilds the definition with every field copied except the school, which becomes
            // "ice", under the same ID, so only the library copy changes.
            SpellBookService.store(caster).save(new SpellDefinition(
                    source.id(), source.name(), source.cooldownSeconds(), source.rangeBlocks(),
                    source.variables(), source.actions(), source.icon(), "ice"));
            attribute(caster, AttributeRegistry.FIRE_SPELL_POWER.get(), 4.0);
            attribute(caster, AttributeRegistry.ICE_SPELL_POWER.get(), 3.0);
            // Waits 12 ticks, longer than the 0.3-second timer delay, so the delayed pulse has
            // fired before health is checked.
            helper.m_177306_(12L, () -> {
                try {
                    // No resistances are set in this test, so the 20 original damage is taken in
                    // full and health goes from 100 to 80.
                    near(helper, target.m_21223_(), 80.0,
                            "The old Fire timer must not recalculate power or switch to the edited Ice school");
                    helper.m_246336_(events[0] == 1,
                            "The detached timer must deliver exactly one native school damage event");
                    helper.m_177412_();
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(hook);
                    target.m_146870_();
                    cleanup(caster);
                }
            });
        } catch (IOException | RuntimeException | Error failure) {
            MinecraftForge.EVENT_BUS.unregister(hook);
            target.m_146870_();
            cleanup(caster);
            throw failure;
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void editedSchoolRequiresReinscriptionAndDiscardKeepsItsSavedDefinition(GameTestHelper helper)
            throws IOException {
        ServerPlayer player = player(helper);
        try {
            Inscribed original = inscribe(player,
                    spell("fire", "[{\"type\":\"wait\",\"seconds\":0.1}]"));
            // Same ID and fields as the inscribed spell with only the school changed, so the book
            // still points at a definition whose school no longer matches its Fire carrier.
            SpellDefinition edited = new SpellDefinition(original.saved.id(), original.saved.name(),
                    original.saved.cooldownSeconds(), original.saved.rangeBlocks(), original.saved.variables(),
                    original.saved.actions(), original.saved.icon(), "eldritch");
            SpellBookService.store(player).save(edited);
            // Mana is filled first so the unchanged value below proves the rejected cast charged
            // nothing.
            MagicData.getPlayerMagicData(player).setMana(100.0f);
            helper.m_277053_(original.carrier.attemptInitiateCast(original.book, 1, player.m_9236_(), player,
                            CastSource.SPELLBOOK, true, ""),
                    "A stale Fire book entry must not cast a newly edited Eldritch definition using Fire bonuses");
            helper.m_246336_(MagicData.getPlayerMagicData(player).getMana() == 100.0f,
                    "School mismatch rejection must not charge mana");
            InscriptionTableMenu menu = menu(player, original.book);
            // The scroll is made from the edited definition, so its carrier must be the Eldritch
            // export carrier.
            ItemStack scroll = CustomSpellScroll.create(edited);
            helper.m_246336_(CustomSpellScroll.read(scroll).school().equals("eldritch")
                            && ISpellContainer.get(scroll).getSpellAtIndex(0).getSpell()
                            == IronsCompat.export("eldritch"),
                    "Exported snapshots and their native scroll carrier must both retain the selected school");
            menu.getScrollSlot().m_5852_(scroll);
            menu.doInscription(0);
            // The expected carrier keeps the original slot index and takes the new school, which
            // matches a replacement made in place.
            CarrierSpell updated = IronsCompat.carrier(original.carrier.slot(), "eldritch");
            ItemStack book = menu.getSpellBookSlot().m_7993_();
            helper.m_246336_(menu.getScrollSlot().m_7993_().m_41619_()
                            && ISpellContainer.get(book).getSpellAtIndex(0).getSpell() == updated
                            && BookBindings.matches(book, player.m_20148_(), updated.slot(), edited.id()),
                    "Reinscription must replace the stale school at the original bound library slot");
            // Two menu button presses, ids 0 and -2, act on the inscribed entry; afterwards the
            // book's first entry must be empty while the JSON stays saved and no scroll appears in
            // the result slot.
            menu.m_6366_(player, 0);
            menu.m_6366_(player, -2);
            helper.m_246336_(ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).getSpellAtIndex(0).equals(
                            SpellData.EMPTY)
                    && SpellBookService.store(player).find(edited.id()).orElseThrow().school().equals("eldritch")
                    && menu.getResultSlot().m_7993_().m_41619_(),
                    "School-specific entries must remain disposable without deleting JSON or generating a replacement scroll");
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * Builds a definition with a fresh random ID, fixed cooldown, range and icon, and the given
     * school, parsing the actions text as a JSON array of objects.
     */
    private static SpellDefinition spell(String school, String actions) {
        List<JsonObject> nodes = new ArrayList<>();
        // Throws if the text is not an array or if any element is not an object, so fixtures must
        // pass an array of action objects.
        JsonParser.parseString(actions).getAsJsonArray()
                .forEach(node -> nodes.add(node.getAsJsonObject()));
        return new SpellDefinition(UUID.randomUUID(), "School fixture", 1.0, 8.0,
                new JsonObject(), nodes, "jalletix:textures/spell_icons/default.png", school);
    }

    /**
     * Inscribes one scroll into a new spell book through the real inscription menu, then reads
     * back what was stored. It takes the first stored spell, so the player's store must be empty
     * beforehand, which the random fake player from player() provides.
     */
    private static Inscribed inscribe(ServerPlayer player, SpellDefinition source) throws IOException {
        ItemStack book = new ItemStack(ItemRegistry.IRON_SPELL_BOOK.get());
        ((SpellBook) book.m_41720_()).initializeSpellContainer(book);
        InscriptionTableMenu menu = menu(player, book);
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(source));
        menu.doInscription(0);
        SpellDefinition saved = SpellBookService.store(player).list().get(0);
        // The carrier is found from the saved spell's position in the player's slot list together
        // with its saved school, the same pair the book entry should refer to.
        CarrierSpell carrier = IronsCompat.carrier(
                SpellBookService.ironSlots(player).indexOf(saved.id()), saved.school());
        return new Inscribed(saved, carrier, menu.getSpellBookSlot().m_7993_().m_41777_());
    }

    /**
     * Puts the book in a new inscription menu and makes that menu the player's open menu; cleanup
     * points it back at the player's own menu.
     */
    private static InscriptionTableMenu menu(ServerPlayer player, ItemStack book) {
        InscriptionTableMenu menu = new InscriptionTableMenu(
                1, player.m_150109_(), ContainerLevelAccess.f_39287_);
        menu.getSpellBookSlot().m_5852_(book);
        player.f_36096_ = menu;
        return menu;
    }

    /**
     * Runs the whole native cast at level 1 from a spell book within one tick: initiate, cast,
     * then server completion. Mana is refilled to 100 first, so the mana and cooldown checks in
     * the caller measure this cast alone.
     */
    private static void cast(GameTestHelper helper, ServerPlayer player, Inscribed spell) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        magic.setMana(100.0f);
        helper.m_246336_(spell.carrier.attemptInitiateCast(
                        spell.book, 1, player.m_9236_(), player, CastSource.SPELLBOOK, true, ""),
                "The correctly bound school carrier must initiate a native cast");
        spell.carrier.castSpell(player.m_9236_(), 1, player, CastSource.SPELLBOOK, true);
        spell.carrier.onServerCastComplete(player.m_9236_(), 1, player, magic, false);
    }

    /**
     * Each call creates a distinct fake player with a random UUID, so spell stores and magic data
     * are never shared between tests or between the two players of one test.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, "School_" + id.toString().substring(0, 8)));
        player.m_143403_(GameType.SURVIVAL);
        // Placed 8 blocks toward negative x from where target() spawns the cow, at the same height
        // and depth, with yaw -90 and pitch 0.
        player.m_146884_(helper.m_177227_(new Vec3(8.5, 2.0, 16.5)));
        player.m_20242_(true);
        player.m_146922_(-90.0f);
        player.m_146926_(0.0f);
        return player;
    }

    /**
     * Spawns a cow with 100 health and a second attribute set to 0, with no starting velocity, so
     * health and motion checks start from known values.
     */
    private static Cow target(GameTestHelper helper) {
        Cow target = helper.m_177326_(EntityType.f_20557_, new Vec3(16.5, 2.0, 16.5));
        target.m_20242_(true);
        target.m_6853_(true);
        attribute(target, Attributes.f_22276_, 100.0);
        attribute(target, Attributes.f_22278_, 0.0);
        target.m_21153_(100.0f);
        target.m_20256_(Vec3.f_82478_);
        return target;
    }

    /**
     * Aims the context at the target's position, with a unit direction from caster to target and a
     * fresh random cast ID.
     */
    private static SpellContext context(GameTestHelper helper, ServerPlayer caster, Cow target) {
        return new SpellContext(caster, helper.m_177100_(), target.m_20182_(),
                target.m_20182_().m_82546_(caster.m_20182_()).m_82541_(), UUID.randomUUID());
    }

    private static void attribute(LivingEntity entity, Attribute attribute, double value) {
        // Fails at once with the attribute's name if the entity lacks that attribute, rather than
        // failing later with a null error.
        Objects.requireNonNull(entity.m_21051_(attribute), "Fixture is missing " + attribute.m_22087_())
                .m_22100_(value);
    }

    private static void near(GameTestHelper helper, double actual, double expected, String reason) {
        // Uses an absolute tolerance of 0.0001, which is loose enough for float health values such
        // as 86.4.
        helper.m_246336_(Math.abs(actual - expected) < 0.0001,
                reason + "; expected=" + expected + ", actual=" + actual);
    }

    private static void velocity(GameTestHelper helper, Cow target, Vec3 expected, String reason) {
        // Compares squared distance with a very small bound, so this is an almost exact match on
        // velocity, including the all-zero case.
        helper.m_246336_(target.m_20184_().m_82557_(expected) < 1.0e-12,
                reason + "; expected=" + expected + ", actual=" + target.m_20184_());
    }

    private static void nativeKnockback(GameTestHelper helper, Cow target) {
        // A later ordinary hit from the caster, who sits at lower x, must push the target toward
        // positive x and lift it; both parts above 0.3 show that normal knockback works again.
        helper.m_246336_(target.m_20184_().f_82479_ > 0.3 && target.m_20184_().f_82480_ > 0.3,
                "School damage must release suppression before a later ordinary attack; actual="
                        + target.m_20184_());
    }

    /**
     * Cancels running spells and casting state, forgets cached book data, restores the open menu
     * and deletes every stored spell. The player is discarded in the finally block even when
     * deleting fails, and a failed delete is rethrown as an unchecked error.
     */
    private static void cleanup(ServerPlayer player) {
        SpellRuntime.cancelAll(player);
        MagicData.getPlayerMagicData(player).resetCastingState();
        SpellBookService.forget(player);
        player.f_36096_ = player.f_36095_;
        try {
            for (SpellDefinition spell : SpellBookService.store(player).list()) {
                SpellBookService.store(player).delete(spell.id());
            }
            // Reads the player's slot list once more after the deletes.
            SpellBookService.ironSlots(player);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not clean school fixture", failure);
        } finally {
            player.m_146870_();
        }
    }

    /**
     * Holds the stored definition, the carrier worked out for its slot and school, and the book
     * taken from the menu's book slot after inscription.
     */
    private record Inscribed(SpellDefinition saved, CarrierSpell carrier, ItemStack book) {}

    /**
     * Registered as an instance on the Forge event bus; the class and the subscriber method are
     * public so the bus can call onDamage.
     */
    public static final class SchoolDamageHook {
        private final LivingEntity watched;
        private final Consumer<SpellDamageEvent> callback;

        SchoolDamageHook(LivingEntity watched, Consumer<SpellDamageEvent> callback) {
            this.watched = watched;
            this.callback = callback;
        }

        @SubscribeEvent
        public void onDamage(SpellDamageEvent event) {
            // Compares by reference so spell damage to any other entity in the shared world is
            // ignored and does not change a test's event count.
            if (event.getEntity() == watched) {
                callback.accept(event);
            }
        }
    }
}
