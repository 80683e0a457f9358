// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.common.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CuriosItemHandler implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    /** Adds the slot types this inventory lacks (all of them at first, later ones as they are registered). */
    public void addMissing(Map<String, Integer> slotTypes) {
        slotTypes.forEach((identifier, size) -> curios.computeIfAbsent(identifier, id -> new CurioStacksHandler(size)));
    }

    @Override public Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.ofNullable(curios.get(identifier)); }

    @Override public Optional<SlotResult> findCurio(String identifier, int index) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler == null || index < 0 || index >= handler.getSlots()) return Optional.empty();
        var stack = handler.getStacks().getStackInSlot(index);
        return stack.m_41619_() ? Optional.empty()
                : Optional.of(new SlotResult(stack));
    }
}
