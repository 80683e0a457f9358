/*
 * Game tests checking that player logout, dimension change, death and server stopping each cancel
 * JSON spell casts, and that no command tree is registered under the jalletix root. The lifecycle
 * test starts four Cosmic casts from separate fake players against one 200-health cow. At tick 25
 * it confirms each cast is charging, fires one player event per caster, and checks that only that
 * caster's visuals and task are gone. A server-stopping event then cancels the fourth cast, and at
 * tick 65 the cow must be unharmed and unstunned. The visuals and cancelled helpers find a
 * caster's live carriers by owner and confirm the carriers are gone and the task has ended.
 */
package com.jalletix.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.tree.CommandNode;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.ServerEvents;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellRuntime;
import com.jalletix.spell.StunEvents;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellLifecycleGameTests {
    private SpellLifecycleGameTests() {}

    @GameTest(m_177046_ = "empty", m_177043_ = "spell_lifecycle_wiring", m_177042_ = 85)
    public static void playerAndServerLifecycleEventsCancelJsonCasts(GameTestHelper h) {
        SpellDefinition spell = CustomSpellTemplates.all().stream()
                .filter(template -> template.name().equals("CosmicCalamityAction")).findFirst().orElseThrow();
        Cow victim = h.m_177326_(EntityType.f_20557_, new Vec3(17.5, 2, 16.5));
        victim.m_20242_(true);
        Objects.requireNonNull(victim.m_21051_(Attributes.f_22276_)).m_22100_(200);
        victim.m_21153_(200);
        // Each context is added before its cast starts, so the cleanup runnable reaches every
        // caster even if a later cast fails.
        List<SpellContext> casts = new ArrayList<>();
        for (int index = 0; index < 4; index++) {
            ServerPlayer caster = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Lifecycle" + index));
            caster.m_146884_(h.m_177227_(new Vec3(8.5, 2, 16.5)));
            caster.m_20242_(true);
            SpellContext ctx = new SpellContext(caster, h.m_177100_(), h.m_177227_(new Vec3(16.5, 2, 16.5)), new Vec3(1, 0, 0), UUID.randomUUID());
            casts.add(ctx);
            ActionCoreTickEventMethods.execute(caster, new CustomSpellAction(ctx, spell));
        }
        // Shared by both scheduled checks. It runs only if the tick-25 check fails, and always
        // after the tick-65 check.
        Runnable cleanup = () -> {
            casts.forEach(ctx -> { SpellRuntime.cancelAll(ctx.caster()); ctx.caster().m_146870_(); });
            victim.m_146870_();
        };
        h.m_177306_(25, () -> {
            boolean ok = false;
            try {
                for (SpellContext ctx : casts) {
                    // Three owned carriers at tick 25 match the summon plus two charging effects
                    // that the Cosmic template spawns while charging.
                    h.m_246336_(visuals(h, ctx.caster()).size() == 3, "Every cast must be charging before the lifecycle event");
                    h.m_246336_(ActionCoreTickEventMethods.isTaskActive(ctx.caster(), "jalletix:" + ctx.castId()),
                            "Every charging JSON spell must own an active scheduler task");
                }
                ServerEvents.logout(new PlayerEvent.PlayerLoggedOutEvent(casts.get(0).caster()));
                cancelled(h, casts.get(0));
                ServerEvents.dimension(new PlayerEvent.PlayerChangedDimensionEvent(casts.get(1).caster(), Level.f_46428_, Level.f_46429_));
                cancelled(h, casts.get(1));
                ServerEvents.death(new LivingDeathEvent(casts.get(2).caster(), h.m_177100_().m_269111_().m_269264_()));
                cancelled(h, casts.get(2));
                // Three player events have fired by now, and the fourth caster's task must survive
                // all of them, showing the handlers cancel only the player they receive.
                h.m_246336_(ActionCoreTickEventMethods.isTaskActive(casts.get(3).caster(), "jalletix:" + casts.get(3).castId()),
                        "Individual player events must leave another player's spell active");
                // Server stopping must cancel every cast; rechecking all four also confirms the
                // already-cancelled ones stayed cancelled.
                ServerEvents.stopping(new ServerStoppingEvent(h.m_177100_().m_7654_()));
                casts.forEach(ctx -> cancelled(h, ctx));
                ok = true;
            } finally {
                if (!ok) cleanup.run();
            }
        });
        h.m_177306_(65, () -> {
            try {
                // The victim's health stayed at its full 200, so any blast damage would show as a
                // lower value.
                h.m_246336_(victim.m_21223_() == 200 && !StunEvents.isStunned(victim),
                        "Cancelled JSON casts must never apply their delayed blast or stun");
                h.m_177412_();
            } finally { cleanup.run(); }
        });
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "spell_lifecycle_wiring", m_177042_ = 10)
    public static void retiredLibraryCommandsRemainAbsent(GameTestHelper h) {
        CommandNode<CommandSourceStack> node =
                h.m_177100_().m_7654_().m_129892_().m_82094_().getRoot().getChild("jalletix");
        // No command tree may be registered under the 'jalletix' root.
        h.m_246336_(node == null, "Retired commands must remain absent; players use the library and spell keys");
        h.m_177412_();
    }

    private static List<AnimatedMdxProjectile> visuals(GameTestHelper h, ServerPlayer caster) {
        List<AnimatedMdxProjectile> result = new ArrayList<>();
        // Scans every entity in the test level rather than a box around the centre, and keeps only
        // carriers not yet removed whose owner is this exact caster instance.
        for (Entity entity : h.m_177100_().m_8583_()) {
            if (entity instanceof AnimatedMdxProjectile effect && !effect.m_213877_() && effect.m_19749_() == caster) result.add(effect);
        }
        return result;
    }

    /**
     * Both conditions are checked right after the event, in the same tick, so cancellation must be
     * synchronous rather than deferred to a later tick.
     */
    private static void cancelled(GameTestHelper h, SpellContext ctx) {
        h.m_246336_(visuals(h, ctx.caster()).isEmpty(), "Lifecycle cancellation must discard all owned visuals");
        h.m_277053_(ActionCoreTickEventMethods.isTaskActive(ctx.caster(), "jalletix:" + ctx.castId()),
                "Lifecycle cancellation must immediately remove the scheduler task");
    }
}
