// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.fml;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

/** Runs code only on a given physical side. This game is a client (with an integrated server). */
public final class DistExecutor {
    private static Dist dist = Dist.CLIENT;

    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> toRun) {
        if (dist == side) {
            toRun.get().run();
        }
    }

    public static <T> T unsafeCallWhenOn(Dist side, Supplier<Callable<T>> toRun) {
        if (dist != side) {
            return null;
        }
        try {
            return toRun.get().call();
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
