/*
 * Checks that SpellDefinition.fromJson turns every malformed spell text into an
 * IllegalArgumentException rather than any other failure. spell() builds a valid spell with a
 * fixed id and lets a case append fields; actions() wraps one action in an actions array.
 */
package com.jalletix.book;

import com.jalletix.custom.SpellDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** The spell JSON the book saves, sends and reads back (custom/SpellDefinition). */
class SpellDefinitionTest {
    /**
     * One valid random id, so only the part under test is wrong in each case.
     */
    private static final String ID = UUID.randomUUID().toString();

    private static String spell(String name, String rest) {
        // Name, cooldown 1 and range 16 are set; rest is spliced in before the closing brace.
        return "{\"id\":\"" + ID + "\",\"name\":\"" + name + "\",\"cooldownSeconds\":1,\"rangeBlocks\":16" + rest + "}";
    }

    private static String actions(String action) {
        return spell("A", ",\"actions\":[" + action + "]");
    }

    @Test
    void everyBadInputFailsWithIllegalArgumentException() {
        // Arrays.asList is used because it accepts the leading null; the cases are null, unclosed
        // and array text, an unknown field, a bad id, missing name or cooldown, wrong-typed
        // variables, actions, icon, and an empty action object.
        List<String> inputs = new ArrayList<>(Arrays.asList(null, "{", "[]", spell("A", ",\"extra\":1"),
                "{\"id\":\"nope\",\"name\":\"A\",\"cooldownSeconds\":1,\"rangeBlocks\":16}",
                "{\"id\":\"" + ID + "\",\"cooldownSeconds\":1,\"rangeBlocks\":16}",
                "{\"id\":\"" + ID + "\",\"name\":\"A\",\"rangeBlocks\":16}",
                spell("A", ",\"variables\":[]"), spell("A", ",\"actions\":{}"), spell("A", ",\"actions\":[1]"),
                spell("A", ",\"icon\":\"x\""), actions("{}")));
        // The input is the assertion message, so a failure shows which case slipped through.
        for (String input : inputs) assertThrows(IllegalArgumentException.class, () -> SpellDefinition.fromJson(input), input);
    }
}
