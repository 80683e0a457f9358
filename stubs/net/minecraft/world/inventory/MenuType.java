// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.inventory;

/** A kind of container menu (plain: only a name here). */
public class MenuType<T extends AbstractContainerMenu> {
    private final String name;

    public MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
