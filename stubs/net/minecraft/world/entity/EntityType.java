// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;

/** The kind of an entity: id and size. */
public class EntityType<T extends Entity> {
    /** COW */
    public static final EntityType<Cow> f_20557_ = new EntityType<>("minecraft:cow", 0.9F, 1.4F, 1.3F);
    /** WOLF */
    public static final EntityType<Wolf> f_20499_ = new EntityType<>("minecraft:wolf", 0.6F, 0.85F, 0.68F);
    /** PLAYER */
    public static final EntityType<ServerPlayer> f_20532_ = new EntityType<>("minecraft:player", 0.6F, 1.8F, 1.62F);

    private final String id;
    private final float width;
    private final float height;
    private final float eyeHeight;

    /** Plain ctor for other stand-ins and mods' entity types. */
    public EntityType(String id, float width, float height) {
        this(id, width, height, height * 0.85F);
    }

    public EntityType(String id, float width, float height, float eyeHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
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
