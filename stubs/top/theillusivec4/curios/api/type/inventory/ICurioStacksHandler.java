// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.api.type.inventory;

/** One curio slot type of an entity: its stacks. */
public interface ICurioStacksHandler {
    int getSlots();

    IDynamicStackHandler getStacks();
}
