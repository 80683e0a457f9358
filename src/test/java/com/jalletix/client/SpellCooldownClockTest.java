package com.jalletix.client;

import com.jalletix.network.SpellCooldownState;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Issue 8 job 8: the HUD's cooldown clock (SpellCooldownClock) that counts a snapshot down. */
class SpellCooldownClockTest {
    @Test
    void theClockNeverReportsMoreThanTheTotalEvenForATimeBeforeTheSnapshotArrived() {
        UUID spell = UUID.randomUUID();
        SpellCooldownClock clock = new SpellCooldownClock();
        clock.receive(List.of(new SpellCooldownState(spell, 30, 40)), 100L);
        assertEquals(40.0, clock.remaining(spell, 50.0));
        assertEquals(10.0, clock.remaining(spell, 120.0));
        assertEquals(0.0, clock.remaining(spell, 140.0));
    }
}
