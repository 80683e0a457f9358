package com.jalletix.book;

import com.google.gson.JsonObject;
import com.jalletix.custom.CustomSpellTemplates;
import com.jalletix.custom.SpellDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The spell JSON the book saves, sends and reads back (custom/SpellDefinition). */
class SpellDefinitionTest {
    private static final String ID = UUID.randomUUID().toString();

    private static String spell(String name, String rest) {
        return "{\"id\":\"" + ID + "\",\"name\":\"" + name + "\",\"cooldownSeconds\":1,\"rangeBlocks\":16" + rest + "}";
    }

    private static String actions(String action) {
        return spell("A", ",\"actions\":[" + action + "]");
    }

    @Test
    void everyBadInputFailsWithIllegalArgumentException() {
        List<String> inputs = new ArrayList<>(Arrays.asList(null, "", "null", "1", "[]", "{", "{}",
                "{\"id\":5,\"name\":\"A\",\"cooldownSeconds\":1,\"rangeBlocks\":16}",
                "{\"id\":\"nope\",\"name\":\"A\",\"cooldownSeconds\":1,\"rangeBlocks\":16}",
                "{\"id\":\"" + ID + "\",\"cooldownSeconds\":1,\"rangeBlocks\":16}",
                "{\"id\":\"" + ID + "\",\"name\":\"A\",\"rangeBlocks\":16}",
                spell("A", ",\"extra\":1"), spell("A", ",\"variables\":[]"), spell("A", ",\"actions\":{}"),
                spell("A", ",\"actions\":[1]"), spell("A", ",\"icon\":\"x\""), spell("A", ",\"school\":5"),
                spell("A", ",\"cooldownSeconds\":\"1\""), actions("{}"), actions("{\"type\":\"wait\",\"seconds\":[1]}"),
                actions("{\"type\":\"group\",\"actions\":[1]}"), actions("{\"type\":\"wait\",\"seconds\":{\"var\":5}}")));
        for (String input : inputs) assertThrows(IllegalArgumentException.class, () -> SpellDefinition.fromJson(input), input);
    }

    @Test
    void fromJsonRefusesWhatSpellValidationRefuses() {
        assertEquals("name is a reserved file name",
                assertThrows(IllegalArgumentException.class, () -> SpellDefinition.fromJson(spell("CON", ""))).getMessage());
        assertEquals("cooldownSeconds must be a finite number from 0.0 to 3600.0", assertThrows(IllegalArgumentException.class,
                () -> SpellDefinition.fromJson(spell("A", ",\"cooldownSeconds\":4000"))).getMessage());
        assertEquals("actions[0].type unknown action nope", assertThrows(IllegalArgumentException.class,
                () -> SpellDefinition.fromJson(actions("{\"type\":\"nope\"}"))).getMessage());
    }

    @Test
    void blankSpellsAndTemplatesRoundTripAndASavedOwnerIsAccepted() {
        List<SpellDefinition> spells = new ArrayList<>(CustomSpellTemplates.all());
        spells.add(CustomSpellTemplates.blank("Blank"));
        for (SpellDefinition spell : spells) {
            assertEquals(spell, SpellDefinition.fromJson(spell.toJson()), spell.name());
            JsonObject saved = spell.toJsonObject();
            saved.addProperty("ownerUuid", UUID.randomUUID().toString());
            assertEquals(spell, SpellDefinition.fromJson(saved.toString()), spell.name());
        }
    }
}
