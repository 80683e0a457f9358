// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.api.client;

/** Namespaces whose assets/<ns>/wc3model/... models the client loads. Nothing is loaded or rendered here. */
public final class WC3ModelResourceAPI {
    public static void registerModelNamespace(String namespace) {
    }
}
