/*
 * Runs the mod against Iron's Spells in one fixed order: carrier and school registration,
 * exporting a saved spell as a scroll, inscribing it through Iron's inscription table menu,
 * discarding it again, casting from the equipped book, and finally the client's names, icons,
 * cooldowns and HUD placement. One host and one player are started once, and every test works on
 * them, so later tests depend on state that earlier ones leave behind. Test 3 saves FireballAction
 * and puts its scroll in the inventory, and test 5 then takes that scroll. The helpers drive the
 * host with scripted input lines through run and read the last action-bar message.
 */
package com.jalletix.irons;

import com.jalletix.TestHost;
import com.jalletix.client.SpellIcons;
import com.jalletix.compat.irons.BookBindings;
import com.jalletix.compat.irons.CarrierSpell;
import com.jalletix.compat.irons.CustomSpellScroll;
import com.jalletix.compat.irons.IronsClient;
import com.jalletix.compat.irons.IronsCompat;
import com.jalletix.compat.irons.IronsSchools;
import com.jalletix.compat.irons.ScrollInscription;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.example.ExampleHost;
import com.jalletix.server.SpellBookService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.CooldownInstance;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.config.ClientConfigs;
import io.redspace.ironsspellbooks.gui.overlays.SpellBarOverlay;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Iron's integration from the start with Iron's loaded. The host applies no mixins, so the tests
 * call what each mixin's injection calls (ScrollInscription.handle / discard, IronsClient.icon)
 * on Iron's table menu. The tests build on each other: the scroll exported in 2 is inscribed in 3.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IronsIntegrationTest {
    /**
     * Static because it is set up in the static start method and shared by every ordered test.
     */
    private static ExampleHost host;
    private static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(true);
        dev = host.player();
        // No mana regeneration, so mana shows exactly what casts paid.
        dev.m_21051_(AttributeRegistry.MANA_REGEN.get()).m_22100_(0);
    }

    // ---- 1. Loading ----

    @Test
    @Order(1)
    void generalSchoolAndCarriersRegisterInOrderAndTheEditorResolvesSchoolNames() {
        List<String> expected = new ArrayList<>();
        // The school ids are sorted so the expected carrier list is built in a fixed order to
        // compare against the registry.
        List<String> schools = SchoolRegistry.REGISTRY.get().getKeys().stream().map(ResourceLocation::toString).sorted().toList();
        assertTrue(schools.contains("jalletix:general"), schools.toString());
        for (String school : schools) {
            // Ids are escaped by turning "_" into "_u" first and ":" into "_c" after, so
            // "irons_spellbooks:fire" becomes "irons_uspellbooks_cfire_". Doing ":" first would
            // turn its "_c" into "_uc". The general school gets no infix.
            String escaped = school.equals("jalletix:general") ? "" : school.replace("_", "_u").replace(":", "_c") + "_";
            // Each school gets ten numbered slot carriers, 1 to 10, followed by one scroll
            // carrier.
            for (int slot = 1; slot <= 10; slot++) expected.add("jalletix:custom_spell_" + escaped + slot);
            expected.add("jalletix:custom_spell_" + escaped + "scroll");
        }
        List<String> carriers = SpellRegistry.REGISTRY.get().getKeys().stream().map(ResourceLocation::toString)
                .filter(id -> id.startsWith("jalletix:")).toList();
        // List equality checks the order as well as the contents, so the carriers must have
        // registered school by school, slots before the scroll.
        assertEquals(expected, carriers);
        // The index is zero-based and the id suffix one-based: index 2 gives "_3", as the next
        // assertion checks.
        CarrierSpell fire = IronsCompat.carrier(2, "fire");
        assertEquals("jalletix:custom_spell_irons_uspellbooks_cfire_3", fire.getSpellId());
        assertEquals(SchoolRegistry.FIRE.get(), fire.getSchoolType());

        run("key ]", "click New spell", "click Settings");
        // The four backspaces clear "none", and " FIRE" is typed with a leading space and in
        // capitals; the picker still shows it resolving to the Fire school.
        String picker = run("click General", "click text box: none", "key BACKSPACE", "key BACKSPACE",
                "key BACKSPACE", "key BACKSPACE", "type  FIRE");
        assertTrue(picker.contains("Resolves to: Fire"), picker);
        assertTrue(run("click Use entered value").contains("[Fire]"));
        run("click Fire", "click text box:");
        for (int i = 0; i < 5; i++) run("key BACKSPACE");
        // The field is cleared first, so an unknown name is the only text, and the picker falls
        // back to General instead of rejecting it.
        picker = run("type no_such_school");
        assertTrue(picker.contains("Resolves to: General"), picker);
        closeScreens();
    }

    @Test
    @Order(2)
    void schoolLookupRules() {
        // A missing value, the literal "none" and a name that is not a valid id all fall back to
        // the general school.
        for (String general : new String[] {null, "none", "Bad Name!"}) {
            assertEquals(IronsSchools.general(), IronsSchools.resolve(general), general);
        }
        // A full namespaced Iron's id resolves directly to that school.
        assertEquals(SchoolRegistry.ICE.get(), IronsSchools.resolve("irons_spellbooks:ice"));
    }

    // ---- 2. Export ----

    @Test
    @Order(3)
    void exportScrollButtonGivesANamedScrollWithIconSchoolAndTooltip() throws Exception {
        // Creates the spell from a template, saves it and reselects it; later tests find this
        // spell by name through only.
        run("key ]", "click From template", "click FireballAction", "click Save", "click Back", "click FireballAction");
        // The rendered book view is kept only as the failure message for the assertion at the end.
        String book = run("click Export scroll", "tick");
        SpellDefinition saved = store(dev).list().stream().filter(spell -> spell.name().equals("FireballAction")).findFirst().orElseThrow();
        ItemStack scroll = scrollInInventory();
        assertEquals("FireballAction Scroll", scroll.m_41786_().getString());
        assertEquals(saved.icon(), CustomSpellScroll.icon(scroll));
        // sameContent compares what the spell does, not its id, so the scroll carries the whole
        // definition.
        assertTrue(PlayerSpellStore.sameContent(saved, CustomSpellScroll.read(scroll)));
        List<Component> tooltip = new ArrayList<>();
        scroll.m_41720_().m_7373_(scroll, dev.m_9236_(), tooltip, TooltipFlag.f_256752_);
        // The first tooltip line is the school's display name, resolved by the same lookup the
        // exporter uses.
        assertEquals("School: " + IronsSchools.resolve(saved.school()).getDisplayName().getString(), tooltip.get(0).getString());
        assertTrue(lastMessage().startsWith("Exported FireballAction."), book);
        closeScreens();
    }

    @Test
    @Order(4)
    void exportRefusesASpellWithoutActionsAndNothingEquipped() throws Exception {
        // Creates and saves a spell with no actions, which shows up as "New Spell".
        String book = run("key ]", "click New spell", "click Save", "click Back", "click New Spell");
        assertTrue(book.contains("[Export scroll] inactive"), book);
        UUID blank = store(dev).list().stream().filter(spell -> spell.actions().isEmpty()).findFirst().orElseThrow().id();
        int scrolls = countScrolls();
        run("tick 10");
        // Calls the service directly, past the inactive button, to show the server refuses too; 0
        // means no scroll was handed out.
        assertEquals(0, SpellBookService.exportScroll(dev, blank));
        assertEquals("Cannot export scroll: Add an action before exporting this spell.", lastMessage());
        run("tick 10");
        // A null id stands for having nothing equipped.
        assertEquals(0, SpellBookService.exportScroll(dev, null));
        assertEquals("Equip a saved spell before exporting its scroll.", lastMessage());
        // Neither refusal added a scroll to the inventory.
        assertEquals(scrolls, countScrolls());
        // Deleted so that test 5 sees exactly one saved spell.
        store(dev).delete(blank);
        closeScreens();
    }

    // ---- 3. Inscription ----

    @Test
    @Order(5)
    void inscribingTheExportedScrollLearnsTheSpellAndBindsTheBook() throws Exception {
        // The inventory scroll is emptied, so the only copy is the one placed in the table.
        ItemStack scroll = takeScroll();
        InscriptionTableMenu menu = table(book(), scroll);
        // handle returns true whenever it takes over the click, even when it refuses (see test 6);
        // false leaves the click to Iron's table.
        assertTrue(ScrollInscription.handle(menu, dev, 0));
        SpellDefinition learned = only("FireballAction");
        // A scroll whose content matches a saved spell reuses that spell instead of adding one.
        assertEquals(1, store(dev).list().size(), "same content reuses the saved spell");
        // The alias is the spell's position in the player's Iron's slot list, and it picks the
        // carrier.
        int alias = SpellBookService.ironSlots(dev).indexOf(learned.id());
        ItemStack book = menu.getSpellBookSlot().m_7993_();
        SpellData entry = ISpellContainer.get(book).getSpellAtIndex(0);
        // The book holds a carrier for the alias and school, not the spell itself; the binding on
        // the next line ties it to the player and spell id.
        assertEquals(IronsCompat.carrier(alias, learned.school()), entry.getSpell());
        assertTrue(BookBindings.matches(book, dev.m_20148_(), alias, learned.id()));
        assertTrue(menu.getScrollSlot().m_7993_().m_41619_(), "one scroll used up");
        assertEquals("Inscribed FireballAction. Equip the book in its spellbook slot to cast it.", lastMessage());
    }

    @Test
    @Order(6)
    void inscriptionCopiesUnderANewNameAndRefusesTakenSlotsForeignBooksAndAFullLibrary() throws Exception {
        SpellDefinition fireball = only("FireballAction");
        InscriptionTableMenu menu = table(book(), CustomSpellScroll.create(fireball));
        // Fills index 0 with the unchanged spell, so the refusals below have a taken slot and a
        // duplicate to hit.
        assertTrue(ScrollInscription.handle(menu, dev, 0));
        // Same name, other content: learned as a copy with a new id and name.
        SpellDefinition changed = new SpellDefinition(UUID.randomUUID(), fireball.name(), fireball.cooldownSeconds() + 1,
                fireball.rangeBlocks(), fireball.variables(), fireball.actions(), fireball.icon(), fireball.school());
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(changed));
        assertTrue(ScrollInscription.handle(menu, dev, 1));
        // The copy gets the next free name, " 2" appended, and a fresh id.
        SpellDefinition copy = only("FireballAction 2");
        assertFalse(copy.id().equals(fireball.id()));
        assertTrue(menu.getScrollSlot().m_7993_().m_41619_());
        assertTrue(BookBindings.matches(menu.getSpellBookSlot().m_7993_(), dev.m_20148_(),
                SpellBookService.ironSlots(dev).indexOf(copy.id()), copy.id()));

        // A taken book slot, and the same spell already in the book.
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(fireball));
        // A copy taken before the refusals lets the test check below that they left the book
        // untouched.
        ItemStack before = menu.getSpellBookSlot().m_7993_().m_41777_();
        // Index 1 already holds the copy, so the slot is refused before anything else is checked.
        assertTrue(ScrollInscription.handle(menu, dev, 1));
        assertTrue(lastMessage().startsWith("Cannot inscribe: Select an empty slot"), lastMessage());
        // Index 2 is empty, but the same spell already sits at index 0 of this book.
        assertTrue(ScrollInscription.handle(menu, dev, 2));
        assertEquals("Cannot inscribe: This spell slot is already present in that book. Choose another book.", lastMessage());
        // A refusal uses nothing up: the scroll stack still has one.
        assertEquals(1, menu.getScrollSlot().m_7993_().m_41613_());
        assertTrue(ItemStack.m_41728_(before, menu.getSpellBookSlot().m_7993_()));

        // Another player's book.
        ServerPlayer alex = new ServerPlayer(host.server(), host.server().m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()), "Alex"));
        // A second player opens their own table, so that the book gets bound to them.
        InscriptionTableMenu alexTable = new InscriptionTableMenu(2, alex.m_150109_(), ContainerLevelAccess.f_39287_);
        // The table is made the player's open menu, as it would be in the game.
        alex.f_36096_ = alexTable;
        alexTable.getSpellBookSlot().m_5852_(book());
        alexTable.getScrollSlot().m_5852_(CustomSpellScroll.create(fireball));
        assertTrue(ScrollInscription.handle(alexTable, alex, 0));
        ItemStack alexBook = alexTable.getSpellBookSlot().m_7993_();
        // A copy of the other player's bound book goes into this player's table; index 3 is empty,
        // so only ownership can refuse it.
        menu.getSpellBookSlot().m_5852_(alexBook.m_41777_());
        assertTrue(ScrollInscription.handle(menu, dev, 3));
        assertEquals("Cannot inscribe: This book's custom spells belong to another player. Use your own book.", lastMessage());

        // A full library: nothing is learned, nothing used up.
        List<UUID> fillers = new ArrayList<>();
        // Starts from the current count so the library ends with exactly 10 saved spells, the
        // limit the refusal message names.
        for (int i = store(dev).list().size(); i < 10; i++) {
            // Cooldowns of 1 + i make each filler's content distinct.
            SpellDefinition filler = new SpellDefinition(UUID.randomUUID(), "Filler " + i, 1 + i, 8, fireball.variables(), fireball.actions());
            store(dev).save(filler);
            fillers.add(filler.id());
        }
        menu.getSpellBookSlot().m_5852_(book());
        // The ice copy has a new id and content, so learning it would need an eleventh slot.
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(withSchool(fireball, "ice", "Eleventh")));
        assertTrue(ScrollInscription.handle(menu, dev, 0));
        assertEquals("Cannot inscribe: All 10 saved spell slots are occupied. Delete a spell first.", lastMessage());
        assertEquals(1, menu.getScrollSlot().m_7993_().m_41613_());
        // Refused before writing: the fresh book is still empty.
        assertTrue(ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).isEmpty());
        // Removing the fillers and the copy leaves FireballAction as the only saved spell for
        // later tests.
        for (UUID id : fillers) store(dev).delete(id);
        store(dev).delete(copy.id());

        // Iron's own scrolls are left to the table; a bare carrier scroll is refused.
        ItemStack ironScroll = new ItemStack(ItemRegistry.SCROLL.get());
        // A native Iron's scroll returns false, so Iron's table inscribes it as usual.
        ISpellContainer.createScrollContainer(SpellRegistry.MAGIC_MISSILE_SPELL.get(), 1, ironScroll);
        menu.getScrollSlot().m_5852_(ironScroll);
        assertFalse(ScrollInscription.handle(menu, dev, 0));
        ItemStack bare = new ItemStack(ItemRegistry.SCROLL.get());
        // A carrier scroll without the exported spell data is handled, but refused, and not used
        // up.
        ISpellContainer.createScrollContainer(IronsCompat.carrier(0), 1, bare);
        menu.getScrollSlot().m_5852_(bare);
        assertTrue(ScrollInscription.handle(menu, dev, 0));
        assertTrue(lastMessage().startsWith("Cannot inscribe: Use an exported custom scroll"), lastMessage());
        assertEquals(1, menu.getScrollSlot().m_7993_().m_41613_());
        // Restores the player's open menu so later tests do not run with this table open.
        dev.f_36096_ = dev.f_36095_;
    }

    // ---- 4. Discard ----

    @Test
    @Order(7)
    void discardIsRefusedWhileTheScrollSlotHoldsSomethingAndKeepsTheSavedSpell() throws Exception {
        SpellDefinition fireball = only("FireballAction");
        InscriptionTableMenu menu = table(book(), CustomSpellScroll.create(fireball));
        // Puts the spell at index 0 so there is a custom entry to remove.
        ScrollInscription.handle(menu, dev, 0);
        int alias = SpellBookService.ironSlots(dev).indexOf(fireball.id());
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(fireball));
        menu.m_6366_(dev, 0);
        // Discarding is refused while the scroll input holds anything, and the book entry stays.
        assertFalse(ScrollInscription.discard(menu, dev, menu.getSelectedSpellIndex()));
        assertEquals("Empty the scroll input before removing a spell from the book.", lastMessage());
        assertFalse(ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).getSpellAtIndex(0).equals(SpellData.EMPTY));

        menu.getScrollSlot().m_5852_(ItemStack.f_41583_);
        // Succeeds once the scroll slot is empty; only the book entry and its binding go.
        assertTrue(ScrollInscription.discard(menu, dev, menu.getSelectedSpellIndex()));
        ItemStack book = menu.getSpellBookSlot().m_7993_();
        assertEquals(SpellData.EMPTY, ISpellContainer.get(book).getSpellAtIndex(0));
        // After the discard the book holds no binding for that alias.
        assertNull(BookBindings.boundSpell(book, dev.m_20148_(), alias));
        // The saved spell is still in the store after the discard.
        assertTrue(store(dev).find(fireball.id()).isPresent());
        assertEquals("Removed the spell from this book. The saved spell is unchanged.", lastMessage());

        // Only custom entries, only from the player's open table.
        ItemStack withMissile = book.m_41777_();
        var container = ISpellContainer.get(withMissile).mutableCopy();
        // Adds an Iron's own spell at index 1 so the discard can be tried on a non-custom entry.
        container.addSpellAtIndex(SpellRegistry.MAGIC_MISSILE_SPELL.get(), 1, 1, false);
        ISpellContainer.set(withMissile, container.toImmutable());
        menu.getSpellBookSlot().m_5852_(withMissile);
        // Returns false for a non-custom entry, leaving it to Iron's table.
        assertFalse(ScrollInscription.discard(menu, dev, 1));
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(fireball));
        ScrollInscription.handle(menu, dev, 0);
        // The table is no longer the player's open menu, so the discard below has to be refused.
        dev.f_36096_ = dev.f_36095_;
        assertFalse(ScrollInscription.discard(menu, dev, 0));
        assertFalse(ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).getSpellAtIndex(0).equals(SpellData.EMPTY));
    }

    // ---- 5. Cast ----

    @Test
    @Order(8)
    void castButtonCastsThroughTheEquippedBookPayingManaWithTheSpellsCooldown() throws Exception {
        SpellDefinition fireball = only("FireballAction");
        // Puts the inscribed book in the first Curios spellbook slot, where casting looks for it.
        equipBook(inscribed(fireball, 0));
        CarrierSpell carrier = IronsCompat.carrier(SpellBookService.ironSlots(dev).indexOf(fireball.id()), fireball.school());
        MagicData magic = MagicData.getPlayerMagicData(dev);
        magic.setMana(100);
        run("key ]", "click FireballAction", "click Equip", "tick 5", "click Cast equipped");
        // Mana does not regenerate (see start), so the drop from 100 to 80 is exactly the 20 the
        // cast cost.
        assertEquals(80, magic.getMana());
        assertEquals("Cast FireballAction", lastMessage());
        CooldownInstance cooldown = magic.getPlayerCooldowns().getSpellCooldowns().get(carrier.getSpellId());
        // The cooldown is in ticks: 3 s × 20 = 60.
        assertEquals((int) Math.ceil(fireball.cooldownSeconds() * 20), cooldown.getSpellCooldown());
        // The 40 ticks give the cast time to reach the cows.
        run("tick 40");
        // The cows start at 30 in total, so one hit of 4 leaves 26.
        assertEquals(26.0, totalCowHealth(), 1e-4, "a hit of 4 at spell power 1");
        closeScreens();
    }

    @Test
    @Order(9)
    void keyCastUsesSchoolPowerAndCooldownReductionAndRefusesStaleSchoolsForeignBooksAndRefundsFailedStarts() throws Exception {
        SpellDefinition fireball = only("FireballAction");
        // A copy with a new id in the ice school, saved as its own spell and inscribed at index 1
        // of a fresh book.
        SpellDefinition ice = withSchool(fireball, "ice", "Ice ball");
        store(dev).save(ice);
        int alias = SpellBookService.ironSlots(dev).indexOf(ice.id());
        equipBook(inscribed(ice, 1));
        MagicData magic = MagicData.getPlayerMagicData(dev);
        magic.setMana(100);
        // Ice spell power 1.5 should scale the damage; the cooldown reduction is checked through
        // the cooldown length.
        dev.m_21051_(AttributeRegistry.ICE_SPELL_POWER.get()).m_22100_(1.5);
        dev.m_21051_(AttributeRegistry.COOLDOWN_REDUCTION.get()).m_22100_(1.8);
        float health = totalCowHealth();
        run("key ]", "click Ice ball", "click Set key", "key G");
        closeScreens();
        // The bound key casts with no screen open.
        run("key G");
        assertEquals("Cast Ice ball", lastMessage());
        assertEquals(80, magic.getMana());
        CarrierSpell carrier = IronsCompat.carrier(alias, "ice");
        // 3 s at cooldown reduction 1.8 (soft cap 1.7917): ceil(60 x 0.2083) = 13 ticks.
        assertEquals(3.0, ice.cooldownSeconds());
        assertEquals(13,
                magic.getPlayerCooldowns().getSpellCooldowns().get(carrier.getSpellId()).getSpellCooldown());
        run("tick 40");
        // 4 × 1.5 = 6 damage, measured against the health recorded before the cast.
        assertEquals(health - 6, totalCowHealth(), 1e-4, "a hit of 4 x ice power 1.5");
        // Reset so later casts use plain power and cooldowns.
        dev.m_21051_(AttributeRegistry.ICE_SPELL_POWER.get()).m_22100_(1.0);
        dev.m_21051_(AttributeRegistry.COOLDOWN_REDUCTION.get()).m_22100_(1.0);

        // The saved spell's school changed since inscription.
        store(dev).save(withSchool(ice, ice.id(), "lightning", ice.name()));
        magic.setMana(100);
        // 200 ticks is well past the 13-tick cooldown, so only the school check can refuse the
        // cast.
        run("tick 200", "key G");
        assertEquals("This spell's school changed. Export its current scroll and inscribe it again.", lastMessage());
        // The refusal costs no mana.
        assertEquals(100, magic.getMana());
        store(dev).delete(ice.id());

        // A book bound to someone else.
        ItemStack foreign = inscribed(fireball, 0);
        // Drops the existing binding tag and binds the book to a random player instead.
        foreign.m_41783_().m_128473_("jalletix_iron_bindings");
        BookBindings.bind(foreign, UUID.randomUUID(), SpellBookService.ironSlots(dev).indexOf(fireball.id()), fireball.id());
        equipBook(foreign);
        run("key ]", "click Cast equipped");
        assertTrue(lastMessage().startsWith("Inscribe this spell's scroll into an Iron's spell book"), lastMessage());
        assertEquals(100, magic.getMana());
        closeScreens();

        // Actions that do not start cost no mana and no cooldown.
        JsonObject nested = JsonParser.parseString("""
                {"type":"atPoints","position":"caster","radius":0,"count":16,"actions":[
                  {"type":"atPoints","position":"currentPoint","radius":0,"count":16,"actions":[
                    {"type":"wait","seconds":0}]}]}""").getAsJsonObject();
        SpellDefinition budget = new SpellDefinition(UUID.randomUUID(), "Budget", 1, 8, new JsonObject(), List.of(nested));
        store(dev).save(budget);
        equipBook(inscribed(budget, 0));
        CarrierSpell budgetCarrier = IronsCompat.carrier(SpellBookService.ironSlots(dev).indexOf(budget.id()));
        run("key ]", "click Budget", "click Equip", "tick 5", "click Cast equipped");
        assertTrue(lastMessage().startsWith("Spell cancelled"), lastMessage());
        // Nothing was charged, and no cooldown started on either the Iron's side or the mod's.
        assertEquals(100, magic.getMana());
        assertFalse(magic.getPlayerCooldowns().isOnCooldown(budgetCarrier));
        assertEquals(0, SpellBookService.cooldownRemaining(dev, budget.id()));
        store(dev).delete(budget.id());
        closeScreens();
    }

    // ---- 6. Client ----

    @Test
    @Order(10)
    void clientLearnsSlotNamesIconsAndCooldownsAndTheHudClearsIronsSpellBar() throws Exception {
        SpellDefinition fireball = only("FireballAction");
        // Opens and closes the book before the client's copies of names, icons and cooldowns are
        // read.
        run("key ]", "click Close");
        int alias = SpellBookService.ironSlots(dev).indexOf(fireball.id());
        assertEquals("FireballAction", IronsClient.name(alias));
        assertEquals(SpellIcons.resolve(fireball.icon()), IronsClient.icon(alias));
        // The client holds the cooldown length in ticks, 60 for the 3 s spell.
        assertEquals((int) Math.ceil(fireball.cooldownSeconds() * 20), IronsClient.cooldown(alias));
        CarrierSpell carrier = IronsCompat.carrier(alias);
        // The carrier's display name is the player's spell name, not a fixed label.
        assertEquals("FireballAction", carrier.getDisplayName(Minecraft.m_91087_().f_91074_).getString());
        // Picks a slot that is not the spell's; the empty name counts from 1, so index 0 reads
        // "Empty Custom Spell 1".
        int empty = alias == 0 ? 1 : 0;
        assertEquals("Empty Custom Spell " + (empty + 1), IronsClient.name(empty));

        // Binds key H, so the HUD has a box to draw.
        run("key ]", "click FireballAction", "click Set key", "key H");
        closeScreens();
        // Iron's spell bar placed (in Iron's client settings) where the HUD sits by default.
        ClientConfigs.SPELL_BAR_ANCHOR.set(SpellBarOverlay.Anchor.BottomLeft);
        ClientConfigs.SPELL_BAR_X_OFFSET.set(40);
        ClientConfigs.SPELL_BAR_Y_OFFSET.set(-80);
        // With no book, Iron's bar is not in the way, so this is the HUD's default position.
        equipBook(ItemStack.f_41583_);
        List<int[]> lowHud = hudBoxes(run("tick"));
        equipBook(inscribed(fireball, 0));
        List<int[]> hud = hudBoxes(run("tick"));
        int width = Minecraft.m_91087_().m_91268_().m_85445_(), height = Minecraft.m_91087_().m_91268_().m_85446_();
        List<Rect2i> bar = IronsClient.spellBarBounds(width, height);
        assertFalse(bar.isEmpty());
        assertFalse(hud.isEmpty());
        for (int[] box : hud) {
            for (Rect2i slot : bar) {
                // Boxes are x1, y1, x2, y2 and slots are x, y, width, height. Two rectangles
                // overlap only if each starts before the other ends on both axes, so edges that
                // merely touch do not count: a box ending at x 38 and a slot starting at x 38
                // pass.
                boolean overlaps = box[0] < slot.m_110085_() + slot.m_110090_() && slot.m_110085_() < box[2]
                        && box[1] < slot.m_110086_() + slot.m_110091_() && slot.m_110086_() < box[3];
                assertFalse(overlaps, java.util.Arrays.toString(box) + " over " + slot.m_110085_() + "," + slot.m_110086_());
            }
        }
        // A smaller y is higher on screen, so the HUD moved above the bar.
        assertTrue(hud.get(0)[1] < lowHud.get(0)[1], "the HUD moved up");
        // Top right and centre: the slots reported are where Iron's draws its boxes.
        for (SpellBarOverlay.Anchor anchor : List.of(SpellBarOverlay.Anchor.TopRight, SpellBarOverlay.Anchor.Center)) {
            ClientConfigs.SPELL_BAR_ANCHOR.set(anchor);
            String view = run("tick");
            for (Rect2i slot : IronsClient.spellBarBounds(width, height)) {
                // Each reported slot must appear as a drawn 22 × 22 outline, so the bounds match
                // what Iron's draws.
                assertTrue(view.contains("hud: outline " + slot.m_110085_() + "," + slot.m_110086_() + " 22x22"), anchor + "\n" + view);
            }
        }
    }

    // ---- helpers ----

    private static String run(String... lines) { return TestHost.run(host, lines); }

    private static void closeScreens() {
        // Clears the client screen; the tick that follows lets the host apply the change.
        Minecraft.m_91087_().m_91152_(null);
        run("tick");
    }

    private static String lastMessage() {
        List<Component> messages = dev.actionBar();
        // Returns an empty string when there are no messages, so startsWith checks fail instead of
        // throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    private static PlayerSpellStore store(ServerPlayer player) {
        return SpellBookService.store(player);
    }

    private static SpellDefinition only(String name) throws Exception {
        // Returns the first spell with that name and throws if there is none. Tests keep names
        // unique by deleting their extras.
        return store(dev).list().stream().filter(spell -> spell.name().equals(name)).findFirst().orElseThrow();
    }

    private static SpellDefinition withSchool(SpellDefinition spell, String school, String name) {
        // A random id makes the result a separate saved spell.
        return withSchool(spell, UUID.randomUUID(), school, name);
    }

    private static SpellDefinition withSchool(SpellDefinition spell, UUID id, String school, String name) {
        // Copies every field except the id, name and school.
        return new SpellDefinition(id, name, spell.cooldownSeconds(), spell.rangeBlocks(), spell.variables(),
                spell.actions(), spell.icon(), school);
    }

    private static ItemStack book() {
        ItemStack book = new ItemStack(ItemRegistry.IRON_SPELL_BOOK.get());
        ((SpellBook) book.m_41720_()).initializeSpellContainer(book);
        return book;
    }

    /**
     * Iron's table opened by Dev, with the book and the scroll placed. In the game the scroll slot
     * mixin lets a CustomSpellScroll in; the stand-in slot has no mixin, so the scroll is set.
     */
    private static InscriptionTableMenu table(ItemStack book, ItemStack scroll) {
        // handle and discard only act on the player's open menu, so the menu is set as it below.
        InscriptionTableMenu menu = new InscriptionTableMenu(1, dev.m_150109_(), ContainerLevelAccess.f_39287_);
        dev.f_36096_ = menu;
        menu.getSpellBookSlot().m_5852_(book);
        menu.getScrollSlot().m_5852_(scroll);
        return menu;
    }

    /** A fresh book with the spell's exported scroll inscribed at index, as the table's inscribe button does. */
    private static ItemStack inscribed(SpellDefinition spell, int index) {
        InscriptionTableMenu menu = table(book(), CustomSpellScroll.create(spell));
        // Fails unless the inscription was handled and the scroll used up; the last message is
        // shown on failure.
        assertTrue(ScrollInscription.handle(menu, dev, index));
        assertTrue(menu.getScrollSlot().m_7993_().m_41619_(), lastMessage());
        // Closing the table again matters, because a later table for the same player replaces it.
        dev.f_36096_ = dev.f_36095_;
        return menu.getSpellBookSlot().m_7993_();
    }

    private static void equipBook(ItemStack book) {
        // Writes to slot 0 of the spellbook slot and throws if the player has no Curios inventory;
        // an empty stack unequips the book.
        CuriosApi.getCuriosInventory(dev).resolve().orElseThrow().getStacksHandler(Curios.SPELLBOOK_SLOT).orElseThrow()
                .getStacks().setStackInSlot(0, book);
    }

    private static ItemStack scrollInInventory() {
        // Returns the first exported scroll stack found in the player's inventory list.
        for (ItemStack stack : dev.m_150109_().f_35974_) if (stack.m_41720_() instanceof CustomSpellScroll) return stack;
        throw new AssertionError("no scroll in the inventory");
    }

    private static ItemStack takeScroll() {
        ItemStack scroll = scrollInInventory();
        // The copy is returned while the inventory stack's count is set to 0, so the scroll leaves
        // the inventory.
        ItemStack taken = scroll.m_41777_();
        scroll.m_41764_(0);
        return taken;
    }

    private static int countScrolls() {
        // Counts stacks, not items in them.
        return (int) dev.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() instanceof CustomSpellScroll).count();
    }

    private static float totalCowHealth() {
        float total = 0;
        for (Cow cow : host.cows()) total += cow.m_21223_();
        return total;
    }

    /** The HUD's spell boxes (x1, y1, x2, y2) from the frame's 28 x 28 dark fills. */
    private static List<int[]> hudBoxes(String view) {
        List<int[]> boxes = new ArrayList<>();
        for (String line : view.split("\n")) {
            // Matches fills in the HUD's box colour; the coordinates may be negative.
            java.util.regex.Matcher fill = java.util.regex.Pattern.compile("hud: fill (-?\\d+),(-?\\d+) (-?\\d+),(-?\\d+) #e5111714").matcher(line.strip());
            if (fill.find()) boxes.add(new int[] {Integer.parseInt(fill.group(1)), Integer.parseInt(fill.group(2)),
                    Integer.parseInt(fill.group(3)), Integer.parseInt(fill.group(4))});
        }
        return boxes;
    }
}
