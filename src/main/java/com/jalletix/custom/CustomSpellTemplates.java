/*
 * Produces starter spell definitions by reading named JSON resources from the classpath. Each one
 * is parsed with SpellDefinition.fromJson and rebuilt under a new random UUID, and blank makes an
 * empty spell from a name alone.
 */
package com.jalletix.custom;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Starter spells loaded from bundled JSON templates. */
public final class CustomSpellTemplates {
    private CustomSpellTemplates() {}

    /**
     * Every call rereads and reparses all templates in this order, so each returned definition has
     * a new id. One missing or unreadable resource makes the whole call throw.
     */
    public static List<SpellDefinition> all() {
        return java.util.stream.Stream.of("FireballAction", "BlackHoleAction",
                "CosmicCalamityAction", "WaterBallAction",
                "LightOrbsAction", "DarkBoomerangAction", "FlameStrikeAction",
                "MeteorStrikeAction", "IceWallAction", "ArcticBurstAction",
                "SunBurstAction", "LightningChargeAction", "LightningStrikeAction",
                "VoidBallAction", "ElementalCurtainAction", "ElementalEarthquakeAction",
                "AstralStormAction", "Itachi715GreatFireballAction",
                "Itachi715AmaterasuAction", "MadaraMajesticDestroyerFlameAction",
                "MadaraHeavenConcealingMeteorAction",
                "MadaraDivineDeepForestEmergenceAction",
                "HashiramaThousandHandBuddhaAction",
                "HashiramaDeityGatesAction",
                "HashiramaFivefoldRashomonAction")
                .map(CustomSpellTemplates::template).toList();
    }

    public static SpellDefinition blank(String name) {
        // Passes 1.0 and 16.0 in the positions where template passes cooldown seconds and range
        // blocks.
        return new SpellDefinition(UUID.randomUUID(), name, 1.0, 16.0,
                new JsonObject(), List.of());
    }

    private static SpellDefinition template(String templateName) {
        // A missing resource becomes a NullPointerException that names the template;
        // try-with-resources closes the stream.
        try (InputStream input = Objects.requireNonNull(CustomSpellTemplates.class
                .getResourceAsStream("/custom_spell_templates/" + templateName + ".json"),
                "Missing spell template " + templateName)) {
            SpellDefinition base = SpellDefinition.fromJson(new String(input.readAllBytes(),
                    StandardCharsets.UTF_8));
            // Keeps every parsed value except the id, which is replaced so that repeated loads of
            // one template never share an id.
            return new SpellDefinition(UUID.randomUUID(), base.name(),
                    base.cooldownSeconds(), base.rangeBlocks(), base.variables(),
                    base.actions(), base.icon(), base.school());
        } catch (IOException exception) {
            // Wraps the checked IOException in an unchecked exception so that template can be used
            // inside the stream map in all.
            throw new IllegalStateException("Cannot read spell template " + templateName, exception);
        }
    }

}
