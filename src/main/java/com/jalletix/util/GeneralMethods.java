/*
 * Builds Minecraft resource locations through static helpers, from separate namespace and path
 * strings or from one combined string.
 */
package com.jalletix.util;

import net.minecraft.resources.ResourceLocation;

public class GeneralMethods {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /**
     * Splitting the combined text into namespace and path is left to the ResourceLocation
     * constructor.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespaceAndPath) {
        return new ResourceLocation(namespaceAndPath);
    }
}
