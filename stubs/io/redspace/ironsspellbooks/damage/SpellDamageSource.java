// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Damage dealt by a spell, typed by the spell's school damage type (irons_spellbooks:&lt;school&gt;_magic). */
public class SpellDamageSource extends DamageSource {
    private final AbstractSpell spell;

    public SpellDamageSource(Entity directEntity, Entity causingEntity, Vec3 hurtPosition, AbstractSpell spell) {
        super(holder(directEntity, spell), directEntity, causingEntity, hurtPosition);
        this.spell = spell;
    }

    public AbstractSpell spell() { return spell; }

    /**
     * The school's damage type from the level's damage type registry (data/irons_spellbooks/damage_type/*.json);
     * minecraft:magic when that data is not on the classpath.
     */
    private static Holder<DamageType> holder(Entity entity, AbstractSpell spell) {
        Registry<DamageType> types = entity.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        return types.m_203636_(damageType(spell)).<Holder<DamageType>>map(reference -> reference)
                .orElseGet(() -> types.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "magic"))));
    }

    private static ResourceKey<DamageType> damageType(AbstractSpell spell) {
        SchoolType school = spell.getSchoolType();
        return school != null ? school.getDamageType()
                : ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("irons_spellbooks", "evocation_magic"));
    }
}
