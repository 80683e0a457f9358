// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A living entity's magic state: mana, the current cast (spell id, level, cast time left, source, equipment slot,
 * casting item, additional cast data), cooldowns and the synced spell selection. One per entity object.
 */
public class MagicData {
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();

    private float mana = 100;
    private boolean isCasting;
    private String castingSpellId = "";
    private int castingSpellLevel;
    private int castDurationRemaining;
    private CastSource castSource = CastSource.NONE;
    private String castingEquipmentSlot = "";
    private ItemStack castingItem = ItemStack.f_41583_;
    private ICastData additionalCastData;
    private final PlayerCooldowns playerCooldowns = new PlayerCooldowns();
    private final SyncedSpellData syncedData = new SyncedSpellData();

    public MagicData() {}

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, ignored -> new MagicData());
    }

    public float getMana() { return mana; }

    public void setMana(float mana) { this.mana = mana; }

    public boolean isCasting() { return isCasting; }

    public String getCastingSpellId() { return castingSpellId; }

    public int getCastingSpellLevel() { return castingSpellLevel; }

    public int getCastDurationRemaining() { return castDurationRemaining; }

    public void handleCastDuration() { castDurationRemaining--; }

    public CastSource getCastSource() { return castSource; }

    public String getCastingEquipmentSlot() { return castingEquipmentSlot; }

    public ItemStack getPlayerCastingItem() { return castingItem; }

    public void setPlayerCastingItem(ItemStack stack) { castingItem = stack == null ? ItemStack.f_41583_ : stack; }

    public ICastData getAdditionalCastData() { return additionalCastData; }

    public void setAdditionalCastData(ICastData data) { additionalCastData = data; }

    /** Calls reset() on the additional cast data and drops it. */
    public void resetAdditionalCastData() {
        if (additionalCastData != null) {
            ICastData data = additionalCastData;
            additionalCastData = null;
            data.reset();
        }
    }

    public PlayerCooldowns getPlayerCooldowns() { return playerCooldowns; }

    public SyncedSpellData getSyncedData() { return syncedData; }

    /** Marks the entity as casting this spell for castDuration ticks. */
    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource castSource, String castingEquipmentSlot) {
        this.castingSpellId = spell.getSpellId();
        this.castingSpellLevel = spellLevel;
        this.castDurationRemaining = castDuration;
        this.castSource = castSource;
        this.castingEquipmentSlot = castingEquipmentSlot == null ? "" : castingEquipmentSlot;
        this.isCasting = true;
    }

    /** Ends the cast: clears the cast fields, the casting item and the additional cast data (reset() is called). */
    public void resetCastingState() {
        isCasting = false;
        castingSpellId = "";
        castingSpellLevel = 0;
        castDurationRemaining = 0;
        castSource = CastSource.NONE;
        castingEquipmentSlot = "";
        castingItem = ItemStack.f_41583_;
        resetAdditionalCastData();
    }
}
