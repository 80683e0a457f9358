// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

/** The Curios mod: inventories live for one server session. */
@Mod(Curios.MODID)
public class Curios {
    public static final String MODID = "curios";

    public Curios() {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> CuriosApi.reset());
    }
}
