// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.common.inventory;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final DynamicStackHandler stacks;

    public CurioStacksHandler(int size) {
        this.stacks = new DynamicStackHandler(size);
    }

    @Override public int getSlots() { return stacks.getSlots(); }

    @Override public IDynamicStackHandler getStacks() { return stacks; }
}
