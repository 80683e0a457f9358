/*
 * Validates and carries a sound choice made of a source kind, event or ogg, and a resource ID. The
 * compact constructor rejects IDs that are too long or have relative or empty path segments. For
 * ogg it also rejects paths outside the custom sound directory and paths without a .ogg file name.
 * parse turns user text into a checked reference, and soundId maps an ogg file path to the ID used
 * to play it, while event references pass through unchanged.
 */
package com.jalletix.sound;

import com.jalletix.util.GeneralMethods;

import net.minecraft.resources.ResourceLocation;

/**
 * A typed sound selection.
 *
 * @param source either {@link #EVENT} for registry sound events or {@link #OGG} for custom OGG files
 * @param resource namespaced resource ID; OGG sounds use the full path including the .ogg extension
 */
public record SoundReference(String source, ResourceLocation resource) {
    public static final String EVENT = "event";
    public static final String OGG = "ogg";
    public static final String OGG_DIRECTORY = "sounds/wc3sounds";
    public static final int MAX_NAME_LENGTH = 256;

    public SoundReference {
        if (!EVENT.equals(source) && !OGG.equals(source)) {
            throw new IllegalArgumentException("Sound source must be event or ogg.");
        }
        // The 256 limit counts the whole namespace:path text, so a long namespace leaves less room
        // for the path.
        if (resource == null || resource.toString().length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Sound name must be a resource ID of at most 256 characters.");
        }
        // A namespace of "." or any namespace containing ".." is rejected.
        if (resource.m_135827_().equals(".") || resource.m_135827_().contains("..")) {
            throw new IllegalArgumentException("Sound namespaces cannot contain relative path segments.");
        }
        String path = resource.m_135815_();
        if (path.isEmpty() || path.startsWith("/") || path.endsWith("/")
                || path.contains("//") || path.contains("..")) {
            throw new IllegalArgumentException("Sound names cannot contain empty or parent path segments.");
        }
        // Splitting catches single-dot segments such as "a/./b", which the substring checks above
        // do not cover.
        for (String segment : path.split("/")) {
            if (segment.equals(".")) {
                throw new IllegalArgumentException("Sound names cannot contain relative path segments.");
            }
        }
        // For example, "jalletix:sounds/wc3sounds/zap.ogg" passes, but "sounds/wc3sounds/.ogg"
        // is rejected because its file name is empty.
        if (OGG.equals(source) && (!path.startsWith(OGG_DIRECTORY + "/") || !path.endsWith(".ogg")
                || path.endsWith("/.ogg"))) {
            throw new IllegalArgumentException("Custom sounds must use namespace:sounds/wc3sounds/name.ogg.");
        }
    }

    public static SoundReference parse(String source, String name) {
        // A colon is required and may not be the first character, so "entity.blaze.shoot" or ":x"
        // fails here instead of reaching the parser.
        if (name == null || name.length() > MAX_NAME_LENGTH || name.indexOf(':') < 1) {
            throw new IllegalArgumentException("Use a full sound resource ID, such as minecraft:entity.blaze.shoot.");
        }
        ResourceLocation parsed = ResourceLocation.m_135820_(name);
        // A null result means the parser refused the text.
        if (parsed == null) {
            throw new IllegalArgumentException("Sound names use lowercase namespaces and resource paths.");
        }
        return new SoundReference(source, parsed);
    }

    public boolean isOgg() {
        return OGG.equals(source);
    }

    public ResourceLocation soundId() {
        if (!isOgg()) {
            return resource;
        }
        String path = resource.m_135815_();
        // Strips the 7-character "sounds/" prefix and the 4-character ".ogg" suffix, which the
        // constructor guarantees, so "jalletix:sounds/wc3sounds/zap.ogg" becomes
        // "jalletix:wc3sounds/zap".
        String sound = path.substring("sounds/".length(), path.length() - 4);
        return GeneralMethods.fromNamespaceAndPath(resource.m_135827_(), sound);
    }
}
