package com.jalletix.actions;

import com.jalletix.custom.SpellDefinition;
import com.jalletix.example.ExampleHost;
import com.jalletix.network.SpellNetwork;
import com.jalletix.server.SpellBookService;
import com.wc3model2mc.entity.AnimatedMdxProjectile;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Test-only: saves a spell as the book's Save does (SpellNetwork.saveSpell from the client), equips
 * it and presses the editor's cast key (SpellNetwork.castEquipped). The cast packet is delivered
 * at once, so after cast() the cast's tick 0 has run and each tick(1) is one more cast tick.
 */
public final class SpellCasting {
    static final UUID ID = UUID.nameUUIDFromBytes("t7b-test-spell".getBytes());
    private static final Vec3[] COW_START = {new Vec3(-0.5, 64, 4.5), new Vec3(0.5, 64, 5.5), new Vec3(1.5, 64, 6.5)};
    private final ExampleHost host;
    private final Map<Cow, Map<Integer, Float>> losses = new java.util.HashMap<>();
    private int tick;

    public SpellCasting(ExampleHost host) { this.host = host; }

    /** Puts the cows back where the start placed them, unhurt, with health max. */
    public void resetCows(double max) {
        for (int index = 0; index < 3; index++) {
            Cow cow = host.cows().get(index);
            cow.m_21051_(Attributes.f_22276_).m_22100_(max);
            cow.m_21153_((float) max);
            cow.m_21219_();
            cow.m_146884_(COW_START[index]);
            cow.m_20256_(Vec3.f_82478_);
        }
    }

    /** Saves the spell (cooldown 0), equips it and casts it; the action bar must say "Cast Test". */
    public void cast(double range, String variables, String actions) throws Exception {
        save("{\"id\":\"" + ID + "\",\"name\":\"Test\",\"cooldownSeconds\":0,\"rangeBlocks\":" + range
                + ",\"variables\":" + variables + ",\"actions\":" + actions + "}");
        castSaved(ID, "Test");
    }

    void save(String json) throws Exception {
        SpellDefinition spell = SpellDefinition.fromJson(json);
        SpellNetwork.saveSpell(json);
        host.run("tick 5");
        assertEquals(spell.actions(), SpellBookService.store(host.player()).find(spell.id()).orElseThrow().actions(),
                "the server saved the spell");
    }

    void castSaved(UUID id, String name) {
        SpellNetwork.equipSpell(id);
        host.run("tick 5");
        losses.clear();
        host.cows().forEach(cow -> losses.put(cow, new TreeMap<>()));
        SpellNetwork.castEquipped();
        SimpleChannel.flush();
        tick = 0;
        record();
        List<Component> bar = host.player().actionBar();
        assertEquals("Cast " + name, bar.get(bar.size() - 1).getString());
    }

    /** Runs the game until the cast reached the given tick (counted from the cast). */
    public void until(int castTick) {
        while (tick < castTick) {
            host.run("tick 1");
            tick++;
            record();
        }
    }

    /** The cow's health losses so far, as "castTick:loss" pairs. */
    public String hits(int cow) {
        return losses.get(host.cows().get(cow - 1)).entrySet().stream()
                .map(entry -> entry.getKey() + ":" + (entry.getValue() % 1 == 0 ? String.valueOf(entry.getValue().intValue())
                        : String.valueOf(entry.getValue())))
                .collect(Collectors.joining(" "));
    }

    private void record() {
        for (Cow cow : host.cows()) {
            float lost = cow.m_21233_() - cow.m_21223_();
            float before = (float) losses.get(cow).values().stream().mapToDouble(Float::doubleValue).sum();
            if (lost - before > 0.0001F) losses.get(cow).put(tick, lost - before);
        }
    }

    /** The live MDX effects of the level whose model path contains the text. */
    List<AnimatedMdxProjectile> effects(String model) {
        return host.player().m_284548_().entities().stream()
                .filter(entity -> entity instanceof AnimatedMdxProjectile effect && !effect.m_213877_()
                        && effect.getMdxModelId().toString().contains(model))
                .map(AnimatedMdxProjectile.class::cast).toList();
    }

    public Cow cow(int number) { return host.cows().get(number - 1); }
}
