// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: profile, inventory, menus, abilities. */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu: the open menu (the inventory menu when none is open) */
    public AbstractContainerMenu f_36096_;

    /** Plain ctor. */
    protected Player(Level level, GameProfile profile) {
        super(playerType(), level);
        this.profile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, true, this);
        this.f_36096_ = f_36095_;
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> playerType() {
        return (EntityType<? extends LivingEntity>) (EntityType<?>) EntityType.f_20532_;
    }

    @Override
    protected void defineAttributes() {
        attribute(Attributes.f_22276_, 20.0);
        attribute(Attributes.f_22279_, 0.1);
        attribute(Attributes.f_22281_, 1.0);
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** displayClientMessage(text, actionBar) */
    public void m_5661_(Component message, boolean overlay) {
    }

    /** canHarmPlayer: no teams here, so always */
    public boolean m_7099_(Player other) {
        return true;
    }

    /** drop(stack, includeThrowerName): spawns the stack as an item entity in front of the player */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        // traceItem is ignored, and the throw gets no random spread and no pickup delay; the game
        // records the thrower when asked, spreads the throw at random and sets a 40-tick pickup
        // delay.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_20256_(m_20154_().m_82490_(0.3));
        if (m_9236_() != null) m_9236_().m_7967_(item);
        return item;
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.m_36056_();
    }

    @Override
    public ItemStack m_21206_() {
        return inventory.f_35976_.get(0);
    }

    @Override
    protected void setMainHand(ItemStack stack) {
        inventory.f_35974_.set(inventory.f_35977_, stack == null ? ItemStack.f_41583_ : stack);
    }

    @Override
    protected void setOffHand(ItemStack stack) {
        inventory.f_35976_.set(0, stack == null ? ItemStack.f_41583_ : stack);
    }

    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        // Only the invulnerable ability is checked here; the game also spares players drowning,
        // fall, fire and freeze damage when the matching game rules are off.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    protected void tickDeath() {
        // A dead player stays until respawned.
        f_20919_++;
    }
}
