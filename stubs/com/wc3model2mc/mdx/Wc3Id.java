// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.mdx;

import java.util.regex.Pattern;

/** A model id "namespace:path", e.g. "jalletix:wc3model/meteor/meteor.mdx". */
public record Wc3Id(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");

    public Wc3Id {
        if (namespace == null || path == null || !NAMESPACE.matcher(namespace).matches()
                || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid WC3 id: " + namespace + ":" + path);
        }
    }

    /** Parses "namespace:path"; throws IllegalArgumentException when it is not one. */
    public static Wc3Id parse(String text) {
        int colon = text == null ? -1 : text.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Invalid WC3 id (namespace:path expected): " + text);
        }
        return new Wc3Id(text.substring(0, colon), text.substring(colon + 1));
    }

    /** Like parse, but null when the text is not a valid id. */
    public static Wc3Id tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
