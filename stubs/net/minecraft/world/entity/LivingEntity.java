// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

/** An entity with health, damage, death, effects and attributes. */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float lastHurt;
    private boolean dead;
    /**
     * Nothing here clears this, unlike Minecraft, which drops the last attacker after 100 ticks or
     * once it is no longer alive.
     */
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    /** hurtTime: ticks of the red flash after a hit */
    public int f_20916_;
    /** hurtDuration */
    public int f_20917_;
    /** deathTime */
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Starts from these four attributes, then adds those from defineAttributes and
        // addAttributeToAll, unlike Minecraft, which takes an entity's attributes from the
        // defaults registered for its type.
        attribute(Attributes.f_22276_, 20.0);
        attribute(Attributes.f_22278_, 0.0);
        attribute(Attributes.f_22279_, 0.7);
        attribute(Attributes.f_22284_, 0.0);
        defineAttributes();
        for (java.util.function.Supplier<? extends Attribute> extra : EXTRA_ATTRIBUTES) {
            Attribute attribute = extra.get();
            if (attribute != null && !attributes.containsKey(attribute)) attribute(attribute, attribute.m_22082_());
        }
        this.health = m_21233_();
    }

    private static final java.util.List<java.util.function.Supplier<? extends Attribute>> EXTRA_ATTRIBUTES =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Plain: every living entity made from now on gets this attribute at its default value (what Forge's
     * EntityAttributeModificationEvent does for all entity types). The supplier may give null while the
     * attribute is not registered yet.
     */
    public static void addAttributeToAll(java.util.function.Supplier<? extends Attribute> attribute) {
        EXTRA_ATTRIBUTES.add(attribute);
    }

    /** Plain: subclasses set their attribute defaults here (called from the constructor). */
    protected void defineAttributes() {
    }

    /** Plain: adds or replaces an attribute with a base value. */
    protected final void attribute(Attribute attribute, double base) {
        attributes.put(attribute, new AttributeInstance(attribute, base));
    }

    // ---- attributes ----

    /** getAttribute: null when the entity lacks it */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }

    // ---- health ----

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth: clamped to [0, max health] */
    public void m_21153_(float value) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), value));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** setLastHurtByMob */
    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
    }

    /** setLastHurtByPlayer */
    public void m_6598_(Player player) {
        this.lastHurtByPlayer = player;
    }

    /** getKillCredit */
    public LivingEntity m_21232_() {
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
    }

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        return m_20147_() && !source.m_269533_(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * hurt: posts LivingAttackEvent; honours the hurt cooldown (unless the damage type is in
     * bypasses_cooldown); sets attribution; knockback; death at 0 health.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().f_46443_ || m_6673_(source) || m_213877_() || m_21224_()) return false;
        if (!ForgeHooks.onLivingAttack(this, source, amount)) return false;
        float damage = amount;
        boolean fullHit = true;
        if (f_19802_ > 10 && !source.m_269533_(DamageTypeTags.f_273918_)) {
            if (amount <= lastHurt) return false;
            damage = amount - lastHurt;
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) m_6598_(player);
        actuallyHurt(source, damage);
        if (fullHit && attacker != null && !source.m_269533_(DamageTypeTags.NO_KNOCKBACK)) {
            double dx = attacker.m_20185_() - m_20185_();
            double dz = attacker.m_20189_() - m_20189_();
            while (dx * dx + dz * dz < 1.0E-4) {
                dx = (Math.random() - Math.random()) * 0.01;
                dz = (Math.random() - Math.random()) * 0.01;
            }
            m_147240_(0.4, dx, dz);
        }
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Plain: takes the damage off health (no armour here). */
    protected void actuallyHurt(DamageSource source, float damage) {
        // Posts no LivingHurtEvent or LivingDamageEvent and ignores absorption, unlike Forge's
        // LivingEntity.
        if (damage <= 0.0F) return;
        m_21153_(health - damage);
    }

    /** die: posts LivingDeathEvent; a canceled death keeps the entity */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) return;
        if (ForgeHooks.onLivingDeath(this, source)) return;
        // Only sets the dead flag once the event is not canceled, whereas Minecraft's die also
        // drops loot and awards the killer's score.
        dead = true;
    }

    /** knockback(strength, ratioX, ratioZ): posts LivingKnockBackEvent */
    public void m_147240_(double strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = ForgeHooks.onLivingKnockBack(this, (float) strength, ratioX, ratioZ);
        if (event.isCanceled()) return;
        double s = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        if (s <= 0.0) return;
        f_19864_ = true;
        Vec3 d = m_20184_();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).m_82541_().m_82490_(s);
        m_20334_(d.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, d.f_82480_ / 2.0 + s) : d.f_82480_,
                d.f_82481_ / 2.0 - push.f_82481_);
    }

    // ---- effects ----

    /** addEffect(effect, source) */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // Posts no MobEffectEvent and makes no canBeAffected check, unlike Forge's LivingEntity;
        // likewise removeEffect posts no removal event.
        if (m_9236_() != null && m_9236_().f_46443_) return false;
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old == null) {
            MobEffectInstance copy = new MobEffectInstance(effect.m_19544_(), effect.m_19557_(), effect.m_19564_(), effect.m_19571_(), effect.m_19572_());
            effects.put(effect.m_19544_(), copy);
            copy.m_19544_().m_6385_(this, copy.m_19564_());
            return true;
        }
        int amplifier = old.m_19564_();
        if (old.m_19558_(effect)) {
            old.m_19544_().m_6386_(this, amplifier);
            old.m_19544_().m_6385_(this, old.m_19564_());
            return true;
        }
        return false;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** getEffect */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /** getActiveEffects */
    public java.util.Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed != null) removed.m_19544_().m_6386_(this, removed.m_19564_());
        return removed != null;
    }

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        for (MobEffect effect : new java.util.ArrayList<>(effects.keySet())) m_21195_(effect);
        return any;
    }

    // ---- items ----

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) setMainHand(stack);
        else setOffHand(stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return mainHand;
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return offHand;
    }

    protected void setMainHand(ItemStack stack) {
        this.mainHand = stack == null ? ItemStack.f_41583_ : stack;
    }

    protected void setOffHand(ItemStack stack) {
        this.offHand = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** stopUsingItem */
    public void m_5810_() {
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        m_6075_();
        if (f_20916_ > 0) f_20916_--;
        tickEffects();
        if (dead || m_21224_()) {
            tickDeath();
            return;
        }
        if (!isImmobile()) {
            applyMotion();
            Vec3 d = m_20184_();
            double y = m_20068_() ? d.f_82480_ * 0.98 : (d.f_82480_ - 0.08) * 0.98;
            // 0.546 is the 0.91 air drag times the 0.6 friction of ordinary blocks; the block
            // underfoot is never read, so ice or slime slide no differently here, unlike
            // Minecraft.
            double drag = m_20096_() ? 0.546 : 0.91;
            m_20334_(d.f_82479_ * drag, m_20096_() && y < 0 && !m_20068_() ? 0.0 : y, d.f_82481_ * drag);
            if (Math.abs(m_20184_().f_82479_) < 0.003) m_20334_(0.0, m_20184_().f_82480_, m_20184_().f_82481_);
            if (Math.abs(m_20184_().f_82481_) < 0.003) m_20334_(m_20184_().f_82479_, m_20184_().f_82480_, 0.0);
        }
    }

    /** Plain: true when this entity does not move on its own (mobs without AI). */
    protected boolean isImmobile() {
        return false;
    }

    private void tickEffects() {
        for (MobEffectInstance effect : new java.util.ArrayList<>(effects.values())) {
            // Only counts down, so the effect's per-tick action, such as poison damage, never
            // runs, unlike Minecraft.
            if (!effect.tickDown()) m_21195_(effect.m_19544_());
        }
    }

    /** tickDeath: removed 20 ticks after death */
    protected void tickDeath() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }
}
