package com.jalletix.actions;

import com.jalletix.TestHost;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.example.ExampleHost;
import com.jalletix.network.SpellNetwork;
import com.jalletix.server.SpellBookService;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The 25 templates load and each is accepted by the book's save; BlackHoleAction's pulses hurt and pull a cow. */
class TemplatesTest {
    @Test
    void everyTemplateSavesAndBlackHolePulsesHurtAndPullACow() throws Exception {
        ExampleHost host = TestHost.start(false);
        SpellCasting spells = new SpellCasting(host);
        List<SpellDefinition> templates = CustomSpellTemplates.all();
        assertEquals(25, templates.size());
        for (SpellDefinition template : templates) {
            spells.save(template.toJson()); // fails unless PlayerSpellStore.save stored it
            SpellNetwork.deleteSpell(template.id());
            host.run("tick 5");
        }
        assertTrue(SpellBookService.store(host.player()).list().isEmpty());

        // Aimed at the floor about 9.2 blocks ahead; only cow 3 is within the 4-block radius.
        SpellDefinition blackHole = templates.get(1);
        assertEquals("BlackHoleAction", blackHole.name());
        spells.resetCows(100);
        spells.save(blackHole.toJson());
        spells.castSaved(blackHole.id(), "BlackHoleAction");
        Vec3 start = spells.cow(3).m_20182_();
        spells.until(9);
        assertEquals(start, spells.cow(3).m_20182_());
        spells.until(12);
        assertTrue(spells.cow(3).m_20189_() > start.f_82481_ + 0.1, "pulled toward the hole: " + spells.cow(3).m_20182_());
        spells.until(70);
        // A 2-damage pulse every 0.5 s for 3 s, the last with the 8-damage burst.
        assertEquals("10:2 20:2 30:2 40:2 50:2 60:10", spells.hits(3));
        assertEquals("", spells.hits(1) + spells.hits(2));
    }
}
