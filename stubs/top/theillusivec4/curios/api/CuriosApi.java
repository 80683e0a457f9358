// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.common.inventory.CuriosItemHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Every player has a curio inventory with each registered slot type. The inventory is kept per player UUID for the
 * whole game session, so the server player and the local client player of the same profile see the same stacks
 * (what Curios' sync packets give the client in the game). Not saved to disk.
 */
public final class CuriosApi {
    private static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    private static final Map<UUID, CuriosItemHandler> INVENTORIES = new HashMap<>();

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player player)) return LazyOptional.empty();
        CuriosItemHandler inventory = INVENTORIES.computeIfAbsent(player.m_20148_(), id -> new CuriosItemHandler());
        inventory.addMissing(SLOT_TYPES);
        return LazyOptional.of(() -> inventory);
    }

    /** Plain: declares a slot type (Iron's declares "spellbook" with 1 slot). */
    public static void registerSlotType(String identifier, int size) {
        SLOT_TYPES.put(identifier, size);
    }

    /** Plain: forgets every inventory (a new game). */
    public static void reset() {
        INVENTORIES.clear();
    }
}
