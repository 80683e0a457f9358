// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curio inventory: slot types by identifier. */
public interface ICuriosItemHandler {
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** The non-empty stack at index of that slot type. */
    Optional<SlotResult> findCurio(String identifier, int index);
}
