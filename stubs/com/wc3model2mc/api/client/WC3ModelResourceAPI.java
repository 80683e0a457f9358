// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.api.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Namespaces whose assets/<ns>/wc3model/... models the client loads. Nothing is rendered here. */
public final class WC3ModelResourceAPI {
    private static final Set<String> NAMESPACES = new LinkedHashSet<>();

    private WC3ModelResourceAPI() {
    }

    public static void registerModelNamespace(String namespace) {
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("Model namespace must not be empty");
        }
        NAMESPACES.add(namespace);
    }

    /** Plain getter: the registered namespaces, in order. */
    public static Set<String> namespaces() {
        return Collections.unmodifiableSet(NAMESPACES);
    }
}
