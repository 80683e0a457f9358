// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.inventory;

/** Where a menu was opened, if anywhere. */
public interface ContainerLevelAccess {
    /** NULL: opened nowhere */
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {};
}
