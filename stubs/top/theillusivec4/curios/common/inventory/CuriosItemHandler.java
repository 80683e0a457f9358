// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.common.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CuriosItemHandler implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CuriosItemHandler(LivingEntity wearer, Map<String, Integer> slotTypes) {
        this.wearer = wearer;
        slotTypes.forEach((identifier, size) -> curios.put(identifier, new CurioStacksHandler(identifier, size)));
    }

    /** Adds slot types registered after this inventory was made. */
    public void addMissing(Map<String, Integer> slotTypes) {
        slotTypes.forEach((identifier, size) -> curios.computeIfAbsent(identifier, id -> new CurioStacksHandler(id, size)));
    }

    @Override public LivingEntity getWearer() { return wearer; }

    @Override public Map<String, ICurioStacksHandler> getCurios() { return Collections.unmodifiableMap(curios); }

    @Override public Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.ofNullable(curios.get(identifier)); }

    @Override public Optional<SlotResult> findCurio(String identifier, int index) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler == null || index < 0 || index >= handler.getSlots()) return Optional.empty();
        var stack = handler.getStacks().getStackInSlot(index);
        return stack.m_41619_() ? Optional.empty()
                : Optional.of(new SlotResult(new SlotContext(identifier, wearer, index, false, true), stack));
    }
}
