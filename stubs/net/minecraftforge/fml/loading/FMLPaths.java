// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Game folders; the host sets the game folder, the config folder is gameDir/config. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (gameDir == null) {
            throw new IllegalStateException("The host has not set the game folder");
        }
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Host: the game folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
