// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.Level;

/** The kind of an entity: id, size and factory. */
public class EntityType<T extends Entity> {
    /** Plain: builds an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** COW */
    public static final EntityType<Cow> f_20557_ = new EntityType<>("minecraft:cow", Cow::new, 0.9F, 1.4F, 1.3F);
    /** WOLF */
    public static final EntityType<Wolf> f_20499_ = new EntityType<>("minecraft:wolf", Wolf::new, 0.6F, 0.85F, 0.68F);
    /** PLAYER (players are not built through the factory) */
    public static final EntityType<ServerPlayer> f_20532_ = new EntityType<>("minecraft:player", null, 0.6F, 1.8F, 1.62F);

    private final String id;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    /** Plain ctor for other stand-ins and mods' entity types. */
    public EntityType(String id, EntityFactory<T> factory, float width, float height) {
        this(id, factory, width, height, height * 0.85F);
    }

    public EntityType(String id, EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** create(level): a new entity not yet added to the level */
    public T m_20615_(Level level) {
        if (factory == null) return null;
        return factory.create(this, level);
    }

    /** getWidth */
    public float m_20678_() {
        return width;
    }

    /** getHeight */
    public float m_20679_() {
        return height;
    }

    /** Plain: eye height of entities of this type. */
    public float eyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        return id;
    }
}
